/*
 * Returns the notification messages for the device of a valid session. Unlike the count service,
 * an unknown token yields no output object, which ServletHandler sends as "{}".
 */
package de.pelsalin.web.servlets;

import com.sun.net.httpserver.HttpExchange;

import de.pelsalin.functions.UserNotification;
import de.pelsalin.main.Core;
import de.pelsalin.security.Session;
import de.pelsalin.web.CoraServlet;

public class NotificationServlet extends CoraServlet {

    public static class InputData {
        public String sessionToken = "";
    }

    public static class OutputData {
        public UserNotification.Message[] messages;
    }

    @Override
    public Object handleData(HttpExchange exchange, Object data) {
        InputData d = (InputData) data;
        OutputData od = null;

        if (Core.sessionManager.DoesSessionExist(d.sessionToken)) {
            Session.SessionData sd = Core.sessionManager.GetSessionData(d.sessionToken);
            od = new OutputData();
            // If this is null, Gson leaves the messages field out of the JSON.
            od.messages = UserNotification.GetNotifications(sd.getDeviceName());
        }
        return od;
    }
}
