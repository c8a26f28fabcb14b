package com.mirirel.logback;

import java.io.IOException;

/**
 * Interface for classes wishing to be logged as XLoggers.
 *
 * <p>The {@link #getTicket()}, {@link #getGroupID()}, {@link #getGroup()}, and {@link #getType()}
 * methods are used to identify and connect related log events.
 *
 * <p>The {@link #toXMLLog(Appendable)} method is used to append the log event as XML.
 *
 */
public interface XLoggable {

  /**
   * The type of "event" that occurred.
   *
   */
  public enum TYPE {

    /** The feature associated with these logs has started. */
    START,

    /** The feature associated with these logs has ended. */
    END
  }

  /**
   * Append the content to be logged as XML in the log files.
   *
   * <p>This is called by the <code>XLogLayout</code> Logback layout.
   *
   * @param xml The builder to append the XML to.
   *
   * @throws IOException Should any error occur while appending.
   */
  void toXMLLog(Appendable xml) throws IOException;

  /**
   * Returns the ticket identifier to help connect related log events
   * and allow debugging in production.
   *
   * @return the ticket identifier helping to connect events together.
   */
  String getTicket();

  /**
   * Returns the group identifier for this event.
   *
   * @return The ID of the group associated with this event.
   */
  Long getGroupID();

  /**
   * Returns the name of the group associated with this event if any.
   *
   * @return the name of the group associated with this event.
   */
  String getGroup();

  /**
   * Return the username of the person that triggered this event.
   *
   * @return The username of the person that triggered the event or <code>null</code>.
   */
  String getUser();

  /**
   * Return the title for the log event.
   * @return The title of this event.
   */
  String getTitle();

  /**
   * Returns the type of event.
   *
   * @return the type of event.
   */
  TYPE getType();

}
