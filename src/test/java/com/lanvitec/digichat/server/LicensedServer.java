package com.lanvitec.digichat.server;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * For tests only: starts ChatServer.main, then sets the licence fields by reflection (and again
 * every half second, since recalculateLimits puts the evaluation's limits back at each save and
 * every minute). No product code, setting or key does this.
 */
public class LicensedServer {

	public static void main(String[] args) throws Exception {
		ChatServer.main(args);
		while (true) {
			set("expirationDate", new Date(System.currentTimeMillis() + 86400000L));
			set("userLimit", new Integer(1023));
			set("roomLimit", new Integer(1023));
			set("moderatedChatAllowed", Boolean.TRUE);
			set("commanderAllowed", Boolean.TRUE);
			Thread.sleep(500);
		}
	}

	private static void set(String name, Object value) throws Exception {
		Field f = ChatServer.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
