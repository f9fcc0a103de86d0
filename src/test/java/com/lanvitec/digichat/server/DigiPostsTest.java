package com.lanvitec.digichat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.SettingsFile;
import com.lanvitec.digichat.network.Message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The digiposts sync against a real database, whose JDBC URL, user and password come from the
 * environment variables DIGICHAT_TEST_DB, DIGICHAT_TEST_DB_USER and DIGICHAT_TEST_DB_PASSWORD
 * (.ci/run starts MariaDB and sets them). Without DIGICHAT_TEST_DB the tests are skipped. The
 * tables are made anew from the shipped schema. The server runs through LicensedServer (licence
 * fields set by reflection), since the expired evaluation admits one user at a time and these
 * tests log in one right after another.
 */
public class DigiPostsTest {

	static final String URL = System.getenv("DIGICHAT_TEST_DB");
	static final String USER = System.getenv("DIGICHAT_TEST_DB_USER");
	static final String PASSWORD = System.getenv("DIGICHAT_TEST_DB_PASSWORD");
	static final String DRIVER = "org.mariadb.jdbc.Driver";

	static Connection db;
	static File dir;
	static String firstStart;
	static ServerProcess server;
	static TestClient admin;

	@BeforeClass
	public static void start() throws Exception {
		Assume.assumeTrue("DIGICHAT_TEST_DB is not set: no database for the digiposts tests", URL != null);
		db = DriverManager.getConnection(URL, USER, PASSWORD);
		Statement st = db.createStatement();
		st.execute("DROP TABLE IF EXISTS site, profile, icons, boardWatch, counters");
		String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/digiposts.sql")), "UTF-8");
		for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";"))
			if (sql.trim().length() > 0)
				st.execute(sql);

		dir = ServerProcess.newDir("www");
		ServerProcess first = new ServerProcess(dir, true, "digiposts");
		try {
			assertTrue(first.output(), first.waitFor("Please enter DigiPosts settings.", 30000));
			first.type(USER);
			first.type(PASSWORD);
			first.type(URL);
			first.type(DRIVER);
			assertTrue(first.output(), first.started());
		} finally {
			first.stop();
		}
		firstStart = first.output();

		server = new ServerProcess(dir, true, "digiposts");
		assertTrue(server.output(), server.started());
		// Admin creates site 7 synced with the database (flag 56) and site 8 not synced, then sends
		// the same list again
		TestClient root = new TestClient(server.port);
		root.login(0, "Admin", "DigiChat");
		Message sites = new Message(67337, 2);
		sites.setInt(0, 0, 7);
		sites.setString(0, 0, "Synced");
		sites.setFlags(0, 1L << 56);
		sites.setInt(1, 0, 8);
		sites.setString(1, 0, "Local");
		for (int i = 0; i < 2; i++) {
			root.send(sites);
			assertNotNull(root.receive(67337));
		}
		root.close();
		admin = new TestClient(server.port);
		assertNotNull(TestClient.find(admin.login(7, "Admin", "DigiChat"), 67586));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	private static String row(String sql) throws Exception {
		ResultSet rs = db.createStatement().executeQuery(sql);
		String s = null;
		while (rs.next())
			s = (s == null ? "" : s + "\n") + rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3);
		return s;
	}

	private static String siteId() throws Exception {
		return row("SELECT siteID, 0, 0 FROM site WHERE digiChatId = 7").split("\\|")[0];
	}

	@Test
	public void settingsAreAskedOnTheFirstStartSavedAndReadOnTheNext() throws Exception {
		assertTrue(firstStart, firstStart.contains("Please enter database username: "));
		SettingsFile file = new SettingsFile(new File(dir, "Settings/Server/digipost.digi"), new File(dir, "Temp"), false);
		assertEquals(1, file.getMessageCount());
		Message m = file.getMessage(0);
		assertEquals(50400512, m.getType());
		assertEquals(USER, m.getString(0, 0));
		assertEquals(new BinaryData(PASSWORD), m.getBinary(0, 0));
		assertEquals(URL, m.getString(0, 1));
		assertEquals(DRIVER, m.getString(0, 2));
		assertTrue(server.output(), server.output().contains("DigiPosts sync enabled."));
		assertFalse(server.output(), server.output().contains("Please enter"));
	}

	@Test
	public void aCreatedSiteWithFlag56IsStoredOnce() throws Exception {
		assertEquals("Synced|Created by DigiChat|DigiChat", row("SELECT siteName, siteDesc, digiChatHostPassword FROM site WHERE digiChatId = 7"));
		assertEquals(null, row("SELECT siteName, 0, 0 FROM site WHERE digiChatId = 8"));
		assertTrue(server.output(), server.output().contains("Creating site ID 7 in DigiPosts.... created!"));
	}

	@Test
	public void anAddedAccountIsStoredAndADeletedOneMarked() throws Exception {
		Message m = new Message(67335, 1);
		m.setInt(0, 0, -999);
		m.setString(0, 0, "Bob");
		m.setBinary(0, 0, new BinaryData("secret"));
		m.setFlags(0, 1L << 52);
		admin.send(m);
		int id = admin.receive(67335).getInt(0, 0);
		// flag 52 is stored as the old layout's bits 6 and 7, beside its base bits 0, 1, 2, 4, 5
		assertEquals(siteId() + "|" + new BinaryData("secret").encode() + "|" + (0xf7L),
			row("SELECT siteID, userPass, userFlags FROM profile WHERE username = 'Bob'"));

		m = new Message(67335, 1);
		m.setInt(0, 0, id);
		m.setString(0, 0, "Bob");
		m.raiseFlag(0, 63);
		admin.send(m);
		admin.receive(67335);
		assertEquals(siteId() + "|Bob|" + (1L << 15), row("SELECT siteID, username, userFlags FROM profile WHERE username = 'Bob'"));
	}

	@Test
	public void aChatWatchIsStoredChangedAndDeleted() throws Exception {
		Message m = new Message(67333, 1);
		m.setInt(0, 0, -999);
		m.setString(0, 0, "darn");
		m.setString(0, 1, "d**n");
		admin.send(m);
		int id = admin.receive(67333).getInt(0, 0);
		assertEquals(siteId() + "|darn|d**n", row("SELECT siteID, toReplace, replaceText FROM boardWatch"));

		m.setInt(0, 0, id);
		m.setString(0, 1, "d*rn");
		admin.send(m);
		admin.receive(67333);
		assertEquals(siteId() + "|darn|d*rn", row("SELECT siteID, toReplace, replaceText FROM boardWatch"));

		m.raiseFlag(0, 63);
		admin.send(m);
		admin.receive(67333);
		assertEquals(null, row("SELECT siteID, toReplace, replaceText FROM boardWatch"));
	}

	@Test
	public void anAddedEmoticonIsStoredWithItsUrl() throws Exception {
		Message m = new Message(33621775, 1);
		m.setInt(0, 0, -999);
		m.setString(0, 0, ":-)");
		m.setString(0, 1, "smile.gif");
		admin.send(m);
		admin.receive(33621775);
		String icon = row("SELECT siteID, iconName, iconPath FROM icons WHERE replaceText = ':-)'");
		assertTrue(icon, icon.startsWith(siteId() + "|:-)|http://"));
		assertTrue(icon, icon.endsWith("/DigiChat/DigiClasses/Resources/Synced/emoticons/smile.gif"));
	}

	@Test
	public void theUpdaterGetsItsListsWithTheAdminPasswordAndOnlyWithDigiposts() throws Exception {
		TestClient c = new TestClient(server.port);
		Message m = new Message(33620234, 1);
		m.setInt(0, 0, 7);
		m.setBinary(0, 0, new BinaryData("DigiChat"));
		c.send(m);
		assertNotNull(c.receive(67335));
		assertNotNull(c.receive(67333));
		Message sites = c.receive(67337);
		assertEquals(7, sites.getInt(1, 0));
		assertEquals("Synced", sites.getString(1, 0));
		assertNotNull(c.receive(67586));
		c.close();

		c = new TestClient(server.port);
		m.setBinary(0, 0, new BinaryData("wrong"));
		c.send(m);
		assertEquals(1, c.receive(67585).getInt(0, 0));
		c.close();

		ServerProcess plain = new ServerProcess(ServerProcess.newDir("www"), false);
		try {
			assertTrue(plain.output(), plain.started());
			c = new TestClient(plain.port);
			m.setInt(0, 0, 0);
			m.setBinary(0, 0, new BinaryData("DigiChat"));
			c.send(m);
			assertEquals(6, c.receive(67585).getInt(0, 0));
			c.close();
		} finally {
			plain.stop();
		}
	}
}
