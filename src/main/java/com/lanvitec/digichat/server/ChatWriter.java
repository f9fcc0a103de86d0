package com.lanvitec.digichat.server;

import com.lanvitec.digichat.common.LicenseFeature;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.util.BlockingQueue;
import com.lanvitec.util.thread.ThreadPool;

// Accepts Message objects and delivers them to clients in the user list.
//
public class ChatWriter implements Runnable {

	/**
	 * Pool size used when the chatwriterthreadpool system property is absent or unparsable.
	 */
	private static int poolSize = 10;

	private static ThreadPool writerPool;
	static {
		// The system property can override the pool size of 10; an unparsable value keeps 10.
		if (System.getProperty("chatwriterthreadpool") != null) {
			try {
				poolSize = Integer.parseInt(System.getProperty("chatwriterthreadpool"));
			} catch (NumberFormatException nfe) {
				System.err.println("Unparsable value for ChatWriter threadpool size: " + System.getProperty("chatwriterthreadpool") + ". Defaulting to 10.");
			}
		}
		// One thread pool is shared by all ChatWriter instances.
		writerPool = new ThreadPool(poolSize);
		writerPool.start();
	}
	
	private ChatSite server;
	private BlockingQueue queue;
	private boolean stopped = false;
	/**
	 * Reused across runs; only the first clientCount entries belong to the current snapshot, and
	 * later slots may still hold connections from an earlier, larger list.
	 */
	ClientConnection[] clients = new ClientConnection[10];
	int clientCount;

	/**
	 * Each queued message schedules exactly one run(), and each run() takes exactly one message.
	 * run() holds this writer's lock, so messages go out one at a time in queue order, while a
	 * sender never waits for a delivery.
	 */
	public void enqueue(Message message) {
		queue.enqueue(message);
		writerPool.execute(this);
	}

	//Accept and deliver message.
	public synchronized void run()  {
		try {
			Message message = (Message) queue.dequeue();

			// Cache the entire client base
			synchronized(server.userList) {
				// Snapshots the user list while holding its lock, so delivery can happen after the
				// lock is released.
				clientCount = server.userList.size();
				if (clientCount > clients.length) {
					// Grows the array to double its size, or to the count plus 10 if doubling is
					// not enough; the array never shrinks.
					int size = clients.length * 2;
					if (size < clientCount) {
						size = clientCount + 10;
					}
					clients = new ClientConnection[size];
				}
				server.userList.copyValuesTo(clients);
			}
			// Only logged, and only in debug mode; the message still reaches the single-recipient
			// branch, where -999 is looked up as a user id.
			if (message.recipient == -999 && ChatServer.debug) {
				System.err.println("WARNING! toUser is undefined!!!\n" + message);
				server.logMessage("WARNING! toUser is undefined!!!\n" + message);
			}
			// -1, -3 and -2 address every client that may receive the message
			if (message.recipient == -1 || message.recipient == -3 || message.recipient == -2) {
				// Built lazily once per message and shared by every flag-3 recipient, so the
				// sender lookup and copy happen at most once per broadcast.
				Message ucMessage = null;
				for (int i=0; i<clientCount; i++) {
					ClientConnection client = clients[i];
					if (server.canDeliver(message, client)) {
						// Types 66305 and 66308 go to clients with flag 3 in a rewritten copy
						// that carries the sender's name and icon.
						if ((message.getType() == 66305 || message.getType() == 66308) && client.hasFlag(3)) {
							// Rewrite the message with the sender's name and icon
							if (ucMessage == null) {
								// Message hasn't been rewritten yet
								int senderId = message.getInt(0,0);
								LicenseFeature sender = (LicenseFeature)server.userList.getByKey(senderId);
								ucMessage = new Message(message);
								ucMessage.setString(0,1,sender.getName());
								ucMessage.setInt(0,1,sender.iconId);
								ucMessage.raiseFlag(0, 3);
							}
							deliver(client, ucMessage);
						} else {
							deliver(client, message);
						}
					}
				}
			} else {
				// Any other toUser is treated as a user id; an unknown id gives null and nothing
				// is sent.
				ClientConnection client = (ClientConnection)server.userList.getByKey(message.recipient);
				// A null client means the recipient id has no entry in the user list, so nothing
				// is sent.
				if (client != null && server.canDeliver(message, client)) {
					if ((message.getType() == 66305 || message.getType() == 66308) && client.hasFlag(3)) {
						// Rewrite the message with the sender's name and icon
						int senderId = message.getInt(0,0);
						LicenseFeature sender = (LicenseFeature)server.userList.getByKey(senderId);
						Message ucMessage = new Message(message);
						ucMessage.setString(0,1,sender.getName());
						ucMessage.setInt(0,1,sender.iconId);
						ucMessage.raiseFlag(0, 3);
						message = ucMessage;
					}
					deliver(client, message);
				}
			}
		} catch (Exception e) {
			// Any failure drops only the message this run dequeued; later runs still take their
			// own messages.
			if (ChatServer.debug) {
				server.logError(e);
			}
			server.logMessage("Error in ChatWriter: " + e.toString());
		} catch (Throwable t) {
			if (ChatServer.debug) {
				server.logError(t);
			}
			server.logMessage("Caught throwable in ChatWriter: " + t.toString());
		}
	}

	// Write the message to a single client; failures are only reported in debug mode
	private final void deliver(ClientConnection client, Message message) {
		try {
			client.sendMessage(message);
		} catch (Exception e) {
			if (ChatServer.debug) {
				System.err.println("ChatWriter.sendMessage - Error while attempting write to " + client);
				e.printStackTrace();
			}
		}
	}
	
	//Stop ChatWriter
	public synchronized void stop() {
		stopped = true;
	}
	
	//Create a new ChatWriter for server
	public ChatWriter(ChatSite server) {
		this.server = server;

		queue = new BlockingQueue();
	}
}
