package com.lanvitec.digichat.client.bot;

import static org.junit.Assert.assertEquals;

import com.lanvitec.digichat.server.ServerProcess;

import services.WeatherPages;

import org.junit.Test;

public class WeatherBotTest {

	@Test
	public void answersForOneCityASearchAndAnUnknownCity() throws Exception {
		ServerProcess server = BotRig.server(new String[] {"WeatherBot", "Tester"}, new int[2][0]);
		Process bot = null;
		try {
			BotRig user = new BotRig();
			user.connect(server, "Tester", "secret");
			int proxy = ServerProcess.freePort();
			WeatherPages.main(new String[] {"" + proxy, "stubs/services/weather.txt"});
			bot = BotRig.bot(server, "WeatherBot", proxy);
			user.await("WeatherBot:");
			// A zip code gives one city's forecast.
			user.api.sendPrivateMessage("WeatherBot", "weather: 02101");
			assertEquals("private WeatherBot: Boston, Massachusetts Forecast, Temperature: 72F, Humidity: 40%, Wind: 10, Conditions: Clear", user.await("private"));
			// Asked in the room, answered privately. A search that matches two cities gives one
			// reply for each, in this order.
			user.api.sendMessage("what is the weather in: portland");
			assertEquals("private WeatherBot: Location: Portland, Oregon, Temperature: 64F, Humidity: 71%, Conditions: Light Rain", user.await("private"));
			assertEquals("private WeatherBot: Location: Portland, Maine, Temperature: 58F, Humidity: 80%, Conditions: Overcast", user.await("private"));
			user.api.sendPrivateMessage("WeatherBot", "weather:Atlantis");
			assertEquals("private WeatherBot: City not found for Atlantis", user.await("private"));
			user.api.logout();
		} finally {
			if (bot != null)
				bot.destroy();
			server.stop();
		}
	}
}
