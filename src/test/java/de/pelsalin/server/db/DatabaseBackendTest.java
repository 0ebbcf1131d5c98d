/*
 * Starts the server on each database backend and checks that users and notifications are stored
 * through it. The HSQL test starts twice on the same files, to show that the schema is prepared
 * only on the first start and that data survive a restart. The MySQL tests need a local mysql
 * client and a server that accepts root without a password. They reset the test database from the
 * project's prepare script, and they check that a wrong password makes the server stop.
 */
package de.pelsalin.server.db;

import static de.pelsalin.CoraTestServer.login;
import static de.pelsalin.CoraTestServer.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelsalin.CoraTestServer;
import de.pelsalin.server.db.easysql.Column;
import de.pelsalin.server.db.easysql.ColumnType;
import de.pelsalin.server.db.easysql.Create;

import java.io.File;

import org.junit.jupiter.api.Test;

class DatabaseBackendTest {

	/**
	 * The backend selector and the MySQL settings are passed as start arguments; an empty password
	 * gives 'MySQL_Password='.
	 */
	static CoraTestServer startMysql(String password) throws Exception {
		return CoraTestServer.start("s=mysql", "MySQL_IP=127.0.0.1", "MySQL_Port=3306", "MySQL_Database=cora_test", "MySQL_Username=root", "MySQL_Password=" + password);
	}

	/** Runs the mysql client as the README does, with the file as its input. */
	static void mysql(File input, String... args) throws Exception {
		// Three fixed slots hold the client, host and user; the caller's arguments follow.
		String[] command = new String[args.length + 3];
		command[0] = "mysql";
		command[1] = "-h127.0.0.1";
		command[2] = "-uroot";
		System.arraycopy(args, 0, command, 3, args.length);
		// inheritIO puts the client's output in the test log; a given file replaces stdin, so its
		// SQL is executed.
		ProcessBuilder pb = new ProcessBuilder(command).inheritIO();
		if (input != null)
			pb.redirectInput(input);
		// A nonzero exit, such as a failed login or an SQL error, fails the test.
		assertEquals(0, pb.start().waitFor());
	}

	@Test
	void hsqlIsPreparedOnTheFirstStartAndKeepsItsData() throws Exception {
		CoraTestServer server = CoraTestServer.start("s=hsql");
		String start = server.waitFor("Server gestartet in");
		assertTrue(start.contains("Verbinde mit HSQL Datenbank database/db... Erfolgreich!"), start);
		assertTrue(start.contains("Bereite Datenbank vor... Erfolgreich!"), start);
		assertEquals("Benutzer hinzugefügt.", server.command("adduser anna Anna").trim());
		server.command("notify kueche Hallo HSQL");
		String token = login("kueche");
		assertTrue(say(token, "Welche Benachrichtigungen habe ich?", "").contains("Sie lautet: \nHallo HSQL."));
		// Answering 'nein' keeps the notification, so it is still there after the restart.
		assertEquals("Okay. Du hast keine weiteren Benachrichtigungen.", say(token, "nein", ""));
		// Creates a table with one column of each type through easysql in this JVM while the
		// server is connected; it only has to complete without throwing.
		Create.Table("PLUGINDATA", new Column[] { new Column("name", ColumnType.VARCHAR), new Column("aktiv", ColumnType.BOOLEAN), new Column("am", ColumnType.DATETIME) });
		server.exit();

		server = CoraTestServer.startAgain();
		// The second start skips preparing, because the database files already hold the schema.
		assertFalse(server.waitFor("Server gestartet in").contains("Bereite Datenbank vor"));
		// Adding the same user again fails, which proves the first insert was kept.
		assertEquals("Benutzer konnte nicht hinzugefügt werden.", server.command("adduser anna Anna").trim());
		token = login("kueche");
		assertTrue(say(token, "Welche Benachrichtigungen habe ich?", "").contains("Sie lautet: \nHallo HSQL."));
		// This time 'ja' deletes the notification.
		assertEquals("Okay, gelöscht. Du hast keine weiteren Benachrichtigungen.", say(token, "ja", ""));
		server.exit();
	}

	@Test
	void mysqlRunsOnTheLoadedScript() throws Exception {
		// Dropping and recreating the database makes every run start empty.
		mysql(null, "-e", "DROP DATABASE IF EXISTS cora_test; CREATE DATABASE cora_test");
		// The schema is loaded from the script in the resources, so the server must not prepare
		// the database itself.
		mysql(CoraTestServer.BASE.resolve("src/main/resources/de/pelsalin/server/db/DB_Prepare_Script").toFile(), "cora_test");

		CoraTestServer server = startMysql("");
		String start = server.waitFor("Server gestartet in");
		assertTrue(start.contains("Verbinde mit MySQL Datenbank 127.0.0.1:3306/cora_test als root..."), start);
		assertFalse(start.contains("Bereite Datenbank vor"), start);
		assertEquals("Benutzer hinzugefügt.", server.command("adduser anna Anna").trim());
		server.command("notify kueche Hallo MySQL");
		String token = login("kueche");
		assertEquals("Hallo, ich bin Cora.", say(token, "Hallo Cora", ""));
		assertTrue(say(token, "Welche Benachrichtigungen habe ich?", "").contains("Sie lautet: \nHallo MySQL."));
		assertEquals("Okay, gelöscht. Du hast keine weiteren Benachrichtigungen.", say(token, "ja", ""));
		server.exit();
	}

	@Test
	void aWrongMysqlPasswordShutsTheServerDown() throws Exception {
		// The connection fails and the server shuts itself down; waitEnd waits for the process to
		// finish.
		CoraTestServer server = startMysql("falsch");
		server.waitFor("Verbindung zur Datenbank fehlgeschlagen!");
		server.waitFor("Server heruntergefahren.");
		server.waitEnd();
	}
}
