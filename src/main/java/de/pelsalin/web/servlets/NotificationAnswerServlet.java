/*
 * Answers a notification reply for a known session token. It builds the arguments from the session
 * data, identifier and message, then asks BuildInNotifications first. The plugin manager is only
 * asked when the built-in handler returns null.
 */
package de.pelsalin.web.servlets;

import com.sun.net.httpserver.HttpExchange;

import de.pelsalin.ai.BuildInNotifications;
import de.pelsalin.main.Core;
import de.pelsalin.plugins.CoraPlugin;
import de.pelsalin.web.CoraServlet;

/**
 * Takes the answer to a notification: the built-in notifications answer first, else the plugins.
 */
public class NotificationAnswerServlet extends CoraServlet {

    public static class InputData {
        public String sessionToken = "";
        public String identifier = "";
        public String message = "";
    }

    public static class OutputData {
        public String answer = null;
    }

    @Override
    public Object handleData(HttpExchange exchange, Object data) {
        InputData d = (InputData) data;
        // Stays null unless the token belongs to a live session.
        OutputData od = null;
        if (Core.sessionManager.DoesSessionExist(d.sessionToken)) {
            CoraPlugin.NotificationReturnArgs args = new CoraPlugin.NotificationReturnArgs(Core.sessionManager.GetSessionData(d.sessionToken), d.identifier, d.message);
            od = new OutputData();
            od.answer = BuildInNotifications.Notify(args);
            if (od.answer == null)
                od.answer = Core.pluginManager.FireOnNotificationAnswered(args);
        }
        // Null for an unknown or ended token, so no OutputData is sent back for it.
        return od;
    }
}
