package de.pelsalin.filesystem;

public class ServerConfig {
	private static ConfFile cf;
	
	public static void ReloadConfig() {
		cf = new ConfFile("server.conf");
		cf.SetWhenMissing("ListenPort","13698");						//Normaler Port
		cf.SetWhenMissing("ManagmentPort","13699");					//Managment Port
		cf.SetWhenMissing("ManagmentPassword", "CHANGE_ME");				//Passwort für das Managment Interface
		cf.SetWhenMissing("language","de");							//Server Sprache
		cf.SetWhenMissing("ServerName","Cora Server");					//Name des Servers
		cf.SetWhenMissing("ServerDescription","A Cora Server");		//Beschreibung
		cf.SetWhenMissing("SessionTimeout","10");						//Dauer einer Session
		cf.SetWhenMissing("SessionTokenLength","16");					//Länge des Session Keys
		cf.save("server.conf");
	}
	public static String Get(String key) {
		return cf.GetValue(key);
	}
	public static void Set(String key,String value) {
		cf.SetValue(key, value);
	}
	public static void Save() {
		cf.save("server.conf");
	}
	public static String GetLang() {
		return cf.GetValue("language");
	}
}
