package com.mirirel.rule;

/**
 * All the rules concerning the content of discussions.
 */
public final class ContentRule {

  /**
   * Maximum title length in characters, not counting a leading "Re: ".
   */
  public static final int MAX_TITLE = 40;

  /**
   * Private constructor.
   */
  private ContentRule() {
  }

  /**
   * Format body text as appropriate.
   *
   * @param text  The intial text.
   * @return The text with new style added.
   */
  public static String formatText(final String text) {
    return text;
  }

  /**
   * Calculate title from content for a new topic.
   *
   * @param content  A String containing the new content.
   * @return The new normal title.
   */
  public static String getTitleFromContent(final String content) {
    if (content == null) {
      return "";
    }
    String cont = content.trim();
    String reply = "Re: ";
    int max = cont.length();
    int cr = cont.indexOf("\n");             // Only use up to first line
    if (cr != -1) {
      max = cr;
    }
    // Reply titles keep their prefix on top of the limit. For example, "Re: " followed by 50
    // characters is cut to 44, then trimmed.
    if (cont.startsWith(reply)) {       // Recognize reply style
      if (max > MAX_TITLE + reply.length()) {
        max = MAX_TITLE + reply.length();
      }
    } else if (max > MAX_TITLE) {        // Limit to the maximum title length
      max = MAX_TITLE;
    }
    return cont.substring(0, max).trim();
  }
}
