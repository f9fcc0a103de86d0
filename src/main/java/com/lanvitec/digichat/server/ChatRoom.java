/*
 * Keeps one room's HTML transcript: the first appended message opens a log directory named from
 * the room name, and each message is escaped, stamped with the server time and appended. The log
 * is registered with the server's SessionStats, which flushes it periodically and once more when
 * close, detachLog or release removes it; a later message then opens a fresh log. formatTimestamp
 * separately renders a time at a given offset from GMT.
 */
package com.lanvitec.digichat.server;

import com.lanvitec.digichat.common.CountedEntry;
import com.lanvitec.digichat.network.Message;

import java.io.File;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

public class ChatRoom extends CountedEntry {
	private ChatSite site; 
	private boolean stopped = false;
	/**
	 * Null until the first message opens it, and null again after it is detached.
	 */
	private LogWriter log;
	private TemplateLogWriter writer;

	/**
	 * Class constructor allows one to create a new ChatRoom object with the
	 * given id and name.
	 */
	public ChatRoom(ChatSite site, int id, String name) {
		super(id, name);
		this.site = site;
	}
	
	public synchronized void close(String adminID) {
		super.close(adminID);
		if (log != null) {
			site.server.sessionStats.remove(log);
			log = null;
		}
	}
	
	/**
	 * Builds a directory name from the room name that is safe for the file system. Accented
	 * Latin-1 vowels, ñ and ß become plain letters of the same case, '/', '\' and ':' become '-',
	 * and spaces and dots become '_'. For example, "Café Talk" becomes "Cafe_Talk".
	 */
	private synchronized void openLogFile() {
		if (log != null) return;
		int len = getName().length();
		char[] chars = new char[len];
		for (int index = 0; index < len; index++) {
			char ch = this.getName().charAt(index);
			boolean isUpper = Character.isUpperCase(ch);
			switch (Character.toLowerCase(ch)) {
				case '\u00e0': 	//'a' -- grave accent
				case '\u00e1': 	//'a' -- acute accent
				case '\u00e2': 	//'a' -- circumflex
				case '\u00e3': 	//'a' -- tilde
				case '\u00e4': 	//'a' -- diaresis
				case '\u00e5':		//'a' -- ring above
					chars[index] = isUpper ? 'A' : 'a'; break;
				case '\u00e8': 	//'e' -- grave accent
				case '\u00e9': 	//'e' -- acute accent
				case '\u00ea': 	//'e' -- circumflex
				case '\u00eb': 	//'e' -- diaresis
					chars[index] = isUpper ? 'E' : 'e'; break;
				case '\u00ec': 	//'i' -- grave accent
				case '\u00ed': 	//'i' -- acute accent
				case '\u00ee': 	//'i' -- circumflex
				case '\u00ef': 	//'i' -- diaresis
					chars[index] = isUpper ? 'I' : 'i'; break;
				case '\u00f1': 	//'n' -- tilde
					chars[index] = isUpper ? 'N' : 'n'; break;
				case '\u00f2': 	//'o' -- grave accent
				case '\u00f3': 	//'o' -- acute accent
				case '\u00f4': 	//'o' -- circumflex
				case '\u00f5': 	//'o' -- tilde
				case '\u00f6': 	//'o' -- diaresis
				case '\u00f7': 	//division sign
				case '\u00f8': 	//'o' -- slash
					chars[index] = isUpper ? 'O' : 'o'; break;
				case '\u00f9': 	//'u' -- grave accent
				case '\u00fa': 	//'u' -- acute accent
				case '\u00fb': 	//'u' -- circumflex
				case '\u00fc': 	//'u' -- diaresis
					chars[index] = isUpper ? 'U' : 'u'; break;
				case '\u00ff': 	//'y' -- diaresis
					chars[index] = isUpper ? 'Y' : 'y'; break;
				case '\u00df': chars[index] = 's'; break;
				case '/': case '\\': case ':': chars[index] = '-'; break;
				case ' ': case '.': chars[index] = '_'; break;
				default:
					// Other characters keep only their low seven bits. That masking can itself
					// produce a separator, since 0xAF gives '/', so the inner switch maps the
					// result again.
					chars[index] = (char)(ch & 0x7f);
					switch (chars[index]) {
						case '/': case '\\': case ':': chars[index] = '-'; break;
						case ' ': case '.': chars[index] = '_'; break;
						default:
					}
			}
		}
		File transcript = new File(site.transcriptDir, new String(chars));
		if (!transcript.exists()) transcript.mkdirs();
		// If the name-based directory cannot be created, the room id gives the fallback name, for
		// example "roomID7".
		if (!transcript.exists()) transcript = new File(site.transcriptDir, "roomID" + getId());
		log = new LogWriter(transcript, ".html");
		site.server.sessionStats.add(log);
	}
	
	public synchronized void detachLog() {
		if (log == null) return;
		site.server.sessionStats.remove(log);
		log = null;
	}
	
	public void logMessage (String message, ClientConnection from, Message msg) {
		appendMessage(message, from.getName(), msg);
	}
	
	public synchronized void appendMessage(String message, String from, Message msg) {
		if ((log == null) && (writer == null)) openLogFile();
		from = escapeHtml(from);
		message = escapeHtml(message);
		String ts = ChatServer.dateFormat.format(new Date());
		// The capacity of 17 covers the fixed tags <B>, </B> (, )<BR> and <P>. The entry is the
		// bold sender, the time in parentheses, a line break, the message and a paragraph tag.
		message = new StringBuffer(
				from.length() + message.length() + ts.length() +
				2*SessionStats.lineSeparator.length() + 17)
		.append("<B>")
		.append(from)
		.append("</B> (")
		.append(ts)
		.append(")<BR>")
		.append(SessionStats.lineSeparator)
		.append(message)
		.append("<P>")
		.append(SessionStats.lineSeparator)
		.toString();
		log.appendLine(message);
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, so a sender named a<b is logged as
	 * a&lt;b instead of as markup.
	 */
	private static String escapeHtml(String text) {
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * gmtOffset is in milliseconds. For 19800000 the minutes are 330, which gives hours 5 and a
	 * remainder of 30, so the suffix is "GMT+5:30]". For -12600000 the hours are -3 and Math.abs
	 * makes the remainder 30, giving "GMT-3:30]". A zero offset gets no sign: "GMT0:00]".
	 */
	public String formatTimestamp(long timestamp, int gmtOffset) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("[dd-MMM-yy hh:mma");
		Date date = new Date(timestamp);
		SimpleTimeZone gmtTimeZone = new SimpleTimeZone(gmtOffset, "");
		GregorianCalendar gmtCalendar = new GregorianCalendar(gmtTimeZone);
		gmtCalendar.setTime(date);
		dateFormatter.setCalendar(gmtCalendar);
		String dateDisplay = dateFormatter.format(date, new StringBuffer(),	new FieldPosition(0)).toString();
		int gmtMinutes = gmtOffset / 60000;
		int gmtDecimal = Math.abs(gmtMinutes % 60);
		int gmtHours = gmtOffset / 3600000;
		String gmtPlus = "";
		if (gmtHours > 0) gmtPlus = "+";
		String dec = gmtDecimal + "";
		if (dec.length() == 1) dec = "0" + gmtDecimal;
		return 	dateDisplay + " GMT" + gmtPlus + gmtHours + ":" + dec + "]";
	}
	
	public void release() {
		detachLog();
	}
}
