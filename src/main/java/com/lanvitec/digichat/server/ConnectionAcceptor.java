/*
 * Runs as its own thread, accepting client connections in a loop and handing each accepted socket
 * to a new ClientConnection for the chat server. The default port goes through a TunnelServer, and
 * any other port uses a plain ServerSocket bound to the given local address.
 */
package com.lanvitec.digichat.server;

import com.lanvitec.digichat.common.Ports;
import com.lanvitec.digichat.util.tunnel3.TunnelServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class ConnectionAcceptor extends Thread {
	private ServerSocket serverSocket;
	private TunnelServer tunnelServer;
	private boolean useTunnel = false;
	private boolean stopped = false;
	private ChatServer chatServer;

	public ConnectionAcceptor(ChatServer chatServer, int port,
			InetAddress localAddr) throws IOException {
		if (port == Ports.defaultPort) {
			tunnelServer = new TunnelServer(Ports.defaultPort);
			useTunnel = true;
		} else {
			serverSocket = new ServerSocket(port, 50, localAddr);
		}
		this.chatServer = chatServer;
	}

	public void run() {
		while (!stopped) {
			try {
				if (useTunnel) {
					new ClientConnection(chatServer, tunnelServer.accept());
				} else {
					new ClientConnection(chatServer, serverSocket.accept());
				}
			} catch (Exception e) {
				// A failed accept is printed only in debug mode, and the loop goes on to the next
				// connection.
				if (ChatServer.debug) {
					e.printStackTrace();
				}
			}
		}
	}

}
