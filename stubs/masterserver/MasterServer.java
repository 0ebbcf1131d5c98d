/*
 * Stand-in for the master server and the public-IP lookup, which can't be had here; not packed
 * into the program. It listens on TCP 1306 and prints each line of an announcement as it comes,
 * and answers HTTP on port 80 with the caller's address, as checkip.amazonaws.com would.
 * Start it with: java stubs/masterserver/MasterServer.java
 * and start the server with -Djdk.net.hosts.file=stubs/masterserver/hosts, which points the
 * master servers' names and checkip.amazonaws.com at this machine.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class MasterServer {

	public static void main(String[] args) throws Exception {
		HttpServer checkip = HttpServer.create(new InetSocketAddress(80), 0);
		checkip.createContext("/", exchange -> {
			byte[] data = (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(data);
			}
		});
		checkip.start();

		try (ServerSocket server = new ServerSocket(1306)) {
			System.out.println("Master server stand-in listening on 1306, checkip on 80");
			while (true) {
				try (Socket client = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
					System.out.println("Connection from " + client.getInetAddress().getHostAddress());
					String line;
					while ((line = in.readLine()) != null)
						System.out.println("  " + line);
				}
			}
		}
	}
}
