/*
 * Packs a chat license into four longs. The full constructor spreads site, user and room counts,
 * two feature flags and a day, month and year across the order-number longs and the key longs,
 * storing some values twice or XOR-combined. Each getter rebuilds its value from two places and
 * returns kInvalid, or throws for a flag, when they disagree. isValid() runs the count and flag
 * checks. getKey and getOrderNumber render the longs as digit strings, toString and reverseKey
 * format and parse the DC- form, and save and the RandomAccessFile constructor write and read the
 * longs in one order.
 */
package digi.digichat;

import com.jalnenex.util.Translator;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Date;
import java.util.Random;

/**
 * Public and not final so that common.Key can extend it. The serialVersionUID is the value the
 * earlier final, package-private form of this class had, so keys it wrote still load.
 */
public class Key implements Serializable {

	private static final long serialVersionUID = 8411853450807368525L;

	/**
	 * 1023 is 0x3FF, the largest value a 10-bit count field holds.
	 */
	public static final int kUnlimited = 1023;
	public static final int kInvalid = -999;

	private long orderNumber1;
	private long orderNumber2;
	private long key1;
	private long key2;

	/**
	 * Compares only the low 13 bits, which the constructor fills from key & 0x1FFF.
	 */
	public boolean isValid(final long serial) {
		boolean result = false;

		final long mask = 0x1fff;
		if ((serial & mask) == (key1 & mask)) {
			result = true;
		}

		return result;
	}

	public boolean isValid() {
		boolean result = false;

		try {
			// Both flag checks are called for their exceptions: a mismatch throws, and the catch
			// turns that into false.
			isModeratedChatAllowed();
			isCommanderAllowed();

			if (getSites() != kInvalid && getUsers() != kInvalid && getRooms() != kInvalid) {
				result = true;
			}
		} catch (final Exception e) {
		}

		return result;
	}

	/**
	 * The order must match the RandomAccessFile constructor: key1, key2, orderNumber1,
	 * orderNumber2.
	 */
	protected void save(final RandomAccessFile rand) throws IOException {
		rand.writeLong(key1);
		rand.writeLong(key2);
		rand.writeLong(orderNumber1);
		rand.writeLong(orderNumber2);
	}

	/**
	 * Each long is left-padded to 8 digits, key2 first. For example, key2 12 and key1 4567 give
	 * "0000001200004567". A number longer than 8 digits is not cut.
	 */
	public String getKey() {
		if (key1 == 0 && key2 == 0) {
			return "";
		} else {
			String k2, k1, orderNumberCompleted2, orderNumberCompleted1;

			k2 = (new Long(key2)).toString();
			k1 = (new Long(key1)).toString();

			orderNumberCompleted2 = complete(k2, 8);
			orderNumberCompleted1 = complete(k1, 8);

			return orderNumberCompleted2 + orderNumberCompleted1;
		}
	}

	public String getOrderNumber() {
		if (orderNumber1 == 0 && orderNumber2 == 0) {
			return "";
		} else {
			String on1, on2, orderNumberCompleted1, orderNumberCompleted2;

			on2 = (new Long(orderNumber2)).toString();
			on1 = (new Long(orderNumber1)).toString();

			orderNumberCompleted2 = complete(on2, 8);
			orderNumberCompleted1 = complete(on1, 8);

			return orderNumberCompleted2 + orderNumberCompleted1;
		}
	}

	private String complete(final String orderNumber2, final int targetLength) {
		Random random = new Random();
		StringBuffer buffer = new StringBuffer(orderNumber2);

		for (int i = orderNumber2.length(); i < targetLength; i++) {
			buffer.insert(0, '0');
		}

		return buffer.toString();
	}

	protected Date getExpirationDate() {
		// Reads bits 10 to 14 as the day, 15 to 18 as the month and 19 to 30 as the year. Date
		// expects the year minus 1900 and a zero-based month.
		final int d = ((int) (orderNumber2 >> 10)) & 0x1F;
		final int m = ((int) (orderNumber2 >> 15)) & 0xF;
		final int y = ((int) (orderNumber2 >> 19)) & 0xFFF;
		return new Date(y - 1900, m - 1, d);
	}

	/**
	 * orderNumber2 holds sites in bits 0 to 9. key2 holds rooms in bits 0 to 9 and sites^rooms in
	 * bits 11 to 20. For example, sites 5 and rooms 3 store 6, and 3 ^ 6 = 5 matches.
	 */
	public int getSites() {
		final int s1 = ((int) (orderNumber2)) & 0x3FF;
		final int s2 = ((int) (key2)) & 0x3FF;
		final int l1 = ((int) (key2 >> 11)) & 0x3FF;
		final int m = s2 ^ l1;
		final int s = m & 0x3FF;
		if (s == s1) {
			return s;
		}
		return kInvalid;
	}

	/**
	 * orderNumber1 bits 11 to 20 hold sites^users, so XOR with sites gives users. That is compared
	 * with key1 bits 13 to 22. For example, sites 5 and users 12 store 9, and 9 ^ 5 = 12.
	 */
	public int getUsers() {
		final int s1 = ((int) (orderNumber2)) & 0x3FF;
		final int l1 = ((int) (orderNumber1 >> 11)) & 0x3FF;
		final int k1 = ((int) (key1 >> 13)) & 0x3FF;
		final int u = (l1 ^ s1) & 0x3FF;

		if (u == k1) {
			return k1;
		}
		return kInvalid;
	}

	/**
	 * Rooms are stored unchanged in the low 10 bits of both orderNumber1 and key2.
	 */
	public int getRooms() {
		final int r1 = ((int) (orderNumber1)) & 0x3FF;
		final int r2 = ((int) (key2)) & 0x3FF;
		if (r2 == r1) {
			return r2;
		}
		return kInvalid;
	}

	/**
	 * Bit 21 of orderNumber1 and bit 23 of key1 must agree, and 0 means allowed.
	 */
	public boolean isModeratedChatAllowed() {
		final int tm1 = ((int) (orderNumber1 >> 21)) & 1;
		final int tm2 = ((int) (key1 >> 23)) & 1;
		if (tm2 == tm1) {
			return tm2 == 0;
		}
		throw new IllegalStateException(Translator.translate("Illegal key"));
	}

	/**
	 * Bit 10 of orderNumber1 and bit 10 of key2 must agree, and 0 means allowed.
	 */
	public boolean isCommanderAllowed() {
		final long cm1 = ((int) (orderNumber1 >> 10)) & 1;
		final long cm2 = ((int) (key2 >> 10)) & 1;
		if (cm2 == cm1) {
			return cm2 == 0;
		}
		throw new IllegalStateException(Translator.translate("Illegal key"));
	}

	@Override
	public final synchronized String toString() {
		final String K = getKey();

		if (K.equals("")) {
			return "";
		}
		// The last three digits come first. For example, "0000001200004567" gives
		// "DC-567-0000001200004".
		String k1 = K.substring(0, K.length() - 3);
		String k2 = K.substring(K.length() - 3);

		if (k2.length() < 3) {
			k2 = "0000".substring(0, 3 - k2.length()) + k2;
		}

		if (k1.length() < 5) {
			k1 = "0000".substring(0, 5 - k1.length()) + k1;
		}
		return "DC-" + k2 + "-" + k1;
	}

	/**
	 * Equal when the class and all four longs match, so that Vector.indexOf finds duplicates.
	 */
	@Override
	public boolean equals(final Object o) {
		// Comparing classes means a subclass instance never equals a Key, even with the same four
		// longs.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}

		final Key k = (Key) o;
		return key1 == k.key1 && key2 == k.key2 && orderNumber1 == k.orderNumber1 && orderNumber2 == k.orderNumber2;
	}

	@Override
	public int hashCode() {
		long h = key1;
		h = h * 31 + key2;
		h = h * 31 + orderNumber1;
		h = h * 31 + orderNumber2;
		return (int) (h ^ (h >>> 32));
	}

	/**
	 * Reads characters 3 to 5 and 7 to 11. For example, "DC-567-12345" gives 12345 * 1000 + 567 =
	 * 12345567. A missing prefix, a short string or non-digits give 0.
	 */
	public static final synchronized long reverseKey(final String value) {
		long K = 0;
		if (!value.startsWith("DC")) {
			return 0;
		}

		try {
			final int k2 = Integer.parseInt(value.substring(7, 12));
			final int k1 = Integer.parseInt(value.substring(3, 6));

			K = k2 * 1000L + k1;
		} catch (final NumberFormatException e) {
		} catch (final StringIndexOutOfBoundsException f) {
		}

		return K;
	}

	/**
	 * Runs two 48-bit linear congruential steps from the seed and joins their upper 32 bits into
	 * one long. The absolute value modulo max, plus offset, gives a value from offset to offset +
	 * max - 1.
	 */
	public static final synchronized long getRandom(final long seed, final long offset, final long max) {
		long x = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
		x = x * 25214903917L + 11L & (1L << 48) - 1;
		final int a = (int) (x >> 16);
		x = x * 25214903917L + 11L & (1L << 48) - 1;
		final int b = (int) (x >> 16);
		return Math.abs((((long) a) << 32) + b) % max + offset;
	}

	public Key(final long key, final int sites, final int users, final int rooms, final boolean moderatedChatAllowed, final boolean commanderAllowed, final int day, final int month, final int year) {

		final int r = (int) getRandom(System.currentTimeMillis(), 1975, 17523);

		final int tm = moderatedChatAllowed ? 0 : 1; // 0 - allowed, 1 - not allowed
		final int cm = commanderAllowed ? 0 : 1; // 0 - allowed, 1 - not allowed

		// The XOR values pair with the stored sites so that getSites and getUsers can recover
		// rooms and users.
		final int sr = (sites ^ rooms) & 0x3FF;
		final int su = (sites ^ users) & 0x3FF;
		final int ns = ~sites & 0x3FF;
		final int nr = ~rooms & 0x3FF;
		final int nu = ~users & 0x3FF;

		final int d = day & 0x1F; // 11111
		final int m = month & 0xF; // 1111
		final int y = year & 0xFFF; // 111111111111

		long on1, on2, k1, k2;
		// orderNumber1 layout: the moderated flag in bit 21, sites^users in bits 11 to 20, the
		// commander flag in bit 10 and rooms in bits 0 to 9.
		on1 = tm << 21 | su << 11 | cm << 10 | rooms;
		on2 = y << 19 | m << 15 | d << 10 | sites;

		// key1 layout: the moderated flag in bit 23, users in bits 13 to 22 and the low 13 bits of
		// key.
		k1 = tm << 23 | users << 13 | (key & 0x1FFF);
		k2 = sr << 11 | cm << 10 | rooms;

		orderNumber1 = on1;
		orderNumber2 = on2;
		key1 = k1;
		key2 = k2;
	}

	public Key(final String sk, final String sn) {
		// Undoes toString's order. For example, "DC-567-0000001200004" becomes "0000001200004567",
		// giving key1 4567 (last 8 digits) and key2 12 (the 8 before).
		final String key = sk.substring(7) + sk.substring(3, 6);
		final String orderNumber = sn;

		final int on = orderNumber.length();
		final int n = key.length();

		// The last 8 digits of sn are orderNumber1 and the 10 before them are orderNumber2. A
		// shorter sn throws StringIndexOutOfBoundsException.
		orderNumber1 = new Long(orderNumber.substring(on - 8));
		orderNumber2 = new Long(orderNumber.substring(on - 18, on - 8));
		key1 = new Long(key.substring(n - 8));
		key2 = new Long(key.substring(n - 16, n - 8));
	}

	/**
	 * All four longs stay 0, so getKey and getOrderNumber return "".
	 */
	public Key() {
	}

	protected Key(final RandomAccessFile rand) throws IOException {
		key1 = rand.readLong();
		key2 = rand.readLong();
		orderNumber1 = rand.readLong();
		orderNumber2 = rand.readLong();
	}
}
