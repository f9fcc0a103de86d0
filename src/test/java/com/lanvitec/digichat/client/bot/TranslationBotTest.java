package com.lanvitec.digichat.client.bot;

import static org.junit.Assert.assertEquals;

import com.lanvitec.digichat.server.ServerProcess;

import services.Translations;

import org.junit.Test;

public class TranslationBotTest {

	/**
	 * Each question waits for the next private reply, so earlier replies must already have been
	 * taken.
	 */
	private static String ask(BotRig user, String text) throws Exception {
		user.api.sendPrivateMessage("TranslationBot", text);
		return user.await("private");
	}

	@Test
	public void setsUpByNumberAndByNameThenTranslates() throws Exception {
		ServerProcess server = BotRig.server(new String[] {"TranslationBot", "Tester"}, new int[2][0]);
		Process bot = null;
		try {
			BotRig user = new BotRig();
			user.connect(server, "Tester", "secret");
			int proxy = ServerProcess.freePort();
			Translations.main(new String[] {"" + proxy, "stubs/services/words.txt"});
			bot = BotRig.bot(server, "TranslationBot", proxy);
			user.await("TranslationBot:");
			// Until setup is done, a translate request only asks for setup.
			assertEquals("private TranslationBot: Please type \"setup\" to start.", ask(user, "translate:hello"));
			ask(user, "setup");
			assertEquals("private TranslationBot: You chose: English", ask(user, "1"));
			// These awaits take the prompts off the queue, so the next ask reads the answer.
			user.await("private TranslationBot: Please select a language to translate to: 1) Chinese, 2) French");
			assertEquals("private TranslationBot: You chose: French", ask(user, "French"));
			user.await("private TranslationBot: Translating from English to French.");
			assertEquals("private TranslationBot: bonjour mon ami, le chat est noir!", ask(user, "translate:Hello my friend, the cat is black!"));

			ask(user, "setup");
			// Language names ignore case.
			assertEquals("private TranslationBot: You chose: French", ask(user, "french"));
			// The target list depends on the source: English offers Chinese and French, French
			// offers English and German.
			user.await("private TranslationBot: Please select a language to translate to: 1) English, 2) German");
			// A number picks from the list just shown: 2 is German here.
			assertEquals("private TranslationBot: You chose: German", ask(user, "2"));
			user.await("private TranslationBot: Translating from French to German.");
			// A space after the colon is allowed.
			assertEquals("private TranslationBot: hallo mein Freund", ask(user, "translate: bonjour mon ami"));
			user.api.logout();
		} finally {
			if (bot != null)
				bot.destroy();
			server.stop();
		}
	}
}
