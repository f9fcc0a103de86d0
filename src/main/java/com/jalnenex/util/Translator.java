package com.jalnenex.util;

import com.jalnenex.internationalGUI.LocalizedStrings;
import com.jalnenex.internationalGUI.ResourceLoader;

/**
 * The methods in this class translate the labels in the interface to a respective language.
 * Without a bundle or a matching entry, the label is returned untranslated.
 */

public class Translator {

    /**
     * Static, so all Translators share one bundle and the last one constructed wins. translate
     * reads it without needing an instance.
     */
    private static LocalizedStrings bundle;  

    /**
     * Makes the strings of a loaded language file the bundle used by translate, in place of any
     * earlier one.
     */
    public Translator(ResourceLoader loader) {
        bundle = loader.getStrings();
    }

    /**
     * Returns the input unchanged without a bundle or when no entry matches.
     */
    public static String translate(String english) {
        String localized;

        if (bundle == null) {
            return english;
        }
        else {
            localized = bundle.lookup(english);
            return ((localized == null) ? english : localized);
        }
    }

}
