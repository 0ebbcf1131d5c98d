/*
 * Stores spoken notifications per device in the NOTIFICATIONS table through Core.databaseManager.
 * AddNotification queues a row with ALREADYSENT false. The read methods return only unsent rows,
 * oldest first. SendedMessage then marks a row sent by matching device, timestamp and identifier,
 * so callers should pass back the Message they read, which carries the stored timestamp.
 */
package de.pelsalin.functions;

import de.pelsalin.main.Core;
import de.pelsalin.plugins.CoraPlugin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserNotification {

	/**
	 * A null identifier is stored as the string "null", so the insert and the match in
	 * SendedMessage both get a non-null value.
	 */
	public static class Message{
		private String TextToSpeak ="";
		private String InfoIdentifier = "";
		private Timestamp timestamp = null;
		private CoraPlugin PluginRequester = null;
		public Message(String TextToSpeak, String InfoIdentifier, Timestamp timestamp) {
			this.TextToSpeak = TextToSpeak;
			this.InfoIdentifier = InfoIdentifier;
			this.timestamp = timestamp;
			if(this.InfoIdentifier == null)
				this.InfoIdentifier = "null";
		}
		
		/**
		 * The timestamp stays null here, so AddNotification stamps the row with the current time.
		 */
		public Message(String TextToSpeak, String InfoIdentifier, CoraPlugin PluginRequester) {
			this.TextToSpeak = TextToSpeak;
			this.InfoIdentifier = InfoIdentifier;
			this.PluginRequester = PluginRequester;
			if(this.InfoIdentifier == null)
				this.InfoIdentifier = "null";
		}
		
		public Message(String TextToSpeak, String InfoIdentifier) {
			this.TextToSpeak = TextToSpeak;
			this.InfoIdentifier = InfoIdentifier;
			if(this.InfoIdentifier == null)
				this.InfoIdentifier = "null";
		}
		
		public CoraPlugin GetPluginRequester() {
			return PluginRequester;
		}
		
		public String GetIdentiefier() {
			return InfoIdentifier;
		}
		
		public String GetTextToSpeak() {
			return TextToSpeak;
		}
		
		public Timestamp GetTimestamp() {
			return timestamp;
		}
	}
	
	public static void AddNotification(String device, Message message) {
		// Every new row starts unsent, so it shows up in the read methods until SendedMessage
		// flags it.
		try (PreparedStatement statement = Core.databaseManager.prepareStatement("INSERT INTO NOTIFICATIONS (DEVICE, IDENTIFIER, TEXTTOSPEAK, ALREADYSENT, TIMESTAMP) VALUES (?, ?, ?, false, ?)")) {
			statement.setString(1, device);
			statement.setString(2, message.GetIdentiefier());
			statement.setString(3, message.GetTextToSpeak());
			// A message without its own timestamp is stored with the time of the insert.
			statement.setTimestamp(4, message.GetTimestamp() == null ? new Timestamp((new Date()).getTime()) : message.GetTimestamp());
			statement.execute();
		} catch(SQLException e) {
			// SQL errors are only printed, so the caller cannot tell that the insert failed.
			e.printStackTrace();
		}
	}
	
	public static Message GetLatestMessage(String device){
		// Sorting by timestamp ascending with limit 1 picks the oldest unsent row.
		try (PreparedStatement statement = Core.databaseManager.prepareStatement("SELECT * FROM NOTIFICATIONS WHERE device = ? and alreadysent = false order by timestamp asc limit 1")) {
			statement.setString(1, device);
			try(ResultSet resultSet = statement.executeQuery()){
				if(resultSet.next()) {
					// The stored timestamp is copied into the Message so SendedMessage can find
					// this exact row; PluginRequester is not restored.
					return new Message(resultSet.getString("TEXTTOSPEAK"), resultSet.getString("IDENTIFIER"), resultSet.getTimestamp("TIMESTAMP"));
				}
			} catch(Exception e2) {
				
			}
		} catch(Exception e) {
			
		}
		// Returns null both when no unsent row exists and when any exception occurs.
		return null;
	}
	
	
	public static Message[] GetNotifications(String device){
		try (PreparedStatement statement = Core.databaseManager.prepareStatement("SELECT * FROM NOTIFICATIONS WHERE device = ? and alreadysent = false order by timestamp asc")) {
			statement.setString(1, device);
			try(ResultSet resultSet = statement.executeQuery()){
				List<Message> list = new ArrayList<Message>();
				while(resultSet.next())
					list.add(new Message(resultSet.getString("TEXTTOSPEAK"), resultSet.getString("IDENTIFIER"), resultSet.getTimestamp("TIMESTAMP")));
				// With no unsent rows this returns an empty array; null is returned only after an
				// exception.
				return list.toArray(new Message[list.size()]);
			} catch(Exception e2) {
				
			}
		} catch(Exception e) {
			
		}
		return null;
	}
	
	public static int GetNotificationCount(String device){
		try (PreparedStatement statement = Core.databaseManager.prepareStatement("SELECT count(1) as count FROM NOTIFICATIONS WHERE device = ? and alreadysent = false order by timestamp asc limit 1")) {
			statement.setString(1, device);
			try(ResultSet resultSet = statement.executeQuery()){
				if(resultSet.next()) {
					// This is the number of unsent rows for the device; 0 is returned when no row
					// comes back or on error.
					return resultSet.getInt("count");
				}
			} catch(Exception e2) {
				
			}
		} catch(Exception e) {
			
		}
		return 0;
	}
	
	public static void SendedMessage(String device, Message message) {
		// Every row sharing device, timestamp and identifier is marked, so two identical queued
		// messages are flagged together.
		try (PreparedStatement statement = Core.databaseManager.prepareStatement("UPDATE NOTIFICATIONS SET ALREADYSENT = true WHERE device = ? and TIMESTAMP = ? and identifier = ?")) {
			statement.setString(1, device);
			// A Message without a timestamp is matched against the current time.
			statement.setTimestamp(2, message.GetTimestamp() == null ? new Timestamp((new Date()).getTime()) : message.GetTimestamp());
			statement.setString(3, message.GetIdentiefier());
			statement.execute();
		} catch(SQLException e) {
			e.printStackTrace();
		}
	}
}
