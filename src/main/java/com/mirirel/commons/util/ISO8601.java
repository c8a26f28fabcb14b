package com.mirirel.commons.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ISO 8601 formats for dates, in the default time zone of the JVM.
 *
 * <p>This class is thread safe: a new date format is made for each call.
 */
public enum ISO8601 {

  /** A date and time with the offset of the time zone, e.g. "2024-01-31T13:45:00+10:00". */
  DATETIME("yyyy-MM-dd'T'HH:mm:ssXXX"),

  /** A calendar date, e.g. "2024-01-31". */
  CALENDAR_DATE("yyyy-MM-dd");

  /** The pattern of the date format. */
  private final String _pattern;

  /**
   * @param pattern The pattern of the date format.
   */
  ISO8601(String pattern) {
    this._pattern = pattern;
  }

  /**
   * Formats the time in this format.
   *
   * @param time The time in milliseconds since the epoch.
   *
   * @return The formatted date.
   */
  public String format(long time) {
    return newFormat().format(new Date(time));
  }

  /**
   * Formats the date in this format, in the time zone at the specified offset from UTC.
   *
   * @param date   The date to format.
   * @param offset The offset of the time zone from UTC, in milliseconds.
   *
   * @return The formatted date.
   */
  public String format(Date date, int offset) {
    SimpleDateFormat format = newFormat();
    format.setTimeZone(new java.util.SimpleTimeZone(offset, "UTC"+offset));
    return format.format(date);
  }

  /**
   * Parses the whole text as a date in this format.
   *
   * @param text The text to parse.
   *
   * @return The date.
   *
   * @throws ParseException If the text is not a date in this format.
   */
  public Date parse(String text) throws ParseException {
    ParsePosition position = new ParsePosition(0);
    Date date = newFormat().parse(text, position);
    if (date == null || position.getIndex() != text.length()) {
      int offset = position.getErrorIndex() >= 0? position.getErrorIndex() : position.getIndex();
      throw new ParseException("Not an ISO 8601 "+name().toLowerCase()+": "+text, offset);
    }
    return date;
  }

  /**
   * @param text The text to test.
   *
   * @return <code>true</code> if the whole text is a date in this format.
   */
  public boolean isParsable(String text) {
    if (text == null) return false;
    ParsePosition position = new ParsePosition(0);
    return newFormat().parse(text, position) != null && position.getIndex() == text.length();
  }

  /**
   * @return A new strict date format for this pattern.
   */
  private SimpleDateFormat newFormat() {
    SimpleDateFormat format = new SimpleDateFormat(this._pattern);
    format.setLenient(false);
    return format;
  }

  // Static methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Formats the time in the specified format.
   *
   * @param time   The time in milliseconds since the epoch.
   * @param format The ISO 8601 format to use.
   *
   * @return The formatted date.
   */
  public static String format(long time, ISO8601 format) {
    return format.format(time);
  }

  /**
   * Parses a date in whichever of the ISO 8601 formats it is written in.
   *
   * @param text The text to parse.
   *
   * @return The date.
   *
   * @throws ParseException If the text is not in any of the formats.
   */
  public static Date parseAuto(String text) throws ParseException {
    for (ISO8601 format : values()) {
      if (format.isParsable(text)) return format.parse(text);
    }
    throw new ParseException("Not an ISO 8601 date: "+text, 0);
  }

  /**
   * @return Today's date as a calendar date, e.g. "2024-01-31".
   */
  public static String today() {
    return CALENDAR_DATE.format(System.currentTimeMillis());
  }

}
