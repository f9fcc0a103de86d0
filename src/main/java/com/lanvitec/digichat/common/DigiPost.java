package com.lanvitec.digichat.common;

/**
 * A DigiPost broadcast (67332): int1 roomId, int2 style, str0 title, str1 text.
 */
public class DigiPost extends BaseItem {

	/**
	 * The title is the item's name; the other columns follow the class comment.
	 */
	public int roomId;
	public int style;
	public String text;

	public DigiPost(int id, String name) {
		super(id, name);
	}
}
