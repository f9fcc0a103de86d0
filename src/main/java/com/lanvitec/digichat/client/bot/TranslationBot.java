package com.lanvitec.digichat.client.bot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;

/*
 * This is a sample translation bot.
 *      To log in pass
 *              <screen name> <password> <host> <sitecode>
 *              myName password chat.example 10003
 *
 * Use botAPI methods to send messages, they will be sent to the server
 *
 * To map your callbacks, override the methods
 *
 */

public class TranslationBot implements Bot
{
    /** Translation Bot paramater usage message */
    static final String UsageString= "TranslationBot paramaters are:\n\t<account name> <password> <host> <site id>\n";
    
    /** Usage string HELP message */
    final String HELP_MSG= "Please private message the translation bot for help";
    
    /**
     * These setup prompts go out as private messages. FROM_MSG and TO_MSG are followed by the
     * numbered option list that setupUser appends.
     */
    final String FROM_MSG= "Please select a language to translate from: ";
    final String TO_MSG= "Please select a language to translate to: ";
    final String USAGE= "Please type \"translate:<text>\" to use.";
    final String INVALID_CHOICE= "Invalid choice. Please select again.";
    
    final String SETUP_MSG= "Please type \"setup\" to start.";
    
    /** Available languages this bot supports */
    final String[] LANGUAGES= {"English", "Chinese", "French", "German", "Italian", 
        "Japanese", "Korean", "Portuguese", "Russian", "Spanish",};
    
    /** Language keys */
    final int ENGLISH= 0, CHINESE= 1, FRENCH= 2, GERMAN= 3, ITALIAN= 4, JAPANESE= 5, KOREAN= 6,
        PORTUGUESE= 7, RUSSIAN= 8, SPANISH= 9;
    
    /** Arrays containing available language translations from the support languages */
    final int[][] AVAIL_LANGUAGES= {
        {CHINESE, FRENCH, GERMAN, ITALIAN, JAPANESE, KOREAN, PORTUGUESE, SPANISH},
        {ENGLISH}, {ENGLISH, GERMAN}, {ENGLISH, FRENCH}, 
        {ENGLISH}, {ENGLISH}, {ENGLISH}, {ENGLISH},{ENGLISH}, {ENGLISH}
    };
    
    /**
     * Maps screen name to translation code; present only once setup has finished.
     */
    private Hashtable translationCodes= new Hashtable();
    /**
     * Maps screen name to its setup state array; present only while setup is in progress.
     */
    private Hashtable setupState= new Hashtable();
    
    /**
     * You MUST setup the BotAPI for the bot to work
     */
    private BotAPI botAPI;
    
    /**
     * The constructor connects right away, so creating the object is all main has to do.
     */
    public static void main(String args[]) {
        // Exactly four arguments are required: account name, password, host and site id.
        if (args.length != 4) {
            System.out.println(UsageString);
            // A wrong argument count also exits with status 0.
            System.exit(0);
        }  
        new TranslationBot(args);
    }
    
    /**
     * Called when someone in chat has changed their profile info
     *      user= screen name of the person who changed their profile
     *      profile= map of profile settings
     */
    public void receiveProfile(String user, Properties profile) {
    } // End receiveProfile
    
    
    /**
     * Response given to the Bot after the login was completed
     * successfully= whether the login succeeded
     */
    public void loginComplete(boolean successfully) {
    } // End loginComplete
    
    /**
     * Received a public notice from a user
     *      user= screen name of the person talking
     *      message= what the user is saying
     */
    public void receiveMessage(String user, String message) {
        // A public message containing "translate" in any case gets a pointer to private messaging;
        // translation itself happens only in private.
        if (message.toLowerCase().indexOf("translate") != -1)  
            botAPI.sendPrivateMessage(user, HELP_MSG);
    } // End receiveMessage
    
    /**
     * Received a private notice from a user
     * The message was sent by a user specifically to your bot
     *      user= screen name of the person talking
     *      message= what the user is saying
     */
    public void receivePrivateMessage(String user, String message) {
        // If the user needs to setup
        if (message.equalsIgnoreCase("setup") || setupState.get(user) != null) {
            // A non-null setup state means the user is partway through setup, so every private
            // message goes to setupUser until the state is removed, even one containing
            // "translate".
            setupUser(user, message);
        }
        // If they want to translate text and they've done setup
        else if (message.toLowerCase().indexOf("translate") != -1 && 
            message.trim().length() >= 10 && 
            (setupState.get(user) != null || translationCodes.get(user) != null))
            botAPI.sendPrivateMessage(user, translate((String)translationCodes.get(user), message.substring(message.indexOf(":")+1)));
        else
            botAPI.sendPrivateMessage(user, translationCodes.get(user) == null ? SETUP_MSG : USAGE);
            
    } // End receivePrivateMessage
    
    /**
     * If the server rejects the bots request to be added to chat,
     * this will be called and the reason will be given
     */
    public void rejectLogin(String reason) {
        System.out.println("The server rejected the login: "+ reason);
        // A rejected login ends the whole process, since the bot has nothing to do without a
        // connection.
        System.exit(0);
    } // End rejectLogin
    
    /**
     * If the server shuts down the bot will be booted from the chat
     * server. closeDown will be called when that occurs.
     */
    public void closeDown() {
        // Being booted by the server also ends the process; no state is kept between runs.
        System.exit(0);
    } // End closeDown
    
    /**
     * Walks the user through the setup process. 
     * 
     * Set state for user is in array with the following format:
     *              {String fromState, String fromValue, String toState};
     */
    private final void setupUser(String user, String message) {
        // Start setup if this is the first time or the user wants to (re)set up
        if (setupState.get(user) == null || message.equalsIgnoreCase("setup")) {
            // Only index 1 is ever read or written; it holds the FROM language index as a string,
            // and "" means FROM has not been chosen yet.
            setupState.put(user, new String[] {"FROM","","TO"});
            // Clearing the code makes the next reply fall into setupUser's language-choice branch,
            // since that branch runs only while no translation code is stored.
            translationCodes.remove(user);
            
            // The FROM list numbers every language from 1 with no comma after the last entry.
            // Example: "1) English, 2) Chinese, ..., 10) Spanish".
            String setupMsg= FROM_MSG;
            // Build options string
            for (int i= 0; i < LANGUAGES.length; i++)
                setupMsg+= (i+1)+") "+LANGUAGES[i] + (i == LANGUAGES.length-1 ? "" : ", ");
            botAPI.sendPrivateMessage(user, setupMsg);
        }
        // If we're waiting on the user to specify the language to translate from
        else if (translationCodes.get(user) == null) {
            // This branch runs only when setupState already holds an array for user, because the
            // first branch handles a null state. So state is never null here.
            String[] state= (String[])setupState.get(user);
            // choice stays -1 when the reply is neither a number nor a language name, and the
            // range check below rejects -1.
            int choice= -1;
            
            // Get the choice as either it's number or name
            try {
                // A numeric reply is 1-based as shown in the options list, so "3" becomes index 2
                // (French).
                choice= Integer.parseInt(message);
                --choice; // -1 to give correct array index
            }
            catch (NumberFormatException nfe) {
                // A non-numeric reply is matched case-insensitively against the language names,
                // leaving choice at -1 when nothing matches.
                for (int i= 0; i < LANGUAGES.length; i++)
                    if (message.equalsIgnoreCase(LANGUAGES[i]))
                        choice= i;
            }
            
            // If a valid choice wasn't made
            if (choice < 0 || choice >= LANGUAGES.length) {
                // The state is left unchanged, so the user's next reply is read as the same step
                // again.
                botAPI.sendPrivateMessage(user, INVALID_CHOICE);
                return;
            }
            
            // Set the FROM language
            if ("".equals(state[1])) {
                // The index is stored as text because the state array holds Strings; it is parsed
                // back with Integer.parseInt when the TO language is chosen.
                state[1]= choice+"";
                setupState.put(user, state);
                
                String setupMsg= "You chose: "+LANGUAGES[choice];
                botAPI.sendPrivateMessage(user, setupMsg);
                
                // The TO list is numbered from 1 in the order of AVAIL_LANGUAGES[choice], and the
                // TO step reads these numbers, not the LANGUAGES numbers. Example: after English,
                // "1" means Chinese and "8" means Spanish.
                setupMsg= TO_MSG;
                
                // Get from language options
                int[] options= AVAIL_LANGUAGES[choice];
                
                // Build options string
                for (int i= 0; i < options.length; i++)
                    setupMsg+= (i+1)+") "+LANGUAGES[options[i]] + (i == options.length-1 ? "" : ", ");
                
                botAPI.sendPrivateMessage(user, setupMsg);
            }
                // Setting the TO language
            else {
                // Get the FROM language choice
                int from= Integer.parseInt(state[1]);
                int to= 0;
                
                // TO language options
                int[] options= AVAIL_LANGUAGES[from];
                
                // For the TO step the choice indexes the FROM language's option list, not
                // LANGUAGES: after French, "2" picks options[1], which is German. A language
                // typed by name is looked up among the options.
                if (message.equalsIgnoreCase(LANGUAGES[choice])) {
                    int named= choice;
                    // options.length is the not-found value, so a language name that is not
                    // offered for this FROM language reaches the INVALID_CHOICE reply below.
                    choice= options.length;
                    for (int i= 0; i < options.length; i++)
                        if (options[i] == named)
                            choice= i;
                }
                
                // A numeric reply has only been checked against LANGUAGES.length, but options is
                // usually shorter. Example: after Chinese, only "1" (English) is accepted.
                if (choice >= options.length) {
                    botAPI.sendPrivateMessage(user, INVALID_CHOICE);
                    return;
                }
                
                // Set the TO language
                to= options[choice];
                
                // Send user feedback
                String setupMsg= "You chose: "+LANGUAGES[to];
                botAPI.sendPrivateMessage(user, setupMsg);
                
                // Remove the user from setup
                setupState.remove(user);
                
                // Send final usage string
                setupMsg= "Translating from "+LANGUAGES[from]+" to "+LANGUAGES[to]+". "+USAGE;
                botAPI.sendPrivateMessage(user, setupMsg);
                
                // Lookup the translation code and save it
                translationCodes.put(user, lookupTranslationCode(from, to));
            }
        }
    }
    
    /**
     * Talk to BabelFish and get the translation for the string.
     */
    private final String translate(String langPair, String message) {
        // langPair has the form "en_fr" (from_to), and the message is trimmed and URL-encoded with
        // the platform default encoding.
        String requestURL = "http://babelfish.altavista.com/tr?doit=done&tt=urltext&lp=" + langPair + "&urltext=" + URLEncoder.encode(message.trim());
        
        // The whole page is collected as one string. The final null from readLine is appended as
        // the text "null", and the marker search below does not look for it.
        String reply= "";
        
        URL url;
        URLConnection urlConn = null;
        BufferedReader reader = null;
        
        try {
            url = new URL(requestURL);
            urlConn = url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false); 
            // No charset is given, so the response is decoded with the platform default charset.
            reader= new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            
            String line= "";
            
            try {
                // Reading continues until readLine returns null at end of stream; all lines are
                // joined with no separators, so the markers searched below may span lines.
                while (line != null) {
                    line= reader.readLine();
                    reply+= line;
                }
            }
            catch (IOException ioe) { }
            
            // A read error above is swallowed, so the stream is still closed here and whatever was
            // read is parsed.
            reader.close();
            reader = null;
            urlConn= null;
            url= null;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            // Failure to open or read the connection is reported back to the user as text instead
            // of an exception.
            return "Unable to get translation for "+message;
        }
        
        // Parse out the translated text
        if (reply.indexOf("textarea") != -1 && reply.indexOf("<Div style=padding:10px;>") != -1) {
            // The translation is the text after the closing '>' of this exact div tag, up to the
            // next '<'.
            String translation= reply.substring(reply.indexOf("<Div style=padding:10px;>"));
            // Example: a reply containing "<Div style=padding:10px;>Bonjour</div>" leaves
            // "Bonjour</div>..." here, and the next step cuts at the '<' to return "Bonjour".
            translation= translation.substring(translation.indexOf(">")+1);
            // When no '<' follows the text, the fallback message is returned instead of the rest
            // of the page.
            if (translation.indexOf("<") != -1)
                return translation.substring(0, translation.indexOf("<"));
        }
        // No translation found in the reply
        return "Unable to get translation for "+message;
    }
    
    /**
     * Returns the BabelFish translation code for the languages.
     */
    private final String lookupTranslationCode(int fromL, int toL) {
        // Codes are from_to pairs of two-letter language codes. Any pair not listed here returns
        // null, so this table and AVAIL_LANGUAGES must list the same pairs.
        switch (fromL) {
        // This case must cover every target in AVAIL_LANGUAGES[ENGLISH]. Russian is absent from
        // both, so English to Russian is never offered.
        case ENGLISH:
            switch (toL) {
            case CHINESE:
                return "en_zh";
            case FRENCH:
                return "en_fr";
            case GERMAN:
                return "en_de";
            case ITALIAN:
                return "en_it";
            case JAPANESE:
                return "en_ja";
            case KOREAN:
                return "en_ko";
            case PORTUGUESE:
                return "en_pt";
            case SPANISH:
                return "en_es";
            }
            return null;
        case CHINESE:
            switch (toL) {
            case ENGLISH:
                return "zh_en";
            }
            return null;
        case FRENCH:
            switch (toL) {
            case ENGLISH:
                return "fr_en";
            case GERMAN:
                return "fr_de";
            }
            return null;
        case GERMAN:
            switch (toL) {
            case ENGLISH:
                return "de_en";
            case FRENCH:
                return "de_fr";
            }
            return null;
        case ITALIAN:
            switch (toL) {
            case ENGLISH:
                return "it_en";
            }
            return null;
        case JAPANESE:
            switch (toL) {
            case ENGLISH:
                return "ja_en";
            }
            return null;
        case KOREAN:
            switch (toL) {
            case ENGLISH:
                return "ko_en";
            }
            return null;
        case PORTUGUESE:
            switch (toL) {
            case ENGLISH:
                return "pt_en";
            }
            return null;
        case RUSSIAN:
            switch (toL) {
            case ENGLISH:
                return "ru_en";
            }
            return null;
        case SPANISH:
            switch (toL) {
            case ENGLISH:
                return "es_en";
            }
            return null;
        default:
            return null;
        }
    }
    
    
    /**
     * Connects the bot using the given login parameters
     */
    public TranslationBot(String[] params) {
        // The BotAPI is created with this bot so its callbacks reach the receive methods; it must
        // exist before any callback uses botAPI.
        botAPI= new BotAPI(this);
        
        try {
            // The site id must be an integer; a NumberFormatException or any connect failure
            // prints the error and ends the program.
            botAPI.connect(params[0], params[1], params[2], Integer.parseInt(params[3]), null);
        }
        catch (Exception e) {
            System.out.println("An error has occurred while logging in.");
            
            e.printStackTrace();
            System.exit(0);
        }
    } // End TranslationBot()
} // End TranslationBot
