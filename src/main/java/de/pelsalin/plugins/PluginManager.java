/*
 * Loads plugin jars and their supporting library jars at startup, keeps the plugins that load and
 * initialise without error in load order, and dispatches host events to them. start reads the libs
 * directory first and chains one class loader per library jar. It then gives each plugin jar its
 * own loader whose parent is the last library loader, so plugin classes can resolve library types.
 * loadPlugin reads plugininfo.txt and help.txt from the jar, checks the required server version,
 * instantiates the main class and registers context-session classes with the parser. The Fire
 * methods walk loadedplugins in load order, and stop unloads each plugin, closes its loader and
 * clears the list.
 */
package de.pelsalin.plugins;

import de.pelsalin.ai.Parser;
import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.lng.LngLoader;
import de.pelsalin.main.Core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class PluginManager
{
    /**
     * Compared by name against the interfaces the main class declares directly, because
     * getInterfaces does not report interfaces inherited from a superclass; a main class that only
     * inherits CoraPlugin is rejected.
     */
    final String interfacepath = "de.pelsalin.plugins.CoraPlugin";

    /**
     * One entry per plugin that loaded successfully; isStableForServer holds the result of the
     * required_server_version check in loadPlugin and is false only when that check fails.
     */
    private class PluginInterfaceListItem
    {
        public CoraPlugin pluginInterface;
        private String pluginName = "Unnamed Plugin";
        public String version = "-";
        private boolean isStableForServer = true;
        /**
         * Kept when the jar has no help.txt or an empty one, because loadPlugin then uses the
         * four-argument constructor.
         */
        public String helpfilecontent = "Es wurde kein Hilfe zum Plugin gefunden.";

        public PluginInterfaceListItem(CoraPlugin pluginInterface, String pluginName, String version, boolean isStableForServer)
        {
            this.pluginInterface = pluginInterface;
            this.pluginName = pluginName;
            this.isStableForServer = isStableForServer;
            this.version = version;
        }

        public PluginInterfaceListItem(CoraPlugin pluginInterface, String pluginName, String version, String helpfilecontent, boolean isStableForServer){
            this(pluginInterface, pluginName, version, isStableForServer);
            this.helpfilecontent = helpfilecontent;
        }

        public String GetPluginName() { return this.pluginName;}
        public String GetVersion() { return this.version;}
        public boolean GetIsStableVersion() { return this.isStableForServer; }
    }

    private ArrayList<Class> libclasses = new ArrayList<>();
    /**
     * Starts as this manager's own loader; each loadLibary call that opens its jar replaces it
     * with the new library loader, so it is the end of the chain that plugin loaders are parented
     * to.
     */
    private ClassLoader libLoader = this.getClass().getClassLoader();
    private ArrayList<PluginInterfaceListItem> loadedplugins = new ArrayList<>();

    public class PluginInfo{
        public String pluginName = LngLoader.GetTranslation("UNNAMED_PLUGIN");
        public String helpfilecontent = LngLoader.GetTranslation("NO_PLUGIN_HELP");

        public PluginInfo(String pluginName, String helpfilecontent)
        {
            this.pluginName = pluginName;
            this.helpfilecontent = helpfilecontent;
        }
    }

    public ArrayList<PluginInfo> GetLoadedPlugins()
    {
        // Builds a fresh list on each call, so callers can change it without affecting
        // loadedplugins; the order matches the order the plugins were loaded in.
        ArrayList<PluginInfo> pi = new ArrayList<>();
        for (PluginInterfaceListItem pili: this.loadedplugins)
            pi.add(new PluginInfo(pili.pluginName, pili.helpfilecontent));

        return pi;
    }

	/// <summary>
	/// Starts the plugin manager and loads all plugins
	/// </summary>
    public void start()
    {
        // listFiles returns null when the directory does not exist and guarantees no order, so
        // load order, and with it dispatch order, depends on the file system.
        File[] files = new File("plugins").listFiles();
        File[] libfiles = new File("libs").listFiles();

        // Libraries are loaded only if plugins has at least one entry; with an empty or missing
        // plugins directory nothing is loaded and no banner is printed.
        if(files != null && files.length > 0)
        {
            System.out.println("");
            System.out.println("######################################");
            System.out.println(LngLoader.GetTranslation("STARTING_PLUGIN_MANAGER"));
            System.out.println("--------------------------------------");
            if(libfiles != null && libfiles.length > 0)
            {
                System.out.println(LngLoader.GetTranslation("LOADING_LIBS"));
                // Every library is read before any plugin, so the plugin loaders created later get
                // the complete library chain as parent; a library that fails prints its stack
                // trace and is skipped.
                for(File f: libfiles)
                    if(loadLibary(f))
                        System.out.println(String.format(LngLoader.GetTranslation("LOADED_PLUGIN"), f.getName(), "LIB"));
            }
            System.out.println(LngLoader.GetTranslation("LOADING_PLUGINS"));
            for(File f: files)
            {
                // Every file in plugins is tried, not only jars; files that are not valid plugin
                // jars yield null and are skipped without a message.
                PluginInterfaceListItem item = loadPlugin(f);

                if(item != null)
                {
                    // An unstable plugin is still registered and receives events; only the printed
                    // message differs.
                    if(item.GetIsStableVersion())
                        System.out.println(String.format(LngLoader.GetTranslation("LOADED_PLUGIN"), item.GetPluginName(), item.GetVersion()));
                    else
                        System.out.println(String.format(LngLoader.GetTranslation("LOADED_UNSTABLE_PLUGIN"), item.GetPluginName(), item.GetVersion()));

                    // Registered before OnLoad runs. A plugin whose OnLoad throws is removed again,
                    // and the remaining files are still loaded.
                    this.loadedplugins.add(item);

                    try
                    {
                        item.pluginInterface.OnLoad();
                    }
                    catch(Exception e)
                    {
                        System.out.println("Exception in Plugin " + item.GetPluginName());
                        e.printStackTrace();
                        this.loadedplugins.remove(item);
                    }
                }
            }

            System.out.println("######################################");
            System.out.println("");
        }
    }

	/// <summary>
	/// Fires the OnUnload() method into all loaded plugins
	/// </summary>
    public void stop()
    {
        // Unloads in load order; an exception from one plugin's OnUnload does not stop the others,
        // and that plugin's loader is still closed.
        for(PluginInterfaceListItem pi: this.loadedplugins)
        {
            try
            {
                pi.pluginInterface.OnUnload();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // The plugin's loader stayed open for its classes and resources until now.
            try
            {
                ((URLClassLoader) pi.pluginInterface.getClass().getClassLoader()).close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            System.out.println(String.format(LngLoader.GetTranslation("UNLOADED_PLUGIN"), pi.GetPluginName()));
        }
        // Only plugin entries are dropped; library loaders and libclasses are kept.
        this.loadedplugins.clear();
    }

	/// <summary>
	/// Loads a plugin (jar file) from disk
	/// </summary>
	/// <param name="file"> the plugin file</param>
	/// <returns> PluginInterfaceListItem object or null on error</returns>
	public PluginInterfaceListItem loadPlugin(File file)
    {
        // Any failure in this block, such as an unreadable jar, a missing plugininfo.txt, a
        // malformed line or a non-numeric version part, ends in the empty catch at the bottom and
        // a null return with no message.
        try(JarFile jarfile = new JarFile(file))
        {
            String pluginname = null, mainclass = null;
            String version = "-";
            String helpfiletext = "";
            boolean support_server_version = true;
            // The jar URLs read single entries from the archive by absolute path; plugininfo.txt
            // is required, help.txt is optional.
            URL url = new URL("jar:file:" + file.getAbsolutePath() + "!/plugininfo.txt");
            URL helpfile = new URL("jar:file:" + file.getAbsolutePath() + "!/help.txt");

            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            while((line = br.readLine()) != null)
            {
                // Each key takes only the text between the first and second equals sign, so
                // "name=a=b" gives "a", while "name=" with nothing after it throws and rejects the
                // plugin; a repeated key keeps its last value.
                if(line.startsWith("name="))
                    pluginname = line.split("\\=")[1];
                else if(line.startsWith("mainclass="))
                    mainclass = line.split("\\=")[1];
                else if(line.startsWith("version="))
                    version = line.split("\\=")[1];
                else if (line.startsWith("required_server_version="))
                {
                    // Compares the dotted versions part by part as integers, up to the shorter
                    // length, and the first differing part decides: required 1.4 against server
                    // 1.3.2 compares 1 with 1, then 4 with 3, and marks the plugin unsupported;
                    // required 1.2.9 against 1.3 stops at 2 < 3 and stays supported; required
                    // 1.3.5 against 1.3 compares only two parts and stays supported.
                    String[] plugin_required_server_version = line.split("\\=")[1].split("\\.");
                    String[] server_version = Core.version.split("\\.");
                    int counter = plugin_required_server_version.length > server_version.length ? server_version.length : plugin_required_server_version.length;
                    for (int i = 0; i < counter; i++)
                    {
                        if(Integer.parseInt(plugin_required_server_version[i]) > Integer.parseInt(server_version[i]))
                        {
                            support_server_version = false;
                            break;
                        }
                        else if(Integer.parseInt(plugin_required_server_version[i]) < Integer.parseInt(server_version[i]))
                            break;
                    }
                }
            }
            br.close();
            // Any error while reading help.txt is swallowed, keeping whatever text was collected
            // so far.
            try
            {
                br = new BufferedReader(new InputStreamReader(helpfile.openStream()));
                while ((line = br.readLine()) != null){
                    // Each line gets a trailing newline, so a one-line help file yields that line
                    // followed by "\n".
                    helpfiletext += line + "\n";
                }
                br.close();
            }
            catch(Exception helpException){}

            // A jar without a mainclass line skips this block and returns null.
            if(mainclass != null)
            {
                // The parent is the libraries' loader, which hands on to this class's loader, so
                // CoraPlugin inside the jar resolves to the same type as here. The instanceof check
                // below depends on that. The loader of a returned plugin stays open; stop closes it.
                URLClassLoader urlcl = new URLClassLoader(new URL[] { file.toURI().toURL() }, this.libLoader);
                PluginInterfaceListItem pili = null;
                try {
                    //Load the main class in order to get the plugin-interface
                    Class<?> cl = urlcl.loadClass(mainclass);
                    Class[] interfaces = cl.getInterfaces();
                    boolean isplugin = false;

                    for(int y = 0; y < interfaces.length; y++)
                    {
                        if (interfaces[y].getName().equals(interfacepath)) {
                            isplugin = true;
                            break;
                        }
                    }
                    if(isplugin)
                    {
                        try
                        {
                            // Needs an accessible no-argument constructor; otherwise the exception
                            // is caught below and the jar is reported as an invalid main class.
                            Object instance = cl.getDeclaredConstructor().newInstance();
                            if(instance instanceof CoraPlugin)
                            {
                                CoraPlugin plugin = (CoraPlugin)instance; //Instance of the MainClass from Jar File
                                // Every other class in the jar is loaded eagerly, so one class
                                // that cannot be loaded, for example because it references a
                                // missing library, rejects the whole plugin.
                                Enumeration<JarEntry> entries = jarfile.entries();

                                //Load other entries
                                while (entries.hasMoreElements()) {

                                    JarEntry je = entries.nextElement();

                                    //Check if entry isn't a directory and ends with .class
                                    if (!je.isDirectory() && je.getName().endsWith(".class")) {

                                        //Cut .class from end of file name
                                        String className = je.getName().substring(0, je.getName().length() - 6);
                                        className = className.replace('/', '.');

                                        //Skip the main class, it is already loaded
                                        if (!className.equals(mainclass)) {

                                            //Load class and register it if it is a context session
                                            try
                                            {
                                                // Any failure here is rethrown as a plain exception
                                                // that reaches the catch below, which prints it,
                                                // closes the loader and rejects the plugin.
                                                cl = urlcl.loadClass(className);
                                                interfaces = cl.getInterfaces();
                                                // Only directly declared interfaces are checked, and
                                                // the loop stops at the first match of either name,
                                                // so a class becomes a context session only if
                                                // ContextSession comes before CoraServlet in its
                                                // interface list; a class with neither is loaded but
                                                // not registered.
                                                for(int y = 0; y < interfaces.length; y++)
                                                {
                                                    if(interfaces[y].getName().equals("de.pelsalin.context.ContextSession"))
                                                    {
                                                        Parser.contextSessions.add(cl.asSubclass(de.pelsalin.context.ContextSession.class));
                                                        break;
                                                    }
                                                    else if(interfaces[y].getName().equals("de.pelsalin.web.CoraServlet"))
                                                        break;
                                                }
                                            }
                                            catch (Exception exp) { throw new Exception(); }
                                        }

                                    }
                                }
                                jarfile.close();
                                // A jar without a name line is rejected here, after all its
                                // classes were loaded, and the finally block then closes its
                                // loader.
                                if(pluginname != null) {
                                    if(helpfiletext != "")
                                        pili = new PluginInterfaceListItem(plugin, pluginname, version, helpfiletext, support_server_version);
                                    else
                                        pili = new PluginInterfaceListItem(plugin, pluginname, version, support_server_version);
                                    return pili;
                                }
                                else
                                    return null;
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            urlcl.close();
                        }
                        // Reached inside the isplugin branch when the instance is not a CoraPlugin
                        // of this manager's type, or after an exception while creating it or
                        // loading the other classes; a main class that does not declare CoraPlugin
                        // returns null without this message.
                        System.out.println("[ ERROR ] Invalid Main-Class: " + file.getName());
                    }
                }
                finally {
                    // pili is set only just before the successful return, so every other exit,
                    // including null returns and exceptions, closes the plugin's loader here.
                    if(pili == null)
                        urlcl.close();
                }
            }
        }
        catch(Exception e){}
        return null;
    }

    /**
     * Loads every class in the jar. Returns false if the jar cannot be opened or any class fails;
     * classes loaded before the failure stay in libclasses. The loader stays open and becomes the
     * parent of the next library's and the plugins' loaders.
     */
    public boolean loadLibary(File libFile){
        //open jar file
        try (JarFile jarFile = new JarFile(libFile)) {

            final URL[] urls = { libFile.toURI().toURL() };

            try {
                URLClassLoader cl = new URLClassLoader(urls, this.libLoader);
                // Set before any class is loaded, so the new loader joins the chain even when
                // loading one of its classes later fails.
                this.libLoader = cl;

                Enumeration<JarEntry> entries = jarFile.entries();

                //Load other entries
                while (entries.hasMoreElements()) {

                    JarEntry je = entries.nextElement();

                    //Check if entry isn't a directory and ends with .class
                    if (!je.isDirectory() && je.getName().endsWith(".class")) {

                        //Cut .class from end of file name
                        String className = je.getName().substring(0, je.getName().length() - 6);
                        className = className.replace('/', '.');
                        libclasses.add(cl.loadClass(className));
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
                return false;
            }
            return true;
        }
        catch(Exception ex){
            // A jar that cannot be opened leaves libLoader unchanged.
            ex.printStackTrace();
        }
        return false;
    }

	/// <summary>
	/// Fires the OnPlayerConnect Event into all loaded plugins
	/// </summary>
	/// <param name="playerConnectArgs">Arguments</param>
	public void FireOnPlayerConnectEvent(CoraPlugin.PlayerConnectArgs playerConnectArgs)
    {
        // Every plugin receives the event in load order; an exception from one is printed and the
        // rest are still called.
        for(PluginInterfaceListItem pi: this.loadedplugins)
        {
            try
            {
                pi.pluginInterface.OnPlayerConnect(playerConnectArgs);
            }
            catch(Exception e)
            {
                System.out.println("Exception in Plugin " + pi.GetPluginName());
                e.printStackTrace();
            }
        }
    }

	/// <summary>
	/// Fires the OnCommand Event into all loaded plugins
	/// </summary>
	/// <param name="commandEventArgs">Arguments</param>
	/// <returns>true if one of the fired plugins handled the command, otherwise false</returns>
	public boolean FireOnCommandEvent(CoraPlugin.CommandEventArgs commandEventArgs)
    {
        // Stops at the first plugin that returns true, so later plugins never see a command an
        // earlier one handled; a plugin that throws counts as not handling it.
        for(PluginInterfaceListItem pi: this.loadedplugins)
        {
            try
            {
                if(pi.pluginInterface.OnCommand(commandEventArgs))
                    return true;
            }
            catch(Exception e)
            {
                System.out.println("Exception in Plugin " + pi.GetPluginName());
                e.printStackTrace();
            }
        }
        return false;
    }

	/// <summary>
	/// Fires the OnRecognized Event into all loaded plugins
	/// </summary>
	/// <param name="recognizeEventArgs">Arguments</param>
	/// <returns>The return message from the triggered plugin</returns>
	public ReturnMessage FireOnRecognizedEvent(CoraPlugin.RecognizeEventArgs recognizeEventArgs)
    {
        // The first non-null ReturnMessage wins and later plugins are not asked; if every plugin
        // returns null or throws, the result is null.
        for(PluginInterfaceListItem pi: this.loadedplugins)
        {
            try
            {
                ReturnMessage result = pi.pluginInterface.OnRecognized(recognizeEventArgs);
                if(result == null)
                    continue;
                else
                    return result;
            }
            catch(Exception e)
            {
                System.out.println("Exception in Plugin " + pi.GetPluginName());
                e.printStackTrace();
            }
        }
        return null;
    }

	/// <summary>
	/// Fires the OnNotificationAnswered into all loaded plugins
	/// </summary>
	/// <param name="notificationReturnArgs">Arguments</param>
	/// <returns>The first answer returned by a plugin or null</returns>
	public String FireOnNotificationAnswered(CoraPlugin.NotificationReturnArgs notificationReturnArgs)
    {
        // Same first-non-null rule as FireOnRecognizedEvent: the answer comes from the earliest
        // plugin in load order that returned one.
        for(PluginInterfaceListItem pi: this.loadedplugins)
        {
            try
            {
                String result = pi.pluginInterface.OnNotificationAnswered(notificationReturnArgs);
                if(result == null)
                    continue;
                else
                    return result;
            }
            catch(Exception e)
            {
                System.out.println("Exception in Plugin " + pi.GetPluginName());
                e.printStackTrace();
            }
        }
        return null;
    }
}
