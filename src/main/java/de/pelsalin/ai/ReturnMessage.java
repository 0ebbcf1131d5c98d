/*
 * Holds one answer as five optional strings (text to speak, display text, command, intent and
 * image), all null until set. The constructors chain, so each longer one calls the next shorter
 * one and then sets one more field. The image setters store Base64 text: a URL string is read
 * through NetCall.readImageToBase64, raw bytes are encoded directly, and a list of URLs is joined
 * with ";".
 */
package de.pelsalin.ai;

import de.pelsalin.functions.NetCall;

import java.io.IOException;
import java.net.URL;
import java.util.Base64;

/**
 * Describes the Return attributes of the AI
 */
public class ReturnMessage {

	private String speakString = null;
	private String displayString = null;
	private String command = null;
	private String intent = null;
	private String image = null;
	
	public ReturnMessage(String speakString) {
		setSpeakString(speakString);
	}
	
	public ReturnMessage(String speakString, String displayString) {
		this(speakString);
		setDisplayString(displayString);
	}
	
	public ReturnMessage(String speakString, String displayString, String command) {
		this(speakString, displayString);
		setCommand(command);
	}
	
	public ReturnMessage(String speakString, String displayString, String command, String intent) {
		this(speakString, displayString, command);
		setIntent(intent);
	}
	
	public ReturnMessage(String speakString, String displayString, String command, String intent, String image) {
		this(speakString, displayString, command, intent);
		setImage(image);
	}
	
	public void setSpeakString(String speakString) {
		this.speakString = speakString;
	}

	public void setDisplayString(String displayString) {
		this.displayString = displayString;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setIntent(String intent) {
		this.intent = intent;
	}

	/**
	 * A malformed URL also raises an IOException, since MalformedURLException is one. In that case
	 * the message is printed and the field keeps the given string as it is, so getImage can return
	 * the URL instead of Base64 data.
	 */
	public void setImage(String image) {
		
		try {
			image = NetCall.readImageToBase64(new URL(image));
		} catch (IOException ioe) {
			System.out.println("Exception while reading the Image " + ioe);
		}
		
		this.image = image;
	}
	
	/**
	 * Uses the standard Base64 alphabet, giving the same text form the URL setters store.
	 */
	public void setImage(byte[] bytes) {
		
		this.image = Base64.getEncoder().encodeToString(bytes);
	}
	
	
	/**
	 * Each entry of the passed array is overwritten in place with its Base64 data, and entries
	 * that fail keep their text. Two images give "b64a;b64b".
	 */
	public void setImages(String[] images) {
		 for(int i = 0; i < images.length; i ++) {
			 
			 try {
				 images[i] = NetCall.readImageToBase64(new URL(images[i]));
			 } catch (IOException ioe) {
				 System.out.println("Exception while reading the Image " + ioe);
				 ioe.printStackTrace();
			 }
		 }
		 
		 image = String.join(";", images);
	}
	
	public String getSpeakString() {
		return speakString;
	}

	public String getDisplayString() {
		return displayString;
	}

	public String getCommand() {
		return command;
	}

	public String getIntent() {
		return intent;
	}

	public String getImage() {
		return image;
	}



}
