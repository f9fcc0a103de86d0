package com.lanvitec.digichat.common;

/**
 * A watched word (67333): str0 the word, str1 the text it is replaced with.
 */
public class ChatWatch extends BaseItem {

	public String value = "****";

	public ChatWatch(int id, String name) {
		super(id, name);
	}

	/**
	 * The text with each occurrence of the word, in any case, replaced by value.
	 */
	public String apply(String text) {
		String word = getName().toLowerCase();
		// An empty word would match at every index and never advance.
		if (word.length() == 0)
			return text;
		StringBuffer s = new StringBuffer();
		int from = 0;
		// The search runs on a lowercased copy, but the pieces kept come from the original, e.g.
		// word "bad" turns "a BAD day" into "a **** day".
		for (int at; (at = text.toLowerCase().indexOf(word, from)) >= 0; from = at + word.length())
			s.append(text.substring(from, at)).append(value);
		return s.append(text.substring(from)).toString();
	}
}
