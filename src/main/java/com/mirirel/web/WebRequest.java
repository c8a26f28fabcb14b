package com.mirirel.web;

import com.mirirel.commons.http.HttpWebRequest;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.OpenDatabaseException;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Models the web request.
 *
 * <p>Note: this class is <i>not</i> thread safe.
 *
 */
public final class WebRequest extends HttpWebRequest {

  /**
   * Creates a new web request from servlet info.
   *
   * @param req The HTTP request.
   * @param res The HTTP response.
   */
  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    super(req, res);
  }

  // Helpers for standard Java type parameters
  // ----------------------------------------------------------------------------------------

  /**
   * Returns the boolean value of a parameter if present otherwise the default.
   *
   * <p>If the parameter is not specified or empty then the default value is returned.
   * If the parameter is specified but the value is neither 'yes' nor 'no' then the default
   * value is also returned.
   *
   * <p>If the default value is <code>true</code> then only the value 'no' (or 'false') is taken
   * into account for a return value of <code>false</code>.<br>Likewise, if the default value is
   * <code>false</code> then only the value 'yes' (or 'true) wil return <code>true</code>.</p>
   *
   * <p>Note: the parameter is case insensitive, so can be either 'no' and 'No' and 'NO'.
   *
   * @param name    The name of the parameter.
   * @param def     The default value of the parameter.
   *
   * @return The boolean value.
   * @deprecated
   */
  @Deprecated
  public boolean getLazyBooleanParameter(String name, boolean def) {
    String value = request().getParameter(name);
    if (value == null || "".equals(value)) return def;
    // The result differs from the default only on the opposite word. With a default of true,
    // "maybe" gives true, and only "no" or "false" give false.
    if (def) {
      return !"false".equalsIgnoreCase(value) && !"no".equalsIgnoreCase(value);
    }
    return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
  }

  /**
   * Returns an open database, or null.
   *
   * <p>If the database cannot be opened, error 502 is sent. The caller should not send
   * any further HTTP response.
   *
   * @return A Database instance.
   *
   * @see Database#open()
   */
  public Database getDatabase() throws IOException {
    Database db = null;
    try {
      // On failure a 502 is sent and null is returned. The caller must check for null and write
      // nothing more to the response.
      db = Database.open();
    } catch (OpenDatabaseException ex){
      sendError(HttpServletResponse.SC_BAD_GATEWAY, "Failed to open database: " + ex.getMessage());
      db = null;
    }
    return db;
  }

  /**
   * Opens a database connection.
   *
   * @param res The HTTP response.
   *
   * @return a database connection or <code>null</code> if the database could not be open.
   *
   * @throws IOException If thrown by the underlying servlet engine.
   *
   * @see Database#open()
   */
  public static Database getDatabase(HttpServletResponse res) throws IOException {
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // The static variant sends a fixed message and does not include the exception text.
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Unable to open database connection.");
      db = null;
    }
    return db;
  }

  /**
   * This method should be called in a catch() clause whenever an uncaught exception is met.
   *
   * <p>This method can be called safely from a catch() clause even if the error was
   * due to an already sent error response.</p>
   *
   * @param ex The exception to print.
   *
   * @throws IOException if raised by the servlet exception.
   * @see #hasError()
   */
  public void sendError(Exception ex) throws IOException {
    // If an error response was already sent, nothing more is sent, which makes this callable from
    // any catch clause.
    if (hasError()) return;
    // Database failures map to 502 Bad Gateway, and everything else maps to 500.
    if (ex instanceof DatabaseException) {
      sendError(HttpServletResponse.SC_BAD_GATEWAY, ex);
    } else {
      sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
    }
  }

  public static void sendError(HttpServletRequest req, HttpServletResponse res, Throwable ex) throws IOException {
    // The standard servlet error attributes are set before sendError so that an error page can
    // read the URI and the exception. The message sent may be null.
    req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
    req.setAttribute("javax.servlet.error.exception", ex);
    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
  }

  public static void sendError(HttpServletRequest req, HttpServletResponse res, Throwable ex, ServletConfig conf) throws IOException {
    req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
    // The config must not be null, because the servlet name is read from it.
    req.setAttribute("javax.servlet.error.servlet_name", conf.getServletName());
    req.setAttribute("javax.servlet.error.exception",ex);
    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
  }

}
