/*
 * Mutable holder for document properties such as size, timestamps, media type and workflow fields,
 * filled in by resolvers and written out as one XML element. toXML adds a child element only for
 * each value that is set, in a fixed order, with dates in ISO 8601 date-time form.
 */
package com.mirirel.document;

import com.mirirel.commons.util.ISO8601;

import java.util.Date;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

public final class DocumentMetadata {

  /**
   * -1 means the size is unknown; toXML writes size only when it is zero or more.
   */
  private long   _size            = -1;
  private Date   _lastModified    = null;
  private String _mimeType        = null;

  private String _description     = null;
  private String _url             = null;
  private Date   _dueDate         = null;
  private String _priority        = null;
  private String _assignedTo      = null;
  private Date   _statusChangedDate = null;

  public void setLastModified(Date lastModified) {
    this._lastModified = lastModified;
  }

  public void setSize(long size) {
    this._size = size;
  }

  public void setMimeType(String mimeType) {
    this._mimeType = mimeType;
  }

  public Date getDueDate() {
    return this._dueDate;
  }
  public void setDueDate(Date dueDate) {
    this._dueDate = dueDate;
  }
  public String getPriority() {
    return this._priority;
  }
  public void setPriority(String priority) {
    this._priority = priority;
  }
  public String getAssignedTo() {
    return this._assignedTo;
  }
  public void setAssignedTo(String assignedTo) {
    this._assignedTo = assignedTo;
  }
  public Date getStatusChangedDate() {
    return this._statusChangedDate;
  }
  public void setStatusChangedDate(Date statusChangedDate) {
    this._statusChangedDate = statusChangedDate;
  }

  public void setDescription(String description) {
    this._description = description;
  }

  public void setURL(String url) {
    this._url = url;
  }

  public String getURL() {
    return this._url;
  }
  public String getDescription() {
    return this._description;
  }
  public long getSize() {
    return this._size;
  }
  public Date getLastModified() {
    return this._lastModified;
  }
  public String getMimeType() {
    return this._mimeType;
  }

  public void toXML(StringBuilder xml) {
    toXML(xml, "metadata");
  }

  /**
   * Builds the element with its own writer and appends the finished text, so the caller's builder
   * receives one complete element. For example, only a media type gives a metadata element with a
   * single mediatype child.
   */
  public void toXML(StringBuilder xml, String elementName) {

    XMLStringWriter xw = new XMLStringWriter(XML.NamespaceAware.No);
    xw.openElement(elementName);

    if (this._lastModified != null) {
      xw.element("lastmodified", ISO8601.DATETIME.format(this._lastModified.getTime()));
    }
    if (this._size >= 0) {
      xw.element("size", String.valueOf(this._size));
    }

    if (this._description != null) {
      xw.element("description", this._description);
    }
    if (this._url != null) {
      xw.element("url", this._url);
    }
    if (this._mimeType != null) {
      xw.element("mediatype", this._mimeType);
    }
    if (this._dueDate != null) {
      xw.element("duedate", ISO8601.DATETIME.format(this._dueDate.getTime()));
    }
    if (this._priority != null) {
      xw.element("priority", this._priority);
    }
    // The assignee is nested as a fullname child inside assignedto, not written as a plain text
    // element.
    if (this._assignedTo != null) {
      xw.openElement("assignedto");
      xw.element("fullname", this._assignedTo);
      xw.closeElement();
    }
    if (this._statusChangedDate != null) {
      xw.element("statuschangeddate",
          ISO8601.DATETIME.format(this._statusChangedDate.getTime()));
    }
    xw.closeElement();

    xml.append(xw.toString());
  }

}
