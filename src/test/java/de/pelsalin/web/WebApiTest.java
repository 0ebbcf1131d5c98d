/*
 * Drives the server's HTTP API the way a client does. It covers login and ping for sessions,
 * speech through the chat bot, the notification dialog and its servlets, voice registration and
 * identification, and answers to notifications. One server serves all tests, and each test logs in
 * as a different device, so the dialog state of one test is not seen by another.
 */
package de.pelsalin.web;

import static de.pelsalin.CoraTestServer.login;
import static de.pelsalin.CoraTestServer.post;
import static de.pelsalin.CoraTestServer.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.pelsalin.CoraTestServer;
import de.pelsalin.security.Session;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebApiTest {

	static CoraTestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = CoraTestServer.start();
		server.waitFor("Server gestartet in");
	}

	@AfterAll
	static void exit() throws Exception {
		server.exit();
	}

	/**
	 * Ping reports success true only for a live session.
	 */
	static String ping(String token) throws Exception {
		return post("PingServlet", "{\"sessionToken\":\"" + token + "\"}").toString();
	}

	@Test
	void loginGivesATokenThatEndsAfterTheTimeout() throws Exception {
		// A wrong password gets an error message instead of a token.
		assertEquals("Invalid credentials", post("LoginServlet", "{\"username\":\"kueche\",\"password\":\"geheim\"}").get("message").getAsString());
		String token = login("kueche");
		assertEquals(16, token.length());
		assertEquals("{\"success\":true}", ping(token));
		assertEquals("{\"success\":false}", ping("unbekannt"));
		// An empty body is rejected with a message naming the service.
		assertEquals("Invalid data for service \"PingServlet\".", post("PingServlet", "").get("message").getAsString());

		// SessionTimeout is static in this JVM; at zero the token counts as expired on the next
		// ping. The finally restores 10 so that sessions in other tests keep working.
		Session.SessionTimeout = 0;
		try {
			assertEquals("{\"success\":false}", ping(token));
		} finally {
			Session.SessionTimeout = 10;
		}
		// The token stays invalid after the timeout is restored, so an expired session is not
		// revived.
		assertEquals("{\"success\":false}", ping(token));
	}

	@Test
	void speechAnswersThroughTheChatBot() throws Exception {
		String token = login("wohnzimmer");
		assertEquals("Hallo, ich bin Cora.", say(token, "Hallo Cora", ""));
		JsonObject time = post("SpeechServlet", "{\"message\":\"Wie spät ist es?\",\"sessionToken\":\"" + token + "\",\"speakerIdent\":\"\"}");
		assertTrue(time.get("speakResponse").getAsString().matches("Es ist \\d\\d:\\d\\d Uhr\\."), time.toString());
		// The command joins an action and its value with '|', e.g. 'time|14:05'.
		assertTrue(time.get("command").getAsString().matches("time\\|\\d\\d:\\d\\d"), time.toString());
		JsonObject date = post("SpeechServlet", "{\"message\":\"Welches Datum haben wir\",\"sessionToken\":\"" + token + "\",\"speakerIdent\":\"\"}");
		assertTrue(date.get("command").getAsString().matches("date\\|\\d\\d\\.\\d\\d\\.\\d{4}"), date.toString());
		// The two sentences are answered separately and joined with a space; the name comes from
		// the input.
		assertEquals("Schön dich kennenzulernen, Anna. Mir geht es gut, danke der Nachfrage!", say(token, "Mein Name ist Anna. Wie geht es dir?", ""));
		assertEquals("{}", post("SpeechServlet", "{\"message\":\"Hallo\",\"sessionToken\":\"unbekannt\",\"speakerIdent\":\"\"}").toString());
		// A speakerIdent separated by ';' instead of ',' makes the request end with status 500.
		assertEquals(500, CoraTestServer.request("POST", "http://localhost:13698/SpeechServlet", null, "{\"message\":\"Hallo\",\"sessionToken\":\"" + token + "\",\"speakerIdent\":\"0.9;0.1\"}").code());
	}

	@Test
	void notificationDialogAndServlets() throws Exception {
		String token = login("bad");
		server.command("notify bad Erste Nachricht");
		server.command("notify bad Zweite Nachricht");
		String body = "{\"sessionToken\":\"" + token + "\"}";
		assertEquals(2, post("NotificationCountServlet", body).get("count").getAsInt());
		// Messages come back oldest first.
		assertEquals("Erste Nachricht", post("NotificationServlet", body).getAsJsonArray("messages").get(0).getAsJsonObject().get("TextToSpeak").getAsString());

		assertEquals("Du hast 2 Benachrichtigungen.\nDie erste lautet: \nErste Nachricht.\nMöchtest du sie löschen?", say(token, "Welche Benachrichtigungen habe ich?", ""));
		// 'nein' keeps the first message and moves to the second; 'ja' then deletes the second, so
		// one is left.
		assertEquals("Die nächste lautet:\nZweite Nachricht.\nMöchtest du sie löschen?", say(token, "nein", ""));
		assertEquals("Okay, gelöscht. Du hast keine weiteren Benachrichtigungen.", say(token, "ja", ""));
		assertEquals(1, post("NotificationCountServlet", body).get("count").getAsInt());

		assertTrue(say(token, "Welche Benachrichtigungen habe ich?", "").startsWith("Du hast 1 Benachrichtigung.\nSie lautet: \nErste Nachricht."));
		// 'abbrechen' ends the dialog without deleting anything, so the count stays 1.
		assertEquals("Okay, breche ab.", say(token, "abbrechen", ""));
		assertEquals(1, post("NotificationCountServlet", body).get("count").getAsInt());
		say(token, "Welche Benachrichtigungen habe ich?", "");
		assertEquals("Okay, gelöscht. Du hast keine weiteren Benachrichtigungen.", say(token, "ja", ""));
		assertEquals("Du hast aktuell keine Benachrichtigungen.", say(token, "Welche Benachrichtigungen habe ich?", ""));
		assertEquals("{}", post("NotificationServlet", "{\"sessionToken\":\"unbekannt\"}").toString());
	}

	@Test
	void voiceRegistrationAndIdentification() throws Exception {
		String token = login("flur");
		// A four-value voice vector, used both to register and to identify the speaker.
		String voice = "0.9,0.1,0.3,0.5";
		say(token, "lerne meine stimme", "");
		say(token, "jan", "");
		say(token, "ja", "");
		// A registration started with an empty speakerIdent ends in the not-recognized reply.
		assertEquals("Tut mir leid, ich konnte deine Stimme nicht erkennen.", say(token, "eins zwei drei", ""));
		assertEquals("Gerne, wie ist dein Name?", say(token, "lerne meine stimme", voice));
		assertEquals("Anna? Habe ich das richtig verstanden?", say(token, "anna", voice));
		assertTrue(say(token, "ja", voice).startsWith("Hallo Anna, sag doch bitte"));
		assertEquals("Bitte noch etwas mehr.", say(token, "eins zwei drei", voice));
		// This sample differs slightly from the first one and is still accepted; the third sample
		// stores the voice.
		assertEquals("Bitte noch etwas mehr.", say(token, "vier fünf", "0.88,0.12,0.31,0.5"));
		assertEquals("Danke, Anna. Ich habe mir deine Stimme gemerkt.", say(token, "sechs sieben", voice));
		assertTrue(Files.readString(Paths.get("data/speakers.json")).contains("\"name\":\"Anna\""));
		// The three samples are stored as three idents.
		assertEquals("1: Anna (Idents: 3)", server.command("speakers").trim());

		// A vector close to the stored ones is identified as that speaker.
		assertEquals("Hallo Anna!", say(token, "Hallo", "0.91,0.1,0.29,0.5"));
		// asign 1 adds an ident to speaker 1, so the count goes from 3 to 4; a non-numeric id
		// prints the usage.
		assertEquals("Asigned ident to Anna(1)", server.command("asign 1").trim());
		assertEquals("asign <ident_id>", server.command("asign x").trim());
		assertEquals("1: Anna (Idents: 4)", server.command("speakers").trim());
		// A vector pointing in a different direction is not matched to the stored speaker.
		assertFalse(say(token, "Hallo", "-0.9,0.5,-0.3,0.1").contains("Anna"));

		// A speaker identified by voice but without the rights cannot register new users.
		assertEquals("Tut mir leid, Anna. Du hast leider nicht die Rechte dafür.", say(token, "registriere einen neuen nutzer", voice));
		assertNotEquals("Ben? Habe ich das richtig verstanden?", say(token, "das ist ben", "-0.9,0.5,-0.3,0.1"));
	}

	@Test
	void notificationAnswers() throws Exception {
		String token = login("garten");
		String body = "{\"sessionToken\":\"" + token + "\",\"identifier\":\"TEST_NOTIFICATION\",\"message\":\"";
		// 'nein' and 'ja gerne' get different answers, so the reply depends on the message text.
		assertEquals("Haha, Sehr witzig.", post("NotificationAnswerServlet", body + "nein\"}").get("answer").getAsString());
		assertEquals("Juhu! Es hat geklappt.", post("NotificationAnswerServlet", body + "ja gerne\"}").get("answer").getAsString());
		// An unknown identifier and an unknown session both get an empty object.
		assertEquals("{}", post("NotificationAnswerServlet", "{\"sessionToken\":\"" + token + "\",\"identifier\":\"ANDERE\",\"message\":\"ja\"}").toString());
		assertEquals("{}", post("NotificationAnswerServlet", "{\"sessionToken\":\"unbekannt\",\"identifier\":\"TEST_NOTIFICATION\",\"message\":\"ja\"}").toString());
	}
}
