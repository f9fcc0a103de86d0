package com.lanvitec.digichat.client.bot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

import org.apache.oro.text.perl.Perl5Util;

/**
 * Creates a bot that informs you of the weather. The bot reads the forecast
 * pages at www.wunderground.com.
 * <p>
 * Start it with the arguments: account name, password, host and site id.
 *
 * @see <a href="http://www.wunderground.com">www.wunderground.com</a>
 */
public class WeatherBot implements Bot {

	// ******************************* Instance Variables **********************//

    static final String UsageString = "WeatherBot paramaters are:\n\t<account name> <password> <host> <site "
            + "id>\n";

	/**
	 * weather returns this array as the whole reply, and each element is sent as its own private
	 * message.
	 */
	final String[] HELP_MSG = { "Usage: \"weather: <name of city or "
			+ "zip code>\"" };

    /**
     * Field initializers run before the constructor body, so botAPI already exists when the
     * constructor calls connect.
     */
    private BotAPI botAPI = new BotAPI(this);

	// ******************************** Methods *************************//

    public static void main(String[] args) {
        // Exactly four arguments are required; any other count prints the usage text and exits.
        if (args.length != 4) {
            System.out.println(UsageString);
            System.exit(0);
        }

        new WeatherBot(args);
    }

    public void receiveProfile(String user, Properties profile) {
	}

    public void loginComplete(boolean successful) {
	}

	/**
	 * Check if "weather" was mentioned in a message. If so, respond privately.
	 */
    public void receiveMessage(String nickName, String message) {
		// Public messages are answered only when they contain "weather" in any letter case, and
		// the reply always goes privately to the sender.
		if (!(message.toLowerCase().indexOf("weather") != -1)) {
			return;
		}

		// Every path through weather returns at least one line, except a search page with no
		// matching rows, which returns none.
		final String[] msg = weather(message);
		for (int i = 0; i < msg.length; i++) {
            botAPI.sendPrivateMessage(nickName, msg[i]);
		}
	}

	/**
	 * Respond to the person who sent a private message to WeatherBot with the
	 * current weather in the city the user requested.
	 */
    public void receivePrivateMessage(String nickName, String message) {
		// Private messages need no "weather" keyword, but they still need a colon. A bare "London"
		// gets the help text.
		final String[] msg = weather(message);
		for (int i = 0; i < msg.length; i++) {
            botAPI.sendPrivateMessage(nickName, msg[i]);
		}
	}

	/**
	 * WeatherBot's login was rejected.
	 */
    public void rejectLogin(String errorMessage) {
		System.out.println("The server rejected the login: " + errorMessage);
		System.exit(0);
	}

	/**
	 * Called to shut down the bot; the program quits.
	 */
    public void closeDown() {
		System.exit(0);
	}

	// ************** Implementation Methods *************//

	private final String[] weather(final String msg) {
		// Any message that contains "help" in any case gets help first, even "weather: Helpston".
		if (msg.toLowerCase().indexOf("help") != -1) {
			return HELP_MSG;
		}

		// A message of 8 characters or fewer after trimming, such as "weather:", cannot hold a
		// place name after the colon, so help is returned instead.
		if (msg.toLowerCase().indexOf("weather") != -1
				&& msg.trim().length() < 9) {
			return HELP_MSG;
		}

		// Everything after the first colon is used as the city or zip code; with no colon at all,
		// help is returned.
		if (msg.indexOf(":") != -1 && msg.substring(msg.indexOf(":") + 1) != null) {
			return checkWeather(msg.substring(msg.indexOf(":") + 1));
		}

		return HELP_MSG;
	}

	private final String[] checkWeather(final String cityOrZip) {
		System.out.println("checking weather for " + cityOrZip);
		String pageStr = "";

		try {
			// The place is trimmed and then URL-encoded with the platform default encoding before
			// it is put in the query.
			URL url = new URL(
					"http://www.wunderground.com/cgi-bin/findweather/getForecast?query="
							+ URLEncoder.encode(cityOrZip.trim()));

			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));

			String str = "";
			try {
				// The loop appends the final null from readLine, so pageStr always ends with the
				// text "null"; a read error mid-page keeps whatever was read so far and still goes
				// on to parsing.
				while (str != null) {
					str = reader.readLine();
					pageStr += str;
				}
			} catch (IOException ioe) {
			}

			// Clean up
			reader.close();
			reader = null;
			url = null;
			conn = null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return new String[] { "Unable to get weather for " + cityOrZip };
		}

		final Perl5Util perlUt = new Perl5Util();
		// readLine drops line breaks, so pageStr has none, and a title that spanned lines in the
		// page still matches.
		boolean match = perlUt.match("m/<title>(.+?)</title>/m", pageStr);
		// A title containing "earch" is taken as a search-results page listing several locations;
		// any other title is treated as a single forecast page.
		final boolean multi = (match && perlUt.group(1).indexOf(
				"earch") != -1);

		System.out.println("multiple " + multi + ": " + (match ? perlUt.group(1) : null));

		// No <title> element was found, e.g. on an empty or truncated page.
		if (!match) {
			return new String[] { "Unable to get weather for " + cityOrZip };
		}

		// group(1) is still the title here, because the title match is the last one run on perlUt.
		if (perlUt.group(1).indexOf("City Not Found") != -1) {
			return new String[] { "City not found for " + cityOrZip };
		}

		if (multi) {
			String rowPattern = "m/"
						+  "<tr bgcolor.*?>"   // starts a new row, the beginning of a location
						+  "<td><a.*?>"     // match withing an <a> tag
						+  "(.+?)"        // This will be the city name (1)
						+  "</a></td>"	  // ends <a> and column
						+  "<td>.*?"	  // new column
						+  "<b>([0-9]+)</b>" // temperature (2)
						+  "&#176;\\s*"	  // dgrees
						+  "(\\w)"		  // C or F (3)
						+  ".*?"
						+ "</td>"
						+ "<td>([0-9]+)%</td>" // humidity (4)
						+ "<td>.*?</td>" // Hi/Lo
						+ "<td>(.+?)</td>" // conditions (5)
						+ "<td>.*?</td>" // details
						+ "/m";

			// This match replaces the title groups, so from here on group() returns the fields of
			// the current row.
			match = perlUt.match(rowPattern, pageStr);
			final Vector<String> replies = new Vector<String>();

			while (match) {
				String message = "Location: " + perlUt.group(1);

				// group(2) can only hold digits here, so this check passes for every row that
				// matched.
				if (!perlUt.group(2).equalsIgnoreCase("null")) {
					message += ", Temperature: " + perlUt.group(2) + perlUt.group(3);
				}

				if (perlUt.group(4) != null) {
					message += ", Humidity: " + perlUt.group(4) + "%";
				}

				if (perlUt.group(5) != null) {
					message += ", Conditions: " + perlUt.group(5);
				}

				replies.add(message);

				// Each further match runs on the text after the previous row only, so rows are
				// reported in page order and none twice; when no row matches, an empty array is
				// returned and nothing is sent.
				match = perlUt.match(rowPattern, perlUt.postMatch());
			} // while(match)

			return replies.toArray(new String[0]);
		} else { // single location
			// The title is read before the next match overwrites perlUt's groups, so location is
			// the page title.
			final String location = perlUt.group(1);

			try {
				// All five fields must appear in this fixed order (temperature, humidity, wind,
				// conditions); if any is missing, the match fails and the "Unable to get weather"
				// reply below is given.
				match = perlUt.match("m/<td>Temperature</td>" + ".*?" + "<b>" + "([0-9]+)" + "</b>"
						+ "&#176;\\s*" + "(\\w)" + ".*?" + "<td>Humidity</td>" + ".*?" + "<td>" + "<b>"
						+ "([0-9]+)" + "%" + "</b>" + ".*?" + "<td>Wind</td>" + ".*?" + "<b>" + "([0-9]"
						+ "+)" + "</b>" + ".*?" + "<td>Conditions</td>" + ".*?" + "<b>" + "(.+?)" + "</b>"
						+ "/m", pageStr);

				if (match) {
					// Example: the groups "72", "F", "40", "5" and "Clear" give location + ",
					// Temperature: 72F, Humidity: 40%, Wind: 5, Conditions: Clear".
					String message = location + ", Temperature: " + perlUt.group(1) + perlUt.group(2);
					message += ", Humidity: " + perlUt.group(3) + "%";
					message += ", Wind: " + perlUt.group(4);
					message += ", Conditions: " + perlUt.group(5);

					return new String[] { message };
				}
			} catch (Exception e) {
			}

			return new String[] { "Unable to get weather for " + cityOrZip };
		}// single location
	}

	// ********************** Constructor ******************//

    public WeatherBot(String[] args) {
		try {
            // The fourth argument must parse as an integer site id; a bad number or failed connect
            // ends the program.
            botAPI.connect(args[0], args[1], args[2], Integer.parseInt(args[3]), null);
        }
		catch (Exception e) {
			System.out.println("An error has occurred while logging in.");
			e.printStackTrace();
			System.exit(0);
		}
	}
}
