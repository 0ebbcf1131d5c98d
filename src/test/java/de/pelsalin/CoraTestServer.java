package de.pelsalin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelsalin.main.Core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Runs Core.main as the program does, in the test's working folder (target/test-run), with the
 * console fed by the test and everything printed kept for the test to read.
 */
public class CoraTestServer {

	public static final Path BASE = Paths.get(System.getProperty("basedir", "../..")).toAbsolutePath();
	public static final String PASSWORD = "CHANGE_ME";
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	static {
		PrintStream original = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				original.write(b);
				output.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				original.write(b, off, len);
				output.write(b, off, len);
			}
		}, true, StandardCharsets.UTF_8));
	}

	public static String printed() {
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	private PipedOutputStream console;
	private Thread thread;
	private int mark;

	/** Empties the working folder of run-time files, writes the given server.conf lines and starts. */
	public static CoraTestServer start(String... conf) throws Exception {
		prepare(conf);
		return startAgain();
	}

	public static void prepare(String... conf) throws Exception {
		for (String name : new String[] { "server.conf", "database", "data", "files", "plugins", "libs", "bots" })
			delete(Paths.get(name));
		copy(BASE.resolve("bots"), Paths.get("bots"));
		if (conf.length > 0)
			Files.write(Paths.get("server.conf"), String.join("\n", conf).getBytes(StandardCharsets.UTF_8));
	}

	/** Starts Core on what the working folder holds now. */
	public static CoraTestServer startAgain() throws Exception {
		CoraTestServer server = new CoraTestServer();
		server.mark = printed().length();
		server.console = new PipedOutputStream();
		System.setIn(new PipedInputStream(server.console, 65536));
		server.thread = new Thread(() -> Core.main(new String[0]));
		server.thread.start();
		return server;
	}

	public static void delete(Path path) throws IOException {
		if (!Files.exists(path))
			return;
		try (Stream<Path> walk = Files.walk(path)) {
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	public static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target);
			}
		}
	}

	/** Types a line at the server's console. */
	public void type(String line) throws IOException {
		console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		console.flush();
	}

	/** Waits until a line with the text is printed after the last one waited for; returns what came before it. */
	public String waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			String printed = printed();
			int at = printed.indexOf(text, mark);
			if (at >= 0) {
				String before = printed.substring(mark, at);
				int end = printed.indexOf('\n', at);
				mark = end >= 0 ? end + 1 : at + text.length();
				return before;
			}
			Thread.sleep(50);
		}
		fail("Not printed: " + text + "\nOutput:\n" + printed().substring(mark));
		return null;
	}

	/** Types the command, then "help" as a marker, and returns what the command printed. */
	public String command(String line) throws Exception {
		mark = printed().length();
		type(line);
		type("help");
		return waitFor("help <pluginname>");
	}

	/** Types exit and waits until Core.main has returned. */
	public void exit() throws Exception {
		type("exit");
		waitEnd();
	}

	public void waitEnd() throws InterruptedException {
		thread.join(30000);
		assertFalse(thread.isAlive(), "Core.main did not return");
	}

	public static Response request(String method, String url, String auth, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setReadTimeout(30000);
		if (auth != null)
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = conn.getResponseCode();
		try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (in != null)
				in.transferTo(data);
			return new Response(code, conn.getContentType(), data.toByteArray());
		}
	}

	public record Response(int code, String contentType, byte[] data) {
		public String body() {
			return new String(data, StandardCharsets.UTF_8);
		}

		public JsonObject json() {
			return JsonParser.parseString(body()).getAsJsonObject();
		}
	}

	/** POST /<servlet> on the web API. */
	public static JsonObject post(String servlet, String json) throws IOException {
		return request("POST", "http://localhost:13698/" + servlet, null, json).json();
	}

	/** POST on a management page as admin. */
	public static Response manage(String page, String json) throws IOException {
		return request("POST", "http://localhost:13699/" + page, "admin:" + PASSWORD, json);
	}

	/** Adds the device on the management page and logs in as it; returns the session token. */
	public static String login(String device) throws IOException {
		manage("devices.html", "{\"do\":\"add\",\"device\":\"" + device + "\",\"password\":\"geheim\"}");
		return post("LoginServlet", "{\"username\":\"" + device + "\",\"password\":\"e8636ea013e682faf61f56ce1cb1ab5c\"}").get("sessionToken").getAsString();
	}

	/** Sends a message to /SpeechServlet and returns what is to be spoken. */
	public static String say(String token, String message, String ident) throws IOException {
		JsonObject answer = post("SpeechServlet", "{\"message\":\"" + message + "\",\"sessionToken\":\"" + token + "\",\"speakerIdent\":\"" + ident + "\"}");
		return answer.has("speakResponse") ? answer.get("speakResponse").getAsString() : null;
	}
}
