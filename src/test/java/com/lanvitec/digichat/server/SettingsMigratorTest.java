package com.lanvitec.digichat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.common.SettingsFile;
import com.lanvitec.digichat.network.Message;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The older per-file settings (DigiChatSettings/Server) converted by SettingsMigrator. The server
 * runs licensed through LicensedServer (its reflection call), so that other accounts than Admin
 * may log in.
 */
public class SettingsMigratorTest {

	/** Writes an old file: the 3728 marker and the version when version > 0, then each value as the readers read it. */
	private static void old(File dir, String name, int version, Object... values) throws IOException {
		dir.mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)));
		if (version > 0) {
			out.writeInt(3728);
			out.writeInt(version);
		}
		for (Object v : values) {
			if (v instanceof String)
				out.writeUTF((String)v);
			else if (v instanceof Integer)
				out.writeInt((Integer)v);
			else if (v instanceof Short)
				out.writeShort((Short)v);
			else if (v instanceof Long)
				out.writeLong((Long)v);
			else if (v instanceof Boolean)
				out.writeBoolean((Boolean)v);
			else {
				out.writeInt(((byte[])v).length);
				out.write((byte[])v);
			}
		}
		out.close();
	}

	private static Vector read(File file) throws Exception {
		SettingsFile sf = new SettingsFile(file, new File(file.getParentFile(), "Temp"), false);
		Vector v = new Vector();
		for (int i = 0; i < sf.getMessageCount(); i++)
			v.addElement(sf.getMessage(i));
		return v;
	}

	/** One text column of every row; in column 0 a * marks flag 62 (the default row). */
	private static String col(Vector messages, int type, int col) {
		Message m = TestClient.find(messages, type);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < m.getRowCount(); i++)
			s.append(i > 0 ? "," : "").append(m.getString(i, col)).append(col == 0 && m.hasFlag(i, 62) ? "*" : "");
		return s.toString();
	}

	private static Vector login(int port, int site, String name, String password) throws IOException {
		TestClient c = new TestClient(port);
		Vector burst = c.login(site, name, password);
		c.close();
		assertNotNull(name + " refused", TestClient.find(burst, 67584));
		return burst;
	}

	/** What the two sites and Admin hold after the conversion, read through logins and the site files. */
	private static void checkConverted(File settings, int port) throws Exception {
		Vector b = login(port, 5, "ChatMaster", "northpw");
		assertEquals("Lobby,Vault*", col(b, 67330, 0));
		assertEquals("Welcome north,Quiet here", col(b, 67330, 1));
		assertEquals("Lobby topic,Vault topic", col(b, 67330, 2));
		Message rooms = TestClient.find(b, 67330);
		assertEquals(25, rooms.getInt(1, 3));
		assertEquals("key", rooms.getBinary(1, 0).toString());
		assertEquals("North banner", col(b, 67329, 0));
		assertEquals("http://north.example/ad", col(b, 67329, 1));
		assertEquals("north.gif", col(b, 67329, 2));
		assertEquals("a.gif,b.gif*", col(b, 67331, 0));
		assertEquals("Tip", col(b, 67332, 0));
		assertEquals("Use the foyer", col(b, 67332, 1));
		assertEquals(30, TestClient.find(b, 67332).getFlags(-1) & 0x7fffffffL);
		assertEquals("darn,heck", col(b, 67333, 0));
		assertEquals("d**n,****", col(b, 67333, 1));
		assertEquals("ChatMaster,Guest,alice", col(b, 67335, 0));
		assertEquals("10.9.9.9*", col(b, 67339, 0));
		assertEquals("localhost", col(b, 16844556, 0));
		login(port, 5, "alice", "alicepw");

		b = login(port, 6, "ChatMaster", "southpw");
		assertEquals("Porch*", col(b, 67330, 0));
		assertEquals("Hello south", col(b, 67330, 1));
		assertEquals("South banner", col(b, 67329, 0));
		assertEquals("s.gif*", col(b, 67331, 0));
		assertEquals("Note", col(b, 67332, 0));
		assertEquals("drat", col(b, 67333, 0));
		assertEquals("ChatMaster,Guest,bob", col(b, 67335, 0));
		assertEquals("10.1.1.1", col(b, 67339, 0));
		assertEquals("example.org", col(b, 16844556, 0));
		login(port, 6, "bob", "bobpw");

		assertEquals("Admin,North,South", col(login(port, 0, "Admin", "adminpw"), 67337, 0));
		assertEquals("http://north.example", col(read(new File(settings, "North/settings.digi")), 67843, 0));
		assertEquals("http://south.example", col(read(new File(settings, "South/settings.digi")), 67843, 0));
	}

	private static String types(Vector messages) {
		int[] t = new int[messages.size()];
		for (int i = 0; i < t.length; i++)
			t[i] = ((Message)messages.elementAt(i)).getType();
		Arrays.sort(t);
		return Arrays.toString(t);
	}

	@Test
	public void readsTheLayoutOfEachVersionAndSkipsUnknownFiles() throws Exception {
		File dir = ServerProcess.newDir(null);
		File old = new File(dir, "old"), target = new File(dir, "new");
		// from version 2 the admin password is a byte block
		old(old, "options.digi", 2, "adminpw".getBytes());
		old(old, "readme.txt", 0, "not a setting");
		File east = new File(old, "East");
		// versions 9 to 15 pack the two switches in an int (2: tag names) and have no extra name
		old(east, "options.digi", 9, 3728, 9, 2, "http://east.example", "eastpw".getBytes());
		// version 5 has topic, expiry and password but no history or maximum; the last record is cut short
		old(east, "rooms.digi", 5, (short)0, "Hall", "Hi", "Hall topic", 0L, "pw".getBytes(), "Cut");
		old(east, "colors.digi", 0, 1, 2, 3);
		// a file too short for a header is read from its start
		old(east, "hosts.digi", 0);
		SettingsMigrator.convertSettings(old, target);

		Vector root = read(new File(target, "settings.digi"));
		assertEquals("[67335]", types(root));
		assertEquals("adminpw", ((Message)root.elementAt(0)).getBinary(0, 0).toString());
		assertEquals("[67335]", types(read(new File(target, "Admin/settings.digi"))));
		Vector e = read(new File(target, "East/settings.digi"));
		assertEquals("[67330, 67335, 67843, 16844556]", types(e));
		assertEquals("eastpw", TestClient.find(e, 67335).getBinary(0, 0).toString());
		assertEquals("http://east.example", col(e, 67843, 0));
		assertTrue(TestClient.find(e, 67843).hasFlag(0, 60));
		assertEquals("Hall*", col(e, 67330, 0));
		assertEquals("Hi", col(e, 67330, 1));
		assertEquals("pw", TestClient.find(e, 67330).getBinary(0, 0).toString());
		assertEquals(-999, TestClient.find(e, 67330).getInt(0, 3));
		assertEquals(0, TestClient.find(e, 16844556).getRowCount());
	}

	@Test
	public void convertsAnOldTreeOnFirstStartAndLeavesItOnTheNext() throws Exception {
		File dir = ServerProcess.newDir(null);
		File www = new File(dir, "www");
		www.mkdirs();
		File old = new File(dir, "DigiChatSettings/Server");
		old(old, "sites.digi", 1, 5, "North", 6, "South");
		old(old, "options.digi", 0, "adminpw");
		// North: every file with the version header, at the versions with the most fields
		File north = new File(old, "North");
		old(north, "options.digi", 16, 3728, 16, 3, "unused", "http://north.example", "northpw".getBytes());
		old(north, "rooms.digi", 8, (short)1,
			"Lobby", "Welcome north", "Lobby topic", 0L, new byte[0], false, 0,
			"Vault", "Quiet here", "Vault topic", 0L, "key".getBytes(), true, 25);
		old(north, "banners.digi", 1, "north.gif", "North banner", "http://north.example/ad");
		old(north, "icons.digi", 1, (short)1, "a.gif", "b.gif");
		old(north, "digiPost.digi", 1, (short)0, 30, true, "Tip", "Use the foyer", 1000);
		old(north, "guardian.digi", 1, (short)2, "darn", "d**n", "heck", "");
		old(north, "permissions.digi", 1, "alice", 0x5, "alicepw".getBytes());
		old(north, "access.digi", 1, "10.9.9.9", true);
		old(north, "hosts.digi", 1, "localhost");
		// South: every file without it
		File south = new File(old, "South");
		old(south, "options.digi", 0, true, false, "http://south.example", "southpw");
		old(south, "rooms.digi", 0, (short)0, "Porch", "Hello south");
		old(south, "banners.digi", 0, "south.gif", "South banner", "http://south.example/ad");
		old(south, "icons.digi", 0, (short)0, "s.gif");
		old(south, "digiPost.digi", 0, (short)1, 1, false, "Note", "Be kind", 1000);
		old(south, "guardian.digi", 0, (short)1, "drat", "");
		old(south, "permissions.digi", 0, "bob", 0x1, "bobpw".getBytes());
		old(south, "access.digi", 0, "10.1.1.1", false);
		old(south, "hosts.digi", 0, "example.org");

		File settings = new File(dir, "Settings/Server");
		ServerProcess server = new ServerProcess(dir, true);
		try {
			// the converted tree names no web root, so the first start asks for it
			assertTrue(server.output(), server.waitFor("Please enter the complete path", 30000));
			server.type(www.getPath());
			assertTrue(server.output(), server.started());
			assertTrue(server.output(), server.output().contains("Converting previous settings......Done!"));
			checkConverted(settings, server.port);

			// the converted DigiPost reaches a chatter (the site sends the first one 10 s after it starts)
			TestClient c = new TestClient(server.port);
			c.login(5, "alice", "alicepw");
			Message post = c.receive(66306, 15000);
			c.close();
			assertNotNull(post);
			assertEquals("Tip", post.getString(0, 0));
		} finally {
			server.stop();
		}

		// the old tree is no longer read: a changed file there changes nothing
		old(north, "rooms.digi", 0, (short)0, "Elsewhere", "");
		server = new ServerProcess(dir, true);
		try {
			assertTrue(server.output(), server.started());
			assertFalse(server.output(), server.output().contains("Converting"));
			checkConverted(settings, server.port);
		} finally {
			server.stop();
		}
	}
}
