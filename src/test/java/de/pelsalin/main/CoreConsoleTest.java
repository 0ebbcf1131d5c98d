/*
 * Starts a fresh server in each test, then checks the first-start defaults, the console commands
 * and their replies, reload and exit, and the language setting from server.conf. Checks go through
 * the console output and through HTTP. Each test ends with exit, so the next start can bind ports
 * 13698 and 13699 again.
 */
package de.pelsalin.main;

import static de.pelsalin.CoraTestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelsalin.CoraTestServer;
import de.pelsalin.functions.UserNotification;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class CoreConsoleTest {

	@Test
	void firstStartWritesDefaultsPreparesTheDatabaseAndServesBothPorts() throws Exception {
		CoraTestServer server = CoraTestServer.start();
		String start = server.waitFor("Server gestartet in");
		// waitFor returns what was printed before the start line, so the database message must
		// appear during start-up.
		assertTrue(start.contains("Bereite Datenbank vor... Erfolgreich!"), start);
		String conf = Files.readString(Paths.get("server.conf"));
		for (String line : new String[] { "ListenPort=13698", "ManagmentPort=13699", "ManagmentPassword=CHANGE_ME", "language=de", "SessionTimeout=10", "SessionTokenLength=16" })
			assertTrue(conf.contains(line), line);
		assertTrue(Files.exists(Paths.get("database/data.sqlite")));

		// A plain GET on the web port returns the version text.
		assertEquals("Cora Webservice v0.2.4", request("GET", "http://localhost:13698/", null, null).body());
		CoraTestServer.Response management = request("GET", "http://localhost:13699/", null, null);
		// Without credentials, the management port answers 401.
		assertEquals(401, management.code());
		server.exit();
	}

	@Test
	void consoleCommands() throws Exception {
		CoraTestServer server = CoraTestServer.start();
		server.waitFor("Server gestartet in");

		assertEquals("Benutzer hinzugefügt.", server.command("adduser anna Anna").trim());
		// Adding a username that already exists fails.
		assertEquals("Benutzer konnte nicht hinzugefügt werden.", server.command("adduser anna Anna").trim());
		// With a missing argument, the usage line is printed instead.
		assertEquals("adduser <username> <realname>", server.command("adduser anna").trim());
		assertEquals("Passwort entfernt.", server.command("removepassword anna").trim());

		// The extra spaces collapse into one in the queued text, as the checks below show.
		server.command("notify kueche Hallo   Welt");
		UserNotification.Message[] queued = UserNotification.GetNotifications("kueche");
		assertEquals(1, queued.length);
		assertEquals("Hallo Welt", queued[0].GetTextToSpeak());

		// An unknown plugin name gives an error text within what command collects before its help
		// marker.
		assertTrue(server.command("help nothing").contains("Es gibt kein Plugin mit diesem Namen."));
		assertEquals("", server.command("speakers").trim());
		assertEquals("No ident to asign.", server.command("asign 1").trim());
		assertEquals("Unbekannter Befehl: foo", server.command("foo").trim());
		assertEquals("Plugins (0):", server.command("pl").trim());
		server.exit();
	}

	@Test
	void reloadStartsAgainAndExitEndsTheProcess() throws Exception {
		CoraTestServer server = CoraTestServer.start();
		server.waitFor("Server gestartet in");
		// Uses type rather than command, because the reload prints a second start line that
		// waitFor then finds.
		server.type("rl");
		String reload = server.waitFor("Server gestartet in");
		assertTrue(reload.contains("Starte Cora Server v0.2.4"), reload);
		assertEquals("Cora Webservice v0.2.4", request("GET", "http://localhost:13698/", null, null).body());
		assertEquals("Benutzer hinzugefügt.", server.command("adduser ben Ben").trim());

		server.exit();
		server.waitFor("Server heruntergefahren.");
		// Both ports can be bound only if Core released them when it exited.
		try (ServerSocket web = new ServerSocket(13698); ServerSocket management = new ServerSocket(13699)) {
			assertTrue(web.isBound() && management.isBound());
		}
	}

	@Test
	void languageFromServerConf() throws Exception {
		CoraTestServer server = CoraTestServer.start("language=en");
		server.waitFor("Server started in");
		assertEquals("Unknown command: foo", server.command("foo").trim());
		server.exit();

		server = CoraTestServer.start("language=xx");
		// An unknown language is reported, and start-up goes on with English texts.
		server.waitFor("The language \"xx\" was not found.");
		server.waitFor("Server started in");
		server.exit();
	}
}
