/*
 * Turns text into German speech with a local MaryTTS synthesizer and saves it as a WAV file. The
 * constructor sets up the synthesizer once, and speak then synthesizes the text, reads the audio
 * as sample values and writes them in the stream's own format.
 */
package de.pelsalin.tts;

import java.io.IOException;
import java.util.Locale;

import javax.sound.sampled.AudioInputStream;

import marytts.LocalMaryInterface;
import marytts.exceptions.MaryConfigurationException;
import marytts.exceptions.SynthesisException;
import marytts.util.data.audio.MaryAudioUtils;

public class TextToSpeech {
	
	LocalMaryInterface mary;
	
	
	public TextToSpeech() {
		try {
			mary = new LocalMaryInterface();
			mary.setLocale(Locale.GERMAN);
		} catch (MaryConfigurationException e) {
			System.err.println("Could not initialize MaryTTS interface: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void speak(String text, String outputFileName) {
		AudioInputStream audio = null;
		try {
			audio = mary.generateAudio(text);
		} catch (SynthesisException e) {
			System.err.println("Synthesis failed: " + e.getMessage());
			// When synthesis fails, no file is written and the caller gets no error.
			return;
		}
		double[] samples = MaryAudioUtils.getSamplesAsDoubleArray(audio);
		try {
			MaryAudioUtils.writeWavFile(samples, outputFileName, audio.getFormat());
		} catch (IOException e) {
			System.err.println("Could not write to file: " + outputFileName + "\n" + e.getMessage());
		}
	}
}
