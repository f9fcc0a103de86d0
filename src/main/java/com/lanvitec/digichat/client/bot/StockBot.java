/*
 * Runs a chat bot that answers stock-quote requests. main checks the arguments and the constructor
 * logs in through BotAPI, passing itself as the object that receives the callbacks. Incoming
 * public and private messages go to stock, which chooses between the help text and a ticker taken
 * from after the colon. checkStock fetches a CSV quote over HTTP, splits it into fields and builds
 * a one-line reply, which is always sent privately to the sender. A rejected login, a closedown or
 * a failed connect ends the process.
 */
package com.lanvitec.digichat.client.bot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

public class StockBot implements Bot {
	static final String UsageString =
		"StockBot paramaters are:\n" +
		"\t<account name> <password> <host> <site id>\n";

	final String HELP_MSG = "Usage: \"stock: <ticker>\"";
	private BotAPI botAPI;

	public static void main(String args[]) {
		// Exactly four arguments are required; any other count prints usage and exits with status
		// 0.
		if(args.length != 4) {
			System.out.println(UsageString);
			System.exit(0);
		}
		new StockBot(args);
	}

	public void receiveProfile(String username, Properties params) { }
	public void loginComplete(boolean isSuccessful) { }

	public void receiveMessage(String username, String message) {
		// Public messages are answered only if they contain "stock" in any letter case; private
		// ones are always answered.
		if (message.toLowerCase().indexOf("stock") == -1) return;

		botAPI.sendPrivateMessage(username, stock(message));
	}

	public void receivePrivateMessage(String username, String message) {
		botAPI.sendPrivateMessage(username, stock(message));
	}

	public void rejectLogin(String reason) {
		System.out.println("The server rejected the login: " + reason);
		System.exit(0);
	}

	public void closeDown() {
		System.exit(0);
	}

	private final String stock(String in) {
		String out = "";

		// "help" anywhere wins over every other case.
		if (in.toLowerCase().indexOf("help") != -1) {
			out = HELP_MSG;
		}
		else if (in.toLowerCase().indexOf("stock") != -1 && in.trim().length() < 6) {
			out = HELP_MSG;
		}
		else if (in.indexOf(":") != -1 && in.substring(in.indexOf(":") + 1) != null) {
			out = checkStock(in.substring(in.indexOf(":") + 1));
		}
		else {
			out = HELP_MSG;
		}
		return out;
	}

	private final String checkStock(String in) {
		String out = "";

		if (in.trim().length() == 0) {
			return HELP_MSG;
		}

		// The ticker is lower-cased, trimmed and URL-encoded before it is appended to the query.
		final String url = "http://finance.yahoo.com/d/quotes.csv?f=sl1d1t1c1ohgva&e=.csv&s=" + URLEncoder.encode(in.toLowerCase().trim());

		try {
			final URL newURL = new URL(url);
			final URLConnection urlConn = newURL.openConnection();
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);
			final BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

			String str = "";
			String resp = "";

			try {
				// Reads until readLine returns null, joining lines with no separator.
				while (str != null) {
					str = bReader.readLine();
					resp += str;
				}
			} catch (IOException ioe) { }
			
			bReader.close();

			// Fields are taken by position, so their order must match the query's field list; open
			// is parsed but left out of the reply.
			StringTokenizer st = new StringTokenizer(resp, ",", false);

			String symbol = this.removeQuotes(st.nextToken());
			String last = this.removeQuotes(st.nextToken());
			String date = this.removeQuotes(st.nextToken());
			String time = this.removeQuotes(st.nextToken());
			String change = this.removeQuotes(st.nextToken());
			String open = this.removeQuotes(st.nextToken());
			String high = this.removeQuotes(st.nextToken());
			String low = this.removeQuotes(st.nextToken());
			String volume = this.removeQuotes(st.nextToken());

			try {
				NumberFormat volumeFormat = NumberFormat.getInstance();
				volumeFormat.setMaximumFractionDigits(0);
				// Adds locale grouping, e.g. 1234567 becomes "1,234,567" in a US locale; a
				// non-integer volume is kept as received.
				volume = volumeFormat.format(Integer.parseInt(volume));

			} catch (NumberFormatException nfe) { }

			out = "Symbol: " + symbol + ", Price = " + last + ", Date = " + date + ", Time = " + time + ", Change = " + change + ", High = " + high + ", Low = " + low + ", Volume = " + volume;
        } catch (IOException ioe) {
			ioe.printStackTrace();
            out = "Unable to get ticker for " + in;
        } catch (NoSuchElementException nsee) {
			// A reply with fewer fields than requested, e.g. an empty one
            out = "Unable to get ticker for " + in;
        }

		return out;
	}

	/**
	 * Removes every double quote one at a time, e.g. "IBM" with quotes becomes IBM.
	 */
	private final String removeQuotes(String str) {
		String str2 = "";
		int beginIndex = 0;
		while (str.indexOf("\"") != -1) {
			beginIndex = str.indexOf("\"");
			str2 = str.substring(0, beginIndex) + str.substring(beginIndex + 1, str.length());
			str = str2;
		}

		return str;
	}

	public StockBot(String args[]) {
		botAPI = new BotAPI(this);

		// A missing argument, a non-numeric site id or a failing connect all end up in the catch
		// below and exit the process.
		try {
			String accountName = args[0];
			String passwd = args[1];
			String hostname = args[2];
			int siteId = Integer.parseInt(args[3]);
			botAPI.connect(accountName, passwd, hostname, siteId, null);
		}
		catch (Exception e) {
			System.out.println("An error has occurred while logging in.");
			e.printStackTrace();
			System.exit(0);
		}
	}
}
