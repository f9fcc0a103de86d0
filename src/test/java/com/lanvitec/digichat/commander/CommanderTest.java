package com.lanvitec.digichat.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.Ports;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.server.ServerProcess;
import com.lanvitec.digichat.server.TestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the Commander's commands, as its main does, against a server started through
 * LicensedServer, which allows the Commander login by reflection on ChatServer's static
 * commanderAllowed (the test's own call; no key or setting does it).
 */
public class CommanderTest {

	/**
	 * Replaced by restartWhenSaved, so always read through this field rather than kept in a local.
	 */
	private static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ServerProcess(ServerProcess.newDir("www"), true);
		assertTrue(server.output(), server.started());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	// One command line through Commander(String[]), which main runs before System.exit; returns what
	// it prints. A save puts the evaluation's limits back until LicensedServer sets them again
	// within half a second, so a login refused meanwhile is tried again.
	private static String run(ServerProcess s, String... args) throws Exception {
		// Adds the port and admin password to every command, e.g. run("status") runs: status ports
		// <port> password DigiChat.
		String[] all = new String[args.length + 4];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "ports";
		all[args.length + 1] = "" + s.port;
		all[args.length + 2] = "password";
		all[args.length + 3] = "DigiChat";
		// System.out is swapped to capture the output and restored in finally, even if Commander
		// throws.
		PrintStream old = System.out;
		for (int tries = 0; ; tries++) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			System.setOut(new PrintStream(buf, true));
			try {
				Ports.clearPorts();
				new Commander(all);
			} finally {
				System.setOut(old);
			}
			String out = buf.toString();
			// Only the shared server is tried again: at most 11 runs, 300 ms apart.
			if (s != server || tries == 10 || out.indexOf("no site with the specified ID") < 0)
				return out;
			Thread.sleep(300);
		}
	}

	private static String run(String... args) throws Exception {
		return run(server, args);
	}

	// What the server holds, from the login burst of an admin-client login of our own; each call waits
	// until the server has taken a change (the named row shows or goes) or 5 s pass.
	private static Message held(int site, int type, String name, boolean present) throws Exception {
		Message m = null;
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			TestClient c = new TestClient(server.port);
			// An admin-client login: the site id in int 0 and the password as binary.
			Message login = new Message(33620233, 1);
			login.setInt(0, 0, site);
			login.setBinary(0, 0, new BinaryData("DigiChat"));
			c.send(login);
			// Waits up to 1 s; null if no message of that type comes.
			Message got = c.receive(type, 1000);
			c.close();
			// m keeps the last burst even when it doesn't match, so after 5 s the caller's
			// assertions fail on what the server actually holds.
			if (got != null && (m = got) != null && (row(m, name) >= 0) == present)
				break;
		}
		return m;
	}

	// A listing run again until it shows (or no longer shows) the text, or 5 s pass
	private static String until(String text, boolean present, String... args) throws Exception {
		String out = run(args);
		// 25 reruns 200 ms apart come to about 5 s.
		for (int i = 0; i < 25 && out.contains(text) != present; i++) {
			Thread.sleep(200);
			out = run(args);
		}
		return out;
	}

	// The shared server stopped and started again as a new process, once the site's saved settings
	// show (or no longer show) the name, or 5 s pass
	private static void restartWhenSaved(String name, boolean present) throws Exception {
		File saved = new File(server.dir, "Settings/Server/Default/settings.digi");
		// ISO-8859-1 decodes any byte, so the file can always be searched for the name.
		for (int i = 0; i < 25 && new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").contains(name) != present; i++)
			Thread.sleep(200);
		server.stop();
		// Same directory, so the new process starts from the saved settings.
		server = new ServerProcess(server.dir, true);
		assertTrue(server.output(), server.started());
	}

	private static int row(Message m, String name) {
		for (int i = 0; i < m.getRowCount(); i++)
			if (name.equals(m.getString(i, 0)))
				return i;
		return -1;
	}

	private static TestClient chatter(String name, String room) throws Exception {
		// Waits for the room to be listed. The third line of the listing is its row, and its first
		// column is the room id.
		String rooms = until("\t" + room + "\t", true, "rooms", "siteID", "1000", "name", room);
		TestClient c = new TestClient(server.port);
		c.login(1000, name, null);
		Message move = new Message(66049, 1);
		move.setInt(0, 0, c.userId);
		move.setInt(0, 1, Integer.parseInt(rooms.split("\n")[2].split("\t")[0]));
		c.send(move);
		// Wait for the move to come back, so the user is in the room before anything is listed.
		assertNotNull(c.receive(66049));
		return c;
	}

	@Test
	public void listingsShowWhatTheServerHolds() throws Exception {
		run("createRoom", "siteID", "1000", "name", "Patio");
		TestClient c = chatter("Walter", "Patio");
		try {
			String status = until("Current Connections: 1", true, "status");
			// At least one hit, and a real time for the last connection.
			assertTrue(status, status.matches("(?s).*Total Hits: [1-9].*") && !status.contains("Last Connection: N/A"));
			// current users, peak, logins, last connection
			String sites = run("sites", "-e");
			assertTrue(sites, sites.matches("(?s).*\n1000\tDefault\t1\t[1-9]\\d*\t[1-9]\\d*\t\\S.*"));
			assertFalse(sites, sites.contains("Admin"));
			String rooms = run("rooms", "-e", "siteID", "1000");
			// The Foyer is empty once Walter has moved, and -e leaves it out.
			assertTrue(rooms, rooms.contains("\tPatio\t1") && !rooms.contains("Foyer"));
			// * is a wildcard: "Pa*" matches Patio but not the Foyer.
			rooms = run("rooms", "siteID", "1000", "name", "Pa*");
			assertTrue(rooms, rooms.contains("\tPatio\t1") && !rooms.contains("Foyer"));
			String users = run("users", "siteID", "1000", "toRoom", "Patio");
			assertTrue(users, users.contains(c.userId + "\tWalter\t") && users.endsWith("\tPatio\n"));
			assertTrue(users, users.contains("\t127.0.0.1\t"));
			assertFalse(run("users", "siteID", "1000", "toRoom", "DigiChat Foyer").contains("Walter"));
		} finally {
			c.close();
		}

		// a user not yet in a room has no room name, in the API's listing as in the users command
		TestClient ida = new TestClient(server.port);
		ida.login(1000, "Ida", null);
		Commander api = new Commander();
		Vector users = new Vector();
		// Up to 10 tries, until the list is not empty.
		for (int i = 0; i < 10 && users.isEmpty(); i++) {
			Ports.clearPorts();
			try {
				api.connect("127.0.0.1", "DigiChat", 1000, "" + server.port);
				users = api.getUsers(-1);
				api.disconnect();
			} catch (SocketException e) {	// refused while a save has put the evaluation's limits back
				Thread.sleep(300);
			}
		}
		ida.close();
		String room = null;
		for (int i = 0; i < users.size(); i++)
			if ("Ida".equals(((Hashtable)users.elementAt(i)).get("name")))
				room = (String)((Hashtable)users.elementAt(i)).get("roomName");
		// An empty string, not null.
		assertEquals(users.toString(), "", room);

		// help needs no server; the language file is read from languages/ under the working directory
		File dir = ServerProcess.newDir(null);
		new File(dir, "languages").mkdir();
		FileWriter w = new FileWriter(new File(dir, "languages/de"));
		w.write("Valid commands:=Befehle:\n");
		w.close();
		// Run as a separate process because main ends in System.exit. The working directory is
		// where languages/de is found.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), "digi.digichat.Commander", "help", "language", "de")
			.directory(dir).redirectErrorStream(true).start();
		String help = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(help, help.contains("Befehle:\n") && help.contains("account-add siteID"));
	}

	@Test
	public void createsAndDeletesRooms() throws Exception {
		// the server keeps a room moderated only on a moderated site
		run("createSite", "name", "Studio", "moderated", "true");
		Message sites = held(0, 67337, "Studio", true);
		int site = sites.getInt(row(sites, "Studio"), 0);
		String id = "" + site;
		run("createRoom", "siteID", id, "name", "Lounge", "topic", "Hello", "moderated", "true", "temporary", "true");
		Message rooms = held(site, 67330, "Lounge", true);
		int r = row(rooms, "Lounge");
		assertEquals("Hello", rooms.getString(r, 1));
		assertTrue(rooms.hasFlag(r, 58) && rooms.hasFlag(r, 61));
		// The listing must show Lounge before the next create is tried.
		until("\tLounge\t0", true, "rooms", "siteID", id);
		run("createRoom", "siteID", id, "name", "LOUNGE");
		Thread.sleep(500);
		// A name that differs only in case is not created as a second room.
		assertEquals(-1, row(held(site, 67330, "Lounge", true), "LOUNGE"));

		run("deleteRoom", "siteID", id, "toRoom", "Lounge");
		assertEquals(-1, row(held(site, 67330, "Lounge", false), "Lounge"));
		assertFalse(until("Lounge", false, "rooms", "siteID", id).contains("Lounge"));
	}

	@Test
	public void createsRestartsAndDeletesSites() throws Exception {
		run("createSite", "name", "Music", "userMax", "50", "moderated", "true");
		Message sites = held(0, 67337, "Music", true);
		int r = row(sites, "Music");
		assertEquals(50, sites.getInt(r, 1));
		assertTrue(sites.hasFlag(r, 61));
		int id = sites.getInt(r, 0);
		// A new site shows no users, peak or logins, and N/A for the last connection.
		assertTrue(run("sites").contains("\n" + id + "\tMusic\t0\t0\t0\tN/A"));

		run("restartSite", "siteID", "" + id);
		// The restart shows only in the server's output.
		assertTrue(server.output(), server.waitFor("Site Music has been restarted.", 5000));

		run("deleteSite", "siteID", "" + id);
		assertEquals(-1, row(held(0, 67337, "Music", false), "Music"));
		assertFalse(until("Music", false, "sites").contains("Music"));
	}

	@Test
	public void createsAllowedHosts() throws Exception {
		String out = run("createAllowedHost", "siteID", "1000");
		// Without a hostname, the command only prints a prompt.
		assertTrue(out, out.contains("Please enter a valid host name"));
		run("createAllowedHost", "siteID", "1000", "hostname", "localhost");
		assertTrue(row(held(1000, 16844556, "localhost", true), "localhost") >= 0);
	}

	@Test
	public void addsAndDeletesAccounts() throws Exception {
		run("account-add", "siteID", "1000", "username", "bob", "newpassword", "secret", "modelFlags", "ChatMaster");
		assertTrue(until("Name: bob\n", true, "account-list", "siteID", "1000").contains("Name: bob\n"));
		// Account names ignore case, so BOB is taken by bob.
		assertTrue(run("account-add", "siteID", "1000", "username", "BOB", "newpassword", "other").contains("User name already taken."));
		assertTrue(run("account-add", "siteID", "1000", "username", "ann", "newpassword", "ab").contains("at least three characters"));
		// a model name in quotes, as a shell that keeps them passes it
		run("account-add", "siteID", "1000", "username", "cy", "newpassword", "secret", "modelFlags", "\"ChatMaster\"");
		Message withCy = held(1000, 67335, "cy", true);
		assertEquals(withCy.getFlags(row(withCy, "ChatMaster")), withCy.getFlags(row(withCy, "cy")));

		// the server holds bob's password and ChatMaster's flags
		Message accounts = held(1000, 67335, "bob", true);
		int bob = row(accounts, "bob");
		assertEquals(new BinaryData("secret"), accounts.getBinary(bob, 0));
		assertEquals(accounts.getFlags(row(accounts, "ChatMaster")), accounts.getFlags(bob));

		// both edits are saved, so they outlast a restart
		restartWhenSaved("bob", true);
		assertTrue(row(held(1000, 67335, "bob", true), "bob") >= 0);
		run("account-delete", "siteID", "1000", "username", "bob");
		String list = until("bob", false, "account-list", "siteID", "1000");
		assertFalse(list, list.contains("bob") || list.contains("ann"));
		assertTrue(list, list.contains("Name: ChatMaster"));
		restartWhenSaved("bob", false);
		assertTrue(row(held(1000, 67335, "bob", false), "bob") < 0);
	}

	@Test
	public void postsAndBroadcasts() throws Exception {
		run("createRoom", "siteID", "1000", "name", "Hall");
		TestClient c = chatter("Bea", "Hall");
		try {
			run("post", "siteID", "1000", "name", "News", "text", "Posted", "toRoom", "Hall");
			Message m = c.receive(66306);
			assertEquals("News", m.getString(0, 0));
			assertEquals("Posted", m.getString(0, 1));
			// quoted values, split into arguments at the spaces as a shell that keeps the quotes passes them
			run("post", "siteID", "1000", "name", "News", "text", "\"hello", "big", "world\"", "toRoom", "\"Hall\"");
			// The quotes are dropped and the pieces rejoined with single spaces.
			assertEquals("hello big world", c.receive(66306).getString(0, 1));

			run("broadcast", "siteID", "1000", "toRoom", "Hall", "text", "ToRoom");
			assertEquals("ToRoom", c.receive(66307).getString(0, 1));
			run("broadcast", "siteID", "1000", "text", "ToSite");
			assertEquals("ToSite", c.receive(66307).getString(0, 1));
			// Without a siteID the broadcast reaches every site.
			run("broadcast", "text", "ToAll");
			m = c.receive(66307);
			assertEquals("ToAll", m.getString(0, 1));
			assertEquals("Chat Broadcast", m.getString(0, 0));
		} finally {
			c.close();
		}
	}

	@Test
	public void reportsTheRefusalOfAnUnlicensedServer() throws Exception {
		ServerProcess plain = new ServerProcess(ServerProcess.newDir("www"), false);
		try {
			assertTrue(plain.output(), plain.started());
			// A separate server, so run does not retry the refusal.
			String out = run(plain, "status");
			assertTrue(out, out.contains("Could not connect to the DigiChat Server because"));
			assertFalse(out, out.contains("Running Since"));
		} finally {
			plain.stop();
		}
	}
}
