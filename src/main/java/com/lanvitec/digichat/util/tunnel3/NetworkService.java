/*
 * Holds two public byte constants, both set to zero.
 */
package com.lanvitec.digichat.util.tunnel3;

public class NetworkService {
	public static final byte LOGOFF_NAME = 0;
	public static final byte GLOBAL = 0;
}
