package com.mirirel.logback;

import com.mirirel.commons.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A utility to capture the data logged for a specific ticket.
 *
 */
public final class TicketLog implements XMLWritable {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TicketLog.class);

  /**
   * The maximum number of <code>event</code> to return in a response.
   */
  private static final int MAX_RESULTS = 10000;

  /**
   * Sort files by last modification, oldest first.
   */
  private static final Comparator<File> FILE_AGE = new Comparator<File>() {
    @Override
    public int compare(File f1, File f2) {
      // The long difference is reduced to its sign, because casting it to int would truncate large
      // gaps and could reverse the order.
      final long diff = f1.lastModified() - f2.lastModified();
      return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }
  };

  /** The folder where the logs are located. */
  private final File _directory;

  /** Ticket. */
  private final String _id;

  /** Group ID. */
  private final Long _groupid;

  /** Group name. */
  private final String _groupname;

  /**
   * The date of the logs.
   */
  private Date _date = null;

  /** Page number. */
  private int _page = 1;

  /**
   * Show detailed information.
   */
  private boolean _includeInfo = true;

  /**
   * Results to show.
   */
  private int _results = MAX_RESULTS;

  /** True to keep scanning the following days until end of activity. */
  private boolean _multipleDays = false;

  /**
   * True to continue if no events found the first time round
   * (only with {@link #_multipleDays} set to false).
   */
  private boolean _singleDayContinueAfterNoEventsFound = false;

  /**
   * Creates a new ticket log.
   *
   * @param xlogger Reference to an {@link XLoggerAdaptor}
   * @param id      The ticket ID
   * @param grpid   The group ID or <code>null</code> for all groups.
   * @param grpname The name of the group or <code>null</code> for all groups.
   */
  public TicketLog(XLoggerAdaptor xlogger, String id, Long grpid, String grpname) {
    // Checked up front because the filter calls equals on this ID for every event element it sees.
    if (id == null)
      throw new NullPointerException("Ticket ID");
    this._directory = xlogger.getDirectory();
    this._id = id;
    // Defaults to today, so toXML can always format a date even if no setter is called.
    this._date = new Date();
    this._groupid = grpid;
    this._groupname = grpname;
  }

  // Setters
  // --------------------------------------------------------------------------------------------

  /**
   * Sets the date.
   *
   * <p>If <code>null</code>, will set the logs for the current date.
   *
   * @param date The date providing the logs.
   */
  public void setDate(Date date) {
    // A null argument falls back to the current time, so the date is never null after this call.
    this._date = date != null ? date : new Date();
  }

  /**
   * Indicates whether to include the logs from the following days.
   *
   * @param multipleDays True to include the following days.
   */
  public void setMultipleDays(boolean multipleDays) {
    this._multipleDays = multipleDays;
  }

  /**
   * Indicates whether to include information logs.
   *
   * @param includeInfo True to include information logs.
   */
  public void setIncludeInfo(boolean includeInfo) {
    this._includeInfo = includeInfo;
  }

  /**
   * Indicate whether to continue searching until valid results are found in a multiple days log.
   *
   * <p>This is useful for logs containing multiple days, to accurately find the date of this ticket.
   * This is incompatible with {@link #_multipleDays}.
   *
   * @param keepGoing True to continue searching until valid results are found (only single day).
   */
  public void serSingleDayContinueAfterNoEventsFound(boolean keepGoing) {
    this._singleDayContinueAfterNoEventsFound = keepGoing;
  }

  /**
   * Sets the logs to a given depth.
   *
   * @param page    The pagination start position for the logs.
   * @param results The number of log entries to retrieve.
   */
  public void setPagination(int page, int results) {
    // Values of zero or less are ignored and the previous setting kept, which starts as page 1
    // with 10000 results.
    if (page > 0) this._page = page;
    if (results > 0) this._results = results;
  }

  /**
   * Set the date to log.
   *
   * @param date The date in ISO 8601 format
   *
   * @see #setDate(Date)
   *
   * @throws ParseException If unable to parse the date.
   */
  public void setDate(String date) throws ParseException {
    this._date = ISO8601.parseAuto(date);
  }

  // Export to XML
  // --------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // Make sure that the logs have rolled over
    XLoggerAdaptor.ensureRollover();

    // The root stays open so that the "more" attribute can still be added once filtering is done.
    xml.openElement("events", true);
    xml.attribute("ticket", this._id);
    if (this._groupid != null) {
      xml.attribute("groupid", String.valueOf(this._groupid));
    }
    if (this._groupname != null) {
      xml.attribute("groupname", this._groupname);
    }
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this._date.getTime()));

    // Calculate from and to
    int from = (this._page - 1) * this._results;
    // For example, page 3 with 50 results gives from 100 and to 150, so events 101 to 150 are
    // written, counted from 1.
    int to = from + this._results;

    // Filter the events into a temporary writer first, so that the "more" attribute can be set
    XMLStringWriter temp = new XMLStringWriter(XML.NamespaceAware.No);
    // A single filter serves every file and day parsed, so pagination counts across all of them.
    TicketFilter filter = new TicketFilter(
        temp, this._id, this._groupid, this._groupname, from, to, this._includeInfo);
    try {
      parseDayLogs(filter, this._date);
    } catch (SAXException ex) {
      LOGGER.error("unable to filter logs", ex);
      // Wrapped so that callers only have to deal with IOException.
      throw new IOException(ex);
    } catch (ParserConfigurationException ex) {
      LOGGER.error("unable to filter logs", ex);
      throw new IOException(ex);
    }

    // More to come?
    if (filter.hasMore()) {
      xml.attribute("more", "true");
    }

    // Write to main XML
    xml.writeXML(temp.toString());

    // Done!
    xml.closeElement();
  }

  /**
   * Parses all logs for the specified date and beyond if {@link #_multipleDays} is true.
   *
   * <p>Recursive method.
   *
   * @param filter The filter to parse the logs.
   * @param date   The date of the logs to parse.
   *
   * @throws ParserConfigurationException If unable to initialise the sax parser.
   * @throws SAXException                 If the XLogger file is invalid.
   * @throws IOException                  If unable to access the XLogger file.
   */
  private void parseDayLogs(TicketFilter filter, Date date)
      throws ParserConfigurationException, SAXException, IOException {
    // Not namespace aware, so the filter's qName holds the plain element name it compares against.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    SAXParser parser = factory.newSAXParser();
    // Find the xLog files for the given day (could be split on several files)
    File[] xlogs = this._directory.listFiles(new DailyLogFileFilter(date, ".xlog"));
    // listFiles returns null when the directory is missing or cannot be read.
    if (xlogs == null) throw new IllegalStateException("Unable to list file in log directory!");
    // Oldest first, so a day split across several files is read in the order it was written.
    Arrays.sort(xlogs, FILE_AGE);
    // No log for that day, nothing much to do!
    if (xlogs.length == 0) return;

    // Parse day logs
    boolean foundEvents = false;
    for (File xlog : xlogs) {
      XLogs.parse(xlog, parser, filter);

      // Stop at the end of the ticket, or once the events stop unless asked to keep going
      boolean keepgoing = this._singleDayContinueAfterNoEventsFound && !this._multipleDays;
      // The filter resets foundEvents for each file, so it covers only the file just parsed. The
      // loop stops after the complete event. It also stops at the first file with no matching
      // events once an earlier file had some. keepgoing suppresses the second case, but only for
      // single-day scans.
      if (filter.endReached || (!keepgoing && foundEvents && !filter.foundEvents)) break;

      if (filter.foundEvents) {
        foundEvents = true;
      }
    }

    // More days?
    if (this._multipleDays && !filter.endReached && filter.foundEvents) {
      // Moves one day forward only when the last file parsed still had events and no complete
      // event was seen. A day with no files returns early, which ends the recursion.
      Calendar nextDay = Calendar.getInstance();
      nextDay.setTime(date);
      // Adding to DAY_OF_MONTH rolls over into the next month or year as needed.
      nextDay.add(Calendar.DAY_OF_MONTH, 1);
      parseDayLogs(filter, nextDay.getTime());
    }

  }

  // XML Filter Class
  // --------------------------------------------------------------------------------------------

  private static class TicketFilter extends DefaultHandler {

    private final String _id;
    private final String _groupname;
    private final Long _groupid;
    private final XMLWriter _xml;
    private final int _from;
    private final int _to;

    /**
     * True from a matching event's start tag to its end tag, so its child elements are copied with
     * it.
     */
    private boolean include;

    /** True if encountered the complete element. */
    private boolean endReached;

    /** True if it is not required to scan anything anymore (done). */
    private boolean ignoreAll;

    /** True if found events. */
    private boolean foundEvents;

    /** The current number of event elements. */
    private int _currentPosition = 0;

    private boolean hasMore = false;

    private final boolean _includeInfo;

    /**
     * Creates a filter to capture the logs of a specific ticket.
     *
     * @param xml   The XML writer to write the filtered logs.
     * @param id    The ID of the ticket to be captured.
     * @param grpid The ID of the group, if any.
     * @param grpname The name of the group, if any.
     * @param from  First result to show (0 is first)
     * @param to    Last result to show
     * @param includeInfo Include info level events? (true by default)
     */
    public TicketFilter(XMLWriter xml, String id, Long grpid, String grpname,
        int from, int to, boolean includeInfo) {
      this._xml = xml;
      this._id = id;
      this._groupid = grpid;
      this._groupname = grpname;
      this._from = from;
      this._to = to;
      this._includeInfo = includeInfo;
    }

    @Override
    public void startDocument() throws SAXException {
      // Only the per-file flags are reset here; the position, include and hasMore carry over, so
      // pagination spans files.
      endReached = false;
      foundEvents = false;
      ignoreAll = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      if (this.ignoreAll) return;
      try {
        // Start of event?
        if ("event".equals(qName)) {
          // The ticket must match first. A group filter left null accepts any group; the group ID
          // is compared as a string.
          if (this._id.equals(attributes.getValue("ticket"))) {
            if ((this._groupid == null || String.valueOf(this._groupid).equals(attributes.getValue("groupid")))
                && (this._groupname == null || this._groupname.equals(attributes.getValue("group")))) {
              // An excluded info event still sets foundEvents and endReached, so it affects
              // scanning but is neither counted nor written.
              this.include = this._includeInfo || !"info".equalsIgnoreCase(attributes.getValue("level"));
              this.foundEvents = true;
              if ("complete".equals(attributes.getValue("type"))) {
                this.endReached = true;
              }
            }
          }
        }

        // Write out if required
        if (this.include) {
          if ("event".equals(qName)) {
            // Only included event elements advance the position; their children reuse it and so
            // fall on the same page as their event.
            this._currentPosition++;
          }
          if (validPosition()) {
            this._xml.openElement(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
              String name = attributes.getQName(i);
              String value = attributes.getValue(i);
              this._xml.attribute(name, value);
            }
          } else if (this._currentPosition > this._to) {
            // There are more results after this page
            this.hasMore = true;
          }
        }

      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (this.ignoreAll) return;
      try {
        // Close the element if it was written
        if (this.include && validPosition()) {
          // Uses the same test as the start tag, so every element opened is closed. This runs
          // before include is cleared at the event's end.
          this._xml.closeElement();
        }

        // End of include section
        if ("event".equals(qName)) {
          this.include = false;
          if (this.endReached) {
            // After the complete event closes, the rest of this file is skipped; startDocument
            // clears the flag for the next file.
            this.ignoreAll = true;
          }
        }

      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.ignoreAll) return;
      if (this.include && validPosition()) {
        try {
          this._xml.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Error while filtering log content", ex);
        }
      }
    }

    private boolean validPosition() {
      // With from 100 and to 150, positions 101 to 150 are valid. A negative to removes the upper
      // bound.
      if (this._currentPosition <= this._from) return false;
      if (this._to >= 0 && this._currentPosition > this._to) return false;
      return true;
    }

    public boolean hasMore() {
      return this.hasMore;
    }

  }

}
