package com.jalnenex.util;

import com.jalnenex.internationalGUI.LocalizedStrings;

/**
 * The methods in this class translate the labels in the interface to a respective language.
 * Without a bundle or a matching entry, the label is returned untranslated.
 */

public class Translator {

    private static LocalizedStrings bundle;  

    /**
     * Returns the input unchanged without a bundle, and a copy of it when no entry matches.
     */
    public static String translate(String english) {
        String localized;

        if (bundle == null) {
            return english;
        }
        else {
            String key = new String(english);
            localized = bundle.lookup(key);
            return ((localized == null) ? new String(key) : localized);
        }
    }

}
