package com.lanvitec.digichat.client.bot;

import java.util.Properties;

/**
 * The callbacks a BotAPI makes to its bot. All of them run on the BotAPI's "Decoder" thread.
 */
public interface Bot {
    /** Login went through; the bot has been sent into the default room. */
    void loginComplete(boolean successful);

    /** The connection has ended. */
    void closeDown();

    /** Room chat, and the enter, move and leave notices, which come under the user's name. */
    void receiveMessage(String user, String message);

    /** A message sent to the bot alone. */
    void receivePrivateMessage(String user, String message);

    /** The server refused the login; the reason is ready to show. */
    void rejectLogin(String reason);

    /** The answer to requestProfile. */
    void receiveProfile(String user, Properties profile);

    /**
     * These default to doing nothing, so bots that ignore plugin traffic need not implement them.
     * A plugin message with text arrives here.
     */
    default void receivePluginStringMessage(String user, String plugin, String text) {
    }

    /**
     * A plugin message without text arrives here with its binary data.
     */
    default void receivePluginBytesMessage(String user, String plugin, byte[] data) {
    }
}
