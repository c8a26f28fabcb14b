package com.mirirel.logback;

import com.mirirel.commons.http.HttpStatus;
import com.mirirel.commons.xml.XMLUtils;
import com.mirirel.db.Group;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Represents an event in an access log. 
 *
 */
public final class AccessEvent implements XLoggable {

  /** The session this event relates to */
  private final String _session;
  
  /** The user this event relates to */
  private final String _username;
  
  /** The identifier of the group for this event */
  private Long _groupId = null;

  /** The group this event relates to */
  private String _group;

  /** The path for this event */
  private String _path;
  
  /** The query for this event */
  private String _query;

  /** The method code for this query */
  private String _method;

  /** The type path for this event */
  private String _type;
  
  /** The component path for this event */
  private String _component;

  /** The document information (if applicable) */
  private String _docpath = null;
  private String _doctitle = null;
  
  
  /** The http status code */
  private int _status = 200;
  
  /** The time in milliseconds */
  private Long _time = null;

  /**
   * Creates a new access event.
   * 
   * @param session The session this event relates to.
   * @param user    The user this event relates to.
   * @param path    The path info this event relates to.
   * @param query   The query this event relates to.
   */
  public AccessEvent(String session, String user, String path, String query) {
    _session  = session;
    _username = user;
    _path     = path;
    // The query is scrubbed once, on entry. Both toString and toXMLLog only ever see the masked
    // form.
    _query    = removePassword(query);
  }

  // read/write properties
  // --------------------------------------------------------------------------------------------

  /**
   * Sets the group for this event.
   *
   * @param group The group this event relates to.
   */
  public void setGroup(Group group) {
    // A null group leaves any group set earlier unchanged.
    if (group == null) return;
    _groupId = group.getId();
    _group   = group.getName();
  }

  public void setComponent(String type, String component) {
    _type = type;
    _component = component;
  }

  /**
   * Sets the status code for this event.
   * 
   * <p>Default is <code>200 OK</code>.
   * 
   * @param status The status code.
   */
  public void setStatus(int status) {
    _status = status;
  }

  /**
   * Sets the document info for this event.
   * 
   * @param path  The document path
   * @param title The document title
   */
  public void setDocDetails(String path, String title) {
    _docpath = path;
    _doctitle = title;
  }

  /**
   * Sets the time taken for this event.
   *
   * @param time The time in milliseconds.
   */
  public void setTime(Long time) {
    _time = time;
  }

  public int getStatus() {
    return _status;
  }

// implement XLoggable
// --------------------------------------------------------------------------------------------

  @Override
  public String getTicket() {
    return _session;
  }

  @Override
  public String getUser() {
    return _username;
  }

  @Override
  public Long getGroupID() {
    return _groupId;
  }

  @Override
  public String getGroup() {
    return _group;
  }

  @Override
  public String getTitle() {
    return _username;
  }

  @Override
  public TYPE getType() {
    return null;
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    out.append("[").append(this._username).append("] ");
    // The text form leaves out path, method and status. The type is printed only alongside a
    // component.
    if (this._component != null)
    out.append(this._type).append(':').append(this._component);
    if (this._group != null)
    out.append(" (").append(this._group).append(')');
    out.append(" - ");
    if (this._query != null)
    out.append(" Q=\"").append(this._query).append('"');
    if (this._docpath != null)
    out.append(" doc=\"").append(this._docpath).append('"');
    if (this._doctitle != null)
    out.append(" title=\"").append(this._doctitle).append('"');
    if (this._time != null)
    out.append(" in ").append(this._time).append("ms");
    return out.toString();
  }

  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    xml.append("<access");
    if (this._component != null) {
      // The type is written only when a component is set. A type given with a null component is
      // dropped.
      xml.append(" type=\"").append(XMLUtils.escapeAttValue(this._type)).append('"');
      xml.append(" component=\"").append(XMLUtils.escapeAttValue(this._component)).append('"');
    }
    if (this._path != null) {
      xml.append(" path=\"").append(XMLUtils.escapeAttValue(this._path)).append('"');
    }
    if (this._method != null) {
      xml.append(" method=\"").append(XMLUtils.escapeAttValue(this._method)).append('"');
    }
    if (this._query != null) {
      xml.append(" query=\"").append(XMLUtils.escapeAttValue(this._query)).append('"');
    }
    // Status is always written, even the default 200.
    xml.append(" status=\"").append(HttpStatus.toString(this._status)).append('"');
    if (this._docpath != null) {
      xml.append(" docpath=\"").append(XMLUtils.escapeAttValue(this._docpath)).append('"');
    }
    if (this._doctitle != null) {
      xml.append(" doctitle=\"").append(XMLUtils.escapeAttValue(this._doctitle)).append('"');
    }
    if (this._time != null) {
      xml.append(" time=\"").append(this._time.toString()).append('"');
    }
    // Each event ends with CRLF, so the log has one access element per line.
    xml.append("/>\r\n");
  }

// static helpers
// --------------------------------------------------------------------------------------------

  public static AccessEvent newInstance(HttpSession session, String user) {
    // Only the last four characters of the session id are used. An id shorter than four throws
    // StringIndexOutOfBoundsException. With no user and an id ending "9F2A", the ticket is
    // "anonymous-9F2A" and the title "anonymous #9F2A".
    String id = session != null ? session.getId().substring(session.getId().length() - 4) : "XXXX";
    String ticket = new StringBuilder(user != null ? user : "anonymous").append('-').append(id).toString();
    String title = user != null ? user: new StringBuilder("anonymous #").append(id).toString(); 
    // The title goes in as the user, so getUser and getTitle both return it.
    return new AccessEvent(ticket, title, null, null);
  }

  public static AccessEvent newInstance(HttpServletRequest request, String user) {
    // getSession(false) avoids creating a session just to log the access.
    HttpSession session = request.getSession(false);
    String id = session != null ? session.getId().substring(session.getId().length() - 4) : "XXXX";
    String ticket = new StringBuilder(user != null ? user : "anonymous").append('-').append(id).toString();
    String title = user != null ? user: new StringBuilder("anonymous #").append(id).toString(); 
    AccessEvent info = new AccessEvent(ticket, title, request.getPathInfo(), request.getQueryString());
    // Only this factory sets the method. Events built from a session have no method attribute.
    info._method = request.getMethod();
    return info;
  }

  protected static String removePassword(String query) {
    // Everything up to the next '&' is masked, e.g. "a=1&password=secret&b=2" becomes
    // "a=1&password=XXXX&b=2". The pattern is unanchored, so any parameter name ending in
    // "password" is masked too. A value must be at least one character to match.
    return query == null? null : query.replaceAll("password\\=[^&]+", "password=XXXX");
  }

}
