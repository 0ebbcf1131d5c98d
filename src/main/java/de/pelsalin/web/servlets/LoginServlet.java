/*
 * Login service. It passes the username, password and client address to Login.DoLogin and returns
 * the token it gives, or a message when the result is "none" in any letter case.
 */
package de.pelsalin.web.servlets;

import com.sun.net.httpserver.HttpExchange;

import de.pelsalin.security.Login;
import de.pelsalin.web.CoraServlet;

public class LoginServlet extends CoraServlet {

    public static class InputData {
        public String username = "", password = "";
    }

    public static class OutputData {
        public String sessionToken = "", message = "";
    }

    @Override
    public Object handleData(HttpExchange exchange, Object data) {
        InputData d = (InputData) data;
        OutputData od = new OutputData();

        // The address string includes the client's port.
        String response = Login.DoLogin(d.username, d.password, exchange.getRemoteAddress().toString());
        if (response.equalsIgnoreCase("none")) {
            od.message = "Invalid credentials";
        } else
            od.sessionToken = response;

        return od;
    }

}
