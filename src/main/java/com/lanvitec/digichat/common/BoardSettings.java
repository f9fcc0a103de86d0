package com.lanvitec.digichat.common;

/**
 * A site (67337): int1 boardType, the most users connected at once (0 for no limit), int2
 * accessLevel; and the counters the site keeps for its statistics.
 */
public class BoardSettings extends BaseItem {

	/**
	 * boardType and accessLevel hold int columns 1 and 2 of the record.
	 */
	public int boardType;
	public int accessLevel;
	public long initialSiteFlags;
	public long lastActivityTime;
	public int loginCount;
	public int peakUserCount;
	public int messageCount;
	public int sentCount;
	// the users connected, as a client learns it from 68352
	public int userCount;

	public BoardSettings(int id, String name) {
		super(id, name);
	}
}
