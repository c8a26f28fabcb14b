package com.mirirel.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirirel.TestSupport;
import com.mirirel.logback.config.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.slf4j.LoggerFactory;

/**
 * J40 and J41: access events logged through the shipped logging configuration, then read back by
 * the log readers.
 */
public final class XLogsTest {

  @BeforeClass
  public static void configure() throws Exception {
    TestSupport.init();
    File logs = Location.getFolder();
    if (logs.exists()) {
      try (Stream<Path> paths = Files.walk(logs.toPath())) {
        paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
    assertTrue(XLogConfigurator.reload("mirirel-logback.xml"));
  }

  @AfterClass
  public static void restore() {
    XLogConfigurator.reload("logback.xml");
  }

  @Test
  public void testAccessLogger() throws Exception {
    AccessEvent event = new AccessEvent("t40", "alice", "/ps/home", "a=1&password=secret");
    event.setStatus(404);
    AccessLogger.track(event);

    File xlog = new File(AccessLogger.getInstance().getDirectory(), AccessLogger.getInstance().getLogFileName());
    String log = new String(Files.readAllBytes(xlog.toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("level=\"WARN\""));
    assertTrue(log, log.contains("ticket=\"t40\" username=\"alice\" title=\"alice\">"));
    assertTrue(log, log.contains("<access path=\"/ps/home\" query=\"a=1&amp;password=XXXX\" status=\"404 Not Found\"/>"));

    // An exception with its cause
    AccessLogger.getInstance().error(new AccessEvent("t40", "alice", "/ps/fail", null),
        new IllegalStateException("outer", new java.io.IOException("disk full")));
    log = new String(Files.readAllBytes(xlog.toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("<cause class=\"java.io.IOException\" message=\"disk full\">"));
  }

  @Test
  public void testReadLogs() throws Exception {
    AccessLogger.track(new AccessEvent("t41", "bob", "/ps/a", null));
    AccessEvent failed = new AccessEvent("t41", "bob", "/ps/b", null);
    failed.setStatus(500);
    AccessLogger.track(failed);
    LoggerFactory.getLogger(XLogsTest.class).error("general t41", new IllegalStateException("boom"));

    String events = xml(new TicketLog(AccessLogger.getInstance(), "t41", null, null));
    assertEquals(events, 2, events.split("<event ").length - 1);
    assertTrue(events, events.contains("level=\"ERROR\"") && events.contains("path=\"/ps/b\""));

    DailySummary summary = new DailySummary(AccessLogger.getInstance());
    summary.build();
    String daily = xml(summary);
    assertTrue(daily, daily.contains("id=\"t41\" title=\"bob\" infos=\"1\" warnings=\"0\" errors=\"1\""));

    GeneralLogViewer viewer = new GeneralLogViewer();
    viewer.setDate(new Date());
    viewer.build();
    String general = xml(viewer);
    assertTrue(general, general.contains("level=\"ERROR\" logger=\"" + XLogsTest.class.getName() + "\" message=\"general t41\""));
    assertTrue(general, general.contains("java.lang.IllegalStateException: boom"));
  }

  private static String xml(XMLWritable writable) throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    writable.toXML(xml);
    xml.flush();
    return xml.toString();
  }

}
