package com.lanvitec.digichat.client.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.server.ServerProcess;

import services.StockQuotes;

import org.junit.Test;

public class StockBotTest {

	@Test
	public void answersQuotesAndHelpPrivately() throws Exception {
		ServerProcess server = BotRig.server(new String[] {"StockBot", "Tester"}, new int[2][0]);
		Process bot = null;
		try {
			BotRig user = new BotRig();
			user.connect(server, "Tester", "secret");
			// The bot runs as its own process and uses this stub as its HTTP proxy, served from
			// the quotes file.
			int proxy = ServerProcess.freePort();
			StockQuotes.main(new String[] {"" + proxy, "stubs/services/quotes.txt"});
			bot = BotRig.bot(server, "StockBot", proxy);
			assertEquals("StockBot: (This user has entered DigiChat Foyer)", user.await("StockBot:"));
			user.api.sendPrivateMessage("StockBot", "stock: ibm");
			String quote = user.await("private");
			// The date varies, so only the text before and after it is checked.
			assertTrue(quote, quote.startsWith("private StockBot: Symbol: IBM, Price = 84.10, Date = "));
			assertTrue(quote, quote.endsWith(", Change = -0.35, High = 84.90, Low = 83.80, Volume = 4,512,300"));
			// A help request made in the room is answered privately.
			user.api.sendMessage("stock help");
			assertEquals("private StockBot: Usage: \"stock: <ticker>\"", user.await("private"));
			user.api.logout();
		} finally {
			// Always destroyed, or the child process would outlive the test.
			if (bot != null)
				bot.destroy();
			server.stop();
		}
	}
}
