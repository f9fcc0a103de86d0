package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Vector;

/**
 * Stands in for the forecast pages WeatherBot reads (www.wunderground.com/cgi-bin/findweather/
 * getForecast), which cannot be reached from here. The bot reaches it through its proxy settings
 * (-Dhttp.proxyHost, -Dhttp.proxyPort). GET ...getForecast?query=<city or zip> looks the query up
 * in the data file (one place a line: name|zip|temperature F|humidity %|wind mph|high|low|
 * conditions): a zip matches exactly, a name when it starts with the query, in any case. One place
 * gets its forecast page, several get a search-results page with a row each, none gets the
 * "City Not Found" page.
 *
 *     java -cp target/classes services.WeatherPages <port> stubs/services/weather.txt
 */
public class WeatherPages implements HttpHandler {

	private Vector places = new Vector();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/cgi-bin/findweather/getForecast", new WeatherPages(args[1]));
		server.start();
		System.out.println("WeatherPages on port " + args[0]);
	}

	public WeatherPages(String file) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		for (String line; (line = in.readLine()) != null; )
			if (line.split("\\|").length == 8)
				places.addElement(line.split("\\|"));
		in.close();
	}

	public void handle(HttpExchange x) throws IOException {
		String query = ((String)StockQuotes.parse(x.getRequestURI().getRawQuery()).get("query")).trim();
		Vector found = new Vector();
		for (int i = 0; i < places.size(); i++) {
			String[] p = (String[])places.elementAt(i);
			if (p[1].equals(query) || (query.length() > 0 && p[0].toLowerCase().startsWith(query.toLowerCase())))
				found.addElement(p);
		}
		StringBuffer page = new StringBuffer("<html>\n<head>\n");
		if (found.size() == 0)
			page.append("<title>City Not Found</title>\n</head>\n<body>\n<p>There is no city or zip code \"")
				.append(Translations.escape(query)).append("\".</p>\n");
		else if (found.size() > 1) {
			page.append("<title>Search Results for ").append(Translations.escape(query)).append("</title>\n</head>\n<body>\n<table>\n")
				.append("<tr><th>Place</th><th>Temperature</th><th>Humidity</th><th>High/Low</th><th>Conditions</th><th></th></tr>\n");
			for (int i = 0; i < found.size(); i++) {
				String[] p = (String[])found.elementAt(i);
				String link = "/cgi-bin/findweather/getForecast?query=" + p[1];
				page.append("<tr bgcolor=\"#").append(i % 2 == 0 ? "FFFFFF" : "EEEEEE").append("\">")
					.append("<td><a href=\"").append(link).append("\">").append(p[0]).append("</a></td>")
					.append("<td><span class=\"temp\"><b>").append(p[2]).append("</b>&#176;F</span></td>")
					.append("<td>").append(p[3]).append("%</td>")
					.append("<td>").append(p[5]).append("/").append(p[6]).append("</td>")
					.append("<td>").append(p[7]).append("</td>")
					.append("<td><a href=\"").append(link).append("\">Details</a></td></tr>\n");
			}
			page.append("</table>\n");
		} else {
			String[] p = (String[])found.elementAt(0);
			page.append("<title>").append(p[0]).append(" Forecast</title>\n</head>\n<body>\n<table>\n")
				.append("<tr><td>Temperature</td>\n<td><span class=\"temp\"><b>").append(p[2]).append("</b>&#176;F</span></td></tr>\n")
				.append("<tr><td>Humidity</td>\n<td><b>").append(p[3]).append("%</b></td></tr>\n")
				.append("<tr><td>Wind</td>\n<td>at <b>").append(p[4]).append("</b> mph</td></tr>\n")
				.append("<tr><td>Conditions</td>\n<td><b>").append(p[7]).append("</b></td></tr>\n")
				.append("<tr><td>High/Low</td>\n<td>").append(p[5]).append("/").append(p[6]).append("</td></tr>\n</table>\n");
		}
		page.append("</body>\n</html>\n");
		StockQuotes.reply(x, "text/html; charset=UTF-8", page.toString().getBytes("UTF-8"));
	}
}
