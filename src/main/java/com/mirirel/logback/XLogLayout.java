package com.mirirel.logback;

import ch.qos.logback.classic.spi.ClassPackagingData;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.LayoutBase;
import ch.qos.logback.core.helpers.Transform;

import com.mirirel.commons.util.ISO8601;
import com.mirirel.commons.xml.XMLUtils;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Marker;

/**
 * A logging layout that will output log data as XML.
 *
 * <p>It relies on the {@link XLoggable} interface to generate the XML data need.
 *
 */
public final class XLogLayout extends LayoutBase<ILoggingEvent> {

  /**
   * The default amount of capacity in the buffer.
   */
  private static final int DEFAULT_SIZE = 256;

  /**
   * The upper limit for our internal buffer; above this, we re-alloc so that we don't
   *  retain the last memory we allocated.
   */
  private static final int UPPER_LIMIT = 2048;

  /**
   * Reused across calls to avoid allocating per event, and cleared at the start of each doLayout.
   */
  private StringBuilder _buffer = new StringBuilder(DEFAULT_SIZE);

  /**
   * If true, the XML output will include location information.
   */
  private boolean _location = false;

  /**
   * If Mapped Diagnostic Context (MDC) should be output.
   *
   * <p>MDC are the contextual values that can be carried with the logging events generated
   * using the same handler.
   */
  private boolean _properties = false;

  /**
   * If set to true, will include information about the location where the logging event
   * occurred.
   *
   * @param flag The flag to set.
   */
  public void setLocationInfo(boolean flag) {
    this._location = flag;
  }

  /**
   * @return <code>true</code> if location information will be output.
   */
  public boolean getLocationInfo() {
    return this._location;
  }

  /**
   * If set to true, the XML layout will include also the properties of the logging event
   * in its output.
   *
   * @param flag The flag to set.
   */
  public void setProperties(boolean flag) {
    this._properties = flag;
  }

  /**
   * @return <code>true</code> if properties will be output.
   */
  public boolean getProperties() {
    return this._properties;
  }

  @Override
  public String doLayout(ILoggingEvent event) {
    // Reset buffer
    if (this._buffer.capacity() > UPPER_LIMIT) {
      // After a 5000-character event the capacity exceeds 2048, so a fresh 256-character builder
      // replaces it rather than keeping the large one.
      this._buffer = new StringBuilder(DEFAULT_SIZE);
    } else {
      this._buffer.setLength(0);
    }

    // Special logging line
    Marker marker = event.getMarker();
    // Comment events bypass the buffer and are written as an XML comment holding the raw message.
    if (marker != null && marker.contains("comment")) {
      return new StringBuilder("<!-- ").append(String.valueOf(event.getFormattedMessage()).replaceAll("-(?=-)", "- ")).append(" -->\n").toString();
    }
    if (marker != null && marker.contains("silent")) {
      // Silent events write nothing; ensureRollover uses them to push an event through the
      // appender without adding content.
      return "";
    }

    this._buffer.append("<event");
    this._buffer.append(" logger=\"").append(event.getLoggerName()).append('"');
    // timestamp holds epoch milliseconds; datetime holds the same instant in ISO 8601.
    this._buffer.append(" timestamp=\"").append(event.getTimeStamp()).append('"');
    this._buffer.append(" datetime=\"").append(ISO8601.format(event.getTimeStamp(), ISO8601.DATETIME)).append('"');
    this._buffer.append(" level=\"").append(event.getLevel()).append('"');
    this._buffer.append(" thread=\"").append(event.getThreadName()).append('"');
    if (marker != null) {
      attribute(this._buffer, "marker", marker.getName());
    }

    Object[] arguments = event.getArgumentArray();

    try {
      // Generate the content inside the <event> element
      if (arguments != null && arguments.length == 1 && arguments[0] instanceof XLoggable) {
        XLoggable xlog = (XLoggable)arguments[0];
        // Ticket data
        attribute(this._buffer, "ticket", xlog.getTicket());
        if (xlog.getType() == XLoggable.TYPE.START) {
          attribute(this._buffer, "type", "start");
        } else if (xlog.getType() == XLoggable.TYPE.END) {
          // END is written as "complete", the value TicketFilter treats as the end of a ticket.
          attribute(this._buffer, "type", "complete");
        }
        if (xlog.getGroupID() != null) {
          attribute(this._buffer, "groupid", xlog.getGroupID().toString());
        }
        if (xlog.getGroup() != null) {
          attribute(this._buffer, "group", xlog.getGroup());
        }
        if (xlog.getUser() != null) {
          attribute(this._buffer, "username", xlog.getUser());
        }
        if (xlog.getTitle() != null) {
          attribute(this._buffer, "title", xlog.getTitle());
        }
        // The start tag is closed only after all attributes, since the loggable writes child
        // content next.
        this._buffer.append(">\n");
        // Event details
        xlog.toXMLLog(this._buffer);
      } else {
        this._buffer.append(">\n");
        String message = event.getFormattedMessage();
        // Messages whose first non-whitespace character is '<' are written unescaped, as markup.
        if (message != null && isXML(message)) {
          // If it looks like XML, we won't escape it
          this._buffer.append(message);
        } else {
          // This is not XML, we'll generate a dummy event message
          this._buffer.append("  <message><![CDATA[");
          // Escapes any "]]>" inside the message so the CDATA section cannot end early.
          Transform.appendEscapingCDATA(this._buffer, event.getFormattedMessage());
          this._buffer.append("]]></message>\n");
        }
      }
    } catch (IOException ex) {
      // This should not happen as we are writing a string
      this._buffer.append("Unable to write message: ").append(ex.getMessage());
    }

    // Exception
    IThrowableProxy throwableProxy = event.getThrowableProxy();
    if (throwableProxy != null) {
      toXML(this._buffer, throwableProxy, true);
    }

    // Location
    if (this._location) {
      StackTraceElement[] callerDataArray = event.getCallerData();
      if (callerDataArray != null && callerDataArray.length > 0) {
        // Index 0 is the immediate caller of the logging method.
        StackTraceElement immediateCallerData = callerDataArray[0];
        this._buffer.append("  <locationInfo");
        this._buffer.append(" class=\"").append(immediateCallerData.getClassName()).append('"');
        this._buffer.append(" method=\"").append(Transform.escapeTags(immediateCallerData.getMethodName())).append('"');
        this._buffer.append(" file=\"").append(immediateCallerData.getFileName()).append('"');
        this._buffer.append(" line=\"").append(immediateCallerData.getLineNumber()).append('"');
        this._buffer.append("/>\n");
      }
    }

    // Properties (MDC)
    if (getProperties()) {
      Map<String,String> properties = event.getMDCPropertyMap();
      if (properties != null && !properties.isEmpty()) {
        this._buffer.append("  <properties>");
        for (Map.Entry<String, String> property : properties.entrySet()) {
          this._buffer.append("\n    <data");
          this._buffer.append(" name='").append(Transform.escapeTags(property.getKey())).append("'");
          this._buffer.append(" value='").append(Transform.escapeTags(property.getValue())).append("'");
          this._buffer.append("/>");
        }
        this._buffer.append("\n  </properties>");
      }
    }

    // </event>
    this._buffer.append("</event>\n");

    return this._buffer.toString();
  }

  private static void toXML(StringBuilder xml, IThrowableProxy proxy, boolean isOriginal) {
    StackTraceElementProxy[] steps = proxy.getStackTraceElementProxyArray();

    String element = isOriginal? "throwable" : "cause";
    xml.append('<').append(element);

    attribute(xml, "class", proxy.getClassName());
    String message = proxy.getMessage();
    attribute(xml, "message", message);

    xml.append('>');
    for (StackTraceElementProxy step : steps) {
      xml.append("<step");

      ClassPackagingData packaging = step.getClassPackagingData();
      if (packaging != null) {
        String location = packaging.getCodeLocation();
        if (location != null) {
          attribute(xml, "location", location);
        }
        String version = packaging.getVersion();
        if (version != null) {
          attribute(xml, "version", version);
        }
      }

      xml.append('>');

      // Write text
      String text = step.toString();
      xml.append(XMLUtils.escapeText(text));

      // Stop once the servlet API is reached
      if (text.indexOf("javax.servlet") != -1) {
        xml.append("...</step>");
        break;
      } else {
        xml.append("</step>");
      }
    }
    IThrowableProxy cause = proxy.getCause();
    if (cause != null) {
      toXML(xml, cause, false);
    }

    xml.append('<').append('/').append(isOriginal? "throwable" : "cause").append('>');
  }

  /**
   * Output an attribute in XML.
   *
   * @param xml   The XML being built.
   * @param name  The name of the attribute
   * @param value The value of the attribute.
   */
  private static void attribute(StringBuilder xml, String name, String value) {
    // The value is escaped, but the name is written as given.
    xml.append(' ').append(name).append('=');
    xml.append('"').append(XMLUtils.escapeAttValue(value)).append('"');
  }

  @Override
  public String getContentType() {
    return "application/xml";
  }

  private static boolean isXML(String message) {
    for (int i = 0; i < message.length(); i++) {
      char c = message.charAt(i);
      // "  <a/>" returns true, "x <a>" returns false, and an empty or all-whitespace message
      // returns false.
      if (c == '<') return true;
      if (c != ' ' && c != '\n' && c != '\t') {
        return false;
      }
    }
    return false;
  }

}
