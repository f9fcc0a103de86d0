package com.lanvitec.digichat.common;

/**
 * A login account of a site (67335): id 0 Admin, 1 ChatMaster, 2 Guest. idleTimeout is the idle
 * timeout in minutes, 0 for none.
 */
public class Account extends BaseItem {

	/**
	 * Null until set, and compared as bytes through BinaryData.equals.
	 */
	public BinaryData password;
	public int idleTimeout;

	public Account(int id, String name) {
		super(id, name);
	}
}
