/*
 * Builds, copies, reads and writes chat protocol packets whose per-row column arrays grow on
 * demand. A sender fills a Message through the set methods and calls writeTo on a
 * DataOutputStream. The receiver rebuilds it with the stream constructor, which must read fields
 * in exactly the order writeTo writes them. Getters tolerate unwritten columns, but a row outside
 * 0 to rows-1 throws ArrayIndexOutOfBoundsException, with -1 accepted only by the flag methods.
 * The copy constructor lets one message be adapted per recipient without touching the original.
 */
package com.lanvitec.digichat.network;

import com.lanvitec.digichat.common.BinaryData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One packet of the chat protocol: a type, rows of int, String and binary columns, a 64-bit
 * flags word per row and a header word at row -1, and the addressing fields. A long takes two
 * int columns, high word first. A column never written reads as 0 or null.
 *
 * On the wire: int version, int type, int recipient, int roomId, int senderId, boolean roomWide,
 * the sequence (byte length, bytes), long header flags, int rows, then per row: long flags,
 * int n + n ints, int n + n strings (boolean present, UTF), int n + n binaries (int length or -1, bytes).
 */
public class Message {

	private static final int VERSION = 2;

	public int recipient = -1;
	public int roomId = -1;
	public int senderId = -1234;
	public boolean roomWide = false;

	private int type;
	/**
	 * Holds the version read from the stream, or VERSION for a message built locally; writeTo
	 * always writes VERSION, so a re-sent old-format message goes out stamped as current.
	 */
	private int version = VERSION;
	private long header;
	/**
	 * flags.length is the row count, and the three column arrays share it; each row's entry stays
	 * null until a column in that row is set.
	 */
	private long[] flags;
	private int[][] ints;
	private String[][] strings;
	private BinaryData[][] binaries;
	private byte[] sequence;

	public Message(int type, int rows) {
		this.type = type;
		flags = new long[rows];
		ints = new int[rows][];
		strings = new String[rows][];
		binaries = new BinaryData[rows][];
	}

	// A deep copy, changed afterwards for one recipient
	public Message(Message m) {
		this(m.type, m.flags.length);
		recipient = m.recipient;
		roomId = m.roomId;
		senderId = m.senderId;
		roomWide = m.roomWide;
		version = m.version;
		header = m.header;
		if (m.sequence != null)
			sequence = m.sequence.clone();
		for (int r = 0; r < flags.length; r++) {
			flags[r] = m.flags[r];
			if (m.ints[r] != null) ints[r] = m.ints[r].clone();
			if (m.strings[r] != null) strings[r] = m.strings[r].clone();
			// Array clone copies one level only, so the copy gets its own column arrays, but its
			// BinaryData elements are the same objects as in m.
			if (m.binaries[r] != null) binaries[r] = m.binaries[r].clone();
		}
	}

	// Reads exactly one message; the end of the stream raises an EOFException
	public Message(DataInputStream in) throws IOException {
		version = in.readInt();
		type = in.readInt();
		recipient = in.readInt();
		roomId = in.readInt();
		senderId = in.readInt();
		roomWide = in.readBoolean();
		// A zero length leaves sequence null, the same state that writeTo encodes as 0.
		int n = in.readByte();
		if (n > 0) {
			sequence = new byte[n];
			in.readFully(sequence);
		}
		header = in.readLong();
		int rows = in.readInt();
		flags = new long[rows];
		ints = new int[rows][];
		strings = new String[rows][];
		binaries = new BinaryData[rows][];
		for (int r = 0; r < rows; r++) {
			flags[r] = in.readLong();
			n = in.readInt();
			// A count of 0 leaves the row's array null, so an empty array and a null one read back
			// alike.
			if (n > 0) {
				ints[r] = new int[n];
				for (int c = 0; c < n; c++)
					ints[r][c] = in.readInt();
			}
			n = in.readInt();
			if (n > 0) {
				strings[r] = new String[n];
				for (int c = 0; c < n; c++)
					if (in.readBoolean())
						strings[r][c] = in.readUTF();
			}
			n = in.readInt();
			if (n > 0) {
				binaries[r] = new BinaryData[n];
				for (int c = 0; c < n; c++) {
					int len = in.readInt();
					// A length of -1 marks a null entry; a length of 0 yields an empty BinaryData
					// rather than null.
					if (len >= 0) {
						byte[] b = new byte[len];
						in.readFully(b);
						binaries[r][c] = new BinaryData(b);
					}
				}
			}
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(VERSION);
		out.writeInt(type);
		out.writeInt(recipient);
		out.writeInt(roomId);
		out.writeInt(senderId);
		out.writeBoolean(roomWide);
		if (sequence == null)
			out.writeByte(0);
		else {
			out.writeByte(sequence.length);
			out.write(sequence);
		}
		out.writeLong(header);
		out.writeInt(flags.length);
		for (int r = 0; r < flags.length; r++) {
			out.writeLong(flags[r]);
			int n = ints[r] == null ? 0 : ints[r].length;
			out.writeInt(n);
			for (int c = 0; c < n; c++)
				out.writeInt(ints[r][c]);
			n = strings[r] == null ? 0 : strings[r].length;
			out.writeInt(n);
			for (int c = 0; c < n; c++) {
				// Each string is preceded by a presence flag because writeUTF cannot carry null;
				// writeUTF also throws if the string's modified UTF-8 form exceeds 65535 bytes.
				out.writeBoolean(strings[r][c] != null);
				if (strings[r][c] != null)
					out.writeUTF(strings[r][c]);
			}
			n = binaries[r] == null ? 0 : binaries[r].length;
			out.writeInt(n);
			for (int c = 0; c < n; c++) {
				if (binaries[r][c] == null)
					out.writeInt(-1);
				else {
					byte[] b = binaries[r][c].getBytes();
					out.writeInt(b.length);
					out.write(b);
				}
			}
		}
	}

	public int getType() {
		return type;
	}

	public int getRowCount() {
		return flags.length;
	}

	/**
	 * Returns the width of the widest int row: rows holding 2, no and 5 ints give 5, and a message
	 * with no ints gives 0.
	 */
	public int getIntColumnCount() {
		int n = 0;
		for (int r = 0; r < ints.length; r++)
			if (ints[r] != null && ints[r].length > n)
				n = ints[r].length;
		return n;
	}

	// Written by an older version of this format
	public boolean isOldFormat() {
		return version < VERSION;
	}

	public int getInt(int row, int col) {
		int[] a = ints[row];
		// A column past the row's end, or in a row never written, reads as 0 instead of throwing.
		return (a == null || col >= a.length) ? 0 : a[col];
	}

	public long getLong(int row, int col) {
		// The low word is masked to stop sign extension: storing 0x1FFFFFFFF puts 1 at col and -1
		// at col+1, and this returns (1 << 32) | 0xFFFFFFFF again.
		return ((long)getInt(row, col) << 32) | (getInt(row, col + 1) & 0xffffffffL);
	}

	public String getString(int row, int col) {
		String[] a = strings[row];
		return (a == null || col >= a.length) ? null : a[col];
	}

	public BinaryData getBinary(int row, int col) {
		BinaryData[] a = binaries[row];
		return (a == null || col >= a.length) ? null : a[col];
	}

	public void setInt(int row, int col, int value) {
		int[] a = ints[row];
		// Grows the row to exactly col+1 entries and copies the old values; skipped columns stay
		// 0, so setting col 3 on an empty row gives [0, 0, 0, value].
		if (a == null || col >= a.length) {
			ints[row] = new int[col + 1];
			if (a != null)
				System.arraycopy(a, 0, ints[row], 0, a.length);
		}
		ints[row][col] = value;
	}

	public void setLong(int row, int col, long value) {
		// Writes col+1 first so the row grows once to col+2 entries; the later write to col then
		// fits without a second copy.
		setInt(row, col + 1, (int)value);
		setInt(row, col, (int)(value >>> 32));
	}

	public void setString(int row, int col, String value) {
		String[] a = strings[row];
		if (a == null || col >= a.length) {
			strings[row] = new String[col + 1];
			if (a != null)
				System.arraycopy(a, 0, strings[row], 0, a.length);
		}
		strings[row][col] = value;
	}

	public void setBinary(int row, int col, BinaryData value) {
		BinaryData[] a = binaries[row];
		if (a == null || col >= a.length) {
			binaries[row] = new BinaryData[col + 1];
			if (a != null)
				System.arraycopy(a, 0, binaries[row], 0, a.length);
		}
		binaries[row][col] = value;
	}

	// Row -1 is the header word
	public long getFlags(int row) {
		// Only the flag methods accept -1; the column getters and setters index their arrays
		// directly and throw on it.
		return row == -1 ? header : flags[row];
	}

	public void setFlags(int row, long value) {
		if (row == -1)
			header = value;
		else
			flags[row] = value;
	}

	public boolean hasFlag(int row, int bit) {
		return isBitSet(getFlags(row), bit);
	}

	public void raiseFlag(int row, int bit) {
		setBoolean(row, bit, true);
	}

	/**
	 * Java masks a long shift count to six bits, so bit must be 0 to 63; bit 64 would act as bit
	 * 0.
	 */
	public void setBoolean(int row, int bit, boolean on) {
		if (on)
			setFlags(row, getFlags(row) | (1L << bit));
		else
			setFlags(row, getFlags(row) & ~(1L << bit));
	}

	public static boolean isBitSet(long value, int bit) {
		return (value & (1L << bit)) != 0;
	}

	public byte[] getSequence() {
		return sequence;
	}

	public void setSequence(byte[] sequence) {
		// Stores the caller's array itself, so later changes the caller makes to it show in this
		// message.
		this.sequence = sequence;
	}

	public String toString() {
		// Binary columns print only as true or false for presence, never their bytes.
		StringBuffer sb = new StringBuffer("Message " + type + " to " + recipient + " room " + roomId
			+ " from " + senderId + " header " + Long.toHexString(header));
		for (int r = 0; r < flags.length; r++) {
			sb.append("\n  row ").append(r).append(" flags ").append(Long.toHexString(flags[r]));
			if (ints[r] != null)
				for (int c = 0; c < ints[r].length; c++)
					sb.append(" i").append(c).append('=').append(ints[r][c]);
			if (strings[r] != null)
				for (int c = 0; c < strings[r].length; c++)
					sb.append(" s").append(c).append('=').append(strings[r][c]);
			if (binaries[r] != null)
				for (int c = 0; c < binaries[r].length; c++)
					sb.append(" b").append(c).append('=').append(binaries[r][c] != null);
		}
		return sb.toString();
	}
}
