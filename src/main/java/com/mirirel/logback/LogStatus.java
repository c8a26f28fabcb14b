package com.mirirel.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;

import com.mirirel.commons.util.ISO8601;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.LoggerFactory;

/**
 * Converts the current status of the logger into XML format.
 *
 * <p>A basic example of the XML generated:
 * <pre><code>
 * &lt;events datetime="2013-06-25 18:35:35"&gt;
 *   &lt;event datetime="2013-06-25 17:26:53" level="WARN"   origin="com.mirirel.content.xml.Services" message="..."/&gt;
 *   &lt;event datetime="2013-06-25 17:26:53" level="INFO"   origin="com.mirirel.content.xml.Services" message="..."/&gt;
 *   &lt;event datetime="2013-06-25 17:26:53" level="INFO"   origin="com.mirirel.content.xml.Services" message="..."/&gt;
 *   &lt;event datetime="2013-06-25 17:26:53" level="ERROR"  origin="com.mirirel.content.xml.Services" message="...">
 *     &lt;throwable&gt;...&lt;/throwable&gt;
 *   &lt;/event&gt;
 * &lt;/events&gt;
 * </code></pre>
 *
 * <p>By default, the XML generated uses the default namespace. On each <code>&lt;event&gt;</code>
 * element, the following set of attributes are used:
 *
 * <ul>
 *   <li><code>datetime</code> - the date and time of the source event;</li>
 *   <li><code>level</code> - the level of the source event (i.e. <code>INFO</code>,
 *   <code>WARN</code>, <code>ERROR</code> or <code>UNKNOWN</code>);</li>
 *   <li><code>origin</code> - the origin of the source event;</li>
 *   <li><code>message</code> - the message as passed to the logger;</li>
 *   <li>the <code>throwable</code> containing the stack trace; is optional.</li>
 * </ul>
 *
 * @see LoggerContext
 */
@Deprecated
public final class LogStatus implements XMLWritable {

  /**
   * A list of the status as obtained from the logger manager.
   */
  private final List<Status> _list;

  /**
   * When this status was created.
   */
  private long _updated;

  /**
   * Create a new log status instance.
   *
   * @param list The list of status.
   */
  private LogStatus(List<Status> list) {
    // The list is kept as given. getInstance passes a copy, so later status messages do not change
    // this snapshot.
    this._list = list;
    // Records when the snapshot was taken, which toXML writes on the root element.
    this._updated = System.currentTimeMillis();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("events");
    xml.attribute("datetime", ISO8601.DATETIME.format(this._updated));
    // Process each status element
    for (Status status : this._list) {
      toXML(xml, status);
    }
    xml.closeElement();
  }

  private static void toXML(XMLWriter xml, Status status) throws IOException {
    xml.openElement("event");
    // The status date is a Long of milliseconds and is unboxed for formatting.
    xml.attribute("datetime", ISO8601.DATETIME.format(status.getDate().longValue()));
    xml.attribute("level", toLevelString(status));
    xml.attribute("origin", status.getOrigin().toString());
    xml.attribute("message", status.getMessage());
    // Only add the exception if there is one
    if (status.getThrowable() != null) {
      // The stack trace is only written for statuses that carry a throwable, so the throwable
      // element is optional.
      toXML(xml, status.getThrowable());
    }
    xml.closeElement();
  }

  private static void toXML(XMLWriter xml, Throwable t) throws IOException {
    StringWriter s = new StringWriter();
    PrintWriter printer = new PrintWriter(s);
    // The whole stack trace, including causes, is rendered to text so it can be written as a
    // single element value.
    t.printStackTrace(printer);
    xml.element("throwable", s.getBuffer().toString());
  }

  private static String toLevelString(Status status) {
    // The effective level may be higher than the status's own level when nested statuses are more
    // severe.
    int level = status.getEffectiveLevel();
    switch (level) {
    case Status.INFO: return "INFO";
    case Status.WARN: return "WARN";
    case Status.ERROR: return "ERROR";
    // Any level other than the three logback constants is reported as UNKNOWN rather than failing.
    default:
      return "UNKNOWN";
    }
  }

  /**
   * Returns the instance of log status created from the <code>slf4j</code> factory.
   *
   * @return the instance of the log status.
   *
   * @see LoggerContext
   */
  public static LogStatus getInstance() {
    // The cast only succeeds when slf4j is bound to logback. Any other binding throws
    // ClassCastException.
    LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
    StatusManager manager = context.getStatusManager();
    return new LogStatus(manager.getCopyOfStatusList());
  }

}
