package com.mirirel.commons.xml;

/**
 * Utility methods for XML text.
 */
public final class XMLUtils {

  /** Utility class. */
  private XMLUtils() {
  }

  /**
   * Escapes the text for use as an attribute value between double quotes.
   *
   * @param value The attribute value.
   *
   * @return The escaped value, empty for <code>null</code>.
   */
  public static String escapeAttValue(String value) {
    if (value == null) return "";
    StringBuilder out = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Escapes the text for use as the text content of an element.
   *
   * @param text The text.
   *
   * @return The escaped text.
   */
  public static String escapeText(String text) {
    StringBuilder out = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Removes the XML declaration at the start of the document, if any.
   *
   * @param xml The XML document.
   */
  public static void removeXMLDeclaration(StringBuffer xml) {
    int start = 0;
    // Skip a byte order mark and leading white space
    while (start < xml.length() && (xml.charAt(start) == '\uFEFF' || Character.isWhitespace(xml.charAt(start)))) {
      start++;
    }
    if (xml.indexOf("<?xml", start) == start) {
      int end = xml.indexOf("?>", start);
      if (end >= 0) xml.delete(0, end + 2);
    }
  }

  /**
   * Removes every document type declaration (including any internal subset) from the document.
   *
   * @param xml The XML document.
   */
  public static void removeDoctypes(StringBuffer xml) {
    int start = xml.indexOf("<!DOCTYPE");
    while (start >= 0) {
      int end = endOfDoctype(xml, start + "<!DOCTYPE".length());
      if (end < 0) break;
      xml.delete(start, end + 1);
      start = xml.indexOf("<!DOCTYPE", start);
    }
  }

  /**
   * Returns the index of the '&gt;' closing the document type declaration, skipping quoted
   * strings and the internal subset, or -1 if it is not closed.
   */
  private static int endOfDoctype(StringBuffer xml, int from) {
    char quote = 0;
    boolean subset = false;
    for (int i = from; i < xml.length(); i++) {
      char c = xml.charAt(i);
      if (quote != 0) {
        if (c == quote) quote = 0;
      } else if (c == '"' || c == '\'') {
        quote = c;
      } else if (c == '[') {
        subset = true;
      } else if (c == ']') {
        subset = false;
      } else if (c == '>' && !subset) {
        return i;
      }
    }
    return -1;
  }

}
