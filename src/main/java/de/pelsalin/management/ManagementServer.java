/*
 * Serves a password-protected HTTP admin interface for editing the shared device list and speaker
 * list. Each request goes through handle, which checks Basic credentials and then dispatches on
 * the method. GET loads a page from the classpath and fills its placeholder with rows built from
 * DeviceList.devices or SpeakerIdentFunctions.speakers. POST reads JSON or form parameters,
 * changes those same static lists and saves them. Device actions answer with a full page, and user
 * actions answer with "1" or "0".
 */
package de.pelsalin.management;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.pelsalin.data.user.Device;
import de.pelsalin.data.user.DeviceList;
import de.pelsalin.main.Core;
import de.pelsalin.security.MD5;
import de.pelsalin.security.ident.Speaker;
import de.pelsalin.security.ident.SpeakerIdentFunctions;
import de.pelsalin.security.ident.UserLevel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.StringEscapeUtils;

public class ManagementServer implements HttpHandler {

	private HttpServer server;
	
	/**
	 * Overwritten by the constructor argument, so this initial value is only seen before
	 * construction finishes.
	 */
	private String password = "passwort";
	
	/**
	 * Header and footer are built by joining resource lines with no separators, so line breaks
	 * from the HTML files are dropped.
	 */
	private String header = "";
	private String footer = "";
	
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	/**
	 * Core's class loader is used to find the HTML resources, for both the page frame and the
	 * individual pages.
	 */
	ClassLoader cl = Core.class.getClassLoader();
	
	/**
	 * Both frame files must load before the server is created, and the constructor throws if
	 * either resource is missing; a bind failure on the port is rethrown unchecked.
	 */
	public ManagementServer(int port, String password){
		try (Scanner scanner = new Scanner(cl.getResourceAsStream("de/pelsalin/management/incl/header.html"))) {
			while(scanner.hasNextLine()){					
				header += scanner.nextLine();					
			}
		}
		
		try (Scanner scanner = new Scanner(cl.getResourceAsStream("de/pelsalin/management/incl/footer.html"))) {
			while(scanner.hasNextLine()){					
				footer += scanner.nextLine();					
			}
		}
		
		try {
			server = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The root context catches every path, so all URLs reach handle.
		server.createContext("/", this);
		
		this.password = password;
	}
	
	public void start(){
		server.start();
	}
	public void ShutDown(){
		// A delay of zero stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}
	
	public boolean checkAuth(String auth){
		if(auth.startsWith("Basic ")){
			String code = new String(Base64.getDecoder().decode(auth.substring(6)));
			// A limit of 2 keeps colons inside the password, so "admin:a:b" gives the user "admin"
			// and the password "a:b".
			String[] data = code.split(":", 2);
			if(data.length != 2)
				return false;
			
			// The user name matches in any letter case, but the password must match exactly.
			if(data[0].equalsIgnoreCase("admin") && data[1].equals(password))
				return true;
		}
		return false;
	}
	
	private String handleGetRequest(HttpExchange exchange){
		String page = "";
		
		// Drops the leading slash, so "/devices.html?x=1" becomes "devices.html?x=1" and the query
		// cut below then leaves "devices.html".
		String request = exchange.getRequestURI().toString().substring(1);
		if("".equals(request))
			request = "list.html";
		
		if(request.indexOf("?") > 0)
			request = request.substring(0, request.indexOf("?"));
		
		// A missing resource makes the Scanner constructor throw, and the catch leaves page empty
		// rather than failing the request.
		try (Scanner scanner = new Scanner(cl.getResourceAsStream("de/pelsalin/management/page/"+ request))) {
			while(scanner.hasNextLine())
				page += scanner.nextLine();
		}catch(Exception e){
			if(!request.equalsIgnoreCase("favicon.ico"))
				System.out.println("[Managment] File " + request + " not found.");
		}
		
		switch(request){
		case "devices.html":
			String devices = "";
			for(Device d : DeviceList.devices){
				// The password column always shows a fixed mask, and the name in the delete
				// handler is escaped for JavaScript first and then for the HTML attribute that
				// contains it.
				devices += "<tr><td>"+StringEscapeUtils.escapeXml10(d.deviceName)+"</td>"+
						"<td>***</td>"+
						"<td>"+(d.lastLogin == null ? "-" : sdf.format(d.lastLogin))+"</td>"+
						"<td style='text-align: center;'>"+
							"<a href='javascript:void(0)' onclick='del(\""+StringEscapeUtils.escapeXml10(StringEscapeUtils.escapeEcmaScript(d.deviceName))+"\")' title='Delete'>&#128465;</a> "+
						"</td>"+
						"</tr>";
			}
			
			page = page.replace("[devicelist]", devices);
			break;
		
		case "user.html":
			String users = "";
			for(Speaker s : SpeakerIdentFunctions.speakers){
				String level = "";
				// Each level is shown as plain text, and the other levels are shown as links that
				// post code 1 or 2; a DEVELOPER row shows both codes as links.
				if(s.userLevel == UserLevel.NORMAL)
					level = "NORMAL <a href='javascript:void(0)' onclick='level(this, 2)'>ADMIN</a> ";
				else if(s.userLevel == UserLevel.ADMIN)
					level = "<a href='javascript:void(0)' onclick='level(this, 1)'>NORMAL</a> ADMIN ";
				else if(s.userLevel == UserLevel.DEVELOPER)
					level += "<a href='javascript:void(0)' onclick='level(this, 1)'>NORMAL</a> <a href='javascript:void(0)' onclick='level(this, 2)'>ADMIN</a> DEVELOPER";
				
				users += "<tr><td>"+s.id+"</td>"+
						"<td>"+StringEscapeUtils.escapeXml10(s.name)+"</td>"+
						"<td>"+level+"</td>"+
						"<td>"+s.spk_idents.size()+"</td>"+
						"<td style='text-align: center;'>"+
							"<a href='javascript:void(0)' onclick='del(this)' title='Delete'>&#128465;</a> "+
							"<a href='javascript:void(0)' onclick='rename(this)' title='Rename'>&#128394;</a> "+
						"</td>"+
						"</tr>";
			}
			
			page = page.replace("[voicelist]", users);
			break;
		}
		
		return page;
	}
	
	private String handlePostRequest(HttpExchange exchange){
		String request = exchange.getRequestURI().toString().substring(1);
		if(request.indexOf("?") > 0)
			request = request.substring(0, request.indexOf("?"));
		
		String line = null;
		boolean success = false;
		
		StringBuilder sb = new StringBuilder();
		InputStreamReader ios = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
		int i;
		try {
			while ((i = ios.read()) != -1) {
			    sb.append((char) i);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		Map<String,String> parms = new HashMap<String,String>();
		
		try{
			Type mapType = new TypeToken<Map<String, String>>(){}.getType();
			Gson gson = new Gson();
			// Gson returns null for an empty body, so a later parms.get throws and handle answers
			// 500.
			parms = gson.fromJson(sb.toString(), mapType);
		}catch(JsonSyntaxException e){
			// not JSON, parse as form-encoded key=value pairs
			String[] s;
			// Pairs without exactly one '=' are dropped, and values are stored without further
			// decoding.
			for(String s1 : sb.toString().split("&")){
				s = s1.split("=");
				if(s.length == 2)
					parms.put(s[0], s[1]);
			}
		}
		
		
		switch(request){
		
		case "devices.html":
			// A missing "do" parameter is a null switch key, which throws and ends in a 500
			// response.
			switch(parms.get("do")){
			case "add":
				String name = parms.get("device");
				boolean exists = false;
				
				for(Device d : DeviceList.devices){
					if(d.deviceName.equals(name)){
						exists = true;
						break;
					}
				}
				
				// Adding a name that already exists does nothing, so device names stay unique in
				// this path.
				if(!exists){
					String pass = MD5.CreateHash(parms.get("password"));
					DeviceList.devices.add(new Device(name, pass));
					DeviceList.Save();
				}
				
				break;
			
			case "delete":
				name = parms.get("device");
				
				for(Device d : DeviceList.devices){
					if(d.deviceName.equals(name)){
						// The break right after remove ends the loop before the iterator is used
						// again, so the removal does not trigger a
						// ConcurrentModificationException.
						DeviceList.devices.remove(d);
						DeviceList.Save();
						break;
					}
				}
				
				break;
			}
			
			// Device actions re-render the same page through the GET logic, so the response shows
			// the updated list.
			String page = handleGetRequest(exchange);
			line = header + page + footer;
			break;
		
		case "user.html":
			int id = 0;
			
			switch(parms.get("do")){
			
			case "delete":
				id = Integer.parseInt(parms.get("id"));
				
				for(Speaker s : SpeakerIdentFunctions.speakers){
					if(s.id == id){
						SpeakerIdentFunctions.speakers.remove(s);
						SpeakerIdentFunctions.Save();
						break;
					}
				}
				
				// Reports success even when no speaker has the given id.
				success = true;
				break;
				
			case "rename":
				id = Integer.parseInt(parms.get("id"));
				String name = parms.get("name");
				
				for(Speaker s : SpeakerIdentFunctions.speakers){
					if(s.id == id){
						s.name = name;
						SpeakerIdentFunctions.Save();
						break;
					}
				}
				
				success = true;				
				break;
				
			case "level":
				id = Integer.parseInt(parms.get("id"));
				int level = Integer.parseInt(parms.get("level"));
				
				for(Speaker s : SpeakerIdentFunctions.speakers){
					if(s.id == id){
						// Code 1 maps to NORMAL and 2 to ADMIN, and any other number, such as 3 or
						// 0, maps to DEVELOPER.
						s.userLevel = (level == 1 ? UserLevel.NORMAL :
							(level == 2 ? UserLevel.ADMIN : UserLevel.DEVELOPER));
						
						SpeakerIdentFunctions.Save();
						break;
					}
				}
				
				success = true;
				break;
			}
			break;
		}
		
		
		// Unknown paths or actions leave success false, and the response is then "0".
		if(line == null)
			line = (success ? "1" : "0");
		
		return line;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		
		String line = "";
		// Starts at 401 so that every path without valid credentials sends an empty body with that
		// status.
		int http = 401;
		
		if(exchange.getRequestHeaders().containsKey("Authorization")){
			
			if(checkAuth(exchange.getRequestHeaders().get("Authorization").get(0))){

				http = 200;
				try{
					// Methods other than GET and POST get status 200 with an empty body.
					switch(exchange.getRequestMethod()){
					case "GET":
						String page = handleGetRequest(exchange);
						line = header + page + footer;
						break;
						
					case "POST":
						line = handlePostRequest(exchange);
						break;
					}
				}catch(Exception e){
					e.printStackTrace();
					// Any exception from page building or from a list change gives an empty body
					// with status 500.
					http = 500;
				}
			}
			else{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"User Visible Realm\"");
				http = 401;
			}
		}
		else{
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"User Visible Realm\"");
			http = 401;
		}
		
		byte[] data = line.getBytes("utf-8");
		
		// The exact byte length is sent as the fixed content length, so it must be computed from
		// the encoded data rather than from the string length.
		exchange.sendResponseHeaders(http, data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
		
	}
	
}
