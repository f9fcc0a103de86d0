package com.lanvitec.digichat.common;

/**
 * A banned name or address, matched as a substring of "host/ip" (67339).
 */
public class BannedUser extends BaseItem {

	public BannedUser(int id, String name) {
		super(id, name);
	}

	// A ban carries no end date, so it lasts until it is removed
	public boolean isExpired() {
		// Always false, so any expiry check keeps every ban in place.
		return false;
	}
}
