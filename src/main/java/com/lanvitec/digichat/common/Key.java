package com.lanvitec.digichat.common;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * A license key. The layout, the "DC-..." text form, the checks and equals are those of
 * digi.digichat.Key; this class only opens its file constructor and the expiration date to
 * other packages.
 */
public class Key extends digi.digichat.Key {

	private static final long serialVersionUID = 1L;

	/**
	 * keyText is the "DC-xxx-yyyyy..." form that toString gives. Text that is too short or not
	 * numeric throws.
	 */
	public Key(final String keyText, final String orderNumber) {
		// Both parts go straight to the parent, which parses and checks them.
		super(keyText, orderNumber);
	}

	/**
	 * Reads key1, key2, orderNumber1 and orderNumber2, in that order.
	 */
	public Key(final RandomAccessFile rand) throws IOException {
		// Reading moves the file pointer, so the caller positions it first.
		super(rand);
	}

	@Override
	public Date getExpirationDate() {
		return super.getExpirationDate();
	}
}
