package com.lanvitec.digichat.common;

/**
 * A watched word (67333): str0 the word, str1 the text it is replaced with.
 */
public class ChatWatch extends BaseItem {

	public String value = "****";

	public ChatWatch(int id, String name) {
		super(id, name);
	}
}
