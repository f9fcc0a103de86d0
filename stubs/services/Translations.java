package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Stands in for the translation pages TranslationBot reads (babelfish.altavista.com/tr), which
 * cannot be reached from here. The bot reaches it through its proxy settings (-Dhttp.proxyHost,
 * -Dhttp.proxyPort). GET /tr?lp=<from>_<to>&urltext=<text> is answered with a page that holds the
 * text in a textarea and its translation in the result division. The translation goes word by
 * word through the data file's list for the pair (lines "en_fr hello=bonjour"); a word not in the
 * list stays as it is, and punctuation after a word is kept.
 *
 *     java -cp target/classes services.Translations <port> stubs/services/words.txt
 */
public class Translations implements HttpHandler {

	private Hashtable words = new Hashtable();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/tr", new Translations(args[1]));
		server.start();
		System.out.println("Translations on port " + args[0]);
	}

	public Translations(String file) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		for (String line; (line = in.readLine()) != null; ) {
			int space = line.indexOf(' '), eq = line.indexOf('=');
			if (space > 0 && eq > space)
				words.put(line.substring(0, eq).toLowerCase(), line.substring(eq + 1));
		}
		in.close();
	}

	public void handle(HttpExchange x) throws IOException {
		Hashtable query = StockQuotes.parse(x.getRequestURI().getRawQuery());
		String pair = (String)query.get("lp");
		String text = (String)query.get("urltext");
		StringBuffer result = new StringBuffer();
		StringTokenizer st = new StringTokenizer(text, " ");
		while (st.hasMoreTokens()) {
			String word = st.nextToken(), tail = "";
			while (word.length() > 1 && ".,;:!?".indexOf(word.charAt(word.length() - 1)) >= 0) {
				tail = word.charAt(word.length() - 1) + tail;
				word = word.substring(0, word.length() - 1);
			}
			String found = (String)words.get(pair + " " + word.toLowerCase());
			result.append(result.length() > 0 ? " " : "").append(found == null ? word : found).append(tail);
		}
		String page = "<html><head><title>Translation</title></head><body>\n"
			+ "<form action=\"/tr\" method=\"post\"><input type=hidden name=lp value=\"" + pair + "\">\n"
			+ "<textarea rows=6 cols=40 name=urltext>" + escape(text) + "</textarea></form>\n"
			+ "<table><tr><td bgcolor=white class=s><Div style=padding:10px;>" + escape(result.toString()) + "</div></td></tr></table>\n"
			+ "</body></html>\n";
		StockQuotes.reply(x, "text/html; charset=UTF-8", page.getBytes("UTF-8"));
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
