package com.lanvitec.digichat.client.bot;

import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.Ports;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.server.ServerProcess;
import com.lanvitec.digichat.server.TestClient;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * For the bot tests: a Bot that records its callbacks, a licensed server (LicensedServer sets the
 * licence fields by reflection) with bot accounts made as ChatMaster makes them (67335), and the
 * bots run as programs. As a program, main starts a bot after putting the test server's port
 * before the built-in ones.
 */
public class BotRig implements Bot {

	// the id the server gives its first site after Admin
	public static final int SITE = 1000;

	/**
	 * Guarded by this object's monitor: add and await are both synchronized.
	 */
	public final Vector events = new Vector();
	/**
	 * Built with this rig as its Bot, so every callback lands in events.
	 */
	public final BotAPI api = new BotAPI(this);

	/**
	 * a[0] is the port list, a[1] the bot class, and the rest are passed to its main (name,
	 * password, host, site, as bot builds them).
	 */
	public static void main(String[] a) throws Exception {
		Ports.parsePorts(a[0]);
		Class.forName(a[1]).getMethod("main", String[].class).invoke(null, (Object)Arrays.copyOfRange(a, 2, a.length));
	}

	/** A licensed server with accounts of password "secret" and the given flags (35 and 22 always). */
	public static ServerProcess server(String[] names, int[][] flags) throws Exception {
		// true starts the server licensed. CommanderTest passes false for an unlicensed one.
		ServerProcess server = new ServerProcess(ServerProcess.newDir("www"), true);
		// a port taken between freePort and the server's bind would put the tests on another server
		if (!server.started() || server.output().indexOf("succeeded in binding to port " + server.port) < 0)
			throw new IllegalStateException(server.output());
		TestClient master = master(server);
		Message m = new Message(67335, names.length);
		for (int i = 0; i < names.length; i++) {
			m.setInt(i, 0, -999);
			m.setString(i, 0, names[i]);
			m.setBinary(i, 0, new BinaryData("secret"));
			m.setFlags(i, 1L << 35 | 1L << 22);
			for (int j = 0; j < flags[i].length; j++)
				m.raiseFlag(i, flags[i][j]);
		}
		m.recipient = -1;
		m.roomId = -1;
		master.send(m);
		// Waits for the echo so the accounts exist before any bot connects.
		master.receive(67335);
		master.close();
		return server;
	}

	public static TestClient master(ServerProcess server) throws Exception {
		TestClient master = new TestClient(server.port);
		master.login(SITE, "ChatMaster", "Default");
		return master;
	}

	/** Connects through BotAPI; returns the loginComplete or refusal event. */
	public String connect(ServerProcess server, String name, String password) throws Exception {
		// The port list is cleared before each connect, so nothing from an earlier test is left in
		// it.
		Ports.clearPorts();
		api.connect(name, password, "127.0.0.1", SITE, "" + server.port);
		// "login true", "login false" or "reject <reason>"; null after 10 s.
		return await("login", "reject");
	}

	/** Starts a bot as a program that reaches its service through the stand-in as its proxy. */
	public static Process bot(ServerProcess server, String name, int proxyPort) throws Exception {
		// en/US fixes the number format the tests expect, e.g. "4,512,300". The output is
		// discarded so the child never blocks on a full pipe.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxyPort, "-Duser.language=en", "-Duser.country=US",
			"-cp", System.getProperty("java.class.path"), BotRig.class.getName(), "" + server.port,
			"com.lanvitec.digichat.client.bot." + name, name, "secret", "127.0.0.1", "" + SITE).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	private synchronized void add(String event) {
		events.addElement(event);
		// Wakes any await waiting for an event.
		notifyAll();
	}

	/** The first event not yet taken that starts with one of the texts, waiting up to 10 s; null if none comes. */
	public synchronized String await(String... starts) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Events are searched oldest first. A match is removed, so a second await for the same
			// text gets the next one. Events that don't match stay for later calls.
			for (int i = 0; i < events.size(); i++)
				for (int j = 0; j < starts.length; j++)
					if (((String)events.elementAt(i)).startsWith(starts[j]))
						return (String)events.remove(i);
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			// wait releases the monitor so add can run. The loop recomputes the time left after
			// every wake-up.
			wait(left);
		}
	}

	public void loginComplete(boolean successful) {
		add("login " + successful);
	}

	public void closeDown() {
		add("closeDown");
	}

	public void receiveMessage(String user, String message) {
		add(user + ": " + message);
	}

	public void receivePrivateMessage(String user, String message) {
		add("private " + user + ": " + message);
	}

	public void rejectLogin(String reason) {
		add("reject " + reason);
	}

	public void receiveProfile(String user, Properties profile) {
		add("profile " + user + ": " + profile.getProperty("realname") + ", " + profile.getProperty("age")
			+ ", " + profile.getProperty("gender") + ", " + profile.getProperty("roomname"));
	}
}
