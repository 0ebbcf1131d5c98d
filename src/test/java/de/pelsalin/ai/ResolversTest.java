/*
 * Starts one server for the whole class on a working folder that holds the base database and the
 * NLP data, and logs in one device. Each test then sets Parser.resolver itself and checks the
 * speakResponse and intent that /SpeechServlet returns. The resolver is a static field, so every
 * test sets its own before speaking. The trainer and word detector tests compare console output
 * printed after an offset they take.
 */
package de.pelsalin.ai;

import static de.pelsalin.CoraTestServer.login;
import static de.pelsalin.CoraTestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.pelsalin.CoraTestServer;
import de.pelsalin.ai.resolvers.associative.AssociativeResolver;
import de.pelsalin.ai.resolvers.associative.builder.AssociativeBuilder;
import de.pelsalin.ai.resolvers.simple.SimpleResolver;
import de.pelsalin.ai.resolvers.stupid.StupidResolver;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Resolvers set as a plugin would set them, answering /SpeechServlet through Parser.Check. */
class ResolversTest {

	static CoraTestServer server;
	static String token;

	@BeforeAll
	static void start() throws Exception {
		// With no arguments, prepare clears the run-time folders and writes no server.conf, so
		// Core starts on its defaults.
		CoraTestServer.prepare();
		Files.createDirectories(Paths.get("database"));
		// Copied in before startAgain so that Core finds the base database when it starts.
		Files.copy(CoraTestServer.BASE.resolve("database/base.sqlite"), Paths.get("database/base.sqlite"));
		CoraTestServer.copy(CoraTestServer.BASE.resolve("data/nlp"), Paths.get("data/nlp"));
		server = CoraTestServer.startAgain();
		// Blocks until start-up has printed its final line, so the login below reaches a listening
		// server.
		server.waitFor("Server gestartet in");
		// One session token is shared by every test in the class.
		token = login("kueche");
	}

	@AfterAll
	static void exit() throws Exception {
		server.exit();
	}

	static JsonObject speech(String message) throws Exception {
		// The message goes into the JSON without escaping, so test messages must not contain
		// quotes or backslashes.
		return post("SpeechServlet", "{\"message\":\"" + message + "\",\"sessionToken\":\"" + token + "\",\"speakerIdent\":\"\"}");
	}

	@Test
	void simpleResolverAnswersTheBestScoredSentence() throws Exception {
		Parser.resolver = new SimpleResolver();
		JsonObject hello = speech("Hallo");
		assertEquals("Hallo, schön dich zu hören!", hello.get("speakResponse").getAsString());
		assertEquals("greeting", hello.get("intent").getAsString());
		JsonObject time = speech("Wie spät ist es?");
		assertTrue(time.get("speakResponse").getAsString().matches("Es ist \\d\\d:\\d\\d Uhr\\."), time.toString());
		assertEquals("time", time.get("intent").getAsString());
	}

	@Test
	void stupidResolverAnswersTheClosestQuestion() throws Exception {
		StupidResolver resolver = new StupidResolver();
		Parser.resolver = resolver;
		JsonObject answer = speech("Wie geht es dir");
		assertEquals("Mir geht es gut, danke!", answer.get("speakResponse").getAsString());
		assertEquals("smalltalk", answer.get("intent").getAsString());
		assertEquals("Ich heiße Cora.", speech("wie heisst du").get("speakResponse").getAsString());
		// Calls the resolver directly to show that a sentence close to no stored question yields
		// null rather than a best guess.
		assertNull(resolver.resolve("ganz etwas anderes", null, null));
	}

	@Test
	void associativeResolverAnswersFromTheBuiltDatabase() throws Exception {
		// The associative database is built first, because the resolver created next answers from
		// it.
		AssociativeBuilder.main(new String[0]);
		Parser.resolver = new AssociativeResolver();
		JsonObject introduce = speech("Ich heiße Anna");
		assertEquals("Hallo Anna, schön dich kennenzulernen!", introduce.get("speakResponse").getAsString());
		assertEquals("introduce", introduce.get("intent").getAsString());
		assertEquals("Ich mache dir gerne tee.", speech("ich möchte tee").get("speakResponse").getAsString());
		assertEquals("Mir geht es gut, danke!", speech("wie geht es dir?").get("speakResponse").getAsString());
	}

	@Test
	void trainerPrintsTheSentenceBestAssociatedWithTheAnswer() throws Exception {
		// Takes the offset before the call, so only what processBot prints is compared.
		int before = CoraTestServer.printed().length();
		Trainer.processBot("Wie geht es dir?", "Mir geht es gut");
		assertEquals("Mir geht es gut, danke der Nachfrage.\n", CoraTestServer.printed().substring(before));
	}

	@Test
	void wordDetectorPrintsTokensAndTags() throws Exception {
		int before = CoraTestServer.printed().length();
		WordDetector.Test("Wie spät ist es? Ich möchte einen Kaffee.");
		// Each sentence prints a blank line, then its tokens separated by spaces, then one tag per
		// token in the same order; punctuation becomes a token of its own.
		assertEquals("\nWie spät ist es ?\nADV ADJ AUX PRON PUNCT\n\nIch möchte einen Kaffee .\nPRON AUX DET NOUN PUNCT\n", CoraTestServer.printed().substring(before));
	}
}
