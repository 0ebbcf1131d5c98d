package de.pelsalin.ai;

import de.pelsalin.ai.resolvers.Resolver;
import de.pelsalin.ai.resolvers.aiml.AIMLResolver;
import de.pelsalin.context.ContextSession;
import de.pelsalin.functions.Functions;
import de.pelsalin.lng.LngLoader;
import de.pelsalin.main.Core;
import de.pelsalin.plugins.CoraPlugin;
import de.pelsalin.security.Session;
import de.pelsalin.security.ident.Speaker;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * How the Parser works:
 * 1. An active Context-Session of the caller gets the message (or is stopped on "stop"/"abbrechen")
 * 2. Otherwise the plugins get the message
 * 3. Otherwise every Context-Session type may start a new session with the message
 * 4. Otherwise the resolver answers the message
 * 5. Otherwise a default answer is returned
 **/



public class Parser {

	
	/**
	 * The order of registration decides which session type wins. Each class needs a no-argument
	 * constructor, or it is skipped in phase 2.
	 */
	public static List<Class<? extends ContextSession>> contextSessions = new ArrayList<Class<? extends ContextSession>>();
	/**
	 * Keyed by session token, so each caller has at most one active context session.
	 */
	public static HashMap<String, ContextSession> activeSessions = new HashMap<String, ContextSession>();
	public static Resolver resolver = new AIMLResolver();
	
	
	public static ReturnMessage Check(String sessionToken, String msg, Speaker ident) {
		
		long start = Calendar.getInstance().getTimeInMillis();
		
		// The name is swapped for a placeholder before any phase sees the message. Only "Cora" and
		// "cora" match, so "CORA" stays as it is. ReplaceCommonData turns the placeholder back
		// into the name, but only for resolver answers.
		msg = msg.replace("Cora", "<name>").replace("cora", "<name>");
		
		
		Session.SessionData sd = Core.sessionManager.GetSessionData(sessionToken);
		ReturnMessage returnMessage = null;
		
		
		
		/* PHASE 1: Look for a given Session */
		if(activeSessions.containsKey(sessionToken)) {
			
			// The whole message must equal a stop word. "stop bitte" goes to the session instead.
			if(msg.equalsIgnoreCase("stop") || msg.equalsIgnoreCase("abbrechen"))
			{
				 returnMessage = StopContextSession(new CoraPlugin.RecognizeEventArgs(sd, msg, ident));
				 
				 // Used when OnStopped returns null.
				 if(returnMessage == null)
				 {
					 returnMessage = new ReturnMessage("Okay, breche ab.");
				 }
			}
			else
			{
				// A null answer falls through to phase 2, and this session stays active unless
				// another session type claims the token.
				returnMessage = activeSessions.get(sessionToken).OnRecognized(new CoraPlugin.RecognizeEventArgs(sd, msg, ident));
			}
			
		}
		
		
		/* PHASE 2: Check every session for recognized intent */
		if(returnMessage == null) {
			
			//Give the plugins the option to postrecognize the message
			returnMessage = Core.pluginManager.FireOnRecognizedEvent(new CoraPlugin.RecognizeEventArgs(sd, msg, ident));
		
			// Context session types are only tried when no plugin answered.
			if(returnMessage == null)
			{
				//For every session..
				for(Class<? extends ContextSession> cs : contextSessions) {
					
					ContextSession session = null;
					
					try	{
						session = cs.getDeclaredConstructor().newInstance();
					} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
						e.printStackTrace();
					}
					
					// A type that failed to instantiate is skipped, and the loop moves on to the
					// next type.
					if(session == null) continue;
					
					//Let the session interpret the message
					returnMessage = session.InitSession(new CoraPlugin.RecognizeEventArgs(sd, msg, ident));
				
					//And return, if one recognized
					if(returnMessage != null) {
						// Only the first session type that answers becomes active. It replaces any
						// session stored for this token.
						activeSessions.put(sessionToken, session);
						break;
					}
					
				}
			
		
				/* PHASE 3: Fall back to conversational talk */
				if(returnMessage == null) {
					returnMessage = resolver.resolve(msg, sd, ident);
					if(returnMessage != null) {
						// Placeholders are replaced only in resolver answers. Plugin and session
						// answers keep them as written.
						returnMessage.setSpeakString(ReplaceCommonData(returnMessage, sd, ident));
					}
				}
			}
		}
		
		// Ensures the log line below and the caller always get a message object.
		if(returnMessage == null) {
			returnMessage = new ReturnMessage(LngLoader.GetTranslation("NO_ANSWER_FOUND"));
		}
		
		// Elapsed time covers every phase, including plugin and resolver calls.
		long dauer = Calendar.getInstance().getTimeInMillis() - start;
		
		//Stats-Log
		System.out.println(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Calendar.getInstance().getTime()).toString()
						+ " ["
						+ sd.getDeviceName()
						+ ((ident != null && ident.getDisplayName().length() > 0) ? (" | " + ident.getDisplayName()) : "")
						+ "]"
						+ " " + msg + " ==> "
						+ returnMessage.getSpeakString().replace("\n ", " ")
						+ " (" + dauer + "ms)"
				);
		
		
		return returnMessage;
	}


	/**
	 * This Function replaces general Data in a message that will be spoken
	 * 
	 * @param rm ReturnMessage to change
	 * @param sd session data of the caller
	 * @param ident Speaker the message is directed to
	 * @return the speak string with the data replaced
	 */
	public static String ReplaceCommonData(ReturnMessage rm, Session.SessionData sd, Speaker ident) {
		// Whichever of time or date comes first sets the command, and an existing command is never
		// overwritten. With both placeholders the command is "time|HH:mm".
		String s = rm.getSpeakString();
		
		if(s.contains("<time>")) {
			String timestamp = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
			s = s.replace("<time>", timestamp);
			
			if(rm.getCommand() == null) {
				rm.setCommand("time|" + timestamp);
			}
		}
		
		if(s.contains("<date>")) {
			String dateStamp = new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime());
			s = s.replace("<date>", dateStamp);
			
			if(rm.getCommand() == null) {
				rm.setCommand("date|" + dateStamp);
			}
		}
		
		
		if(s.contains("<name>")) {
			s = s.replace("<name>", "Cora");
		}
		
		if(s.contains("<user>")) {
			if(ident != null) {
				s = s.replace("<user>", ident.getDisplayName());
			} else {
				// With no speaker, the placeholder is removed together with its leading space:
				// "Hallo <user>!" becomes "Hallo!". A "<user>" with no space before it is left in
				// the text.
				s = s.replace(" <user>", "");
			}
		}
		
		return s;
	}
	
	
	/**
	 * Checks how close the two strings are
	 * @param text one text
	 * @param tryToMatch another text
	 * @return whether they might be similar to each other or not
	 */
	public static boolean CloseTo(String text, String tryToMatch)
	{
		int distance = Functions.LevenshteinDistance.computeLevenshteinDistance(text.toLowerCase(), tryToMatch.toLowerCase());
		
		// The limit uses integer division on the first argument's length only. A 7-character text
		// needs a distance below 3, and texts of length 0 or 1 never match.
		if(distance < text.length() / 2)
		{
			return true;
		}
		
		return false;
				
	}

	/**
	 * Stops a Context-Session identified by its User
	 * @param recognizeEventArgs The calling user
	 * @return the message of the session on stop
	 */
	public static ReturnMessage StopContextSession(CoraPlugin.RecognizeEventArgs recognizeEventArgs) {
		// Requires an active session for this token. OnStopped runs before removal, so the session
		// is still registered while it handles the stop.
		ReturnMessage rm = Parser.activeSessions.get(recognizeEventArgs.GetUserSession().getSessionToken()).OnStopped(recognizeEventArgs);
		Parser.activeSessions.remove(recognizeEventArgs.GetUserSession().getSessionToken());
		return rm;
	}
	
	
}
