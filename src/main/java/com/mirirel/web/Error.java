package com.mirirel.web;

import com.mirirel.utils.RuleUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * A representation of a fatal error.
 *
 * <p>It is typically created by web components in case of a fatal error, and will be picked
 *  up by the template engine if present.
 *
 * <p>It should only be needed for transactions that involve a template. For transactions
 *  that do not involve a template, HttpServletResponse.sendError() is enough.
 *
 */
@SuppressWarnings("serial")
public final class Error {

  private final Date _date;

  private Exception _exception = null;

  private String _message = null;

  private String _data = null;

  /**
   * The exception must not be null. The message stays null when the exception has none, and then
   * no message element is written.
   */
  public Error(Exception ex) {
    this._exception = ex;
    this._message = ex.getMessage();
    this._date = new Date();
  }

  public Error(String message, String data) {
    this._message = message;
    this._data = data;
    this._date = new Date();
  }

  public void setData(String data) {
    this._data = data;
  }

  public void setErrorMessage(String message) {
    this._message = message;
  }

  public Exception getException() {
    return this._exception;
  }

  // TODO: Consider using XMLWriter (this won't produce escaped XML)
  public String toXML() {
    String err = "<error>\n";
    if (this._data != null) {
      String data = this._data;
      // A leading XML declaration is stripped because the data is embedded inside the error
      // element, where a declaration cannot appear. The data is inserted as is, so it must already
      // be well-formed markup.
      if (data.startsWith("<?xml")) {
        int i = data.indexOf("?>");
        if (i != -1) data = data.substring(i+2);
      }
      err += "<data>" + data + "</data>\n";
    }
    if (this._exception != null) {
      StringWriter sw = new StringWriter();
      this._exception.printStackTrace(new PrintWriter(sw));
      err += "<stacktrace>" + RuleUtils.makeXMLSafe(sw.toString()) + "</stacktrace>\n";
    }
    if (this._message != null) {
      err += "<message>" + RuleUtils.makeXMLSafe(this._message) + "</message>\n";
    }
    // The date uses Date.toString, so its format follows the default locale and time zone.
    err += "<date>" + this._date + "</date>\n";
    err += "</error>";
    return err;
  }

  public String toHTML() {
    String html = "<div class=\"error\">";
    html += "<h2>Error</h2>";
    html += "<p>" + this._date + "</p>";
    if (this._message != null) html += "<p>" + RuleUtils.makeXMLSafe(this._message) + "</p>";
    if (this._exception != null) {
      StringWriter sw = new StringWriter();
      this._exception.printStackTrace(new PrintWriter(sw));
      html += "<pre>" + RuleUtils.makeXMLSafe(sw.toString()) + "</pre>";
    }
    // Unlike toXML, the data is escaped here, so markup in it shows up as text.
    if (this._data != null) {
      html += "<p>The original data was:</p><pre>" + RuleUtils.makeXMLSafe(this._data) + "</pre>";
    }
    html += "</div>";
    return html;
  }

}
