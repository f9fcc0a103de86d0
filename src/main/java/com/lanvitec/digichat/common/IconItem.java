package com.lanvitec.digichat.common;

/**
 * A user icon of a site (67331); the name is the image file.
 */
public class IconItem extends BaseItem {

	/**
	 * No extra fields; the name serves as the image file.
	 */
	public IconItem(int id, String name) {
		super(id, name);
	}
}
