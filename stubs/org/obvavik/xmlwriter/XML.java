/*
 * Stand-in for the XML utility class of the outside XML-writer library (org.obvavik.xmlwriter),
 * which no package registry serves. Holds only what the project uses.
 */
package org.obvavik.xmlwriter;

/**
 * Constants and escaping helpers for XML output.
 */
public final class XML {

  /**
   * Whether a writer handles namespaces (URIs mapped to prefixes) or writes names as given.
   */
  public enum NamespaceAware {
    /** Namespace URIs are turned into prefixes and declarations. */
    Yes,
    /** Names are written as given; namespace URIs are ignored. */
    No
  }

  private XML() {
  }

  /**
   * Escapes a value for use inside a double-quoted attribute.
   *
   * @param value The value (<code>null</code> gives an empty string).
   * @return The escaped value.
   */
  public static String escapeAttr(String value) {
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
   * Escapes text content.
   */
  static String escapeText(CharSequence text) {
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
}
