/*
 * Maps labels to translated text for one language, kept as a Hashtable whose entries must both be
 * Strings. Equality and hashing depend only on the language, not on the entries.
 */
package com.jalnenex.internationalGUI;

import java.util.Hashtable;

public class LocalizedStrings extends Hashtable {
  private static int seed = 4883;
  private static char nullChar = 0;
  private String language;

  public Object put(Object key, Object value) {
    // A null key or value also fails instanceof, so it gets IllegalArgumentException here rather
    // than Hashtable's own null check.
    if ( (!(key instanceof String)) || (!(value instanceof String))) {
      throw new IllegalArgumentException();
    }
    else {
      return super.put(key, value);
    }
  }

  public String lookup(String name) {
    // required to handle null names implicitly by returning null
    if (name == null) {
      return null;
    }
    else {
      // The cast holds because put admits only String values.
      return (String)get(name);
    }
  }

  public String getLanguage() { return language; }

  public void setLanguage(String language) { this.language = language; }

  public boolean equals(Object obj) {
    if (!(obj instanceof LocalizedStrings)) {
      return false;
    }
    return ( (LocalizedStrings)obj ).getLanguage().equals( getLanguage() );
  }

  /**
   * Follows equals: the language alone decides.
   */
  public int hashCode() {
    return (language == null) ? 0 : language.hashCode();
  }

}
