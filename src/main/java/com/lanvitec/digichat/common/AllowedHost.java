package com.lanvitec.digichat.common;

import java.net.InetAddress;

/**
 * A web host allowed to embed the chat (16844556); address caches the lookup of the name.
 */
public class AllowedHost extends BaseItem {

	/**
	 * Null until a lookup of the name stores a result here.
	 */
	public InetAddress address;

	public AllowedHost(int id, String name) {
		super(id, name);
	}
}
