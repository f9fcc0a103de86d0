package com.lanvitec.digichat.util;

/**
	A PairListener receives pairs of objects.
*/

public interface PairListener {
	/**
	 * Both objects arrive together in a single call.
	 */
	public void				onPair(Object o1, Object o2);
}
