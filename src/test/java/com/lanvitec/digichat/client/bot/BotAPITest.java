package com.lanvitec.digichat.client.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.server.ServerProcess;
import com.lanvitec.digichat.server.TestClient;

import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BotAPI against a licensed server (LicensedServer sets the licence by reflection). Agent may
 * broadcast (42), kick (44), ban (49), be invisible (24) and see addresses (41); Watcher has only
 * the bot flags. The other side of a chat is a client logged in as ChatMaster.
 */
public class BotAPITest {

	/**
	 * One server is shared by every test here, so a test that changes site settings has to put
	 * them back.
	 */
	private static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		server = BotRig.server(new String[] {"Agent", "Watcher"}, new int[][] {{24, 41, 42, 44, 49}, {}});
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Logs in as ChatMaster and moves into the room whose id comes first in the login burst's
	 * 67330, so the peer sees the bot's Foyer traffic.
	 */
	private static TestClient peerInFoyer() throws Exception {
		TestClient peer = new TestClient(server.port);
		Vector burst = peer.login(BotRig.SITE, "ChatMaster", "Default");
		Message join = new Message(66049, 1);
		join.setInt(0, 0, peer.userId);
		join.setInt(0, 1, TestClient.find(burst, 67330).getInt(0, 0));
		peer.send(join);
		return peer;
	}

	@Test(timeout = 30000)
	public void chatsMakesAndEntersRoomsSetsIconGetsProfileAndLogsOut() throws Exception {
		TestClient peer = peerInFoyer();
		BotRig agent = new BotRig();
		assertEquals("login true", agent.connect(server, "Agent", "secret"));
		// The peer gets the agent's user id from the 67334 that announces the agent's arrival.
		int agentId = peer.receive(67334).getInt(0, 0);
		assertEquals("Agent: (This user has entered DigiChat Foyer)", agent.await("Agent:"));
		assertEquals("[DigiChat Foyer]", Arrays.toString(agent.api.getRoomNames()));
		assertEquals("DigiChat Foyer", agent.api.getCurrentRoom());

		agent.api.sendMessage("hello room");
		Message chat = peer.receive(66305);
		assertEquals("hello room", chat.getString(0, 0));
		// A room message has recipient -1. The private one below carries the peer's id.
		assertEquals(-1, chat.recipient);
		agent.api.sendPrivateMessage("ChatMaster", "hello you");
		chat = peer.receive(66305);
		assertEquals("hello you", chat.getString(0, 0));
		assertEquals(peer.userId, chat.recipient);
		chat = new Message(66305, 1);
		chat.setInt(0, 0, peer.userId);
		chat.setString(0, 0, "hello agent");
		chat.recipient = agentId;
		peer.send(chat);
		assertEquals("private ChatMaster: hello agent", agent.await("private"));
		// the lists are read after a later event: a move is noted before the user's room is set
		assertEquals("[ChatMaster, Agent]", Arrays.toString(agent.api.getUsersForRoom("DigiChat Foyer")));
		agent.api.sendChatBroadcast(null, null, "hello all");
		assertEquals("hello all", peer.receive(66307).getString(0, 1));
		assertEquals("Chat Broadcast: hello all", agent.await("Chat Broadcast:"));

		agent.api.createRoom("Lounge", "Quiet corner", null, 10, false);
		agent.api.createRoom("Vault", "Keep out", "key", 5, false);
		Message room = peer.receive(67330);
		assertEquals("Quiet corner", room.getString(0, 1));
		int lounge = room.getInt(0, 0);
		int vault = peer.receive(67330).getInt(0, 0);
		// enterRoom goes by name, so wait until the bot's room list holds both new rooms.
		while (agent.api.getRoomNames().length < 3)
			Thread.sleep(20);
		// a wrong password sends nothing, so the peer sees the move to Lounge first
		agent.api.enterRoom("Vault", "wrong");
		agent.api.enterRoom("Lounge", null);
		agent.api.enterRoom("Vault", "key");
		assertEquals(lounge, peer.receive(66049).getInt(0, 1));
		assertEquals(vault, peer.receive(66049).getInt(0, 1));
		assertEquals("Agent: (This user has entered Vault)", agent.await("Agent: (This user has entered Vault)"));
		assertEquals("Vault", agent.api.getCurrentRoom());

		agent.api.setIconID(3);
		assertEquals(3, peer.receive(67334).getInt(0, 1));
		agent.api.requestProfile("ChatMaster");
		Message request = peer.receive(67074);
		assertEquals(peer.userId, request.recipient);
		Message profile = new Message(67073, 1);
		profile.setInt(0, 0, peer.userId);
		profile.setString(0, 0, "Pat Master");
		profile.setInt(0, 1, 33);
		// With this flag the bot reports the gender as Male, as the profile assertion below shows.
		profile.raiseFlag(0, 1);
		// Sent back to the id the request carries in int 0.
		profile.recipient = request.getInt(0, 0);
		peer.send(profile);
		assertEquals("profile ChatMaster: Pat Master, 33, Male, DigiChat Foyer", agent.await("profile"));
		assertEquals("[Agent]", Arrays.toString(agent.api.getUsersForRoom("Vault")));
		// Only ChatMaster is left in the Foyer once the agent has moved to Vault.
		assertEquals(1, agent.api.getUserCountForRoom("DigiChat Foyer"));

		agent.api.logout();
		assertEquals("closeDown", agent.await("closeDown"));
		assertFalse(agent.api.isConnected());
		assertEquals(agentId, peer.receive(65794).getInt(0, 0));
		peer.close();
	}

	// The site's chat watch (67333, header flag 62 turns it on) replaces a watched word in what the bot broadcasts
	@Test
	public void aWatchedWordReachesTheOthersReplaced() throws Exception {
		TestClient peer = peerInFoyer();
		Message watch = new Message(67333, 1);
		watch.setFlags(-1, 1L << 62);
		watch.setInt(0, 0, -999);
		watch.setString(0, 0, "darn");
		watch.setString(0, 1, "****");
		peer.send(watch);
		// Wait for the echo so the watch is in place before the bot broadcasts.
		peer.receive(67333);
		BotRig agent = new BotRig();
		agent.connect(server, "Agent", "secret");
		agent.api.sendChatBroadcast(null, null, "Darn it");
		// The match ignores case: "Darn" is caught by the watched word "darn".
		assertEquals("**** it", peer.receive(66307).getString(0, 1));
		// a reply, profile request or kick for a user who has left is dropped
		peer.close();
		assertEquals("ChatMaster: (This user has left DigiChat)", agent.await("ChatMaster: (This user has left"));
		agent.api.sendPrivateMessage("ChatMaster", "bye");
		agent.api.requestProfile("ChatMaster");
		agent.api.kickUser("ChatMaster", false, false, null);
		// None of the three dropped sends closed the bot's connection.
		assertTrue(agent.api.isConnected());
		agent.api.logout();
	}

	@Test
	public void kicksAndBansAGuest() throws Exception {
		TestClient guest = new TestClient(server.port);
		guest.login(BotRig.SITE, "Pat", null);
		TestClient master = BotRig.master(server);
		BotRig agent = new BotRig();
		agent.connect(server, "Agent", "secret");
		// With the second argument true, the kick also bans the guest's address.
		agent.api.kickUser("Pat", true, false, "Go away");
		assertEquals("Go away", guest.receive(66816).getString(0, 0));
		// ChatMaster is sent the banned address.
		assertEquals("127.0.0.1", master.receive(67339).getString(0, 0));
		agent.api.logout();
		master.close();
		// a guest from the banned address, under any name
		Vector burst = new TestClient(server.port).login(BotRig.SITE, "Sam", null);
		// A login from the same address is refused even under a new name. The burst ends in the
		// refusal.
		assertEquals(5, ((Message)burst.lastElement()).getInt(0, 0));
	}

	@Test
	public void leavesAnInvisibleBotOutOfOthersLists() throws Exception {
		BotRig agent = new BotRig();
		// Set before connecting, so the bot is invisible from its first arrival.
		agent.api.setInvisible(true);
		agent.connect(server, "Agent", "secret");
		agent.await("Agent:");
		BotRig watcher = new BotRig();
		watcher.connect(server, "Watcher", "secret");
		watcher.await("Watcher:");
		watcher.api.sendMessage("hi");
		assertEquals("Watcher: hi", agent.await("Watcher: hi"));
		// The invisible bot still lists itself, but the other bot's list leaves it out.
		assertEquals("[Agent, Watcher]", Arrays.toString(agent.api.getUsersForRoom("DigiChat Foyer")));
		assertFalse(Arrays.asList(watcher.api.getUsersForRoom("DigiChat Foyer")).contains("Agent"));
		agent.api.logout();
		watcher.api.logout();
	}

	// The site settings as ChatMaster sends them (the site's default chatter and bot limits): int3 repeats, int4 messages in int5 seconds
	private static void limits(int repeats, int flood, int seconds) throws Exception {
		TestClient master = new TestClient(server.port);
		master.login(BotRig.SITE, "ChatMaster", "Default");
		Message settings = new Message(67843, 1);
		settings.setInt(0, 1, 7);
		settings.setInt(0, 2, 2);
		settings.setInt(0, 3, repeats);
		settings.setInt(0, 4, flood);
		settings.setInt(0, 5, seconds);
		master.send(settings);
		master.receive(67843);
		master.close();
		// the bots get the broadcast on other threads of the server's writer
		Thread.sleep(1000);
	}

	@Test
	public void logsOutOnTheSitesRepeatAndFloodLimits() throws Exception {
		// The limits are always reset to zero, or the later tests on the shared server would be
		// logged out.
		try {
			// the limits reach the bots connected when they are set
			BotRig watcher = new BotRig();
			watcher.connect(server, "Watcher", "secret");
			// With 3 repeats, the first two identical messages are allowed and the third logs the
			// bot out.
			limits(3, 0, 0);
			watcher.api.sendMessage("again");
			watcher.api.sendMessage("again");
			assertTrue(watcher.api.isConnected());
			watcher.api.sendMessage("again");
			assertEquals("closeDown", watcher.await("closeDown"));

			// A new bot, because the first one was logged out.
			watcher = new BotRig();
			watcher.connect(server, "Watcher", "secret");
			// 3 messages in 60 s: the third distinct message logs the bot out.
			limits(0, 3, 60);
			watcher.api.sendMessage("one");
			watcher.api.sendMessage("two");
			assertTrue(watcher.api.isConnected());
			watcher.api.sendMessage("three");
			assertEquals("closeDown", watcher.await("closeDown"));
		} finally {
			limits(0, 0, 0);
		}
	}

	@Test
	public void reportsARefusedLogin() throws Exception {
		BotRig agent = new BotRig();
		// A wrong password brings the refusal text and then closeDown.
		assertEquals("reject You may not connect to DigiChat because your name or password was not entered correctly.  Please re-enter this information and login again.",
			agent.connect(server, "Agent", "wrong"));
		assertEquals("closeDown", agent.await("closeDown"));
	}
}
