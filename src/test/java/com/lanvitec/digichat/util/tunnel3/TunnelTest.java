package com.lanvitec.digichat.util.tunnel3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.client.bot.BotRig;
import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.Ports;
import com.lanvitec.digichat.common.ServerDefaults;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.server.GatewayServer;
import com.lanvitec.digichat.server.ServerProcess;
import com.lanvitec.digichat.server.TestClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clients through HttpTunnelingServlet, deployed by its web.xml in Jetty, to a server started by
 * GatewayServer: that launcher sets ChatServer.moderatedChatAllowed by reflection (the test's own
 * call, no key does it) so the gateway opens on ServerDefaults.PORT.
 */
public class TunnelTest {

	static ServerProcess server;
	static Server jetty;
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		// The gateway line is asserted because the servlet reaches the server only through that
		// port; a failed gateway start stops the class here.
		server = new ServerProcess(ServerProcess.newDir("www"), ServerProcess.freePort(), GatewayServer.class.getName());
		assertTrue(server.output(), server.started());
		assertTrue(server.output(), server.output().contains("succeeded in starting servlet gateway on port " + ServerDefaults.PORT));
		// Port 0 lets Jetty pick a free port; the url is built from the port it got.
		jetty = TunnelContainer.start(0, "src/main/webapp");
		url = "http://127.0.0.1:" + TunnelContainer.getPort(jetty) + "/tunnel";
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each part is stopped only if it started, so a failed start still frees what did start.
		if (jetty != null)
			jetty.stop();
		if (server != null)
			server.stop();
	}

	/** A chat client on a TunnelSocket, its streams unbuffered as BotAPI uses them. */
	static class Client {
		TunnelSocket socket;
		DataInputStream in;
		DataOutputStream out;
		int userId;
		Vector burst = new Vector();

		Client(String name) throws IOException {
			socket = new TunnelSocket(url);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			// The same handshake as in TestClient, but run through the tunnel.
			assertEquals(67587, new Message(in).getType());
			Message reply = new Message(67587, 1);
			reply.setLong(0, 0, 0x0400040040000005L);
			send(reply);
			Message login = new Message(65793, 1);
			login.setInt(0, 0, 1000);
			login.setInt(0, 1, -999);
			login.setString(0, 0, name);
			login.setString(0, 1, "en");
			send(login);
			// Every message, including the closing 67586, goes into the burst. A refusal (67585)
			// fails at once, and only the test timeout bounds the wait.
			for (Message m = null; m == null || m.getType() != 67586; burst.addElement(m)) {
				m = new Message(in);
				assertTrue(m.toString(), m.getType() != 67585);
				if (m.getType() == 67584)
					userId = m.recipient;
			}
		}

		void send(Message m) throws IOException {
			m.writeTo(out);
			out.flush();
		}

		/** Reads until a message of the type whose int0 (the sender, or the user who left) is id. */
		Message receive(int type, int id) throws IOException {
			Message m;
			while ((m = new Message(in)).getType() != type || m.getInt(0, 0) != id);
			return m;
		}
	}

	static Message chat(int from, String text) {
		Message m = new Message(66305, 1);
		m.setInt(0, 0, from);
		m.setString(0, 0, text);
		return m;
	}

	/** The address of the user name in the user list (67334) of a login burst, or null. */
	static String addressOf(Vector burst, String name) {
		// Throws a NullPointerException if the burst holds no user list.
		Message list = TestClient.find(burst, 67334);
		for (int i = 0; i < list.getRowCount(); i++)
			if (name.equals(list.getString(i, 0)))
				return list.getString(i, 1);
		return null;
	}

	@Test(timeout = 60000)
	public void twoTunnelClientsLogInAndSeeEachOthersChat() throws Exception {
		Client alice = new Client("alice");
		Client bob = new Client("bob");
		// the server knows alice by the address the servlet announced for her
		assertEquals("127.0.0.1", addressOf(bob.burst, "alice"));

		alice.send(chat(alice.userId, "hello from alice"));
		assertEquals("hello from alice", bob.receive(66305, alice.userId).getString(0, 0));
		bob.send(chat(bob.userId, "hello from bob"));
		assertEquals("hello from bob", alice.receive(66305, bob.userId).getString(0, 0));

		// a client that closes its socket leaves at once
		bob.socket.close();
		// Blocks until the leave message for bob (65794, with int0 set to his id) arrives.
		alice.receive(65794, bob.userId);
		alice.socket.close();
	}

	@Test(timeout = 60000)
	public void clientThatStopsPollingIsReapedAndLeavesTheUserList() throws Exception {
		Client carol = new Client("carol");
		carol.socket.connection.close();	// stops polling and sends nothing more
		// Taken before dave logs in, so the elapsed time below covers the whole wait for carol to
		// be reaped.
		long start = System.currentTimeMillis();
		Client dave = new Client("dave");
		// Carol is still listed right after she stops, so reaping is not immediate.
		assertNotNull(addressOf(dave.burst, "carol"));
		dave.receive(65794, carol.userId);
		// Reaping takes at least about the client timeout, give or take one poll interval.
		assertTrue(System.currentTimeMillis() - start > HttpSettings.ClientTimeout - HttpSettings.PollInterval);

		// A direct socket, not the tunnel, checks the user list after reaping.
		TestClient eve = new TestClient(server.port);
		Vector burst = eve.login(1000, "eve", null);
		assertNull(addressOf(burst, "carol"));
		assertNotNull(addressOf(burst, "dave"));
		eve.close();
		dave.socket.close();
	}

	@Test(timeout = 60000)
	public void botLogsInAndChatsThroughTheTunnel() throws Exception {
		TestClient master = BotRig.master(server);
		Message account = new Message(67335, 1);
		account.setInt(0, 0, -999);
		account.setString(0, 0, "TunnelBot");
		account.setBinary(0, 0, new BinaryData("secret"));
		account.setFlags(0, 1L << 35 | 1L << 22);
		master.send(account);
		// Waits for the server's answer before closing, so the account exists before the bot logs
		// in.
		master.receive(67335);
		master.close();
		BotRig bot = new BotRig();
		Ports.clearPorts();
		bot.api.connect("TunnelBot", "secret", url, BotRig.SITE, null);
		// The bot must log in through the tunnel url; a reject gives a different string.
		assertEquals("login true", bot.await("login", "reject"));

		Client frank = new Client("frank");
		Message join = new Message(66049, 1);
		join.setInt(0, 0, frank.userId);
		// The room id comes from the first row of 67330 in frank's login burst.
		join.setInt(0, 1, TestClient.find(frank.burst, 67330).getInt(0, 0));
		frank.send(join);
		Message users = TestClient.find(frank.burst, 67334);
		// Stays -1 if the bot is not in frank's user list; the receive below then waits until the
		// test timeout.
		int botId = -1;
		for (int i = 0; i < users.getRowCount(); i++)
			if ("TunnelBot".equals(users.getString(i, 0)))
				botId = users.getInt(i, 0);
		Thread.sleep(3000);
		bot.api.sendMessage("hello through the tunnel");
		assertEquals("hello through the tunnel", frank.receive(66305, botId).getString(0, 0));
		bot.api.logout();
		frank.socket.close();
	}
}
