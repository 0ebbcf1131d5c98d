/*
 * Runs the bundled DB_Prepare_Script on a DatabaseManager: lines are joined with spaces, split at
 * semicolons, and each piece of at least 10 characters is executed, so the blank tail after the
 * final semicolon is skipped.
 */
package de.pelsalin.server.db;

import com.mysql.cj.util.StringUtils;

import de.pelsalin.main.Core;

import java.util.Scanner;

public class PrepareDB {

	
	public static void FirstStart(DatabaseManager dbm) throws Exception {
		
        String prepare = "";
        ClassLoader cl = Core.class.getClassLoader();
		try (Scanner scanner = new Scanner(cl.getResourceAsStream("de/pelsalin/server/db/DB_Prepare_Script"))){
            while (scanner.hasNextLine()) {
            	prepare = prepare + scanner.nextLine() + " ";
            }
        }
		String[] scripts = prepare.split(";");
		for(String script : scripts) {
			if(StringUtils.isNullOrEmpty(script)) continue;
			if(script.length() >= 10)
				dbm.Execute(script);
		}

	}
	
}
