package com.lanvitec.digichat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.network.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chat over the server's port, two or more clients at a time, on one server started
 * through LicensedServer (its own reflection call sets the licence fields; no key does it) with
 * keepHistory and buffer=1, so transcripts and the site log are written at once. The idle notice
 * (66817) is the one the server sends when the handshake reply is 5 s late: the same branch as the
 * timeout= minutes, in seconds.
 */
public class ChatTest {

	static ServerProcess server;
	static File webDir;
	static int foyer;
	static Socket idle;
	static TestClient master;

	@BeforeClass
	public static void start() throws Exception {
		File dir = ServerProcess.newDir("www");
		server = new ServerProcess(dir, true, "keepHistory", "buffer=1");
		assertTrue(server.output(), server.started());
		webDir = new File(dir, "www/DigiChat/DigiClasses/Resources/Default");
		// a client that never answers the handshake, timed out while the other tests run
		idle = new Socket("127.0.0.1", server.port);
		// The handshake is read and never answered.
		assertEquals(67587, new Message(new DataInputStream(idle.getInputStream())).getType());
		master = new TestClient(server.port);
		Message rooms = TestClient.find(master.login(1000, "ChatMaster", "Default"), 67330);
		// The foyer is the room with flag 62; if several have it, the last one wins.
		for (int i = 0; i < rooms.getRowCount(); i++)
			if (rooms.hasFlag(i, 62))
				foyer = rooms.getInt(i, 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static TestClient user(int site, String name, String password) throws Exception {
		TestClient c = new TestClient(server.port);
		Message last = (Message)c.login(site, name, password).lastElement();
		assertEquals(name + " " + last, 67586, last.getType());
		return c;
	}

	static Message msg(int type, int recipient, int room, String... strings) {
		Message m = new Message(type, 1);
		m.recipient = recipient;
		m.roomId = room;
		for (int i = 0; i < strings.length; i++)
			m.setString(0, i, strings[i]);
		return m;
	}

	static void join(TestClient c, int room) throws Exception {
		Message m = msg(66049, -1, -1);
		m.setInt(0, 0, c.userId);
		m.setInt(0, 1, room);
		c.send(m);
		// Joins of other users arrive too; the loop waits for this user's own.
		while (c.receive(66049).getInt(0, 0) != c.userId)
			;
	}

	static void say(TestClient c, int recipient, int room, String text) throws Exception {
		Message m = msg(66305, recipient, room, text);
		m.setInt(0, 0, c.userId);
		c.send(m);
	}

	/** A user's own room (67330, one row); returns its id as the server broadcasts it back. */
	static int createRoom(TestClient c, String name, int capacity) throws Exception {
		Message m = msg(67330, -1, -1, name);
		m.setInt(0, 0, -999);
		m.setInt(0, 1, -999);
		m.setInt(0, 3, capacity);
		c.send(m);
		Message r;
		// Other rooms' broadcasts are skipped until this room's name comes back.
		while (!name.equals((r = c.receive(67330)).getString(0, 0)))
			;
		return r.getInt(0, 0);
	}

	static String text(TestClient c, int type, int col) throws Exception {
		Message m = c.receive(type);
		return m == null ? null : m.getString(0, col);
	}

	static Message settings(String requestUrl, boolean moderated) {
		Message m = msg(67843, -1, -1, "http://127.0.0.1/", requestUrl);
		m.setInt(0, 1, 7);
		m.setInt(0, 2, 2);
		// Flag 60 is the moderated switch.
		m.setBoolean(0, 60, moderated);
		return m;
	}

	static boolean closed(TestClient c) throws Exception {
		try {
			c.socket.setSoTimeout(5000);
			// Reads to end of stream. Five seconds with no end means the connection is still open.
			while (c.socket.getInputStream().read() >= 0)
				;
			return true;
		} catch (java.net.SocketTimeoutException e) {
			return false;
		} catch (java.io.IOException e) {
			return true;
		}
	}

	static int status(int site, String name, String password) throws Exception {
		TestClient c = new TestClient(server.port);
		Message last = (Message)c.login(site, name, password).lastElement();
		c.close();
		assertEquals(67585, last.getType());
		// A refusal names the refused request, 65793, in column 1.
		assertEquals(65793, last.getInt(0, 1));
		return last.getInt(0, 0);
	}

	@Test
	public void loginRefusals() throws Exception {
		TestClient taken = user(1000, "Taken", null);
		Message account = msg(67335, -1, -1, "Mute");
		account.setInt(0, 0, -999);
		account.setBinary(0, 0, new BinaryData("pw"));
		master.send(account);
		assertNotNull(master.receive(67335));
		// Wrong password 1, unknown site 6, Mute (an account with no flags) 2, and 0 for a name in
		// use.
		assertEquals(1, status(1000, "ChatMaster", "wrong"));
		assertEquals(6, status(4242, "Nobody", null));
		assertEquals(2, status(1000, "Mute", "pw"));
		// "taken" collides with "Taken", so names are matched without regard to case.
		assertEquals(0, status(1000, "taken", null));
		taken.close();
	}

	@Test
	public void expiredLicenceAdmitsOnlyAdmin() throws Exception {
		// No licence: only Admin on site 0 is admitted, and a guest on site 1000 gets 10.
		ServerProcess plain = new ServerProcess(ServerProcess.newDir("www"), false);
		try {
			assertTrue(plain.output(), plain.started());
			TestClient admin = new TestClient(plain.port);
			assertEquals(67586, ((Message)admin.login(0, "Admin", "DigiChat").lastElement()).getType());
			Message last = (Message)new TestClient(plain.port).login(1000, "Guest", null).lastElement();
			assertEquals(67585, last.getType());
			assertEquals(10, last.getInt(0, 0));
		} finally {
			plain.stop();
		}
	}

	@Test
	public void roomChatStaysInItsRoomAndPrivateMessagesAreEchoed() throws Exception {
		TestClient a = user(1000, "Ann", null), b = user(1000, "Ben", null), c = user(1000, "Cy", null);
		int other = createRoom(c, "Side", 0);
		join(a, foyer);
		join(b, foyer);
		join(c, other);
		say(a, -1, foyer, "hello foyer");
		assertEquals("hello foyer", text(b, 66305, 0));
		// The sender receives its own room message back.
		assertEquals("hello foyer", text(a, 66305, 0));
		say(b, -1, other, "into side");
		assertEquals("into side", text(c, 66305, 0));
		// Cy is in Side, but a private message reaches the recipient whatever room it names, and
		// the sender gets an echo.
		say(a, c.userId, foyer, "psst");
		assertEquals("psst", text(c, 66305, 0));
		assertEquals("psst", text(a, 66305, 0));
		say(c, -1, foyer, "to the foyer");
		assertEquals("to the foyer", text(b, 66305, 0));
		a.close();
		b.close();
		c.close();
	}

	@Test
	public void fullRoomOverflowsIntoGeneratedRoom() throws Exception {
		TestClient a = user(1000, "Oona", null), b = user(1000, "Otto", null);
		// Capacity 1. Otto's join overflows into "Tiny 2", whose column 1 is Tiny's id, and his
		// join echo names the new room.
		int tiny = createRoom(a, "Tiny", 1);
		join(a, tiny);
		Message m = msg(66049, -1, -1);
		m.setInt(0, 0, b.userId);
		m.setInt(0, 1, tiny);
		b.send(m);
		Message room;
		while (!"Tiny 2".equals((room = b.receive(67330)).getString(0, 0)))
			;
		assertEquals(tiny, room.getInt(0, 1));
		assertEquals(room.getInt(0, 0), b.receive(66049).getInt(0, 1));
		a.close();
		b.close();
	}

	@Test
	public void leaveFreesTheName() throws Exception {
		TestClient a = user(1000, "Lea", null), b = user(1000, "Bo", null);
		Message m = msg(65794, -1, -1);
		m.setInt(0, 0, a.userId);
		a.send(m);
		assertEquals(a.userId, b.receive(65794).getInt(0, 0));
		user(1000, "Lea", null).close();
		a.close();
		b.close();
	}

	@Test
	public void kickClosesTheTargetButSparesFlag34() throws Exception {
		TestClient admin = user(1000, "Admin", "DigiChat");
		TestClient target = user(1000, "Kicked", null);
		// Admin stays connected after the kick (it gets the broadcast below); only the target is
		// closed.
		master.send(msg(66816, admin.userId, -1, "go"));
		master.send(msg(66816, target.userId, -1, "you go"));
		assertEquals("you go", text(target, 66816, 0));
		Message m = msg(66307, -1, -1, "ChatMaster", "after the kick");
		m.setInt(0, 0, -999);
		master.send(m);
		assertEquals("after the kick", text(admin, 66307, 1));
		assertTrue(closed(target));
		while (master.receive(65794).getInt(0, 0) != target.userId)
			;
		admin.close();
		target.close();
	}

	@Test
	public void broadcastsReachThisSiteOneSiteOrAllSites() throws Exception {
		TestClient admin = user(0, "Admin", "DigiChat");
		TestClient guest = user(1000, "Gus", null);
		Message m = msg(66307, -1, -1, "ChatMaster", "this site");
		// Column 0 picks the reach: -999 this site, 0 site 0, -1 all sites.
		m.setInt(0, 0, -999);
		master.send(m);
		assertEquals("this site", text(guest, 66307, 1));
		m = msg(66307, -1, -1, "ChatMaster", "site 0");
		m.setInt(0, 0, 0);
		master.send(m);
		assertEquals("site 0", text(admin, 66307, 1));
		m = msg(66307, -1, -1, "ChatMaster", "all sites");
		m.setInt(0, 0, -1);
		master.send(m);
		assertEquals("all sites", text(admin, 66307, 1));
		assertEquals("all sites", text(guest, 66307, 1));
		// 66306 is the Commander's (flag 19); a guest's is dropped
		guest.send(msg(66306, -1, -1, "Title", "from a guest"));
		TestClient commander = new TestClient(server.port);
		Message login = msg(33620233, -1, -1);
		login.setInt(0, 0, 1000);
		login.setBinary(0, 0, new BinaryData("DigiChat"));
		commander.send(login);
		assertNotNull(commander.receive(67586));
		commander.send(msg(66306, -1, -1, "Title", "from the commander"));
		Message post;
		// Other posts are skipped. Had the guest's "Title" come through, the loop would stop on it
		// and the assert would fail.
		while (!"Title".equals((post = guest.receive(66306)).getString(0, 0)))
			;
		assertEquals("from the commander", post.getString(0, 1));
		admin.close();
		guest.close();
		commander.close();
	}

	@Test
	public void profilesAreRelayedAndUserUpdatesSeen() throws Exception {
		TestClient a = user(1000, "Pia", null), b = user(1000, "Pete", null);
		Message m = msg(67074, a.userId, -1);
		m.setInt(0, 0, b.userId);
		b.send(m);
		assertEquals(b.userId, a.receive(67074).getInt(0, 0));
		m = msg(67073, b.userId, -1, "Pia's profile");
		m.setInt(0, 0, a.userId);
		a.send(m);
		assertEquals("Pia's profile", text(b, 67073, 0));
		// a rename to a name in use is refused; an icon change is seen by the others
		m = msg(67334, -1, -1, "Pete");
		m.setInt(0, 0, a.userId);
		m.setInt(0, 1, 5);
		a.send(m);
		Message refusal = a.receive(67585);
		assertEquals(0, refusal.getInt(0, 0));
		assertEquals(67334, refusal.getInt(0, 1));
		Message seen = b.receive(67334);
		assertEquals("Pia", seen.getString(0, 0));
		assertEquals(5, seen.getInt(0, 1));
		a.close();
		// an update naming a user who has just left is still passed on
		while (b.receive(65794).getInt(0, 0) != a.userId)
			;
		// The same update, resent by ChatMaster, names Pia's id after she has left.
		master.send(m);
		assertEquals(a.userId, b.receive(67334).getInt(0, 0));
		b.close();
	}

	@Test
	public void roomCreatedByAUserIsSeenAndJoinable() throws Exception {
		TestClient a = user(1000, "Rita", null), b = user(1000, "Rob", null);
		int room = createRoom(a, "Rita's room", 0);
		Message seen;
		while (!"Rita's room".equals((seen = b.receive(67330)).getString(0, 0)))
			;
		assertEquals(room, seen.getInt(0, 0));
		a.close();
		b.close();
	}

	@Test
	public void silentConnectionIsToldItIsIdle() throws Exception {
		// Ten seconds leaves room for the 5 s limit that began in start().
		idle.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(idle.getInputStream());
		assertEquals(66817, new Message(in).getType());
		try {
			// The close may show as end of stream or as a reset.
			assertEquals(-1, in.read());   // then the server closes the connection
		} catch (java.net.SocketException e) {
		}
		idle.close();
	}

	@Test
	public void moderatedSiteKeepsTranscriptAndLog() throws Exception {
		master.send(settings(null, true));
		assertNotNull(master.receive(67843));
		TestClient a = user(1000, "Tess", null);
		int room = createRoom(a, "Minutes Room", 0);
		join(a, room);
		say(a, -1, room, "for the record");
		// A space becomes an underscore in the folder: "Minutes Room" gives Minutes_Room.
		File transcripts = new File(webDir, "Transcripts/Minutes_Room");
		assertTrue(waitForText(transcripts, ".html", "for the record"));
		// U+012E cut to 7 bits is a dot: the name must not climb out of Transcripts
		room = createRoom(a, "\u012e\u012e", 0);
		join(a, room);
		say(a, -1, room, "kept inside");
		assertTrue(waitForText(new File(webDir, "Transcripts/__"), ".html", "kept inside"));
		// The site log is an eight-digit .txt file in Logs.
		assertTrue(waitForText(new File(webDir, "Logs"), ".txt", "Tess connected from"));
		// Moderation is switched off again for the other tests on this server.
		master.send(settings(null, false));
		assertNotNull(master.receive(67843));
		a.close();
	}

	/** No room builds a TemplateLogWriter yet, so it is called here directly. */
	@Test
	public void templateWithoutRepeat2WritesEveryMessage() throws Exception {
		File dir = ServerProcess.newDir(null);
		Files.write(new File(dir, "header.html").toPath(), "<H>".getBytes());
		Files.write(new File(dir, "repeat1.html").toPath(), "@DigiChat:MESSAGE@;".getBytes());
		Files.write(new File(dir, "footer.html").toPath(), "</H>".getBytes());
		TemplateLogWriter w = new TemplateLogWriter(dir, "1");
		w.fillTemplate("", "", "one", "");
		w.fillTemplate("", "", "two", "");
		// With no repeat2.html, repeat1 is used for every message between header and footer.
		assertTrue(waitForText(dir, ".html", "<H>one;two;</H>"));
	}

	/** No caller passes an offset to formatTimestamp yet, so it is called here directly. */
	@Test
	public void timestampShowsHalfHourOffsets() throws Exception {
		ChatRoom room = new ChatRoom(null, 1, "Clock");
		// 19800000 ms is 5.5 h, so time 0 shows 05:30. Minus 3.5 h is 20:30 the day before, shown
		// as 08:30.
		String east = room.formatTimestamp(0, 19800000), west = room.formatTimestamp(0, -12600000);
		assertTrue(east, east.contains(" 05:30") && east.endsWith(" GMT+5:30]"));
		assertTrue(west, west.contains(" 08:30") && west.endsWith(" GMT-3:30]"));
	}

	static boolean waitForText(File dir, String suffix, String text) throws Exception {
		// Fifty checks 100 ms apart, five seconds in all.
		for (int t = 0; t < 50; t++) {
			File[] files = dir.listFiles();
			if (files != null)
				for (File f : files)
					if (f.getName().matches("\\d{8}\\" + suffix) && new String(Files.readAllBytes(f.toPath())).contains(text))
						return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void keepHistoryReplaysTheDayAtLogin() throws Exception {
		TestClient a = user(1000, "Hal", null);
		join(a, foyer);
		say(a, -1, foyer, "remember this");
		// Waiting for the echo puts the line in history before Hank logs in.
		assertEquals("remember this", text(a, 66305, 0));
		TestClient b = new TestClient(server.port);
		Vector burst = b.login(1000, "Hank", null);
		boolean replayed = false;
		for (int i = 0; i < burst.size(); i++) {
			Message m = (Message)burst.elementAt(i);
			replayed |= m.getType() == 66305 && "remember this".equals(m.getString(0, 0));
		}
		assertTrue(replayed);
		a.close();
		b.close();
	}

	@Test
	public void requestReachesTheSitesRequestUrl() throws Exception {
		final Vector queries = new Vector();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/buddy", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				queries.addElement(x.getRequestURI().getQuery());
				x.sendResponseHeaders(200, 2);
				x.getResponseBody().write("ok".getBytes());
				x.close();
			}
		});
		http.start();
		try {
			// The site's request URL points at this local server.
			master.send(settings("http://127.0.0.1:" + http.getAddress().getPort() + "/buddy", false));
			assertNotNull(master.receive(67843));
			TestClient a = user(1000, "Quinn", null);
			a.send(msg(33621774, -1, -1, "Quinn", "Pal", "add me"));
			// Up to 15 s for the request to arrive.
			for (int t = 0; t < 150 && queries.isEmpty(); t++)
				Thread.sleep(100);
			// Form-encoded query: the space in "add me" arrives as "+".
			assertEquals("user=Quinn&buddy=Pal&request=add+me", queries.firstElement());
			a.close();
		} finally {
			http.stop(0);
		}
	}
}
