package de.pelsalin.plugins;

import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.security.Session;
import de.pelsalin.security.ident.Speaker;

import java.util.Calendar;
import java.util.Date;

/// <summary>
///Cora Plugin Interface
///All methods inside can be overwritten
/// </summary>
public interface CoraPlugin
{
	/// <summary>
	/// Is fired on server start up and gives the plugin the
	/// opportunity to initialize all stuff.
	/// </summary>
    default void OnLoad() {}

	/// <summary>
	/// Is fired on server shut down and gives the plugin the
	/// opportunity to uninitialize all stuff.
	/// </summary>
    default void OnUnload() {}

	/// <summary>
	/// Is fired when a player connect to the server
	/// </summary>
	/// <param name="playerConnectArgs"></param>
    default void OnPlayerConnect(PlayerConnectArgs playerConnectArgs) {}

	/// <summary>
	/// Is fired when the player calls a command
	/// </summary>
	/// <param name="commandEventArgs"></param>
	/// <returns></returns>
    default boolean OnCommand(CommandEventArgs commandEventArgs) { return false; }

	/// <summary>
	/// Is fired when a message from a player was recognized
	/// </summary>
	/// <param name="recognizeEventArgs"></param>
	/// <returns></returns>
    default ReturnMessage OnRecognized(RecognizeEventArgs recognizeEventArgs) { return null; }

	/// <summary>
	/// Is fired when player answered a notification
	/// </summary>
	/// <param name="notificationReturnArgs"></param>
	/// <returns></returns>
    default String OnNotificationAnswered(NotificationReturnArgs notificationReturnArgs) { return null; }

    /**
     * Event data for OnRecognized. Unset fields keep their defaults: session and speaker null,
     * text empty. The same instance is handed to every plugin in turn.
     */
    class RecognizeEventArgs
    {
        private Session.SessionData usersession = null;
        private String recognized = "";
        private Speaker speaker = null;

        public RecognizeEventArgs(){}
        public RecognizeEventArgs(Session.SessionData usersession) {this.usersession = usersession;}
        /**
         * Each constructor chains to the shorter one and adds one field.
         */
        public RecognizeEventArgs(Session.SessionData usersession, String recognized)
        {
            this(usersession);
            this.recognized = recognized;
        }
        public RecognizeEventArgs(Session.SessionData usersession, String recognized, Speaker speaker)
        {
            this(usersession, recognized);
            this.speaker = speaker;
        }

        public Session.SessionData GetUserSession() { return this.usersession;}
        public String GetRecognizedText() { return this.recognized;}

        /// <summary>
        /// returns the lower-case string. Use for case-insensitive input in plugins
        /// </summary>
        /// <returns>rcognized text converted to lower case</returns>
        public String GetRecognizedTextLower() { return this.recognized.toLowerCase();}
        /**
         * Passing null as the recognized text makes GetRecognizedTextLower throw a
         * NullPointerException.
         */
        public Speaker GetSpeaker() {return this.speaker;}
    }
    /**
     * Args default to an empty array, so the shorter constructors never leave GetArguments null.
     */
    class CommandEventArgs
    {
        private String command = "";
        private String[] args = new String[0];

        public CommandEventArgs(){}
        public CommandEventArgs(String command) {this.command = command;}
        public CommandEventArgs(String command, String[] args)
        {
            this.command = command;
            this.args = args;
        }

        public String GetCommand() { return this.command;}
        /**
         * Returns the stored array itself. A change made by one plugin is seen by the plugins
         * called after it for the same command.
         */
        public String[] GetArguments() {return this.args;}
    }
    class PlayerConnectArgs
    {
        private Session.SessionData usersession = null;
        /**
         * Defaults to the moment this object is created, unless the three-argument constructor
         * passes a timestamp.
         */
        private Date timestamp = Calendar.getInstance().getTime();

        public PlayerConnectArgs(){}
        public PlayerConnectArgs(Session.SessionData usersession) {this.usersession = usersession;}
        public PlayerConnectArgs(Session.SessionData usersession, Date timestamp)
        {
            this.usersession = usersession;
            this.timestamp = timestamp;
        }

        public Session.SessionData GetUserSession() { return this.usersession;}
        public Date GetTimestamp() {return this.timestamp;}
    }
    /**
     * The single constructor requires session, identifier and recognized text together.
     */
    class NotificationReturnArgs
    {
        private Session.SessionData usersession = null;
        private String identifier = "";
        private String recognized = "";

        public NotificationReturnArgs(Session.SessionData usersession, String identifier, String recognized)
        {
            this.usersession = usersession;
            this.identifier = identifier;
            this.recognized = recognized;
        }

        public Session.SessionData GetUserSession() {return this.usersession;}
        public String GetIdentifier() { return this.identifier;}
        public String GetRecognizedText() { return this.recognized;}
    }
}
