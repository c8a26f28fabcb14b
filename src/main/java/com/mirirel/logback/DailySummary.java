package com.mirirel.logback;

import com.mirirel.commons.util.ISO8601;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class DailySummary implements XMLWritable {

  /**
   * Private class for the ticket data
   *
   */
  private static class TicketSummary implements XMLWritable, Comparable<TicketSummary> {

    private final String _id;
    private final long _started;
    private long _ended = -1;
    private String _title;
    private int errors = 0;
    private int warnings = 0;
    private int infos = 0;
    private final String _groupId;
    private final String _groupName;
    private boolean startedToday = false;
    private boolean endedToday = false;

    public TicketSummary(String id, long started, String title, String groupId, String groupName) {
      this._id = id;
      this._title = title;
      this._started = started;
      // ended starts equal to started, so a ticket with a single event has duration 0.
      this._ended = started;
      this._groupId = groupId;
      this._groupName = groupName;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("ticket");
      xml.attribute("id", this._id);
      xml.attribute("title", this._title);
      xml.attribute("infos", Integer.toString(this.infos));
      xml.attribute("warnings", Integer.toString(this.warnings));
      xml.attribute("errors", Integer.toString(this.errors));
      xml.attribute("started", ISO8601.format(this._started, ISO8601.DATETIME));
      xml.attribute("ended", ISO8601.format(this._ended, ISO8601.DATETIME));
      xml.attribute("duration", Long.toString(this._ended - this._started));
      // These attributes are written only when false. Their absence means the ticket's start or
      // complete event was seen.
      if (!this.startedToday) xml.attribute("start", "false");
      if (!this.endedToday) xml.attribute("complete", "false");
      xml.closeElement();
    }

    // Compare ticket summaries by start date
    @Override
    public int compareTo(TicketSummary o) {
      // Comparing signs instead of casting the long difference to int avoids overflow on large
      // gaps.
      long c = this._started - o._started;
      return c > 0? 1 : c < 0? -1 : 0;
    }

    public String getGroupId() {
      return _groupId;
    }

    public String getGroupName() {
      return _groupName;
    }
  }

  /** To report logging events */
  private static final Logger LOGGER = LoggerFactory.getLogger(DailySummary.class);

  /** Sorts files by last modification date */
  private static final Comparator<File> FILE_AGE = new Comparator<File>() {
    @Override public int compare(File file1, File file2) {
      // Same sign test as compareTo, so large timestamp gaps cannot overflow an int.
      long diff = file1.lastModified() - file2.lastModified();
      return diff > 0 ? +1 : diff < 0 ? -1 : 0;
    }
  };


  /**
   * The directory where the logs and summary are created
   */
  private final File _directory;

  private Date _date = null;

  private String _group = null;

  private Long _groupId = null;

  /** The final data structure - group id or name, then ticket ID */
  private Map<String, List<TicketSummary>> tickets = null;

  public DailySummary(XLoggerAdaptor xlogger) {
    this._directory = xlogger.getDirectory();
    this._date = new Date();
  }

  public DailySummary(File directory) {
    this._directory = directory;
    this._date = new Date();
  }

  public void setDate(Date date) {
    this._date = date;
  }

  public void setDate(String date) throws ParseException {
    this._date = ISO8601.parseAuto(date);
  }

  public void setGroup(String group) {
    _group = group;
  }

  public void setGroup(Long group) {
    _groupId = group;
  }

  /**
   * Check for summary that is empty.
   *
   * @return    true only if the summary has been built and is empty
   */
  public boolean isEmpty() {
    // Before build() the tickets map is null, so this returns false even though there is no data.
    if (tickets != null && tickets.isEmpty()) return true;
    return false;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("summary", true);
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this._date.getTime()));
    // build() must run first, or tickets is null here. Group order follows a HashMap and is
    // unspecified.
    for (Map.Entry<String, List<TicketSummary>> e : this.tickets.entrySet()) {
      xml.openElement("group", true);
      // Each list is created only when a ticket is added to it, so it is never empty. The group
      // attributes come from the earliest ticket.
      TicketSummary first = e.getValue().get(0);
      if (first.getGroupId() != null) xml.attribute("id", first.getGroupId());
      if (first.getGroupName() != null) xml.attribute("name", first.getGroupName());
      for (TicketSummary ticket : e.getValue()) {
        ticket.toXML(xml);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  public void build() throws XLogException{
    // ensure that the last log is rolled over
    XLoggerAdaptor.ensureRollover();
    this.tickets =  build(this._directory, this._date, _groupId, _group);
  }

  public File getSummaryFile() {
    String iso = ISO8601.CALENDAR_DATE.format(this._date.getTime());
    return getSummaryFile(this._directory, iso);
  }

  public void save() throws IOException {
    save(false);
  }

  public void save(boolean overwrite) throws IOException {
    // Configure log file
    File summary = getSummaryFile();
    // An existing summary is kept unless overwrite is true.
    if (!summary.exists() || overwrite) {
      FileOutputStream os = null;
      try {
        os = new FileOutputStream(summary);
        OutputStreamWriter w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        XMLWriter xml = new XMLWriterImpl(w, true);
        toXML(xml);
        xml.flush();
      } finally {
        // Closing in finally releases the file even when toXML throws.
        if (os != null) os.close();
      }
    }
  }

// static helpers
//------------------------------------------------------------------------------------------------------

  public static File getSummaryFile(File directory, String date) {
    // The name pattern is "summary-" + date + ".xml" in the log directory.
    File summary = new File(directory, new StringBuilder("summary-").append(date).append(".xml").toString());
    return summary;
  }

  private static Map<String, List<TicketSummary>> build(File directory, Date date, Long id, String group) throws XLogException {
    // Get the files for this specified date
    DailyLogFileFilter filter = new DailyLogFileFilter(date, ".xlog");
    File[] xlogs = directory.listFiles(filter);
    // listFiles returns null when the directory is missing or cannot be read.
    if (xlogs == null) throw new IllegalStateException("Unable to list file in log directory!");

    // Sort the files old to new
    Arrays.sort(xlogs, FILE_AGE);

    // collect the information
    SummaryCollector collector = id != null ? new SummaryCollector(id) : new SummaryCollector(group);

    // Start the parsing for all files
    try {

      // initialise the SAX parser
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // With namespaces off, localName may be empty, so the handler also tests qName.
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      SAXParser parser = factory.newSAXParser();
      for (File xlog : xlogs) {
        XLogs.parse(xlog, parser, collector);
      }
    } catch (SAXException ex) {
      LOGGER.error("unable to generate log summary", ex);
      throw new XLogException(ex);
    } catch (ParserConfigurationException ex) {
      LOGGER.error("unable to generate log summary", ex);
      throw new XLogException(ex);
    } catch (IOException ex) {
      LOGGER.error("unable to generate log summary", ex);
      throw new XLogException(ex);
    }

    return collector.getData();

  }

  /**
   *
   * This handler is used to collect the summary data.
   */
  private static class SummaryCollector extends DefaultHandler {

    /**
     * If true, the summary collects by group ID
     */
    private final boolean _isGroupID;

    private boolean inError = false;
    private String currentTicketID = null;

    /**
     * If non null, select only messages for this group ID or name (but not both, therefore
     * you need to know what mode it is in.
     */
    private final String _group;

    /**
     * The data collected split by groups and then tickets
     */
    private final Map<String, List<TicketSummary>> data = new HashMap<String, List<TicketSummary>>();

    /**
     * A lookup table for tickets
     */
    private final Map<String, TicketSummary> tickets = new HashMap<String, TicketSummary>();

    /**
     * Setup the collector.
     *
     * It will be possible to obtain two sets of summaries - one for all groups (this is)
     * the default, or by the group name
     *
     * @param group    The group name. If null, all groups are collected.
     */
    public SummaryCollector(String group) {
      this._group = group;
      this._isGroupID = false;
    }

    /**
     * Setup the collector.
     *
     * @param group    The group ID. If null, all groups are collected.
     */
    public SummaryCollector(Long group) {
      this._group = group != null ? group.toString() : null;
      this._isGroupID = true;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      if ("event".equals(localName) || "event".equals(qName)) {
        // Selected only for this group?
        String level = attributes.getValue("level");
        String groupName = attributes.getValue("group");
        String groupId = attributes.getValue("groupid");
        String ticket = attributes.getValue("ticket");
        String timestamp = attributes.getValue("timestamp");
        String type = attributes.getValue("type");
        String group = this._isGroupID? groupId : groupName;

        // ignore events with missing ticket or timestamp
        if (ticket == null || timestamp == null) return;

        // null group goes to 0
        if (group == null) group = "0";

        // exclude events that don't match the selected group
        if (this._group == null || group.equals(this._group)) {
          // Tickets are keyed by ticket alone. Later events count toward the first summary even if
          // their group differs.
          TicketSummary summary = this.tickets.get(ticket);

          // Create ticket summary if needed
          if (summary == null) {

            // select (or create) the list grouped by group
            List<TicketSummary> list = data.get(group);
            if (list == null) {
              list = new ArrayList<TicketSummary>();
              data.put(group, list);
            }

            String title = attributes.getValue("title");
            if (title == null) title = new StringBuilder("[Untitled #").append(ticket).append("]").toString();

            // lookup ticket
            summary = new TicketSummary(ticket, Long.parseLong(timestamp), title, groupId, groupName);
            this.tickets.put(ticket, summary);
            list.add(summary);

            // re-sort
            Collections.sort(list);
          }

          // increment count
          if ("INFO".equals(level)) {
            summary.infos++;
          } else if ("WARN".equals(level)){
            summary.warnings++;
          } else if ("ERROR".equals(level)){
            summary.errors++;
            // This marks that failed jobs nested in this event should be netted off the error
            // count.
            this.inError = true;
          }

          // set the end date
          summary._ended = Long.parseLong(timestamp);
          if ("start".equals(type)) summary.startedToday = true;
          if ("complete".equals(type)) summary.endedToday = true;
        }

        // set the current ticket id
        // - this will remember the ticket id for the sub tasks associated with this ticket
        this.currentTicketID = ticket;
      } else if ("job".equals(localName) || "job".equals(qName)) {
        if (this.currentTicketID != null && this.inError && "FAIL".equals(attributes.getValue("type"))) {
          // A failed job within an error event decrements the errors count
          TicketSummary summary = this.tickets.get(this.currentTicketID);
          if (summary != null) {
            // Each FAIL job inside an error event removes one from the count.
            summary.errors--;
          }
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("event".equals(localName) || "event".equals(qName)) {
        // Cleared at the end of each event, so jobs outside an event are never counted.
        this.currentTicketID = null;
        this.inError = false;
      }
    }

    public Map<String, List<TicketSummary>> getData() {
      return this.data;
    }

  }
}
