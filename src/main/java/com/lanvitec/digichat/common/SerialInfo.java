package com.lanvitec.digichat.common;

import java.io.Serializable;
import java.util.Date;

/**
 * The registration of a server: company name, serial number and order number. A serial number of
 * 0 marks an evaluation copy, whose order number holds its expiration time in milliseconds
 * shifted right by 9 bits.
 */
public class SerialInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String name;
	public final long serialNumber;
	public final int orderNumber;

	/**
	 * The serial is read as the decimal number that the server sends back to the Admin (65800).
	 * How the installer's "DCx-ddd-ddddd-xx-ddd" form maps to a number is not known, so that
	 * form, like any other text that is not a number, throws NumberFormatException.
	 */
	public SerialInfo(String company, String serialText, int orderNumber) {
		// trim allows surrounding spaces; a null serialText throws NullPointerException.
		this(company, Long.parseLong(serialText.trim()), orderNumber);
	}

	public SerialInfo(String company, long serialNumber, int orderNumber) {
		this.name = company;
		this.serialNumber = serialNumber;
		this.orderNumber = orderNumber;
	}

	public String getName() {
		return name;
	}

	/**
	 * Only a running evaluation copy can be checked here. How a serial number is checked is not
	 * known, so no serial number other than 0 is valid.
	 */
	public boolean isValid() {
		// The clock is read on every call, so a copy can turn invalid while running.
		return serialNumber == 0 && getExpirationDate().getTime() > System.currentTimeMillis();
	}

	/**
	 * An evaluation copy expires at orderNumber << 9. The expiry of a temporary serial is not
	 * known, so it counts as already expired (the start of 1970).
	 */
	public Date getExpirationDate() {
		if (serialNumber == 0)
			return new Date((long) orderNumber << 9);

		return new Date(0);
	}
}
