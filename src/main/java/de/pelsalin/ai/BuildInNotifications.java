package de.pelsalin.ai;

import de.pelsalin.plugins.CoraPlugin;

public class BuildInNotifications
{
	
	/*
	 * Build in Notifications, which get not called by a plugin, but instead internally handled.
	 * 
	 * The naming-convention is:
	 * 		<pluginName>_<actionName>_<variantName>
	 * 
	 * example: 
	 * 		SPOTIFY_PLAY_START
	 * 
	 */
	
	public BuildInNotifications()
	{
		
	}
	
	
	/**
	 * A Function, which checks for every BuildIn Function and executes it.
	 * @param args The EventArgs of the notification
	 * @return A String Answer on success, or null if no BuildIn Notification matches.
	 */
	public static String Notify(CoraPlugin.NotificationReturnArgs args)
	{
		// Identifiers match case-insensitively. Any identifier not handled here returns null, so
		// the caller can try other handlers.
		if(args.GetIdentifier().equalsIgnoreCase("TEST_NOTIFICATION"))
		{
			// This check is case-sensitive, so "Nein" gets the success answer.
			if(args.GetRecognizedText().contains("nein"))
			{
				return "Haha, Sehr witzig.";
			}
			else
			{
				return "Juhu! Es hat geklappt.";
			}
		}
		
		
		return null;
	}
	
}
