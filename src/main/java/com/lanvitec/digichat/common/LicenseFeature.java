package com.lanvitec.digichat.common;

/**
 * A connected user (67334): int1 iconId, int2 roomId, str1 ipAddress,
 * str2 hostName.
 */
public class LicenseFeature extends BaseItem {

	public int iconId;
	/**
	 * -999 means no room yet, the same value a room uses for no parent.
	 */
	public int roomId = -999;
	public String ipAddress;
	public String hostName;

	public LicenseFeature(int id, String name) {
		super(id, name);
	}
}
