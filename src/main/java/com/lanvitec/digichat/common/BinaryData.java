package com.lanvitec.digichat.common;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A block of bytes, such as a password or a message of the day. Text is kept as UTF-8, and two
 * blocks are equal when their bytes are equal.
 */
public class BinaryData {

	private byte[] data;

	/**
	 * A null text gives empty data.
	 */
	public BinaryData(String text) {
		if (text == null)
			data = new byte[0];
		else {
			try {
				data = text.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Every Java platform supports UTF-8, so this fallback is not reached.
				data = text.getBytes();
			}
		}
	}

	/**
	 * The array is kept, not copied. A null array gives empty data.
	 */
	public BinaryData(byte[] bytes) {
		data = (bytes == null) ? new byte[0] : bytes;
	}

	public byte[] getBytes() {
		return data;
	}

	/**
	 * The bytes as hexadecimal digits, two per byte, for a text column of the database.
	 */
	public String encode() {
		final String digits = "0123456789abcdef";
		StringBuffer s = new StringBuffer(data.length * 2);

		for (int i = 0; i < data.length; i++) {
			// The shift is arithmetic on a signed byte, and masking with 0xF keeps the high digit
			// right, e.g. -1 gives "ff".
			s.append(digits.charAt((data[i] >> 4) & 0xF));
			s.append(digits.charAt(data[i] & 0xF));
		}

		return s.toString();
	}

	public boolean equals(Object o) {
		// hashCode uses the same bytes, so equal blocks also hash alike as keys.
		return (o instanceof BinaryData) && Arrays.equals(data, ((BinaryData) o).data);
	}

	public int hashCode() {
		return Arrays.hashCode(data);
	}

	/**
	 * The text the data was made from.
	 */
	public String toString() {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}
}
