package com.lanvitec.digichat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.SettingsFile;
import com.lanvitec.digichat.network.Message;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Admin edits as a client sends them: each one applied, broadcast to the site's users, saved by
 * 67840 and there again after a restart (a new server process in the same directory). The server
 * runs through LicensedServer (the licence set by the test's own reflection), so guests may log in.
 */
public class AdminEditsTest {

	private static final long GUEST_FLAGS = 10345505619968L;
	/**
	 * ChatMaster must still carry these flags after an edit that sends its row with no flags at
	 * all.
	 */
	private static final long CHATMASTER_FLAGS = 2590695664122855424L;

	private static File dir;
	private static ServerProcess server;
	/**
	 * The burst of the last two-argument login(). after() and the finds on it read the messages
	 * that login left here.
	 */
	private static Vector burst;

	@BeforeClass
	public static void start() throws Exception {
		dir = ServerProcess.newDir("www");
		server = new ServerProcess(dir, true);
		assertTrue(server.output(), server.started());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * A new process in the same directory, so only what 67840 saved is there after it.
	 */
	private static void restart() throws Exception {
		server.stop();
		server = new ServerProcess(dir, true);
		assertTrue(server.output(), server.started());
	}

	@Test
	public void accountsAddChangeDeleteAndKeepTheFixedSets() throws Exception {
		TestClient admin = login(1000, "Admin", "DigiChat");
		// A second user on the site shows that each edit is broadcast to the others.
		TestClient guest = login(1000, "watcher", null);
		// An id of -999 asks for a new row; the echo carries the ids the server gave, from 1000 up
		// in row order.
		Message m = new Message(67335, 2);
		m.setInt(0, 0, -999);
		m.setString(0, 0, "bob");
		m.setBinary(0, 0, new BinaryData("pw"));
		m.setFlags(0, GUEST_FLAGS);
		m.setInt(1, 0, -999);
		m.setString(1, 0, "carl");
		m.setBinary(1, 0, new BinaryData("pw"));
		m.setFlags(1, GUEST_FLAGS);
		admin.send(m);
		Message added = guest.receive(67335);
		int bob = added.getInt(0, 0), carl = added.getInt(1, 0);
		assertTrue(bob >= 1000 && carl > bob);
		// A new account works at once, before any save.
		login(1000, "bob", "pw").close();

		// Three rows: bob with a new password, carl with flag 63 alone, and ChatMaster with no
		// flags.
		m = new Message(67335, 3);
		m.setInt(0, 0, bob);
		m.setString(0, 0, "bob");
		m.setBinary(0, 0, new BinaryData("pw2"));
		m.setFlags(0, GUEST_FLAGS);
		m.setInt(1, 0, carl);
		// Flag 63 alone deletes the row: carl is gone after the restart.
		m.setFlags(1, 1L << 63);
		m.setInt(2, 0, 1);
		m.setString(2, 0, "ChatMaster");
		m.setBinary(2, 0, new BinaryData("Default"));
		admin.send(m);
		assertEquals(carl, guest.receive(67335).getInt(1, 0));
		// ChatMaster keeps its flag set, so it still logs in with its rights
		login(1000, "ChatMaster", "Default").close();
		// burst here is that of the ChatMaster login just above.
		assertEquals(CHATMASTER_FLAGS, TestClient.find(burst, 67584).getFlags(0));
		save(admin);
		admin.close();
		guest.close();

		restart();
		// Status 1 for the old password: the saved account has pw2.
		assertEquals(1, login(1000, "bob", "pw", null, 67585).getInt(0, 0));
		login(1000, "bob", "pw2").close();
		Message accounts = after(1000, 67335);
		assertEquals(-1, rowNamed(accounts, "carl"));
		assertEquals(CHATMASTER_FLAGS, accounts.getFlags(rowNamed(accounts, "ChatMaster")));
	}

	@Test
	public void roomsCreateRenameDeleteAndTemporaryRoomsAreNotSaved() throws Exception {
		TestClient admin = login(1000, "Admin", "DigiChat");
		TestClient guest = login(1000, "roomwatcher", null);
		// Three new rooms with capacity 20 in column 3, ids asked for by -999.
		Message m = new Message(67330, 3);
		String[] names = { "Lounge", "Attic", "Pop-up" };
		for (int i = 0; i < 3; i++) {
			m.setInt(i, 0, -999);
			m.setInt(i, 1, -999);
			m.setInt(i, 3, 20);
			m.setString(i, 0, names[i]);
			m.setString(i, 1, "Welcome to " + names[i]);
			m.setString(i, 2, "About " + names[i]);
		}
		// Flag 58 on Pop-up: created and broadcast like the others, but not there after the
		// restart.
		m.raiseFlag(2, 58);
		admin.send(m);
		Message created = guest.receive(67330);
		int lounge = created.getInt(0, 0), attic = created.getInt(1, 0);
		assertTrue(lounge >= 1000 && attic > lounge && created.getInt(2, 0) > attic);
		// Attic is renamed Loft and Lounge is deleted by flag 63, in one message.
		m = new Message(67330, 2);
		m.setInt(0, 0, attic);
		m.setInt(0, 1, -999);
		m.setString(0, 0, "Loft");
		m.setString(0, 2, "About Loft");
		m.setInt(1, 0, lounge);
		m.raiseFlag(1, 63);
		admin.send(m);
		assertEquals("Loft", guest.receive(67330).getString(0, 0));
		save(admin);
		admin.close();
		guest.close();

		restart();
		Message rooms = after(1000, 67330);
		assertEquals(-1, rowNamed(rooms, "Lounge"));
		assertEquals(-1, rowNamed(rooms, "Pop-up"));
		int loft = rowNamed(rooms, "Loft");
		// Loft keeps Attic's id: a rename, not a new room.
		assertEquals(attic, rooms.getInt(loft, 0));
		assertEquals("About Loft", rooms.getString(loft, 2));
	}

	@Test
	public void bannersIconsEmoticonsAndThemes() throws Exception {
		TestClient admin = login(1000, "Admin", "DigiChat");
		TestClient guest = login(1000, "artwatcher", null);
		Message banner = row(67329, -999, "Spring sale", "http://shop.example");
		banner.setInt(0, 1, -1);
		banner.setString(0, 2, "sale.gif");
		banner.setString(0, 3, "Half price");
		admin.send(banner);
		assertTrue(guest.receive(67329).getInt(0, 0) >= 1000);
		admin.send(row(67331, -999, "icon02.gif", null));
		assertTrue(guest.receive(67331).getInt(0, 0) >= 1000);
		admin.send(row(33621775, -999, ":)", "smile.gif"));
		assertTrue(guest.receive(33621775).getInt(0, 0) >= 1000);
		Message theme = row(67341, -999, "Ocean", "Deep blue");
		// Colour columns 1 to 16. Column 16 holds 0x000080 + 16 = 0x000090.
		for (int c = 1; c <= 16; c++)
			theme.setInt(0, c, 0x000080 + c);
		theme.setString(0, 2, "Ocean");
		admin.send(theme);
		assertEquals("Ocean", guest.receive(67341).getString(0, 0));
		save(admin);
		admin.close();
		guest.close();
		// Saving writes the theme under its lower-cased name in the webroot's Themes folder.
		assertTrue(new File(dir, "www/DigiChat/DigiClasses/Resources/Default/Themes/ocean/theme.digi").exists());

		restart();
		Message banners = after(1000, 67329);
		assertEquals("Half price", banners.getString(rowNamed(banners, "Spring sale"), 3));
		assertTrue(rowNamed(after(1000, 67331), "icon02.gif") >= 0);
		Message emoticons = after(1000, 33621775);
		assertEquals("smile.gif", emoticons.getString(rowNamed(emoticons, ":)"), 1));
		Message themes = after(1000, 67341);
		int ocean = rowNamed(themes, "Ocean");
		assertEquals("Deep blue", themes.getString(ocean, 1));
		// Only the low 24 bits of the colour are compared.
		assertEquals(0x000080 + 16, themes.getInt(ocean, 16) & 0xffffff);
	}

	@Test
	public void digiPostsAndTheirInterval() throws Exception {
		// The existing posts are read first so that this edit can delete each of them.
		Message posts = after(1000, 67332);
		TestClient admin = login(1000, "Admin", "DigiChat");
		TestClient guest = login(1000, "postwatcher", null);
		Message m = new Message(67332, posts.getRowCount() + 1);
		// Row -1's flags carry the interval, here 10 seconds.
		m.setFlags(-1, 10);
		for (int i = 0; i < posts.getRowCount(); i++) {
			m.setInt(i, 0, posts.getInt(i, 0));
			// Every old post is deleted, so the new one is the only row left.
			m.raiseFlag(i, 63);
		}
		m.setInt(posts.getRowCount(), 0, -999);
		m.setInt(posts.getRowCount(), 1, -1);
		m.setString(posts.getRowCount(), 0, "NEWS");
		m.setString(posts.getRowCount(), 1, "The pool opens today");
		admin.send(m);
		assertEquals(10, guest.receive(67332).getFlags(-1));
		// the default interval is two minutes; the next DigiPost comes within the new ten seconds
		Message first = guest.receive(66306, 25000);
		long t = System.currentTimeMillis();
		assertEquals("The pool opens today", first.getString(0, 1));
		assertEquals("NEWS", guest.receive(66306, 25000).getString(0, 0));
		assertTrue(System.currentTimeMillis() - t < 25000);
		save(admin);
		admin.close();
		guest.close();

		restart();
		posts = after(1000, 67332);
		assertEquals(10, posts.getFlags(-1));
		assertEquals(1, posts.getRowCount());
		assertEquals("The pool opens today", posts.getString(0, 1));
	}

	@Test
	public void chatWatchReachesTheSitesUsers() throws Exception {
		TestClient admin = login(1000, "Admin", "DigiChat");
		TestClient guest = login(1000, "wordwatcher", null);
		Message m = row(67333, -999, "darn", "d**n");
		// Flag 62 on row -1 must reach the latecomer's list and survive the restart.
		m.setFlags(-1, 1L << 62);
		admin.send(m);
		Message echo = guest.receive(67333);
		assertTrue(echo.getInt(0, 0) >= 1000);
		// a user logging in now gets the list to filter chat with
		login(1000, "latecomer", null).close();
		Message list = TestClient.find(burst, 67333);
		assertEquals("d**n", list.getString(rowNamed(list, "darn"), 1));
		assertTrue(list.hasFlag(-1, 62));
		save(admin);
		admin.close();
		guest.close();

		restart();
		list = after(1000, 67333);
		assertEquals("d**n", list.getString(rowNamed(list, "darn"), 1));
	}

	@Test
	public void bannedGuestsAndAllowedHostsAreRefused() throws Exception {
		TestClient admin = login(1000, "Admin", "DigiChat");
		TestClient guest = login(1000, "banwatcher", null);
		admin.send(row(16844556, -999, "localhost", null));
		int host = guest.receive(16844556).getInt(0, 0);
		assertEquals(8, login(1000, "visitor", null, "127.0.0.2", 67585).getInt(0, 0));
		assertNotNull(login(1000, "visitor", null, "localhost", 67586));
		admin.send(row(67339, -999, "127.0.0.1", null));
		int ban = guest.receive(67339).getInt(0, 0);
		assertEquals(5, login(1000, "visitor", null, "localhost", 67585).getInt(0, 0));
		save(admin);
		admin.close();
		guest.close();

		restart();
		assertEquals(5, login(1000, "visitor", null, "localhost", 67585).getInt(0, 0));
		admin = login(1000, "Admin", "DigiChat");
		Message m = row(67339, ban, null, null);
		m.raiseFlag(0, 63);
		admin.send(m);
		assertEquals(8, login(1000, "visitor", null, "127.0.0.2", 67585).getInt(0, 0));
		m = row(16844556, host, null, null);
		m.raiseFlag(0, 63);
		admin.send(m);
		save(admin);
		admin.close();
		assertNotNull(login(1000, "visitor", null, "127.0.0.2", 67586));
	}

	@Test
	public void siteSettingsSitesAndRestartingASite() throws Exception {
		TestClient admin = login(1000, "Admin", "DigiChat");
		TestClient guest = login(1000, "sitewatcher", null);
		Message m = row(67843, 0, "http://home.example", null);
		m.setInt(0, 1, 9);
		m.setInt(0, 2, 4);
		admin.send(m);
		assertEquals("http://home.example", guest.receive(67843).getString(0, 0));
		save(admin);
		admin.close();

		// Sites are edited from site 0, the Admin site.
		TestClient root = login(0, "Admin", "DigiChat");
		m = new Message(67337, 2);
		m.setInt(0, 0, -999);
		m.setString(0, 0, "Club");
		m.setInt(1, 0, -999);
		m.setString(1, 0, "Annex");
		root.send(m);
		Message sites = root.receive(67337);
		int club = sites.getInt(0, 0), annex = sites.getInt(1, 0);
		// New sites get ids above 1000. 1000 is Default, as the restart message below shows.
		assertTrue(club > 1000 && annex > club);
		// The new site takes the Admin login at once.
		login(club, "Admin", "DigiChat").close();
		m = new Message(67337, 2);
		m.setInt(0, 0, club);
		m.setString(0, 0, "Clubhouse");
		m.setInt(1, 0, annex);
		m.raiseFlag(1, 63);
		root.send(m);
		assertEquals("Clubhouse", root.receive(67337).getString(0, 0));
		// A deleted site refuses logins with 6, the same status an unknown site gets.
		assertEquals(6, login(annex, "Admin", "DigiChat", null, 67585).getInt(0, 0));
		save(root);

		// a restarted site drops its users and starts again
		m = new Message(33622276, 1);
		m.setInt(0, 0, 1000);
		root.send(m);
		assertTrue(dropped(guest));
		assertTrue(server.waitFor("Site Default has been restarted.", 5000));
		login(1000, "sitewatcher", null).close();
		// so does the Admin site, and its accounts still serve every site
		m.setInt(0, 0, 0);
		root.send(m);
		assertTrue(dropped(root));
		root = login(0, "Admin", "DigiChat");
		// An account added on site 0 logs in to site 1000.
		m = row(67335, -999, "zed", null);
		m.setBinary(0, 0, new BinaryData("zz"));
		m.setFlags(0, GUEST_FLAGS);
		root.send(m);
		save(root);
		login(1000, "zed", "zz").close();
		root.close();

		restart();
		sites = after(0, 67337);
		assertEquals(club, sites.getInt(rowNamed(sites, "Clubhouse"), 0));
		assertEquals(-1, rowNamed(sites, "Annex"));
		assertEquals("http://home.example", find(new File(dir, "Settings/Server/Default/settings.digi"), 67843).getString(0, 0));
		login(1000, "zed", "zz").close();
	}

	@Test
	public void ownAndServerPasswords() throws Exception {
		TestClient admin = login(1000, "Admin", "DigiChat");
		Message m = row(67335, -999, "pat", null);
		m.setBinary(0, 0, new BinaryData("old"));
		m.setFlags(0, GUEST_FLAGS);
		admin.send(m);
		int pat = admin.receive(67335).getInt(0, 0);
		save(admin);
		TestClient user = login(1000, "pat", "old");
		// Column 0 is the new password and column 1 the current one. A wrong current password gets
		// status 1, naming 68096 in column 1.
		m = new Message(68096, 1);
		m.setBinary(0, 0, new BinaryData("new"));
		m.setBinary(0, 1, new BinaryData("wrong"));
		user.send(m);
		Message refused = user.receive(67585);
		assertEquals(1, refused.getInt(0, 0));
		assertEquals(68096, refused.getInt(0, 1));
		m.setBinary(0, 1, new BinaryData("old"));
		user.send(m);
		// The accepted change reaches the admin as an account update carrying the new password.
		Message changed = admin.receive(67335);
		assertEquals(pat, changed.getInt(0, 0));
		assertEquals(new BinaryData("new"), changed.getBinary(0, 0));
		user.close();
		admin.close();

		// the server password, which the Commander logs in with
		TestClient root = login(0, "Admin", "DigiChat");
		// Same layout as 68096: the new password, then the current one.
		m = new Message(33622529, 1);
		m.setBinary(0, 0, new BinaryData("opensesame"));
		m.setBinary(0, 1, new BinaryData("DigiChat"));
		root.send(m);
		// sent again, its old password no longer matches
		root.send(m);
		refused = root.receive(67585);
		assertEquals(1, refused.getInt(0, 0));
		assertEquals(68096, refused.getInt(0, 1));
		save(root);
		root.close();

		restart();
		assertEquals(1, login(1000, "pat", "old", null, 67585).getInt(0, 0));
		login(1000, "pat", "new").close();
		// After the restart the Commander is refused the old server password with status 1.
		assertEquals(1, commander("DigiChat", 67585).getInt(0, 0));
		assertNotNull(commander("opensesame", 67586));
	}

	@Test
	public void registrationViewsAndAMadeUpRegistration() throws Exception {
		TestClient root = login(0, "Admin", "DigiChat");
		// An unregistered server: no keys, limits 1023 and the serial "Evaluation Copy".
		Message[] before = registration(root);
		assertEquals(0, before[0].getRowCount());
		assertEquals(1023, before[1].getInt(0, 0));
		assertEquals("Evaluation Copy", before[2].getString(0, 0));
		assertEquals("0", before[2].getString(2, 0));
		// A made-up registration is refused: the serial, keys and limits stay as they were, even
		// after a restart.
		Message m = new Message(65797, 2);
		m.setString(0, 0, "Made Up Inc");
		m.setString(0, 1, "12345");
		m.setString(0, 2, "987654321");
		m.setString(1, 0, "DC-123-4567890123456");
		m.setString(1, 1, "000000000012345678");
		root.send(m);
		assertEquals("Evaluation Copy", root.receive(65800).getString(0, 0));
		assertEquals(0, root.receive(65797).getRowCount());
		Message[] after = registration(root);
		assertEquals(1023, after[1].getInt(0, 0));
		assertEquals("0", after[2].getString(2, 0));
		save(root);
		root.close();

		restart();
		root = login(0, "Admin", "DigiChat");
		assertEquals("Evaluation Copy", TestClient.find(burst, 67338).getString(0, 0));
		assertEquals(0, registration(root)[0].getRowCount());
		root.close();
	}

	@Test
	public void sessionEndWithTheBanFlagsBansTheSender() throws Exception {
		TestClient root = login(0, "Admin", "DigiChat");
		// With flag 54 on site 1000, a session end sent by a user bans the sender's address.
		Message site = row(67337, 1000, "Default", null);
		site.setFlags(0, 1L << 54);
		root.send(site);
		TestClient admin = login(1000, "Admin", "DigiChat");
		TestClient guest = login(1000, "leaver", null);
		Message end = new Message(50400771, 1);
		end.recipient = guest.userId;
		guest.send(end);
		Message banned = admin.receive(67339);
		assertEquals("127.0.0.1", banned.getString(0, 0));
		// The banned address is the test's own, so every new login is refused with 5 until the ban
		// is removed.
		assertEquals(5, login(1000, "returner", null, null, 67585).getInt(0, 0));
		guest.close();
		// Ban and flag are undone and saved, because the later tests restart in this same
		// directory.
		Message m = row(67339, banned.getInt(0, 0), null, null);
		m.raiseFlag(0, 63);
		admin.send(m);
		site.setFlags(0, 0);
		root.send(site);
		save(admin);
		save(root);
		admin.close();
		root.close();
	}

	// The site limit comes from licence keys, which a test cannot have: it is set here by reflection
	@Test
	public void sitesPastTheLicencesLimitAreRefusedAndTrimmed() throws Exception {
		// An in-process ChatServer, apart from the server process. siteLimit is static, so it is
		// restored in the finally.
		ChatServer chat = new ChatServer();
		Field limit = ChatServer.class.getDeclaredField("siteLimit");
		limit.setAccessible(true);
		Object was = limit.get(null);
		try {
			limit.set(null, 5);
			Message m = new Message(67337, 4);
			for (int i = 0; i < 4; i++) {
				// Four sites: id 0 and 1001 to 1003.
				m.setInt(i, 0, i == 0 ? 0 : 1000 + i);
				m.setString(i, 0, "Site" + i);
			}
			chat.updateSites(m);
			// With a limit of 5, Extra fits and Extra2 is refused, leaving five sites.
			chat.updateSites(row(67337, -999, "Extra", null));
			chat.updateSites(row(67337, -999, "Extra2", null));
			assertEquals(5, chat.sites.size());
			// After the limit drops to 2, the next update trims the sites to two, with 1001
			// second.
			limit.set(null, 2);
			chat.updateSites(row(67337, 0, "Admin", null));
			assertEquals(2, chat.sites.size());
			assertEquals(1001, ((ChatSite)chat.sites.valueAt(1)).getId());
		} finally {
			limit.set(null, was);
		}
	}

	// Logs in; a name whose connection is still being closed by the server is tried again
	private static TestClient login(int site, String name, String password) throws Exception {
		// Up to 21 attempts 100 ms apart, about two seconds.
		for (int i = 0; ; i++) {
			TestClient c = new TestClient(server.port);
			burst = c.login(site, name, password);
			Message refused = TestClient.find(burst, 67585);
			if (refused == null)
				return c;
			c.close();
			// Only status 0, a name still in use, is tried again. Any other refusal fails at once.
			assertTrue(name + " logs in: " + refused, refused.getInt(0, 0) == 0 && i < 20);
			Thread.sleep(100);
		}
	}

	// A login as the applet sends it, with the page's host in str2; the reply of the type expected
	private static Message login(int site, String name, String password, String host, int type) throws IOException {
		TestClient c = new TestClient(server.port);
		Message m = new Message(65793, 1);
		m.setInt(0, 0, site);
		m.setInt(0, 1, -999);
		m.setString(0, 0, name);
		m.setString(0, 2, host);
		if (password != null)
			m.setBinary(0, 0, new BinaryData(password));
		c.send(m);
		Message r = c.receive(type, 3000);
		c.close();
		return r;
	}

	private static Message row(int type, int id, String s0, String s1) {
		Message m = new Message(type, 1);
		m.setInt(0, 0, id);
		m.setString(0, 0, s0);
		if (s1 != null)
			m.setString(0, 1, s1);
		return m;
	}

	// A Commander login to site 0 with the server password; the reply of the type expected
	private static Message commander(String password, int type) throws IOException {
		TestClient c = new TestClient(server.port);
		Message m = new Message(33620233, 1);
		m.setBinary(0, 0, new BinaryData(password));
		c.send(m);
		Message r = c.receive(type, 3000);
		c.close();
		return r;
	}

	// The keys (65797), limits (65798) and serial (65800) the server reports
	private static Message[] registration(TestClient c) throws IOException {
		c.send(new Message(65796, 1));
		c.send(new Message(65798, 1));
		c.send(new Message(65799, 1));
		return new Message[] { c.receive(65797), c.receive(65798), c.receive(65800) };
	}

	// Saves the client's site. A save on site 0 also recalculates the limits, which LicensedServer
	// sets back within half a second: the limits reported after the save show when it is done.
	private static void save(TestClient c) throws IOException, InterruptedException {
		// The loop polls until the limits column is back at 1023. On a site other than 0 the first
		// reply ends it.
		c.send(new Message(67840, 0));
		do {
			c.send(new Message(65798, 1));
			Thread.sleep(100);
		} while (c.receive(65798).getInt(1, 0) != 1023);
	}

	// The server closed the connection (an end of stream or a reset, not a time-out)
	private static boolean dropped(TestClient c) {
		long t = System.currentTimeMillis();
		try {
			// A null inside 4 s means the server closed the socket. A null near the 5 s limit is a
			// time-out.
			return c.receive(-1, 5000) == null && System.currentTimeMillis() - t < 4000;
		} catch (IOException e) {
			return true;
		}
	}

	// A list from the burst of an Admin login
	private static Message after(int site, int type) throws Exception {
		login(site, "Admin", "DigiChat").close();
		return TestClient.find(burst, type);
	}

	private static Message find(File file, int type) throws IOException {
		// Reads the saved file itself, not what the server reports.
		SettingsFile sf = new SettingsFile(file, new File(dir, "Temp"), false);
		for (int i = 0; i < sf.getMessageCount(); i++)
			if (sf.getMessage(i).getType() == type)
				return sf.getMessage(i);
		return null;
	}

	private static int rowNamed(Message m, String name) {
		for (int i = 0; i < m.getRowCount(); i++)
			if (name.equals(m.getString(i, 0)))
				return i;
		return -1;
	}
}
