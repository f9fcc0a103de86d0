package com.lanvitec.digichat.util.tunnel3;

import java.net.InetSocketAddress;

import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Runs the tunnel servlet in Jetty (ee8, javax.servlet), deployed from src/main/webapp by
 * its WEB-INF/web.xml, on 127.0.0.1. Arguments: [port [web application folder]].
 */
public class TunnelContainer {

	/** Starts Jetty; port 0 takes a free port (see getPort). */
	public static Server start(int port, String webapp) throws Exception {
		// Bound to loopback only.
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", port));
		// Deployed at the root context, so the servlet paths are those of web.xml.
		jetty.setHandler(new WebAppContext(webapp, "/"));
		jetty.start();
		return jetty;
	}

	public static int getPort(Server jetty) {
		// The first connector is the one made from the address; with port 0 the real port is known
		// only after start.
		return ((ServerConnector)jetty.getConnectors()[0]).getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		Server jetty = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "src/main/webapp");
		System.out.println("HTTP tunnel at http://127.0.0.1:" + getPort(jetty) + "/tunnel");
		// Keeps main alive until Jetty stops.
		jetty.join();
	}
}
