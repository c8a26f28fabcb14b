package com.mirirel.logback;

import com.mirirel.commons.util.ISO8601;
import com.mirirel.utils.WrappingReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Produces an XML summary provides information about today's log (i.e. log-YYYYMMDD.0.xlog).
 *
 * <p>A simple example of the summary produced:
 *
 * <pre>
 * <code>&lt;summary&gt;
 *   &lt;group id="" start="yyyymmdd HH:mm" end="yyyymmdd HH:mm" status="OK|KO|N/A" rollover="yyyy-mm-dd"&gt;
 *     &lt;event class="class name" level="log level" count="number of events in xlog file"&gt;
 *       &lt;![CDATA[Text excerpt of th event]]&gt;
 *     &lt;/event&gt;
 *   &lt;/group&gt;;
 *   &lt;events status="OK|KO|N/A"&gt;
 * &lt;/summary&gt;</code>
 * </pre>
 */
public final class OverallSummary implements XMLWritable {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OverallSummary.class);

  /**
   * Sorts File objects by last modified time, oldest first.
   */
  private static final Comparator<File> FILE_AGE = new Comparator<File>() {
    @Override
    public int compare(File a, File b) {
      // Comparing the sign of the long difference avoids the truncation that casting it to int
      // could cause.
      long diff = a.lastModified() - b.lastModified();
      return (diff > 0) ? 1 : (diff < 0 ? -1 : 0);
    }
  };

  /**
   * Filters the summary files.
   */
  private static final FilenameFilter SUMMARY_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String name) {
      // Only names of the form summary*.xml are treated as summary files.
      if (name.startsWith("summary") && name.endsWith(".xml")) return true;
      return false;
    }
  };

  /**
   * Directory containing the summaries.
   */
  private final File _directory;

  /**
   * Ex: system.log
   */
  private final String _logFileName;

  /**
   * Optional group identifier.
   */
  private Long _group = null;

  /**
   * summary of current day's log
   */
  private DailySummary _today = null;

  /**
   * Create a new overall summary.
   *
   * @param xlogger The x-logger to use.
   */
  public OverallSummary(XLoggerAdaptor xlogger) {
    this._directory = xlogger.getDirectory();
    this._logFileName = xlogger.getLogFileName();
  }

  /**
   * Set the group.
   *
   * @param group The group to use for filtering.
   */
  public void setGroup(Long group) {
    this._group = group;
  }

  /**
   * @return the group for this summary.
   */
  public Long getGroup() {
    return this._group;
  }

  /**
   * Build an overall summary by firstly ensuring all outstanding logs are rolled over and then
   * generating the summary files that are missing (if any).
   *
   * <p>The summary for today is NOT saved. But this method will create a daily summary for
   * each past day if it does not exist yet.
   *
   * @throws XLogException should the summary for a past day failed to be created.
   */
  public void build() throws XLogException {

    // Ensure any old log file have been rolled over
    XLoggerAdaptor.ensureRollover();

    // Flag any missing summary
    List<String> dates = new ArrayList<String>();
    String today = ISO8601.today();
    String[] logFiles = this._directory.list();
    // File.list returns null when the path is not a readable directory.
    if (logFiles == null)
      throw new IllegalStateException("Unable to list files in log directory!");
    // Scan the log files available
    for (String name : logFiles) {
      // they have the form log-YYYYMMDD.0.xlog
      if (name.endsWith(".xlog") && name.indexOf('-') > 0) {
        // For a name such as log-20130625.0.xlog this yields 20130625. Several files for the same
        // day give one date.
        String date = name.substring(name.indexOf('-') + 1, name.indexOf('.'));
        // Today is skipped because its log may still receive events. Its summary is built below
        // but not saved.
        if (!dates.contains(date) && !today.equals(date)) {
          dates.add(date);
        }
      }
    }

    // Build the missing daily summaries (does not do the current day)
    for (String date : dates) {
      File f = DailySummary.getSummaryFile(this._directory, date);
      // Summaries that already exist are never regenerated.
      if (!f.exists()) {
        LOGGER.info("Generating daily summary for {} in {}", date, this._directory.getName());
        DailySummary daily = new DailySummary(this._directory);
        try {
          daily.setDate(ISO8601.parseAuto(date));
          daily.build();
          daily.save();
        } catch (ParseException ex) {
          throw new XLogException(ex);
        } catch (IOException ex) {
          throw new XLogException("Unable to save the summary for "+date, ex);
        }
      }
    }

    // Also create the daily summary for today
    DailySummary todays = new DailySummary(this._directory);
    // The group only filters today's summary. Past summaries are saved unfiltered and filtered at
    // output by GroupFilter.
    todays.setGroup(this._group);
    todays.build();

    // toXML reads _today, so build must run first.
    this._today = todays;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {

    xml.openElement("root", true);

    // Scan the summary files
    File[] summaries = this._directory.listFiles(SUMMARY_FILTER);
    if (summaries == null)
      throw new IllegalStateException("Unable to list file in log directory!");
    // Oldest first, by last-modified time rather than by name.
    Arrays.sort(summaries, FILE_AGE);

    // Filters the past summaries by group
    GroupFilter collector = new GroupFilter(xml, this._group);
    try {

      // Produce the summary of today (built in build method and not saved)
      if (!this._today.isEmpty())
        this._today.toXML(xml);

      // Parse each past summary with the group filter
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Namespace-unaware parsing makes qName the plain element name that GroupFilter matches on.
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      // External entities are not resolved while parsing summary files.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();

      // Produce past summaries oldest first
      for (File summary : summaries) {

        // Check if the matching xlog file exists yet.
        int dash = summary.getName().indexOf('-');
        // For a name such as summary-20130625.xml, the date is the text between the first dash and
        // the first dot.
        String date = summary.getName().substring(dash + 1, summary.getName().indexOf('.'));
        // String.replace changes every dot, so with system.log this gives system-20130625.0.log.
        String logName = this._logFileName.replace(".", "-"+date+".0.");
        File xlog = new File(this._directory, logName);
        if (xlog.exists()) {
          parse(summary, parser, collector);
        } else {
          LOGGER.debug("Deleting summary log file {} as log file {} does not exist", summary.getName(), xlog.getName());
          // Deleting a summary whose log is gone keeps summaries in step with the remaining log
          // files.
          if (!summary.delete())
            LOGGER.warn("Failed to delete summary log file {}", summary.getName());
        }
      }
    } catch (SAXException ex) {
      // Parser errors are logged, and the root element is still closed below.
      LOGGER.error("unable to generate log summary", ex);
    } catch (ParserConfigurationException ex) {
      LOGGER.error("unable to generate log summary", ex);
    }

    xml.closeElement();
  }

  private static void parse(File xlog, SAXParser parser, DefaultHandler handler) throws IOException {
    FileInputStream in = null;
    try {
      in = new FileInputStream(xlog);
      // The file content is wrapped in an events element before it reaches the parser.
      Reader reader = new WrappingReader(new InputStreamReader(in, StandardCharsets.UTF_8), "<events>", "</events>");
      InputSource source = new InputSource(reader);
      parser.parse(source, handler);
    } catch (SAXException ex) {
      // A parse error in one summary is logged, and the remaining summaries are still processed.
      LOGGER.error("unable to generate log summary", ex);
      try {
        handler.endDocument();
      } catch (SAXException e) {
        LOGGER.error("unable to generate log summary", e);
      }
    } finally {
      if (in != null) in.close();
    }
  }

  /**
   * An implementation of <code>ContentHandler</code> from SAX.
   */
  private static class GroupFilter extends DefaultHandler {

    /**
     * Null means every group is copied.
     */
    private final String _group;
    private final XMLWriter _xml;

    private String date;
    private Deque<String> elements = new ArrayDeque<String>();
    private boolean include;
    private boolean inSummary;

    public GroupFilter(XMLWriter xml, Long group) {
      this._xml = xml;
      // Converted to a string so it can be compared directly with the id attribute.
      this._group = group != null? group.toString() : null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      try {
        if ("summary".equals(qName)) {
          // The date is remembered, but summary is only written once a matching group appears. A
          // summary with no matching group produces no output.
          this.date = attributes.getValue("date");
        } else if ("group".equals(qName)) {
          // A null filter matches every group, including groups without an id attribute.
          if (this._group == null || this._group.equals(attributes.getValue("id"))) {
            include = true;
            // The summary wrapper is opened once for the first matching group.
            if (!inSummary) {
              this._xml.openElement("summary", true);
              this._xml.attribute("date", this.date);
              inSummary = true;
            }
          }
        }
        // include covers the matching group element itself and all of its descendants.
        if (include) {
          this._xml.openElement(qName, true);
          for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            this._xml.attribute(name, value);
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
      // Pushed even when the element is not copied, so the stack stays in step with endElement.
      this.elements.push(qName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // Deque.remove takes the head, which is the element pushed last, so this works as a pop.
      this.elements.remove();
      try {
        if (include) {
          this._xml.closeElement();
        }
        if ("group".equals(qName)) {
          // Reset at each group end, so content between groups is not copied.
          include = false;
        } else if (inSummary && "summary".equals(qName)) {
          this._xml.closeElement();
          inSummary = false;
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void endDocument() throws SAXException {
      // Closes any elements still open, so the next summary starts from a clean state.
      while (!this.elements.isEmpty()) {
        endElement(null, null, this.elements.peek());
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      String element = this.elements.peek();
      // Text directly inside group is skipped, while text inside its child elements is copied.
      // peek returns null outside any element.
      if (include && !"group".equals(element)) {
        try {
          this._xml.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Error while filtering log content", ex);
        }
      }
    }

  }

}
