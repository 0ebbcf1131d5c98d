/*
 * Fetches the body of a URL with an HTTP GET and returns it as one string, optionally sending an
 * Authorization header.
 */
package de.pelsalin.io;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class WebFunctions {

	public static String getDataFromAddress(String address) throws IOException{
		// Passing null skips the Authorization header.
		return getDataFromAddress(address, null);
	}
	
	public static String getDataFromAddress(String address, String auth) throws IOException{
		URL url = new URL(address);
		HttpURLConnection conn =
		    (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		if(auth != null)
			conn.setRequestProperty ("Authorization", auth);
		conn.setUseCaches(true);
		String inline = "";
		Scanner scanner = new Scanner(conn.getInputStream(),"utf-8");
		//Read all lines into a single string using a scanner
		while (scanner.hasNext()) {
		    // nextLine drops line terminators, so the lines are joined with no separator; "a\nb"
		    // becomes "ab".
		    inline += scanner.nextLine();
		}

		//Close the scanner
		scanner.close();
		return inline;
	}
}
