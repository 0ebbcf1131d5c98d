/*
 * Boots the server from the console and then runs an interactive command loop until the operator
 * exits. Each pass of the outer loop reloads the config, opens the database chosen by the config
 * key "s", loads speaker idents, devices and plugins, and starts the servlet and management
 * servers. It may also start a once-a-minute announcement to a master server. The static fields
 * hold the live components of the current pass, so "reload" must stop every one of them before the
 * next pass replaces them. Plugins see each console line before the built-in commands do.
 */
package de.pelsalin.main;

import de.pelsalin.ai.Parser;
import de.pelsalin.context.ContextSession;
import de.pelsalin.data.user.DeviceList;
import de.pelsalin.filesystem.ServerConfig;
import de.pelsalin.functions.UserNotification;
import de.pelsalin.functions.UserNotification.Message;
import de.pelsalin.lng.LngLoader;
import de.pelsalin.management.ManagementServer;
import de.pelsalin.plugins.CoraPlugin;
import de.pelsalin.plugins.PluginManager;
import de.pelsalin.plugins.PluginManager.PluginInfo;
import de.pelsalin.security.Session;
import de.pelsalin.security.ident.Speaker;
import de.pelsalin.security.ident.SpeakerIdentFunctions;
import de.pelsalin.server.db.DatabaseManager;
import de.pelsalin.server.db.PrepareDB;
import de.pelsalin.server.db.hsql.HSQLDatabaseManager;
import de.pelsalin.server.db.mysql.MySQLDatabaseManager;
import de.pelsalin.server.db.sqlite.SQLiteDatabaseManager;
import de.pelsalin.web.CoraServlet;
import de.pelsalin.web.CoraServletServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.reflections.Reflections;

public class Core {
	public static String version="0.2.4";
	/**
	 * Set on each pass; stays null on the first pass if the database setup fails, which the null
	 * checks at shutdown allow for.
	 */
	public static DatabaseManager databaseManager;
	public static CoraServletServer coraServlet;
	public static ManagementServer managementServer;
	public static PluginManager pluginManager;
	public static Session sessionManager;
	/**
	 * Non-null only while announcements are scheduled; the task and the reload and shutdown paths
	 * set it back to null.
	 */
	static Timer masterserverticker=null;

	public static void main(String[] param) {
		// Only ERROR and above reach the root log4j logger, so library logging does not clutter
		// the console prompts.
		Logger.getRootLogger().setLevel(Level.ERROR);
		long startMilis=Calendar.getInstance().getTimeInMillis();

		//Load Server Config
		ServerConfig.ReloadConfig();
		
		try{
			// Language is loaded once, before the loop, so "reload" does not change it. A
			// NullPointerException from loading falls back to English and prints the configured
			// language name.
			LngLoader.LoadLng(ServerConfig.Get("language"));
		}catch(NullPointerException e) {
			LngLoader.LoadLng("en");
			System.out.println(String.format(LngLoader.GetTranslation("LANGUAGE_NOT_FOUND"), ServerConfig.Get("language")));
			System.out.println("");
		}
		
		// Closing the Scanner when main ends also closes System.in.
		try (Scanner reader = new Scanner(System.in)) {
			boolean running=true;
			while(running) {
				System.out.println(String.format(LngLoader.GetTranslation("SERVER_START"), version));

				File f = new File("plugins");
				if(!f.exists()) f.mkdirs();

				System.out.println(String.format(LngLoader.GetTranslation("USING_CHARSET"), Charset.defaultCharset()));


				System.out.print(LngLoader.GetTranslation("LOADING_CONF")+ " ");
				ServerConfig.ReloadConfig();
				System.out.println(LngLoader.GetTranslation("SUCCESSFUL"));
				// Both values are parsed with no fallback, so a missing or non-numeric entry
				// throws NumberFormatException out of main.
				Session.SessionTimeout=Integer.parseInt(ServerConfig.Get("SessionTimeout"));
				Session.SessionTokenLength=Integer.parseInt(ServerConfig.Get("SessionTokenLength"));
				System.out.println(String.format(LngLoader.GetTranslation("SETTING_SESSION_TIMEOUT"), Session.SessionTimeout));

				System.out.print(LngLoader.GetTranslation("START_SESSION_MANAGER"));
				sessionManager=new Session();
				System.out.println(LngLoader.GetTranslation("SUCCESSFUL"));

				try {
					// A new "database" folder marks a first start, so the schema is prepared after
					// connecting.
					boolean create_db=false;
					if(! new File("database").exists()) {
						create_db=true;
						new File("database").mkdir();
					}

					// A missing key becomes "", which falls to the default SQLite case, exactly
					// like "sqlite".
					String driver=ServerConfig.Get("s");
					if(driver!=null) driver=driver.toLowerCase();
					else driver="";

					switch(driver) {
						case "sqlite":
							if( !new File("database/data.sqlite").exists()) {
								create_db=true;
							}
							databaseManager=new SQLiteDatabaseManager("database/data.sqlite");
							break;
						case "mysql":
							// MySQL never triggers schema preparation here, even when the local
							// folder was just created.
							create_db=false;
							databaseManager=new MySQLDatabaseManager(ServerConfig.Get("MySQL_IP"), ServerConfig.Get("MySQL_Port"), ServerConfig.Get("MySQL_Database"), ServerConfig.Get("MySQL_Username"), ServerConfig.Get("MySQL_Password"));		
							break;
						case "hsql":
							// HSQL keeps create_db from the folder check alone and does not look
							// for its own file.
							databaseManager=new HSQLDatabaseManager("database/db", "", "");
							break;
						default:
							if(!new File("database/data.sqlite").exists()) {
								create_db=true;
							}
							databaseManager=new SQLiteDatabaseManager("database/data.sqlite");
					}

					databaseManager.openConnection();

					if(create_db) {
						System.out.print(LngLoader.GetTranslation("PREP_DB"));
						try {
							PrepareDB.FirstStart(databaseManager);
							System.out.println(LngLoader.GetTranslation("SUCCESSFUL"));
						} catch (Exception ex) {
							ex.printStackTrace();
							System.out.println(LngLoader.GetTranslation("ERROR_OCCURED"));
							System.out.println(LngLoader.GetTranslation("SHUTING_DOWN"));
							System.out.println(LngLoader.GetTranslation("PREP_DB_FAILED"));
							// This and the break at 142 leave the outer while(running) loop, so
							// the server goes straight to the shutdown steps.
							break;
						}
					}
				} catch (Exception ex) {
					System.out.println(LngLoader.GetTranslation("DB_CONNECTION_FAILED"));
					ex.printStackTrace();
					break;
				}

				
				new Parser();
				// Context session classes are added again at 205 on every pass; clearing first
				// keeps a reload from listing them twice.
				Parser.contextSessions.clear();
				SpeakerIdentFunctions.LoadIdents();
				DeviceList.Load();
				pluginManager = new PluginManager();
				pluginManager.start();

				if("true".equalsIgnoreCase(ServerConfig.Get("AnnounceToMasterServer"))) {
					// Names up to 25 characters and descriptions up to 124 characters are
					// accepted; longer values only print a warning and skip the announcement.
					if(ServerConfig.Get("ServerName").length()<26) {
						if(ServerConfig.Get("ServerDescription").length()<125) {
							System.out.println(LngLoader.GetTranslation("ANNOUNCE_TO_MASTER_SERVER"));
							masterserverticker=new Timer();
							// Runs 1 ms after scheduling and then every 60000 ms. Each run sends
							// five lines: "refresh", the public IP read from an IP-echo URL,
							// ListenPort, ServerName and ServerDescription.
							masterserverticker.scheduleAtFixedRate(new TimerTask() {
								@Override
								public void run() {
									try (Socket client = new Socket("masterserver-a.example", 1306);) {
										if("false".equalsIgnoreCase(ServerConfig.Get("HideMasterServerAnnouncement"))) System.out.println(LngLoader.GetTranslation("UPDATE_TO_MASTER_SERVER"));

										client.setSoTimeout(15000);
										URL whatismyip = new URL("http://checkip.amazonaws.com");
										BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
										PrintStream out = new PrintStream(client.getOutputStream(), true, "UTF-8");

										out.println("refresh");
										out.println(in.readLine());
										in.close();
										out.println(ServerConfig.Get("ListenPort"));
										out.println(ServerConfig.Get("ServerName"));
										out.println(ServerConfig.Get("ServerDescription"));
									} catch(Exception ex) {
										// Any failure cancels the timer for good; announcements
										// restart only on the next reload pass.
										System.out.println(LngLoader.GetTranslation("FAILED_CONNECTION_TO_MASTER_SERVER"));
										masterserverticker.cancel();
										masterserverticker=null;
									}
								}
							}, 1, 60000);
						}else {
							System.out.println(LngLoader.GetTranslation("SERVER_DESC_TOO_LONG"));
						}
					}else {
						System.out.println(LngLoader.GetTranslation("SERVER_NAME_TOO_LONG"));
					}
				}


				// Servlets are instantiated after this server object is built and before it is
				// started at 208.
				coraServlet=new CoraServletServer(Integer.parseInt(ServerConfig.Get("ListenPort")));
				
				// Scans every class under the de.pelsalin package prefix, plugins' classes
				// included if they are on the classpath.
				Reflections reflections = new Reflections("de.pelsalin");
				Set<Class<? extends CoraServlet>> classes = reflections.getSubTypesOf(CoraServlet.class);
				// Each CoraServlet subtype under de.pelsalin is built through its no-argument
				// constructor. A class that fails is printed and skipped.
				for(Class<? extends CoraServlet> clazz : classes)
					try {
						clazz.getDeclaredConstructor().newInstance();
					} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
						e.printStackTrace();
					}
				
				// Only the classes are stored here; nothing is instantiated.
				Set<Class<? extends ContextSession>> contextSessions = reflections.getSubTypesOf(ContextSession.class);
				for(Class<? extends ContextSession> m : contextSessions) 
					Parser.contextSessions.add(m);
					
				coraServlet.start();
				System.out.println(String.format(LngLoader.GetTranslation("CONTEXT_SESSION_COUNT"), Parser.contextSessions.size()));
				
				managementServer=new ManagementServer(Integer.parseInt(ServerConfig.Get("ManagmentPort")), ServerConfig.Get("ManagmentPassword"));
				managementServer.start();
				
				// Elapsed time in seconds, e.g. 2345 ms becomes 2.345.
				float seconds=(Calendar.getInstance().getTimeInMillis()-startMilis)/1000f;
				System.out.println(String.format(LngLoader.GetTranslation("FINISHED_START"), seconds));
				// Left only by "exit"/"stop" or "reload"; every other command loops back for the
				// next line.
				while(true) {
					String input=reader.nextLine();
					// "notify bob hi there" gives command "notify" and args [bob, hi, there]. A
					// line of only spaces yields an empty array, while an empty line yields
					// command "".
					String[] splits=input.split("\\s+");

					String command=null;
					String[] args=new String[0];

					if(splits.length==1) command=splits[0];
					else if(splits.length>1 ) {
						command=splits[0];
						args=Arrays.copyOfRange(splits, 1, splits.length);
					}

					// A plugin that returns true consumes the line, so no built-in command runs,
					// even for a null command.
					if(pluginManager.FireOnCommandEvent(new CoraPlugin.CommandEventArgs(command, args))) continue;
					// a line of only whitespace yields no command
					if(command==null) continue;
					// Only plugins are stopped here; the master server, servers, database and
					// sessions are closed after the outer loop ends.
					if(command.equalsIgnoreCase("exit") || command.equalsIgnoreCase("stop")) {
						pluginManager.stop();
						running=false;
						break;
					}else if(command.equalsIgnoreCase("adduser")) {
						if(args.length==2) {
							try {
								// Single quotes are doubled for the SQL literal, e.g. O'Brien
								// becomes 'O''Brien'. The new user's password starts empty, and a
								// realname with spaces gives more than two args, so only the usage
								// line prints.
								databaseManager.Execute("INSERT INTO USERLIST (username, password, realname) VALUES ('"+args[0].replace("'", "''")+"', '','"+args[1].replace("'", "''")+"')");
								System.out.println(LngLoader.GetTranslation("USER_ADDED"));
							}catch(Exception ex) {
								System.out.println(LngLoader.GetTranslation("USER_ADDING_FAILED"));
							}
						}
						else System.out.println("adduser <username> <realname>");
					}else if(command.equalsIgnoreCase("removepassword")) {
						if(args.length==1) {
							try {
								// Any exception is reported as an unknown user.
								databaseManager.Execute("UPDATE USERLIST SET password='' WHERE username='"+args[0].replace("'", "''")+"'");
								System.out.println(LngLoader.GetTranslation("PASSWORD_REMOVED"));
							}catch(Exception ex) {
								System.out.println(LngLoader.GetTranslation("USER_NOT_FOUND"));
							}
						}
						else System.out.println("removepassword <username>");
					}else if(command.equalsIgnoreCase("reload") || command.equalsIgnoreCase("rl") ) {
						// Every component of this pass is stopped so the next pass can rebuild it;
						// breaking this inner loop while running stays true restarts the outer
						// loop.
						if(masterserverticker!=null) {
							masterserverticker.cancel();
							masterserverticker=null;
						}
						pluginManager.stop();
						databaseManager.closeConnection();
						coraServlet.ShutDown();
						managementServer.ShutDown();
						sessionManager.Stop();
						// The next pass reports its own start time.
						startMilis=Calendar.getInstance().getTimeInMillis();
						System.out.println("");
						System.out.println("");
						break;
					}else if(command.equalsIgnoreCase("help") ) {
						if(args.length==1) {
							boolean found=false;
							// An exact case-insensitive name match is tried first; only if none is
							// found does the first plugin whose name contains the argument win.
							for(PluginInfo pi:pluginManager.GetLoadedPlugins()) {
								if(pi.pluginName.equalsIgnoreCase(args[0])) {
									System.out.println(pi.helpfilecontent);
									found=true;
									break;
								}
							}
							if(!found) {
								for(PluginInfo pi:pluginManager.GetLoadedPlugins()) {
									if(pi.pluginName.toLowerCase().contains(args[0].toLowerCase())) {
										System.out.println(pi.helpfilecontent);
										found=true;
										break;
									}
								}
								if(!found)System.out.println(LngLoader.GetTranslation("NO_PLUGIN_WITH_NAME"));
							}
						}
						else System.out.println("help <pluginname>");
					}else if(command.equalsIgnoreCase("notify")){
						if(args.length>=2) {
							String message="";
							// Rejoins the words after the username with single spaces, and
							// substring(1) drops the leading one. For example, [bob, hi, there]
							// gives "hi there".
							for(int i=1;i<args.length;i++) message+=" "+args[i];
							message=message.substring(1);
							UserNotification.AddNotification(args[0], new Message(message, null));
							System.out.println("Notification Queued: "+args[0]+" => "+message);
						}else System.out.println("notify <username> <message>");
					}else if(command.equalsIgnoreCase("pl") || command.equalsIgnoreCase("plugins")) {
						ArrayList<String> plugins=new ArrayList<String>();
						for(PluginInfo pi:pluginManager.GetLoadedPlugins()) {
							plugins.add(pi.pluginName);
						}
						System.out.println("Plugins ("+plugins.size()+"): "+String.join(", ", plugins));
					}else if(command.equalsIgnoreCase("speakers")) {
						for(Speaker spk:SpeakerIdentFunctions.speakers) {
							System.out.println(spk.id+": "+spk.name+" (Idents: "+spk.spk_idents.size()+")");
						}
					}else if(command.equalsIgnoreCase("asign")) {
						if(args.length==1) {
							// The ident must exist and be non-empty before an id is even parsed.
							if(SpeakerIdentFunctions.last_ident!=null && SpeakerIdentFunctions.last_ident.length>0) {
								// A non-numeric id prints the usage line. An id with no matching
								// speaker prints nothing.
								int id;
								try {
									id=Integer.parseInt(args[0]);
								} catch(NumberFormatException e) {
									System.out.println("asign <ident_id>");
									continue;
								}
								for(Speaker spk:SpeakerIdentFunctions.speakers) {
									if(spk.id==id) {
										System.out.println("Asigned ident to "+spk.name+"("+id+")");
										// The same last_ident array is added without a copy, and
										// it is saved immediately; only the first speaker with a
										// matching id receives it.
										spk.spk_idents.add(SpeakerIdentFunctions.last_ident);
										SpeakerIdentFunctions.Save();
										break;
									}
								}
							}else {
								System.out.println("No ident to asign.");
							}
						}else {
							System.out.println("asign <ident_id>");
						}
					}else{
						System.out.println(String.format(LngLoader.GetTranslation("COMMAND_NOT_FOUND"), command));
					}
				}
			}
			// On exit the timer is still set unless an announcement failed. A "disconnect" line,
			// the public IP and ListenPort are sent once to the second master server host.
			if(masterserverticker!=null) {
				masterserverticker.cancel();
				System.out.println(LngLoader.GetTranslation("DISCONNECTING_FROM_MASTER_SERVER"));
				try (Socket client = new Socket("masterserver-b.example", 1306);) {
					client.setSoTimeout(15000);
					URL whatismyip = new URL("http://checkip.amazonaws.com");
					BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
					PrintStream out = new PrintStream(client.getOutputStream(), true, "UTF-8");

					out.println("disconnect");
					out.println(in.readLine());
					in.close();
					out.println(ServerConfig.Get("ListenPort"));

					System.out.println(LngLoader.GetTranslation("DISCONNECTED_FROM_MASTER_SERVER"));
				}catch(Exception ex) {
					System.out.println(LngLoader.GetTranslation("FAILED_DISCONNECTION_FROM_MASTER_SERVER"));
				}
			}

			// Each component is checked for null because a database failure on the first pass
			// breaks out before the servers or the database manager exist.
			if(coraServlet!=null) coraServlet.ShutDown();
			if(managementServer!=null) managementServer.ShutDown();
			if(databaseManager!=null) databaseManager.closeConnection();
			if(sessionManager!=null) {
				System.out.println(LngLoader.GetTranslation("STOP_SESSION_MANAGER"));
				sessionManager.Stop();
			}
			System.out.println(LngLoader.GetTranslation("SERVER_SHUTDOWN"));
		}
	}
}
