package com.mirirel.logback;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Represents an non-XLog event.
 *
 */
public final class GeneralEvent implements XMLWritable {

  /**
   * isProbablyEvent needs more than 38 characters, while parse accepts exactly 38.
   */
  private static final int MIN_LINE_SIZE = 38;

  /** Regular expression for a single valid event line when not multi-line */
  private static final Pattern VALID_LINE = Pattern.compile("(\\S+)\\.\\d{3} \\[(\\S+)\\] (\\S+) \\s?(\\S+) - (.+)");

  private String datetime;

  private String thread;

  private String level;

  private String origin;

  private String message;

  /**
   * Each appended line ends with '\n'. The throwable element is written only once something has
   * been appended.
   */
  private StringBuilder throwable = new StringBuilder();

  private GeneralEvent() {
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("event");
    xml.attribute("datetime", this.datetime);
    xml.attribute("thread", this.thread);
    xml.attribute("level", this.level);
    xml.attribute("logger", this.origin);
    xml.attribute("message", this.message);
    if (this.throwable.length() > 0) {
      xml.element("throwable", this.throwable.toString());
    }
    xml.closeElement();
  }

  public String getLevel() {
    return this.level;
  }

  public String getMessage() {
    return this.message.toString();
  }

  public void appendToThrowable(String content) {
    this.throwable.append(content).append('\n');
  }

  /**
   * Guessing that event starts with
   *    DATE...TIME [THREAD]...
   *
   * 0    5   10   15   20   25   30   35   40
   * |    |    |    |    |    |    |    |    |
   * 2012-12-21T12:30:47.186 [job-2: {GROUP}TICKET-xx
   *
   * Took length(MIN_LINE_SIZE) to be 38 with
   * space before level and space before
   * logging class.
   *
   * @param line
   *
   * @return  true if probably the first line of an event
   */
  public static boolean isProbablyEvent(String line) {
    int timePosition = 10;
    int threadPosition = 24;
    // Only the first 'T' and the first '[' are checked, at 10 and 24, which fits a layout like
    // "yyyy-MM-ddTHH:mm:ss.SSS [thread]".
    if (line != null && line.length() > MIN_LINE_SIZE
        && line.indexOf('T') == timePosition && line.indexOf('[') == threadPosition) {
      return true;
    }
    return false;
  }

  public static GeneralEvent parse(String line) {
    // Returns null for short lines and for any line the whole pattern does not match.
    if (line == null || line.length() < MIN_LINE_SIZE) return null;
    Matcher m = VALID_LINE.matcher(line);
    GeneralEvent event = null;
    if (m.matches()) {
      event = new GeneralEvent();
      event.datetime = m.group(1);
      event.thread = m.group(2);
      event.level = m.group(3);
      event.origin = m.group(4);
      event.message = m.group(5);
    }
    return event;
  }

}
