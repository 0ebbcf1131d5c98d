/*
 * Loads key=value translation files from the classpath folder de/pelsalin/lng into one shared
 * static map. GetTranslation looks keys up in that map; later loads overwrite equal keys unless
 * the map is cleared first.
 */
package de.pelsalin.lng;

import de.pelsalin.main.Core;

import java.util.HashMap;
import java.util.Scanner;

public class LngLoader {

	private static HashMap<String, String> languages =  new HashMap<String, String>();
	
	public static void LoadLng(String language, boolean ClearBefore) {
		if(ClearBefore)
			languages =  new HashMap<String, String>();
		LoadLng(language);
	}
	
	public static void LoadLng(String language) throws NullPointerException{
		ClassLoader classLoader = Core.class.getClassLoader();
		String line = "";
		// A missing resource makes getResourceAsStream return null, so Scanner throws
		// NullPointerException, which is rethrown.
		try (Scanner scanner = new Scanner(classLoader.getResourceAsStream("de/pelsalin/lng/" + language))) {	
			while (scanner.hasNextLine()) {
				line = scanner.nextLine();
				// Lines starting with # are skipped, as are lines without "=" and lines with fewer
				// than two non-space characters.
				if(line != null && !line.startsWith("#") && (line.replace(" ", "").length() > 1) && line.contains("=")) {
					// The line is split only at the first "=", so "greet=a=b" gives the value
					// "a=b". Keys are not trimmed.
					String[] splits =  line.split("=", 2);
					languages.put(splits[0], splits[1]);
				}
			}
			return;
		} catch(NullPointerException e) {
			throw e;
		}
	}
	
	public static String GetTranslation(String key) {
		if(languages.containsKey(key)) {
			return languages.get(key);
		} else {
			System.out.println("Translation not found! (Key: " + key + ")");
			// Falling back to the key keeps callers from getting null.
			return key;
		}
	}
}
