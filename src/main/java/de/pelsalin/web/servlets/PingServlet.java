/*
 * Lets a client check whether its session token is valid; success is true only for a known
 * session.
 */
package de.pelsalin.web.servlets;

import com.sun.net.httpserver.HttpExchange;

import de.pelsalin.main.Core;
import de.pelsalin.web.CoraServlet;

public class PingServlet extends CoraServlet {

    public static class InputData {
        public String sessionToken = "";
    }

    public static class OutputData {
        /**
         * Package-private, but Gson still serializes it because it reads fields regardless of
         * access.
         */
        boolean success = false;
    }

    @Override
    public Object handleData(HttpExchange exchange, Object data) {
        InputData d = (InputData) data;
        OutputData od = new OutputData();

        if (Core.sessionManager.DoesSessionExist(d.sessionToken))
            od.success = true;

        return od;
    }

}
