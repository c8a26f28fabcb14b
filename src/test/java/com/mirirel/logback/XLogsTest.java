/*
 * Sends access events and general log events through the shipped logging configuration, then reads
 * them back with the log readers. The readers are the ticket log, the daily, overall and general
 * viewers, and the tracker. `configure` empties the log folder and loads that configuration once
 * for the class, and `restore` reloads the default afterwards. Some tests write general log files
 * and summaries by hand, so that paging across files, tracking by time and reading a truncated
 * summary can be checked with known contents.
 */
package com.mirirel.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirirel.TestSupport;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.logback.config.Location;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.stream.Stream;

import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Access events logged through the shipped logging configuration, then read back by
 * the log readers.
 */
public final class XLogsTest {

  @BeforeClass
  public static void configure() throws Exception {
    TestSupport.init();
    File logs = Location.getFolder();
    if (logs.exists()) {
      try (Stream<Path> paths = Files.walk(logs.toPath())) {
        // Reverse path order deletes files before the folders holding them, since a non-empty
        // folder cannot be deleted.
        paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
    // The tests assume this reload succeeded, so the class fails here rather than later on a
    // missing log.
    assertTrue(XLogConfigurator.reload("mirirel-logback.xml"));
  }

  @AfterClass
  public static void restore() {
    XLogConfigurator.reload("logback.xml");
  }

  @Test
  public void testAccessLogger() throws Exception {
    AccessEvent event = new AccessEvent("t40", "alice", "/ps/home", "a=1&password=secret");
    // A 404 is logged at WARN level and written with its reason phrase.
    event.setStatus(404);
    AccessLogger.track(event);

    File xlog = new File(AccessLogger.getInstance().getDirectory(), AccessLogger.getInstance().getLogFileName());
    String log = new String(Files.readAllBytes(xlog.toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("level=\"WARN\""));
    assertTrue(log, log.contains("ticket=\"t40\" username=\"alice\" title=\"alice\">"));
    // The query is written with the password value masked and the ampersand escaped as an XML
    // entity.
    assertTrue(log, log.contains("<access path=\"/ps/home\" query=\"a=1&amp;password=XXXX\" status=\"404 Not Found\"/>"));

    // An exception with its cause
    AccessLogger.getInstance().error(new AccessEvent("t40", "alice", "/ps/fail", null),
        new IllegalStateException("outer", new java.io.IOException("disk full")));
    // The file is read again after each call, and the assertions rely on the new entries already
    // being on disk.
    log = new String(Files.readAllBytes(xlog.toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("<cause class=\"java.io.IOException\" message=\"disk full\">"));

    // An exception without a message
    AccessLogger.getInstance().error(new AccessEvent("t40", "alice", "/ps/none", null), new IllegalStateException());
    log = new String(Files.readAllBytes(xlog.toPath()), StandardCharsets.UTF_8);
    // An exception without a message is written with an empty message attribute, not omitted.
    assertTrue(log, log.contains("<throwable class=\"java.lang.IllegalStateException\" message=\"\">"));
  }

  @Test
  public void testReadLogs() throws Exception {
    AccessLogger.track(new AccessEvent("t41", "bob", "/ps/a", null));
    AccessEvent failed = new AccessEvent("t41", "bob", "/ps/b", null);
    failed.setStatus(500);
    AccessLogger.track(failed);
    LoggerFactory.getLogger(XLogsTest.class).error("general t41", new IllegalStateException("boom"));

    String events = xml(new TicketLog(AccessLogger.getInstance(), "t41", null, null));
    // Splitting on "<event " gives one part more than there are events. The two access events of
    // the ticket count, and the general log error does not.
    assertEquals(events, 2, events.split("<event ").length - 1);
    assertTrue(events, events.contains("level=\"ERROR\"") && events.contains("path=\"/ps/b\""));

    DailySummary summary = new DailySummary(AccessLogger.getInstance());
    summary.build();
    String daily = xml(summary);
    // The event without a set status counts as info and the 500 counts as error, giving 1, 0 and
    // 1.
    assertTrue(daily, daily.contains("id=\"t41\" title=\"bob\" infos=\"1\" warnings=\"0\" errors=\"1\""));

    GeneralLogViewer viewer = new GeneralLogViewer();
    // Today's date is used because the general log error above was written just now.
    viewer.setDate(new Date());
    viewer.build();
    String general = xml(viewer);
    assertTrue(general, general.contains("level=\"ERROR\" logger=\"" + XLogsTest.class.getName() + "\" message=\"general t41\""));
    assertTrue(general, general.contains("java.lang.IllegalStateException: boom"));
  }

  @Test
  public void testGeneralLogsOfSeveralFiles() throws Exception {
    // Paging goes across the files of one day: 400 events, then 601
    Date paged = new GregorianCalendar(2020, Calendar.JANUARY, 15, 10, 0).getTime();
    // Events 1 to 400 go in the first file and 401 to 1001 in the second, 1001 in all. Page 1 must
    // show 1000 events with more="true", and page 2 the remaining event 1001.
    writeGeneralLog(paged, 0, 1, 400);
    writeGeneralLog(paged, 1, 401, 601);
    GeneralLogViewer viewer = new GeneralLogViewer();
    viewer.setDate(paged);
    viewer.build();
    String page1 = xml(viewer);
    assertEquals(1000, page1.split("<event ").length - 1);
    assertTrue(page1, page1.contains("more=\"true\""));
    viewer = new GeneralLogViewer();
    viewer.setDate(paged);
    viewer.setPage(2);
    viewer.build();
    String page2 = xml(viewer);
    assertEquals(page2, 1, page2.split("<event ").length - 1);
    assertTrue(page2, page2.contains("message=\"event 1001\""));

    // Tracking event 10 of the first file: the next file does not push it out
    Date tracked = new GregorianCalendar(2020, Calendar.JANUARY, 16, 10, 0).getTime();
    writeGeneralLog(tracked, 0, 1, 60);
    writeGeneralLog(tracked, 1, 61, 50);
    GeneralLogTracker tracker = new GeneralLogTracker();
    // Events are numbered in seconds after the start time, so adding 10000 ms points exactly at
    // event 10 of the first file.
    tracker.setDate(new Date(tracked.getTime() + 10000));
    tracker.build();
    String events = xml(tracker);
    assertTrue(events, events.contains("message=\"event 10\""));
  }

  @Test
  public void testOverallSummaryAfterTruncatedSummary() throws Exception {
    File dir = AccessLogger.getInstance().getDirectory();
    // The first summary is cut off with its tags left open, and the overall summary must still
    // list both days.
    String[] summaries = {"<summary date=\"2020-01-01\"><group id=\"7\"><ticket id=\"a\"/>",
        "<summary date=\"2020-01-02\"><group id=\"7\"><ticket id=\"b\"/></group></summary>"};
    for (int i = 0; i < 2; i++) {
      String day = "2020-01-0" + (i + 1);
      // Each day gets an empty access log beside its summary file.
      Files.write(new File(dir, "access-" + day + ".0.xlog").toPath(), new byte[0]);
      File summary = DailySummary.getSummaryFile(dir, day);
      Files.write(summary.toPath(), summaries[i].getBytes(StandardCharsets.UTF_8));
      // The modification times are 1e9 and 2e9 ms, so the second summary is the newer one.
      assertTrue(summary.setLastModified(1000000000L * (i + 1)));
    }
    OverallSummary overall = new OverallSummary(AccessLogger.getInstance());
    overall.build();
    String out = xml(overall);
    String count = XPathFactory.newInstance().newXPath().evaluate(
        "count(/root/summary[@date='2020-01-01' or @date='2020-01-02'])", new InputSource(new StringReader(out)));
    assertEquals(out, "2", count);
  }

  /** Writes general-[day].[index].log with the events numbered first to first+count-1, a second apart. */
  private static void writeGeneralLog(Date day, int index, int first, int count) throws Exception {
    StringBuilder log = new StringBuilder();
    for (int n = first; n < first + count; n++) {
      // The first 19 characters of the formatted time are kept, to which ".000" adds the
      // milliseconds; events are n seconds after the start time.
      log.append(ISO8601.DATETIME.format(day.getTime() + n * 1000L).substring(0, 19));
      log.append(".000 [main] INFO  com.mirirel.logback.XLogsTest - event ").append(n).append('\n');
    }
    File folder = GeneralLogs.getFolder();
    String name = "general-" + ISO8601.CALENDAR_DATE.format(day.getTime()) + "." + index + ".log";
    Files.write(new File(folder, name).toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String xml(XMLWritable writable) throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    writable.toXML(xml);
    // The string writer is flushed before `toString`, so it holds the complete output.
    xml.flush();
    return xml.toString();
  }

}
