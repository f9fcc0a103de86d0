package com.lanvitec.digichat.common;

/**
 * An emoticon (33621775): str0 the text, str1 the image file.
 */
public class Emoticon extends BaseItem {

	/**
	 * The emoticon text itself is the item's name (str0).
	 */
	public String imageFile;

	public Emoticon(int id, String name) {
		super(id, name);
	}
}
