package com.lanvitec.digichat.common;

/**
 * An advertising banner (67329): int1 roomId, int2 priority, str1 url, str2 imageFile, str3 altText.
 */
public class Banner extends BaseItem {

	/**
	 * The fields follow the int1-2 and str1-3 order of the class comment.
	 */
	public int roomId;
	public int priority;
	public String url;
	public String imageFile;
	public String altText;

	public Banner(int id, String name) {
		super(id, name);
	}
}
