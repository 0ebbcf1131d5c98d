/*
 * Starts one server on fresh defaults, adds three users through the console and gives each a
 * shortdesc. The tests then exercise friend requests, German number words, table creation, web
 * fetches with image encoding, and the notification queue against that running Core. Friend writes
 * happen on another thread, so status checks poll through awaitStatus before asserting. The web
 * test runs its own HttpServer on a free port and stops it in finally.
 */
package de.pelsalin.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import de.pelsalin.CoraTestServer;
import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.functions.Friends.FriendStatus;
import de.pelsalin.io.WebFunctions;
import de.pelsalin.main.Core;
import de.pelsalin.server.db.easysql.Column;
import de.pelsalin.server.db.easysql.ColumnType;
import de.pelsalin.server.db.easysql.Create;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The public calls that plugins use, on the database and classes as Core sets them up. */
class PluginCallsTest {

	static CoraTestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = CoraTestServer.start();
		server.waitFor("Server gestartet in");
		// Each entry holds a username and a realname, which are passed as the two adduser
		// arguments.
		for (String user : new String[] { "anna Anna", "ben Ben", "carl Carl" })
			server.command("adduser " + user);
		// Sets every shortdesc to "Hallo von " plus the realname. Friend lists show this text
		// after a '#'.
		Core.databaseManager.Execute("UPDATE USERLIST SET shortdesc='Hallo von ' || realname");
	}

	@AfterAll
	static void exit() throws Exception {
		server.exit();
	}

	/** Friends writes in a thread of its own; waits until the status is reached. */
	static void awaitStatus(String a, String b, FriendStatus status) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts, so a timeout fails
		// showing the last status seen.
		for (int i = 0; i < 100 && Friends.GetFriendStatus(a, b) != status; i++)
			Thread.sleep(50);
		assertEquals(status, Friends.GetFriendStatus(a, b));
	}

	@Test
	void friendRequestsAndFriendLists() throws Exception {
		assertEquals(FriendStatus.NONE, Friends.GetFriendStatus("anna", "ben"));
		assertEquals(FriendStatus.PENDING, Friends.AddFriendRequest("anna", "ben"));
		awaitStatus("anna", "ben", FriendStatus.PENDING);
		// Repeating a request while it is pending keeps it PENDING.
		assertEquals(FriendStatus.PENDING, Friends.AddFriendRequest("anna", "ben"));
		assertEquals(List.of("anna"), Friends.GetUsernamesFromList(Friends.GetFriendRequestsOfUser("ben")));
		assertEquals(List.of(), Friends.GetFriendListOfUser("anna"));

		// A request in the opposite direction to a pending one accepts it.
		assertEquals(FriendStatus.ACCEPTED, Friends.AddFriendRequest("ben", "anna"));
		awaitStatus("ben", "anna", FriendStatus.ALREADY);
		assertEquals(FriendStatus.ALREADY, Friends.AddFriendRequest("ben", "anna"));
		// Once the two are friends, a request in either direction reports ALREADY.
		assertEquals(FriendStatus.ALREADY, Friends.AddFriendRequest("anna", "ben"));
		assertEquals(List.of("ben#Hallo von Ben"), Friends.GetFriendListOfUser("anna"));
		assertEquals(List.of("anna#Hallo von Anna"), Friends.GetFriendListOfUser("ben"));
		assertEquals(List.of(), Friends.GetFriendRequestsOfUser("ben"));
		// Only carl's names contain "ar", so the match on "AR" shows that the search ignores case.
		assertEquals(List.of("carl#Hallo von Carl"), Friends.GetUsersFromString("AR"));

		Friends.RemoveFriends("anna", "ben");
		awaitStatus("anna", "ben", FriendStatus.NONE);
	}

	@Test
	void numbersFromGermanWords() {
		// Compound words are summed and multiplied by place: "zwei" "und" "zwanzig" gives 22, a
		// bare "hundert" counts as 100, and "zweihunderttausend" gives 200 × 1000.
		assertEquals(22, NumberFunction.fromNumberString("zweiundzwanzig"));
		assertEquals(305, NumberFunction.fromNumberString("dreihundertfünf"));
		assertEquals(1200, NumberFunction.fromNumberString("eintausendzweihundert"));
		assertEquals(17, NumberFunction.fromNumberString("siebzehn"));
		assertEquals(16, NumberFunction.fromNumberString("sechzehn"));
		assertEquals(100, NumberFunction.fromNumberString("hundert"));
		assertEquals(120, NumberFunction.fromNumberString("hundertzwanzig"));
		assertEquals(200000, NumberFunction.fromNumberString("zweihunderttausend"));
		// Trailing punctuation is ignored, and a word holding no number gives 0.
		assertEquals(3, NumberFunction.fromNumberString("drei!"));
		assertEquals(0, NumberFunction.fromNumberString("Hallo"));
	}

	@Test
	void createTableOnTheProgramsDatabase() throws Exception {
		// The table is created on the same database that Core.databaseManager queries, as the
		// insert and read-back below show.
		Create.Table("PLUGINDATA", new Column[] { new Column("name", ColumnType.VARCHAR, 50, true), new Column("wert", ColumnType.INTEGER, 0) });
		Core.databaseManager.Execute("INSERT INTO PLUGINDATA (name, wert) VALUES ('a', 42)");
		assertEquals(42, Core.databaseManager.GetFirstValue_Integer("SELECT wert FROM PLUGINDATA WHERE name='a'", "wert"));
	}

	@Test
	void webCallsAndImages() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		web.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// The image path returns fixed bytes. Every other path echoes the Authorization
			// header, or "null" when the header is absent.
			byte[] data = (exchange.getRequestURI().getPath().equals("/bild.png") ? "PNGDATEN" : "Auth: " + auth).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		web.start();
		try {
			String base = "http://localhost:" + web.getAddress().getPort() + "/";
			assertEquals("Auth: null", WebFunctions.getDataFromAddress(base + "daten"));
			assertEquals("Auth: Bearer abc", WebFunctions.getDataFromAddress(base + "daten", "Bearer abc"));

			String png = Base64.getEncoder().encodeToString("PNGDATEN".getBytes(StandardCharsets.UTF_8));
			// getImage downloads the URL and returns its bytes in Base64.
			ReturnMessage message = new ReturnMessage("Bild", null, null, null, base + "bild.png");
			assertEquals(png, message.getImage());
			message.setImages(new String[] { base + "bild.png", "kein Bild" });
			// Several images are joined with ';', and an entry that is not a URL is kept as
			// written.
			assertEquals(png + ";kein Bild", message.getImage());
			message.setImage("kein Bild");
			assertEquals("kein Bild", message.getImage());
		} finally {
			// In finally so the server is stopped even when an assertion fails.
			web.stop(0);
		}
	}

	@Test
	void latestMessageIsTheOldestPending() throws Exception {
		UserNotification.AddNotification("flur", new UserNotification.Message("Erste", "ID1"));
		// A short pause so the two messages get different times. GetLatestMessage returns the
		// older one first.
		Thread.sleep(5);
		UserNotification.AddNotification("flur", new UserNotification.Message("Zweite", "ID2"));
		UserNotification.Message latest = UserNotification.GetLatestMessage("flur");
		assertEquals("Erste", latest.GetTextToSpeak());
		// Marking the message as sent removes it from the queue, so the next message moves up.
		UserNotification.SendedMessage("flur", latest);
		assertEquals("Zweite", UserNotification.GetLatestMessage("flur").GetTextToSpeak());
		// A device with no queued messages gives null.
		assertNull(UserNotification.GetLatestMessage("keller"));
	}
}
