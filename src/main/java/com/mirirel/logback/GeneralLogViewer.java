package com.mirirel.logback;

import com.mirirel.commons.util.ISO8601;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The viewer for the general events from the general logs.
 *
 */
public final class GeneralLogViewer implements XMLWritable {

  /**
   * The folder containing the general log files.
   */
  private final File _directory;

  /**
   * The date of the event.
   */
  private Date _date = new Date();

  /**
   * The page to use for paging results.
   */
  private int _page = 1;

  /**
   * The list of events returned based on the parameters of this viewer.
   */
  private List<GeneralEvent> _events = null;

  /**
   * The flag indicating if there are events for the next page.
   */
  private boolean hasMore = false;

  /**
   * The default number of events to return for paging
   */
  private final static int DEFAULT_PAGE_SIZE = 1000;

  /**
   * Default constructor for General Logs Viewer
   */
  public GeneralLogViewer() {
    _directory = GeneralLogs.getFolder();
  }

  /**
   * Constructor for General Logs Viewer.
   *
   * @param directory The directory containing the logs.
   */
  public GeneralLogViewer(File directory) {
    _directory = directory;
  }

  /**
   * @return the directory containing the logs to scan.
   */
  public File getDirectory() {
    return _directory;
  }

  /**
   * Set the date to use for the viewer.
   *
   * @param date The date of the log, or <code>null</code> for the latest log file.
   */
  public void setDate(Date date) {
    this._date = date != null ? date : new Date();
  }

  /**
   * Set the page to use. Useful for the report if there are too many events.
   *
   * @param page The new value of page
   */
  public void setPage(int page) {
    // Pages are 1-based: page 1 covers events 1 to 1000 of the day, and page 2 covers 1001 to 2000.
    this._page = page;
  }

  /**
   * @return the date of the viewer.
   */
  public Date getDate() {
    return _date;
  }

  /**
   * Loads the events for this viewer.
   *
   * @throws IOException should any unexpected IOException occur.
   */
  public void build() throws IOException {
    // Ensure any old log file have been rolled over
    XLoggerAdaptor.ensureRollover();

    // Get the log file required
    List<File> logs = GeneralLogs.getFiles(_directory, this._date);

    // Load events
    List<GeneralEvent> events = new ArrayList<GeneralEvent>();
    int count = 0;
    for (File log : logs) {
      count = load(log, events, count);
      // Stops reading further files once the first event of the next page has been seen.
      if (this.hasMore) break;
    }
    this._events = events;
  }

  /**
   * Serialises the viewer as XML in the following format:
   * <pre>
   *   &lt;events date="yyyymmdd" page="1" more="true"&gt;
   *     // events here
   *   &lt;/events&gt;
   * </pre>
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("events", true);
    // build must have run first, because _events is only assigned there.
    xml.attribute("page", this._page);
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this._date.getTime()));
    if (this.hasMore) {
      xml.attribute("more", "true");
    }
    for (GeneralEvent e : this._events) {
      e.toXML(xml);
    }
    xml.closeElement();
  }

  private int load(File log, List<GeneralEvent> events, int count) throws IOException {
    // This is used for reading the stack trace
    GeneralEvent previous = null;
    // Load events
    BufferedReader reader = null;
    // count carries on from the previous files of the day, so the window spans them all.
    int from = (this._page - 1) * DEFAULT_PAGE_SIZE;
    // Page 1 gives from 0 and to 1001, so counts 1 to 1000 are decoded. Reaching 1001 means at
    // least one more event exists.
    int to = (this._page * DEFAULT_PAGE_SIZE) + 1;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8));
      String line;
      while ((line = reader.readLine()) != null) {
        // Continuation lines do not raise count, so a stack trace stays in the same window as its
        // event.
        if (GeneralEvent.isProbablyEvent(line))
          count++;
        // Only decode the events we need
        if (count > from && count < to) {
          // Try the exact parsing
          GeneralEvent e = GeneralEvent.parse(line);
          // If we have a proper event
          if (e != null) {
            previous = e;
            events.add(e);

            // If not, then it's probably part of a stack trace
          } else if (previous != null) {
            // Continuation lines are only kept for events inside the window.
            previous.appendToThrowable(line);
          }
        }
        // The first event of the next page only sets hasMore and is not decoded. The rest of the
        // file is skipped.
        if (count == to) {
          // We've seen the next page
          this.hasMore = true;
          break;
        // We don't need to decode these events so don't bother
        } else if (count > to) {
          break;
        }
      }
    } finally {
      if (reader != null)
        reader.close();
    }
    return count;
  }
}
