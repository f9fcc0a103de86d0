package com.lanvitec.digichat.exceptions;

/**
 * Thrown by ChatSite.findAccount when the password given does not match the account.
 */
public class Audit extends Exception {
	/**
	 * Carries no message; the type alone signals a wrong password.
	 */
	public Audit() {
		super();
	}
}
