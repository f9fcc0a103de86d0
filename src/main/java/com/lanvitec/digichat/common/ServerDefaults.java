package com.lanvitec.digichat.common;

/**
 * Fixed settings shared by the server and the tunneling servlet.
 */
public class ServerDefaults {

	// the port of the servlet gateway (TunnelServer); HttpTunnelingServlet connects to it
	public static final int PORT = 7700;
}
