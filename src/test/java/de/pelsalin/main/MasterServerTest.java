/*
 * Launches a separate Java process as the master server and reads its output line by line, to
 * check what Core sends on announce, refresh and disconnect. Core is then started again with
 * nothing listening, to check that a failed connection skips the sign-off on exit. The second test
 * checks that a 26-character name or a 125-character description stops the announcement.
 */
package de.pelsalin.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelsalin.CoraTestServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Runs against the master-server stand-in from stubs/masterserver; the JVM's hosts file (set in
 * the pom) points the master servers' names and checkip.amazonaws.com at this machine.
 */
class MasterServerTest {

	@Test
	void announcesEveryMinuteAndDisconnectsOnExit() throws Exception {
		Process standIn = new ProcessBuilder("java", CoraTestServer.BASE.resolve("stubs/masterserver/MasterServer.java").toString())
				.redirectErrorStream(true).start();
		try (BufferedReader lines = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))) {
			// Waits for the first line so that Core starts only once the process is listening.
			assertTrue(lines.readLine().startsWith("Master server stand-in listening"));

			CoraTestServer server = CoraTestServer.start("AnnounceToMasterServer=true", "HideMasterServerAnnouncement=false", "ServerName=Testserver", "ServerDescription=Ein Server zum Testen");
			server.waitFor("Melde den Server beim Master Server an.");
			server.waitFor("Aktualisiere den Eintrag beim Master Server.");
			// For each request the process prints the action, the address and the port, each
			// indented by two spaces; a refresh adds the name and the description.
			for (String expected : new String[] { "Connection from 127.0.0.1", "  refresh", "  127.0.0.1", "  13698", "  Testserver", "  Ein Server zum Testen" })
				assertEquals(expected, lines.readLine());

			server.type("exit");
			server.waitFor("Beim Master Server abgemeldet.");
			server.waitEnd();
			for (String expected : new String[] { "Connection from 127.0.0.1", "  disconnect", "  127.0.0.1", "  13698" })
				assertEquals(expected, lines.readLine());
		} finally {
			// destroy runs in finally so the process never outlives a failed assertion, and
			// waitFor lets it end before Core starts again.
			standIn.destroy();
			standIn.waitFor();
		}

		CoraTestServer server = CoraTestServer.start("AnnounceToMasterServer=true");
		server.waitFor("Verbindung zum Master Server fehlgeschlagen!");
		server.type("exit");
		// After a failed connection, exit must not try to sign off.
		assertFalse(server.waitFor("Server heruntergefahren.").contains("Melde den Server beim Master Server ab"));
		server.waitEnd();
	}

	@Test
	void tooLongNameOrDescriptionIsNotAnnounced() throws Exception {
		CoraTestServer server = CoraTestServer.start("AnnounceToMasterServer=true", "ServerName=" + "n".repeat(26));
		// The announcement must not have been printed before the length warning.
		assertFalse(server.waitFor("Der Servername ist zu lang").contains("Melde den Server beim Master Server an."));
		server.exit();
		server = CoraTestServer.start("AnnounceToMasterServer=true", "ServerName=" + "n".repeat(25), "ServerDescription=" + "d".repeat(125));
		assertFalse(server.waitFor("Die Serverbeschreibung ist zu lang").contains("Melde den Server beim Master Server an."));
		server.exit();
	}
}
