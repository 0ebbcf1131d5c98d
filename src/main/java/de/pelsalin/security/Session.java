/*
 * Keeps device sessions in a concurrent map that request threads and a timer thread share. Tokens
 * are drawn from SecureRandom over a 62-character alphabet. Expiry is checked in two places: on
 * each GetSessionData lookup, which also refreshes lastUse, and in a sweep once a minute. Stop
 * cancels the sweep and drops all sessions.
 */
package de.pelsalin.security;

import de.pelsalin.main.Core;
import de.pelsalin.plugins.CoraPlugin;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the sessions of the logged in devices, keyed by their token. A session ends after
 * SessionTimeout minutes without use; a timer removes the ended ones once a minute.
 */
public class Session {

	/**
	 * Read at every expiry check, so a change also applies to existing sessions. The value is in
	 * minutes, so 10 means 600000 ms.
	 */
	public static int SessionTimeout = 10;
	/**
	 * Read on each CreateSession call, so a change only affects tokens created afterwards.
	 */
	public static int SessionTokenLength = 16;

	private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private final SecureRandom random = new SecureRandom();
	private final Map<String, SessionData> sessions = new ConcurrentHashMap<String, SessionData>();
	/**
	 * A daemon timer, so it does not keep the JVM alive.
	 */
	private final Timer cleaner = new Timer(true);

	public static class SessionData {
		private String deviceName;
		private String sessionToken;
		private long lastUse = System.currentTimeMillis();

		public SessionData(String deviceName, String sessionToken) {
			this.deviceName = deviceName;
			this.sessionToken = sessionToken;
		}

		public String getDeviceName() {
			return deviceName;
		}

		public String getSessionToken() {
			return sessionToken;
		}
	}

	public Session() {
		cleaner.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The map is a ConcurrentHashMap, so entries are removed through its values view
				// while request threads keep reading.
				sessions.values().removeIf(sd -> IsExpired(sd));
			}
		}, 60000, 60000);
	}

	public void Stop() {
		cleaner.cancel();
		sessions.clear();
	}

	public String CreateSession(String deviceName) {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < SessionTokenLength; i++)
			token.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));

		SessionData sd = new SessionData(deviceName, token.toString());
		sessions.put(sd.getSessionToken(), sd);
		// The session is already in the map before plugins are told, so a listener can look it up
		// by its token.
		Core.pluginManager.FireOnPlayerConnectEvent(new CoraPlugin.PlayerConnectArgs(sd));
		return sd.getSessionToken();
	}

	/**
	 * Goes through GetSessionData, so checking a session also refreshes it, or removes it if it
	 * has ended.
	 */
	public boolean DoesSessionExist(String sessionToken) {
		return GetSessionData(sessionToken) != null;
	}

	/**
	 * Returns null for an unknown or ended session; each call counts as a use.
	 */
	public SessionData GetSessionData(String sessionToken) {
		SessionData sd = sessionToken == null ? null : sessions.get(sessionToken);
		if (sd == null)
			return null;
		if (IsExpired(sd)) {
			sessions.remove(sessionToken);
			return null;
		}
		sd.lastUse = System.currentTimeMillis();
		return sd;
	}

	private static boolean IsExpired(SessionData sd) {
		// The 60000L literal keeps the product a long. With a timeout of 10, a session last used
		// exactly 600000 ms ago already counts as ended, because the test is >=.
		return System.currentTimeMillis() - sd.lastUse >= SessionTimeout * 60000L;
	}
}
