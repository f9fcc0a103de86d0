package com.lanvitec.digichat.common;

/**
 * A site record of the older sites.digi format; parentId goes to int col 1 of 67337.
 */
public class Site extends BaseItem {

	public int parentId;

	public Site(int id, String name) {
		super(id, name);
	}
}
