package com.jalnenex.internationalGUI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a language file into a LocalizedStrings table. The file is UTF-8 text with one entry per
 * line, "english=translation", split at the first '='. Nothing is trimmed, so leading and trailing
 * spaces belong to the text. In both halves \n stands for a line break, \t for a tab and \\ for a
 * backslash; any other backslash is kept as it is. Lines without '=' are skipped. The stream is
 * closed after reading. The table's language is the name the file was loaded by.
 */
public class ResourceLoader {
  private LocalizedStrings strings = new LocalizedStrings();

  public ResourceLoader(InputStream in, String language) throws IOException {
    strings.setLanguage(language);
    try {
      // The charset is named so the file reads the same whatever the platform default encoding is.
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {
        // Only the first '=' splits, so "a=b=c" maps "a" to "b=c". A line starting with '=' gives
        // an empty English key.
        int split = line.indexOf('=');
        if (split < 0) {
          continue;
        }
        // A repeated key replaces the earlier translation, so the last line wins.
        strings.put(unescape(line.substring(0, split)), unescape(line.substring(split + 1)));
      }
    }
    finally {
      in.close();
    }
  }

  public LocalizedStrings getStrings() { return strings; }

  private static String unescape(String s) {
    // Text without a backslash is returned as it is, with no copy made.
    if (s.indexOf('\\') < 0) {
      return s;
    }
    StringBuffer buf = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A lone backslash at the end is kept. Pairs are consumed left to right, so the text \\n
      // (two backslashes, then n) gives one backslash followed by the letter n.
      if (c == '\\' && i + 1 < s.length()) {
        char next = s.charAt(i + 1);
        if (next == 'n') { buf.append('\n'); i++; continue; }
        if (next == 't') { buf.append('\t'); i++; continue; }
        if (next == '\\') { buf.append('\\'); i++; continue; }
      }
      buf.append(c);
    }
    return buf.toString();
  }
}
