package com.lanvitec.digichat.installer;

/**
 * The values the company and order steps collect for the web step, which writes them to
 * setup.txt. Each starts empty, as a step that is left out leaves it.
 */
public class SetupData
{
	/**
	 * Package-private statics, so only installer classes set them, and the values last from step
	 * to step.
	 */
	static String companyName = "";
	static String orderNum = "";
	static String serialNum = "";
	static String orderSerial = "";
	static String orderKey = "";
}
