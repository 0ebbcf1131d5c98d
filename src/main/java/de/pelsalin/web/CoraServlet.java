/*
 * Base web service. Constructing an instance records its runtime class name and registers it with
 * the server, and subclasses override handleData.
 */
package de.pelsalin.web;

import com.sun.net.httpserver.HttpExchange;

import de.pelsalin.main.Core;

public class CoraServlet {

    public static class InputData {}
    public static class OutputData {}

    /**
     * Holds the subclass's full name, which ServletHandler uses to load its nested InputData type.
     */
    private String classpath = null;

    public CoraServlet() {
        classpath = this.getClass().getName();
        Core.coraServlet.RegisterServlet(this);
    }

    public Object handleData(HttpExchange exchange, Object data) {
        return null;
    }

    public String getClasspath() {
        return classpath;
    }
}
