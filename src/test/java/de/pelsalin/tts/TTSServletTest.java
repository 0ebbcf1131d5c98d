/*
 * Checks that the TTS servlet turns text into a WAV file that can be fetched exactly once, and
 * that an unknown session gets an empty reply and no file. Both tests share one server started
 * before them.
 */
package de.pelsalin.tts;

import static de.pelsalin.CoraTestServer.login;
import static de.pelsalin.CoraTestServer.post;
import static de.pelsalin.CoraTestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelsalin.CoraTestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TTSServletTest {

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

	@Test
	void speaksTheTextIntoAWavThatCanBeFetchedOnce() throws Exception {
		String token = login("kueche");
		// The reply holds a relative URL under files/audio, which the lines below also use as a
		// path in the working directory.
		String url = post("TTSServlet", "{\"text\":\"Hallo, wie geht es dir?\",\"sessionToken\":\"" + token + "\"}").get("url").getAsString();
		assertTrue(url.matches("files/audio/.+\\.wav"), url);
		String other = post("TTSServlet", "{\"text\":\"Guten Morgen\",\"sessionToken\":\"" + token + "\"}").get("url").getAsString();
		// Each request gets its own file name.
		assertNotEquals(url, other);

		CoraTestServer.Response wav = request("GET", "http://localhost:13698/" + url, null, null);
		assertEquals("audio/wave", wav.contentType());
		// Frame count divided by frame rate gives the length in seconds, e.g. 22050 frames at
		// 22050 Hz is 1.0 s; it must be above half a second.
		try (AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav.data()))) {
			assertTrue(audio.getFrameLength() / audio.getFormat().getFrameRate() > 0.5f);
		}
		// Fetching the file deletes it from disk.
		assertFalse(Files.exists(Paths.get(url)));
		CoraTestServer.Response again = request("GET", "http://localhost:13698/" + url, null, null);
		// A second fetch gets the plain web root text instead of audio.
		assertEquals("Cora Webservice v0.2.4", again.body());
	}

	@Test
	void unknownSessionWritesNoFile() throws Exception {
		File audio = new File("files/audio");
		// Counts the files before the request; a missing directory counts as zero.
		int before = audio.exists() ? audio.list().length : 0;
		assertEquals("{}", post("TTSServlet", "{\"text\":\"Hallo\",\"sessionToken\":\"unbekannt\"}").toString());
		assertEquals(before, audio.exists() ? audio.list().length : 0);
	}
}
