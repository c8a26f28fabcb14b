package com.mirirel.logback;

import com.mirirel.commons.util.ISO8601;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

/**
 * File filter for retrieving files for a specific date.
 *
 */
final class DailyLogFileFilter implements FilenameFilter {

  private final boolean _isToday;
  private final String _date;
  private final String _extension;
  
  public DailyLogFileFilter(Date date, String extension) {
    if (date == null) throw new NullPointerException("date");
    String iso = ISO8601.CALENDAR_DATE.format(date.getTime());
    this._date = iso;
    // The date is formatted with the same ISO8601 format as today(), so the string comparison is
    // meaningful.
    this._isToday = iso.equals(ISO8601.today());
    this._extension = extension;
  }

  @Override
  public boolean accept(File dir, String name) {
    if (!name.endsWith(this._extension)) return false;
    // Uses > 0, not >= 0, so a name that starts with the date does not match. The date must follow
    // some prefix.
    boolean include = name.indexOf(this._date) > 0;
    // If it's today's date, include those who are not seperated by dashes
    if (!include && this._isToday) {
      // For today only, a file with no dash, the current log not yet rolled over, is also
      // included.
      include = name.indexOf('-') == -1;
    }
    return include;
  }
}
