package com.mirirel.logback;

import com.mirirel.commons.util.ISO8601;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The viewer for the general events from the general logs for easy tracking.
 *
 */
public final class GeneralLogTracker implements XMLWritable {

  /**
   * The folder containing the general log files.
   */
  private final File _directory;

  /**
   * The date of the event to track
   */
  private Date _date = new Date();

  /**
   * The list of events returned based on the paramaters of this viewer.
   */
  private Queue<GeneralEvent> _events = null;

  /**
   * The number of events to keep before and after the target date.
   */
  private final static int BEFORE  = 50;
  private final static int AFTER   = 50;

  /**
   * Default constructor for General Logs Viewer
   */
  public GeneralLogTracker() {
    _directory = GeneralLogs.getFolder();
  }

  /**
   * Constructor for General Logs Viewer.
   *
   * @param directory The directory containing the logs.
   */
  public GeneralLogTracker(File directory) {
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
    Queue<GeneralEvent> events = new LinkedList<GeneralEvent>();
    for (File log : logs) {
      // Stop once the target has been passed, so later files cannot push out its events.
      if (load(log, this._date, events)) break;
    }
    this._events = events;
  }

  /**
   * Serialises the viewer as XML in the following format:
   * <pre>
   *   &lt;events target="[ISO 8601 date time]"&gt;
   *     // events here
   *   &lt;/events&gt;
   * </pre>
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("events", true);
    // build must have run first, because _events is only assigned there.
    xml.attribute("target", ISO8601.DATETIME.format(this._date.getTime()));
    for (GeneralEvent e : this._events) {
      e.toXML(xml);
    }
    xml.closeElement();
  }

  private static boolean load(File log, Date date, Queue<GeneralEvent> events) throws IOException {
    // Compute target
    String target = ISO8601.DATETIME.format(date.getTime()).substring(0, 19);
    // This is used for reading the stack trace
    GeneralEvent previous = null;
    // The queue is a sliding window: once it holds more than 100 events, the oldest is dropped
    // first.
    int queueSize = BEFORE + AFTER;
    // Load events
    BufferedReader reader = null;
    int count = 0;
    // upto stays -1 until the first event later than the target. Reading then continues for AFTER
    // more counted events. For example, at count 20 upto becomes 69, so events 20 to 69 (50 in
    // all) are read, and the loop stops when count reaches 70.
    int upto = -1;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8));
      String line;
      while ((line = reader.readLine()) != null) {
        // Get the event
        if (GeneralEvent.isProbablyEvent(line)) {
          if (upto < 0) {
            // The comparison is lexical, so it only orders times correctly when log lines start
            // with a timestamp in the same fixed-width form as the target.
            String datetime = line.substring(0, 19);
            if (datetime.compareTo(target) > 0) {
              upto = count + AFTER - 1;
            }
          } else if (count > upto) {
            break;
          }
          count++;
        }
        // Try the exact parsing
        GeneralEvent e = GeneralEvent.parse(line);
        // If we have a proper event
        if (e != null) {
          // Kept even after the queue evicts it, so continuation lines still attach to the event
          // they follow.
          previous = e;
          events.add(e);
          if (events.size() > queueSize)
            events.remove();
        // If not, then it's probably part of a stack trace
        } else if (previous != null) {
          // Lines that come before any parsed event in the file have nothing to attach to and are
          // dropped.
          previous.appendToThrowable(line);
        }
      }
    } finally {
      // Closing in finally releases the file when reading or parsing throws.
      if (reader != null)
        reader.close();
    }
    return upto >= 0;
  }
}
