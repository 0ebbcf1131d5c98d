package de.pelsalin.functions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

public class NetCall {

	/**
	 * Downloads what the URL serves and returns it in Base64.
	 */
	public static String readImageToBase64(URL url) throws IOException {
		try (InputStream is = url.openStream()) {
			return Base64.getEncoder().encodeToString(is.readAllBytes());
		}
	}
}
