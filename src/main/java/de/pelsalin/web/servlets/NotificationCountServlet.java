/*
 * Reports how many notifications wait for the device of a valid session, found through the session
 * manager. An unknown token gets a count of 0 rather than an error.
 */
package de.pelsalin.web.servlets;

import com.sun.net.httpserver.HttpExchange;

import de.pelsalin.functions.UserNotification;
import de.pelsalin.main.Core;
import de.pelsalin.security.Session;
import de.pelsalin.web.CoraServlet;

public class NotificationCountServlet extends CoraServlet {

    public static class InputData {
        public String sessionToken = "";
    }

    public static class OutputData {
        public int count = 0;
    }

    @Override
    public Object handleData(HttpExchange exchange, Object data) {
        InputData d = (InputData) data;
        OutputData od = new OutputData();

        if (Core.sessionManager.DoesSessionExist(d.sessionToken)) {
            Session.SessionData sd = Core.sessionManager.GetSessionData(d.sessionToken);
            // The lookup uses the session's device name, so sessions with the same device name see
            // the same count.
            od.count = UserNotification.GetNotificationCount(sd.getDeviceName());
        }
        return od;
    }
}
