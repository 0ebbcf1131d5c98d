/*
 * Starts one server on a working folder preset with two speakers in data/speakers.json. The tests
 * then drive the management port with Basic auth and check both the page HTML and the JSON files
 * the server saves. All tests share that server and its files, so a device or speaker changed in
 * one test stays changed for the others.
 */
package de.pelsalin.management;

import static de.pelsalin.CoraTestServer.manage;
import static de.pelsalin.CoraTestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelsalin.CoraTestServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagementServerTest {

	static CoraTestServer server;

	@BeforeAll
	static void start() throws Exception {
		CoraTestServer.prepare();
		Files.createDirectories(Paths.get("data"));
		// Written before startAgain so that Core loads these speakers when it starts.
		Files.writeString(Paths.get("data/speakers.json"), "[{\"id\":1,\"name\":\"Anna\",\"userLevel\":\"NORMAL\",\"spk_idents\":[[0.9,0.1]]},"
				+ "{\"id\":2,\"name\":\"Ben\",\"userLevel\":\"NORMAL\",\"spk_idents\":[[0.1,0.9]]}]");
		server = CoraTestServer.startAgain();
		server.waitFor("Server gestartet in");
	}

	@AfterAll
	static void exit() throws Exception {
		server.exit();
	}

	/**
	 * A GET with the admin credentials that returns only the body.
	 */
	static String page(String name) throws Exception {
		return request("GET", "http://localhost:13699/" + name, "admin:" + CoraTestServer.PASSWORD, null).body();
	}

	@Test
	void startPageNeedsThePassword() throws Exception {
		CoraTestServer.Response start = request("GET", "http://localhost:13699/", "admin:" + CoraTestServer.PASSWORD, null);
		assertEquals(200, start.code());
		assertTrue(start.body().contains("href=\"devices.html\"") && start.body().contains("href=\"user.html\""));
		assertEquals(401, request("GET", "http://localhost:13699/", "admin:falsch", null).code());
		// The password comparison is case-sensitive.
		assertEquals(401, request("GET", "http://localhost:13699/", "admin:change_me", null).code());
		assertEquals(401, request("GET", "http://localhost:13699/", null, null).code());
	}

	@Test
	void addingAndDeletingDevices() throws Exception {
		assertTrue(manage("devices.html", "{\"do\":\"add\",\"device\":\"küche\",\"password\":\"schlüssel\"}").body().contains("<td>küche</td>"));
		// Adding the same name a second time still leaves one row, as the row count below shows.
		manage("devices.html", "{\"do\":\"add\",\"device\":\"küche\",\"password\":\"anders\"}");
		String saved = Files.readString(Paths.get("data/devices.json"));
		// The stored password is 32 hex digits, and the login below sends that same string.
		assertTrue(saved.contains("\"password\":\"265daaf1c1b632c73781f07e3c7ac485\""), saved);
		assertEquals(1, page("devices.html").split("<td>küche</td>", -1).length - 1);
		// The token length matches the default SessionTokenLength of 16.
		assertEquals(16, CoraTestServer.post("LoginServlet", "{\"username\":\"küche\",\"password\":\"265daaf1c1b632c73781f07e3c7ac485\"}").get("sessionToken").getAsString().length());

		manage("devices.html", "{\"do\":\"delete\",\"device\":\"küche\"}");
		assertFalse(page("devices.html").contains("<td>küche</td>"));
		// Deleting the last device leaves an empty JSON array in the file.
		assertEquals("[]", Files.readString(Paths.get("data/devices.json")));
		// Device names are HTML-escaped in the table.
		assertTrue(manage("devices.html", "{\"do\":\"add\",\"device\":\"Flur <oben>\",\"password\":\"x\"}").body().contains("<td>Flur &lt;oben&gt;</td>"));
	}

	@Test
	void renamingLevellingAndDeletingSpeakers() throws Exception {
		assertTrue(page("user.html").contains("<td>1</td><td>Anna</td><td>NORMAL"));
		// Each speaker action answers "1" in the body.
		assertEquals("1", manage("user.html", "{\"do\":\"rename\",\"id\":\"1\",\"name\":\"Jürgen\"}").body());
		// Level "2" is saved as ADMIN, as the file check below shows.
		assertEquals("1", manage("user.html", "{\"do\":\"level\",\"id\":\"1\",\"level\":\"2\"}").body());
		assertEquals("1", manage("user.html", "{\"do\":\"delete\",\"id\":\"2\"}").body());

		String saved = Files.readString(Paths.get("data/speakers.json"));
		assertTrue(saved.contains("\"name\":\"Jürgen\",\"userLevel\":\"ADMIN\""), saved);
		assertFalse(saved.contains("Ben"));
		String page = page("user.html");
		assertTrue(page.contains("<td>Jürgen</td><td><a href='javascript:void(0)' onclick='level(this, 1)'>NORMAL</a> ADMIN"), page);
		assertFalse(page.contains("Ben"));
	}
}
