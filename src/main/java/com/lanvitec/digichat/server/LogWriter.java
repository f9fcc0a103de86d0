/*
 * Keeps log lines in memory and appends them to a file in logDirectory, named by a yyyyMMdd stamp
 * followed by fileSuffix. appendLine buffers each line and flushes once bufferSize characters are
 * held. flush escapes the text to ASCII, then opens, appends to and closes the file each time. The
 * rotation value picks the stamped date.
 */
package com.lanvitec.digichat.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

// A buffered, rolling log writer class.
public class LogWriter {

	public static int DEFAULT_BUFFER_SIZE = 4096;

	private int rotation;
	private int bufferSize;
	private String fileSuffix;
	private StringBuffer buffer = new StringBuffer();
	private File logDirectory;
	private int written = 0;

	protected LogWriter next = null;

	/**
	 * Lines reach the file only when the buffer reaches bufferSize or a caller invokes flush.
	 */
	public synchronized void appendLine(String str) {
		synchronized (buffer) {
			buffer.append(str).append(SessionStats.lineSeparator);
			if (buffer.length() >= bufferSize) {
				flush();
			}
		}
	}

	public synchronized void flush() {
		byte[] output = null;
		synchronized (buffer) {
			String outputStr = buffer.toString();
			// The buffer is emptied before writing, so text whose write fails is not retried.
			buffer.setLength(0);

			//Escape '&' and non-ASCII chars
			String escaped = "";
				char[] buf = outputStr.toCharArray();
				char ch;
				for (int i = 0; i < buf.length; i++) {
					// '&' becomes "&amp;" and every char above 127 becomes a numeric reference
					// such as "&#233;", so the written bytes are plain ASCII.
					if ("&".equals(buf[i] + "")) {
						escaped += "&amp;";
					} else {
						ch = buf[i];
						if (ch > 127) {
							escaped += "&#" + (int)ch + ";";
							continue;
						}
						escaped += ch;
					}
				}

			output = escaped.getBytes();
		}
		Calendar c = Calendar.getInstance();
		// Rotation 2 moves the day back by DAY_OF_WEEK plus one, and rotation 3 moves it to the
		// first of the month. Calendar normalises a day of zero or less into the previous month.
		// Other values, including the default 1, keep today.
		if (rotation == 2) {
			// weekly logfiles
			c.set(c.get(Calendar.YEAR),
			  c.get(Calendar.MONTH),
			  c.get(Calendar.DATE) - c.get(Calendar.DAY_OF_WEEK) -1);
		} else if (rotation == 3) {
			// monthly logfiles
		    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
		}
		int year  = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH)+1;
		int date  = c.get(Calendar.DATE);
		// Month and day are zero-padded, so month 3 and day 7 become 03 and 07.
		String datestamp = "" + year + (month<10?"0":"") + month + (date<10?"0":"") + date;
		File logFile = new File(logDirectory, datestamp + fileSuffix);
		RandomAccessFile raf = null;
		try {
			if (!logDirectory.exists()) {
				logDirectory.mkdirs();
			}
			raf = new RandomAccessFile(logFile, "rw");
			raf.seek(raf.length());
			raf.write(output);
		} catch (IOException ioe) {
			ioe.printStackTrace(System.err);
			System.err.println();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ioe) {
					ioe.printStackTrace(System.err);
					System.err.println();
				}
			}
		}
	}
	
	public LogWriter(File logDirectory, String fileSuffix) {
		this(logDirectory, fileSuffix, 1, DEFAULT_BUFFER_SIZE);
	}
	
	public LogWriter(File logDirectory, String fileSuffix, int rotation) {
		this(logDirectory, fileSuffix, rotation, DEFAULT_BUFFER_SIZE);
	}
	
	public LogWriter(File logDirectory, String fileSuffix, int rotation, int bufferSize) {
		this.logDirectory = logDirectory;
		this.fileSuffix = fileSuffix;
		this.rotation = rotation;
		this.bufferSize = bufferSize;
	}
	
}
