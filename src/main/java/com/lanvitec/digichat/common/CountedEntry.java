package com.lanvitec.digichat.common;

/**
 * A room (67330): int1 parentId (-999 none), int2 mode, int3 capacity (<= 0 unlimited),
 * int4 userCount, str1 welcomeMessage, str2 description, bin0 password. Flag 61 is moderated.
 */
public class CountedEntry extends BaseItem {

	/**
	 * -999 marks a room with no parent, so a new room starts at the top level.
	 */
	public int parentId = -999;
	public int mode;
	public int capacity;
	public int userCount;
	/**
	 * Stamped at construction, so a new room counts as just active.
	 */
	public long lastActivityTime = System.currentTimeMillis();
	public String welcomeMessage;
	public String description;
	public BinaryData password;

	public CountedEntry(int id, String name) {
		super(id, name);
	}

	// Nothing to release for the record itself
	public void close(String adminID) {
	}

	public boolean isModerated() {
		return hasFlag(61);
	}
}
