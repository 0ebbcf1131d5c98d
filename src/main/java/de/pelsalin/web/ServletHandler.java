/*
 * Routes every HTTP request: a POST goes to the registered service named by its path, a GET gets a
 * version string, and any path under /files/audio/ may instead download a generated audio file.
 * handlePostRequest reads and URL-decodes the body, parses it with Gson into the servlet's nested
 * InputData type and serializes what the servlet returns; handleResponse then sends either the
 * file or that text.
 */
package de.pelsalin.web;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import de.pelsalin.main.Core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ServletHandler implements HttpHandler {

    /**
     * Keyed by the path without its leading slash, which the server sets to a servlet's simple
     * class name.
     */
    public Map<String, CoraServlet> services = new HashMap<String, CoraServlet>();

    private Gson gson = new Gson();

 		@Override
		public void handle(HttpExchange exchange) {
			try {
				String response = null;
				// Other methods leave response null, which is answered as "{}".
				switch (exchange.getRequestMethod()) {
					case "GET":
						response = handleGetRequest(exchange);
						break;
					case "POST":
						response = handlePostRequest(exchange);
						break;
				}
				handleResponse(exchange, response);
			} catch (Exception e) {
				// Errors are printed and answered with status 500 and no body.
				e.printStackTrace();
				try {
					exchange.sendResponseHeaders(500, -1);
				} catch (IOException ignore) {}
				exchange.close();
			}
		}

		private void handleResponse(HttpExchange exchange, String response) throws IOException {
			boolean is_default = true;
      if(response == null)
        response = "{}";
			byte[] data = new byte[0];
			// This is the full URI, query included, so a request with any method can fetch a file.
			String service = exchange.getRequestURI().toString();
			if (service.toLowerCase().startsWith("/files/audio/")) {
				// Dropping the slash gives a path relative to the working directory, e.g.
				// "files/audio/0_x.wav".
				File f = new File(service.substring(1));
				// only serve files that really lie inside files/audio
				if (f.exists() && f.toPath().normalize().startsWith(Paths.get("files", "audio"))) {
					data = Files.readAllBytes(f.toPath());
					exchange.getResponseHeaders().add("Content-Type", "audio/wave");
					// Each file can be fetched only once; a repeat request gets the JSON reply.
					f.delete();
					is_default = false;
				}
			}
			
			// Also used when the audio file does not exist.
			if (is_default) {
				data = response.getBytes(Charset.forName("utf-8"));
				exchange.getResponseHeaders().add("Content-Type", "text/json");
			}
		
			// Every response sent here has status 200, error responses included.
			exchange.sendResponseHeaders(200, data.length);
			OutputStream os = exchange.getResponseBody();
			os.write(data);
			os.close();
		}

		private String handlePostRequest(HttpExchange exchange) {
      String data = ReadData(exchange);

			String service = exchange.getRequestURI().toString();
			Object response = null;
			// A bare "/" skips the lookup and yields "{}".
			if (service.length() > 1) {
				service = service.substring(1); // cut / at the beginning
				if (services.containsKey(service)) {
					CoraServlet cs = services.get(service);
					try {
						// Form decoding turns "+" into a space and "%xx" escapes into characters
						// before parsing.
						data = URLDecoder.decode(data, StandardCharsets.UTF_8.name());
					} catch (UnsupportedEncodingException e) {}
					
					Object object = null;
					try {
						// getClasspath holds the subclass name, so this loads e.g.
						// "de.pelsalin.web.servlets.PingServlet$InputData".
						object = gson.fromJson(data, Class.forName(cs.getClasspath() + "$InputData"));
					} catch (JsonSyntaxException | ClassNotFoundException e) {
						e.printStackTrace();
					}

					// An empty or malformed body gives no input object; the servlet is not called.
					response = object == null ? new ErrorResponse("Invalid data for service \"" + service + "\".") : services.get(service).handleData(exchange, object);
				}
        else
				response = new ErrorResponse("Service \"" + service + "\" not found.");
			}
			// A servlet that returns null, e.g. for an unknown session, also yields "{}".
			if (response != null)
				return gson.toJson(response);
			else
				return "{}";
		}
    
    private String handleGetRequest(HttpExchange exchange) {
        return "Cora Webservice v" + Core.version;
    }

    private String ReadData(HttpExchange exchange) {
      try {
      	
				InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(),"utf-8");
				BufferedReader br = new BufferedReader(isr);
				
				StringBuilder buf = new StringBuilder(512);
				int b;
				// Decodes the body as UTF-8, one character per read.
				while ((b = br.read()) != -1) {
					buf.append((char) b);
				}
				
				br.close();
				isr.close();
				
				return buf.toString();
      } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }
      return null;
    }

    public void addHandle(String path, CoraServlet servlet) {
        // A servlet with the same simple name replaces the earlier one.
        services.put(path, servlet);
    }
}
