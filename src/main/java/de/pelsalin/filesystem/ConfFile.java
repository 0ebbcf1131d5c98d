/*
 * Loads a text file's lines into memory and edits them as key=value entries, optionally under
 * [section] headers, then writes them back. Lookups take the first line that starts with the key
 * plus '='. Setters replace that line or insert a new one, keeping the other lines and their
 * order. Nothing reaches disk until save runs.
 */
package de.pelsalin.filesystem;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class ConfFile {
	private ArrayList<String> lines = new ArrayList<String>(); // All Lines of the conf
	private String path = null; // File Path of the File
	
	/**
	 * Read errors are swallowed: lines stays empty and path stays null, so save() without a path
	 * then throws FileNotFoundException.
	 */
	public ConfFile(String path) {
		try {
			FileReader fr = new FileReader(path);
			try {
				BufferedReader br = new BufferedReader(fr);
				try {
					ArrayList<String> lines = new ArrayList<String>();
					String current = null;
					while ((current = br.readLine()) != null) {
						lines.add(current);
					}
					this.lines = lines;
					this.path = path;
				} finally {
					if (br != null) br.close();
				}
			} catch (Exception e) {}
		} catch (FileNotFoundException e) {}
	}
	public String GetLine(int id) {
		if (lines.size() > id) { // Check if this line exists
			return lines.get(id);
		} else {
			return null;
		}
	}
	/**
	 * Ignores sections, so the key may match in any of them; the split limit of 2 keeps later '='
	 * in the value, as 'url=a=b' gives 'a=b'.
	 */
	public String GetValue(String key) {
		for (String current:lines) {
			if (current.startsWith(key + "=")) {
				try {
					return current.split("=", 2)[1];
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}
	public void SetValue(String key, String newValue) {
		for (String current:lines) {
			if (current.startsWith(key + "=")) {
				lines.set(lines.indexOf(current), key + "=" + newValue);
				return;
			}
		}
		lines.add(key + "=" + newValue);
		return;
	}
	/**
	 * Lines before the first header count as section "", and a null section matches the key
	 * anywhere. A header loses its first and last character, so "[Net]" gives "Net", compared
	 * ignoring case.
	 */
	public String GetValue(String section, String key) {
		String currentSection = "";
		for (String current:lines) {
			if (current.startsWith("[")) { //Check if we have a section here
				currentSection = current.substring(1,current.length() - 1); //Get the section id
				continue;
			}
			if (current.startsWith(key + "=")) {
				if (section != null) { //If this value should be in a section
					if (!currentSection.equalsIgnoreCase(section)) {
						continue;
					}
				}
				try {
					return current.split("=", 2)[1];
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}
	public void SetValue(String section, String key, String newValue) {
		String currentSection = "";
		for (int i = 0; i < lines.size(); i++) {
			String current = lines.get(i);
			if (current.startsWith("[")) { //Check if we have a section here
				// Reaching the next header while still in the target section means the key is
				// absent there; [a], x=1, blank, [b] with key y puts y=2 at index 2, before the
				// blank.
				if (currentSection.equalsIgnoreCase(section)) {
					// Before the blank line that ends the section, else right before the next header.
					lines.add(lines.get(i-1).isEmpty() ? i-1 : i,key + "=" + newValue);
					return;
				}
				currentSection = current.substring(1,current.length() - 1); //Get the section id
			} else if (current.startsWith(key + "=")) {
				if (section != null) { //If this value should be in a section
					if (!currentSection.equalsIgnoreCase(section)) {
						continue;
					}
				}
				lines.set(i, key + "=" + newValue);
				return;
			}
		}
		// The scan ended without a match; unless the file already ends inside the target section,
		// a blank line and a new header come first.
		if (section != null) {
			if (!currentSection.equalsIgnoreCase(section)) {
				lines.add("");
				lines.add("[" + section + "]");
			}
		}
		lines.add(key + "=" + newValue);
	}
	/**
	 * Returns true only when it wrote; a line 'key=' yields an empty string, not null, so it
	 * counts as present.
	 */
	public boolean SetWhenMissing(String key, String newValue) {
		if (GetValue(key) == null) {
			SetValue(key,newValue);
			return true;
		} else {
			return false;
		}
	}
	public boolean SetWhenMissing(String section, String key, String newValue) {
		if (GetValue(section,key) == null) {
			SetValue(section,key,newValue);
			return true;
		} else {
			return false;
		}
	}
	public boolean ContainsKey(String key) {
		for (String current:lines) {
			if (current.startsWith(key + "=")) {
				return true;
			}
		}
		return false;
	}
	public void save() throws FileNotFoundException {
		if (path != null) {
			save(path);
		} else {
			throw new FileNotFoundException();
		}
	}
	public void save(String path) {
		try {
			FileWriter fw = new FileWriter(path);
			for (String current:lines) {
				fw.write(current + "\r\n");
			}
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
}
