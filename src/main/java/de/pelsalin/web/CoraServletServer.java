/*
 * Hosts an HTTP server whose root context sends all requests to one ServletHandler, where servlets
 * are registered under their simple class name. The constructor binds the port and creates the
 * files directory; start then begins serving, and ShutDown stops without waiting.
 */
package de.pelsalin.web;

import com.sun.net.httpserver.HttpServer;

import de.pelsalin.lng.LngLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;

public class CoraServletServer {
	
	private HttpServer server;
	
	private ServletHandler servletHandler = new ServletHandler();
	
	
	public CoraServletServer(int port) {
		new File("files").mkdir();
		try {
			// Backlog 0 lets the system choose the queue length.
			server = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		server.createContext("/", servletHandler);
	}
	
	public void start() {
		// Counts only the servlets registered before start is called.
		System.out.println(String.format(LngLoader.GetTranslation("SERVLET_LISTENER_STARTED"), servletHandler.services.size()));
		server.start();
	}

	public void RegisterServlet(CoraServlet servlet) {
		servletHandler.addHandle(servlet.getClass().getSimpleName(), servlet);
	}

	public void ShutDown() {
		server.stop(0);
	}
}
