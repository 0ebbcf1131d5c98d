/*
 * Stand-in for MaryTTS's LocalMaryInterface, which is not served in a working form (no German
 * voice). It hands the text to espeak-ng (from Debian's packages) in the language of the locale
 * and returns the spoken WAV as an AudioInputStream.
 */
package marytts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import marytts.exceptions.MaryConfigurationException;
import marytts.exceptions.SynthesisException;

public class LocalMaryInterface {

	private Locale locale = Locale.US;

	public LocalMaryInterface() throws MaryConfigurationException {
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public AudioInputStream generateAudio(String text) throws SynthesisException {
		File wav = null;
		try {
			wav = File.createTempFile("espeak", ".wav");
			Process process = new ProcessBuilder("espeak-ng", "-v", locale.getLanguage(), "-w", wav.getPath(), "--", text)
					.redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() != 0)
				throw new SynthesisException("espeak-ng failed: " + output.trim());
			return AudioSystem.getAudioInputStream(new ByteArrayInputStream(Files.readAllBytes(wav.toPath())));
		} catch (SynthesisException e) {
			throw e;
		} catch (Exception e) {
			throw new SynthesisException("espeak-ng could not speak the text", e);
		} finally {
			if (wav != null)
				wav.delete();
		}
	}
}
