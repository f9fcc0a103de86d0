package com.lanvitec.digichat.util;

/**
 * Tells which operating system the VM runs on, from the os.name property.
 */
public class Platform {
	/**
	 * Lower-cased for a case-insensitive match. Without the property both flags are false.
	 */
	private static final String osName = System.getProperty("os.name", "").toLowerCase();

	public static final boolean isMac = osName.startsWith("mac");
	public static final boolean isWindows = osName.startsWith("windows");
}
