package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Stands in for the quote service StockBot asks (finance.yahoo.com/d/quotes.csv), which cannot be
 * reached from here. The bot reaches it through its proxy settings (-Dhttp.proxyHost,
 * -Dhttp.proxyPort). GET /d/quotes.csv?f=<fields>&s=<ticker> is answered with one CSV line that
 * holds, in the order f names them, the ticker's fields from the data file (one line per ticker:
 * TICKER,last,change,open,high,low,volume,ask); the date and time are those of the request. An
 * unknown ticker gets N/A in every field but the symbol.
 *
 *     java -cp target/classes services.StockQuotes <port> stubs/services/quotes.txt
 */
public class StockQuotes implements HttpHandler {

	// the codes of the f parameter for the data file's columns after the ticker, in their order
	private static final String[] CODES = {"l1", "c1", "o", "h", "g", "v", "a"};

	private Hashtable quotes = new Hashtable();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/d/quotes.csv", new StockQuotes(args[1]));
		server.start();
		System.out.println("StockQuotes on port " + args[0]);
	}

	public StockQuotes(String file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		for (String line; (line = in.readLine()) != null; )
			if (line.indexOf(',') > 0)
				quotes.put(line.substring(0, line.indexOf(',')).toUpperCase(), line.split(","));
		in.close();
	}

	public void handle(HttpExchange x) throws IOException {
		Hashtable query = parse(x.getRequestURI().getRawQuery());
		String symbol = ((String)query.get("s")).trim().toUpperCase();
		String[] quote = (String[])quotes.get(symbol);
		String fields = (String)query.get("f");
		Date now = new Date();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < fields.length(); i++) {
			String code = fields.substring(i, i + 1);
			if (i + 1 < fields.length() && Character.isDigit(fields.charAt(i + 1)))
				code += fields.charAt(++i);
			if (line.length() > 0)
				line.append(',');
			if (code.equals("s"))
				line.append('"').append(symbol).append('"');
			else if (quote == null)
				line.append("N/A");
			else if (code.equals("d1"))
				line.append('"').append(new SimpleDateFormat("M/d/yyyy", Locale.US).format(now)).append('"');
			else if (code.equals("t1"))
				line.append('"').append(new SimpleDateFormat("h:mma", Locale.US).format(now).toLowerCase()).append('"');
			else {
				String value = "N/A";
				for (int c = 0; c < CODES.length; c++)
					if (CODES[c].equals(code))
						value = quote[c + 1];
				line.append(value);
			}
		}
		reply(x, "application/octet-stream", (line + "\r\n").getBytes("US-ASCII"));
	}

	static void reply(HttpExchange x, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	static Hashtable parse(String query) throws IOException {
		Hashtable h = new Hashtable();
		StringTokenizer st = new StringTokenizer(query == null ? "" : query, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			if (eq > 0)
				h.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return h;
	}
}
