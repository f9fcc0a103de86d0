/*
 * Writes chat entries into a daily file built from templates in a directory: a header, a repeat1
 * entry template, an optional repeat2 alternate and a footer. The constructor loads them and sets
 * ready only when loading reaches its end without an exception. fillTemplate renders an entry into
 * a shared buffer, and flush escapes the buffer and writes it into the day's file just before the
 * footer. Until ready is set, rendered entries stay in the buffer.
 */
package com.lanvitec.digichat.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class TemplateLogWriter {
	private File directory;
	private File currentFile;
	private RandomAccessFile output;
	private String tokenSeparator = "@";
	private String valueSeparator = "$";
	private String timeTag = "DigiChat:TIME"; //local time
	private String gmtTimeTag = "DigiChat:GMTTIME"; //GMT time
	private String userTag = "DigiChat:USER";
	private String messageTag = "DigiChat:MESSAGE";
	private RandomAccessFile headerFile;
	private RandomAccessFile footerFile;
	private long headerLength;
	private long footerLength;
	private byte[] footerBytes;
	private byte[] headerBytes;
	private Vector firstTokens = new Vector();
	private Vector secondTokens = new Vector();
	private StringBuffer buffer = new StringBuffer();
	private String roomId;
	private boolean ready = false;
	private boolean useFirst = true;
	private String extension = "";

	public boolean isReady() {
		return ready;
	}

	public void tokenize(String template, Vector tokens) {
		StringTokenizer tokenizer = new StringTokenizer(template, tokenSeparator, false);
		String token = "";
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			if (token.indexOf(valueSeparator) != -1) {
				tokens.addElement(
						token.substring(0, token.indexOf(valueSeparator)));
				tokens.addElement(
						token.substring(token.indexOf(valueSeparator)+1));
			} else {
				tokens.addElement(token);
			}
		}
	}
	
	/**
	 * Calls alternate between the repeat1 and repeat2 token lists; without repeat2, repeat1 serves
	 * every call. A token equal to a tag is replaced by the matching argument, and any other token
	 * is copied as it is.
	 */
	public synchronized void fillTemplate(
			String time, String user, String message, String gmtTime) {
		Vector tokens = null;
		if (useFirst) {
			tokens = firstTokens;
			useFirst = false;
		} else {
			tokens = secondTokens.isEmpty() ? firstTokens : secondTokens;
			useFirst = true;
		}
		synchronized(buffer) {
			Enumeration e = tokens.elements();
			while (e.hasMoreElements()) {
				String nextToken = (String)e.nextElement();
				if (nextToken.equals(timeTag)) { //local timestamp
					buffer.append(time);
				} else if (nextToken.equals(userTag)) {
					buffer.append(user);
				} else if (nextToken.equals(messageTag)) {
					buffer.append(message);
				} else if (nextToken.equals(gmtTimeTag)) { //universal timestamp
					buffer.append(gmtTime);
				} else {
					buffer.append(nextToken);
				}
			}
			if (ready) flush();
		}
	}
	
	/**
	 * Escaping leaves only ASCII, so the platform encoding used by getBytes does not change the
	 * output. For example, 'é' (233) becomes "&#233;".
	 */
	public synchronized void flush() {
		//escape ampersands and non-ASCII characters
		byte[] bytes = null;
		synchronized(buffer) {
			String str = buffer.toString();
			// Clearing the buffer inside the lock means entries appended afterwards wait for the
			// next flush rather than being written twice.
			buffer.setLength(0);
			String result = "";
			char[] input = str.toCharArray();
			for (int i = 0; i < input.length; i++) {
				if ("&".equals(input[i] + "")) {
					result += "&amp;";
				} else if (input[i] > 127) {
					result += "&#" + (int)input[i] + ";";
				} else {
					result += input[i];
				}
			}
			bytes = result.getBytes();
		}
		//done with buffer
		try {
			boolean newFile = false;
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// The file name is the year followed by a two-digit month and a two-digit day, so
			// month 3 and day 7 give the year followed by "0307", plus the header's extension. A
			// new day therefore starts a new file.
			String newFilename = "" + year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day;
			currentFile = new File(directory, newFilename + extension);
			if (!currentFile.exists()) {
				output = new RandomAccessFile(currentFile, "rw");
				// Only a new file gets the header.
				output.write(headerBytes);
				newFile = true;
			} else {
				output = new RandomAccessFile(currentFile, "rw");
			}
			if (!newFile) {
				// An existing file is taken to end with the footer. Seeking back footerLength
				// bytes overwrites that footer, and the footer is written again after the new
				// entry, so it stays last.
				output.seek(currentFile.length() - footerLength);
			}
			output.write(bytes);
			output.write(footerBytes);						
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.err.println();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
					System.err.println();
				}
			}
		}
	}
	
	public TemplateLogWriter(File template, String roomId) {
		directory = template;
		this.roomId = roomId;
		try {
			String[] files = template.list();
			int len = files.length;
			for (int i = 0; i < len; i++) {
				if (files[i].startsWith("header.")) {
					// The extension is everything from the first dot, so "header.html" gives
					// ".html". With no such file it stays empty, and the plain names header,
					// repeat1 and footer are used.
					extension =  files[i].substring(files[i].indexOf("."));
					break;
				}
			}
			File headerTemplate = new File(template, "header" + extension);
			headerFile = new RandomAccessFile(headerTemplate, "r");
			headerLength = headerFile.length();
			headerBytes = new byte[(int)headerLength];
			headerFile.read(headerBytes);
			headerFile.close();
			File repeat1Template = new File(template, "repeat1" + extension);
			RandomAccessFile repeat1File =
				new RandomAccessFile(repeat1Template, "r");
			byte[] repeat1Bytes = new byte[(int)repeat1File.length()];
			repeat1File.read(repeat1Bytes);
			repeat1File.close();
			tokenize(new String(repeat1Bytes), firstTokens);
			// A failure inside this block leaves secondTokens empty instead of aborting the
			// constructor.
			try {
				File repeat2Template = new File(template, "repeat2" + extension );
				RandomAccessFile repeat2File =
					new RandomAccessFile(repeat2Template, "r");
				byte[] repeat2Bytes = new byte[(int)repeat2File.length()];
				repeat2File.read(repeat2Bytes);
				repeat2File.close();
				tokenize(new String(repeat2Bytes), secondTokens);
			} catch (Exception e) { /* ignore no repeat2 template */ }
			File footerTemplate = new File(template, "footer" + extension);
			footerFile = new RandomAccessFile(footerTemplate, "r");
			footerLength = footerFile.length();
			footerBytes = new byte[(int)footerLength];
			footerFile.read(footerBytes);
			footerFile.close();
		} catch (Exception e) {
			return;
		}
		ready = true;
	}
}
