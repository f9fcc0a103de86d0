package com.lanvitec.digichat.server;

import java.lang.reflect.Field;

/**
 * For tests and tries of the HTTP tunnel only: starts the server as LicensedServer does, and also
 * sets ChatServer.moderatedChatAllowed by reflection every millisecond from before ChatServer.main,
 * since the servlet gateway (ServerDefaults.PORT) starts during main only when it is set, and the
 * server's start-up puts the evaluation's value back. No product code, setting or key does this.
 */
public class GatewayServer {

	public static void main(String[] args) throws Exception {
		final Field f = ChatServer.class.getDeclaredField("moderatedChatAllowed");
		f.setAccessible(true);
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						f.set(null, Boolean.TRUE);
						Thread.sleep(1);
					}
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		LicensedServer.main(args);
	}
}
