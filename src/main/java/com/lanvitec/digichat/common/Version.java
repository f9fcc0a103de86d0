package com.lanvitec.digichat.common;

/**
 * The version of this build. A version is a long as sent in the handshake (67587): the top three
 * bytes are major, minor and release, the next byte a patch level, and the low 24 bits the build.
 */
public class Version {

	// the value the server and the Commander send in the handshake
	public static final long VERSION = 288233675760336897L;

	// set by the "keepHistory" argument
	public static boolean keepHistory = false;

	public static String currentVersion() {
		return toVersionString(VERSION);
	}

	/**
	 * For example 0x0400030040000001 gives "4.0.3 build 1". The patch level is shown only when it
	 * is not 0. Byte 3 (0x40 in both known values) has no known meaning and is not shown.
	 */
	public static String toVersionString(long version) {
		StringBuffer s = new StringBuffer();

		s.append((int) (version >>> 56) & 0xFF);
		s.append('.');
		s.append((int) (version >>> 48) & 0xFF);
		s.append('.');
		s.append((int) (version >>> 40) & 0xFF);

		int patch = (int) (version >>> 32) & 0xFF;
		if (patch != 0)
			s.append('.').append(patch);

		s.append(" build ");
		// The cast keeps the low 32 bits and the mask cuts them to 24.
		s.append((int) version & 0xFFFFFF);

		return s.toString();
	}
}
