package com.lanvitec.digichat.server;

/**
 * Once a minute recalculates server limits and raises topConnections to the highest active user
 * count seen.
 */
public class MaintenanceTask implements Runnable {

	protected static boolean started = false;

	protected boolean stopRequested = false;
	protected ChatServer server;

	public void run() {
		while (!stopRequested) {
			try {
				// The sleep comes first, so the first recalculation happens a minute after start.
				// An interrupt only cuts the wait short; the loop ends only when stopRequested is
				// set.
				Thread.sleep(60000);
			} catch (InterruptedException ie) {}
			ChatServer.recalculateLimits();
			int numUsers = server.countActiveUsers();
			// topConnections only ever grows here, so it keeps the peak user count rather than
			// the current one.
			if (numUsers > server.topConnections) {
				server.topConnections = numUsers;
			}
		}
	}

	public MaintenanceTask(ChatServer server) {
		this.server = server;
			// The thread starts inside the constructor, so run() may execute before the caller
			// does anything else with this object.
			new Thread(ChatServer.threadGroup, this).start();
	}

}
