package com.lanvitec.digichat.util.tunnel3;

/**
 * The client timeout spans 12.5 poll intervals.
 */
public final class HttpSettings {
	/** How often the client should poll for messages */
	 public static final int PollInterval = 2000;

	/** How often the server should check for stale clients */
	public static final int ReapInterval = 2000;

	/** How long until the server decides that the client has died */
	public static final int ClientTimeout = 25000;
}
