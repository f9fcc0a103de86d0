package com.lanvitec.digichat.common;

/**
 * A connected user (67334): int1 iconId, int2 roomId, str1 displayName (the IP),
 * str2 description (the host name).
 */
public class LicenseFeature extends BaseItem {

	public int iconId;
	public int roomId = -999;
	public String displayName;
	public String description;

	public LicenseFeature(int id, String name) {
		super(id, name);
	}
}
