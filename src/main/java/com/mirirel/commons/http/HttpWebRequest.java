package com.mirirel.commons.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wraps an HTTP request and its response, remembering whether an error response was sent.
 *
 * <p>Note: this class is <i>not</i> thread safe.
 */
public class HttpWebRequest {

  /** The HTTP request. */
  private final HttpServletRequest _req;

  /** The HTTP response. */
  private final HttpServletResponse _res;

  /** Whether an error response has been sent. */
  private boolean _error = false;

  /**
   * Creates a new web request from servlet info.
   *
   * @param req The HTTP request.
   * @param res The HTTP response.
   */
  public HttpWebRequest(HttpServletRequest req, HttpServletResponse res) {
    this._req = req;
    this._res = res;
  }

  /**
   * @return The HTTP request.
   */
  public final HttpServletRequest request() {
    return this._req;
  }

  /**
   * @return <code>true</code> if an error response was sent through this request;
   *         <code>false</code> otherwise.
   */
  public final boolean hasError() {
    return this._error;
  }

  /**
   * Sends an error response unless one was already sent.
   *
   * @param code    The HTTP status code.
   * @param message The message.
   *
   * @throws IOException If thrown by the servlet engine.
   */
  public final void sendError(int code, String message) throws IOException {
    if (this._error) return;
    this._error = true;
    this._res.sendError(code, message);
  }

  /**
   * Sends an error response for the exception unless one was already sent.
   *
   * <p>The standard servlet error attributes are set so that an error page can display them.
   *
   * @param code The HTTP status code.
   * @param ex   The exception causing the error.
   *
   * @throws IOException If thrown by the servlet engine.
   */
  public final void sendError(int code, Exception ex) throws IOException {
    if (this._error) return;
    this._req.setAttribute("javax.servlet.error.request_uri", this._req.getRequestURI());
    this._req.setAttribute("javax.servlet.error.exception", ex);
    sendError(code, ex.getMessage());
  }

  /**
   * Returns the value of the specified parameter as an <code>int</code>.
   *
   * <p>If the parameter is missing or empty, the default value is returned, unless it is
   * required in which case error 400 is sent. If the value is not a number, error 400 is sent.
   * After an error, the default is returned and {@link #hasError()} returns <code>true</code>.
   *
   * @param name     The name of the parameter.
   * @param required Whether the parameter is required.
   * @param def      The default value.
   *
   * @return The value of the parameter.
   *
   * @throws IOException If thrown by the servlet engine while sending an error.
   */
  public final int getIntParameter(String name, boolean required, int def) throws IOException {
    String value = parameter(name, required);
    if (value == null) return def;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter '"+name+"' must be an integer");
      return def;
    }
  }

  /**
   * Returns the value of the specified parameter as a <code>Long</code>.
   *
   * <p>If the parameter is missing or empty, <code>null</code> is returned, unless it is
   * required in which case error 400 is sent. If the value is not a number, error 400 is sent.
   * After an error, <code>null</code> is returned and {@link #hasError()} returns <code>true</code>.
   *
   * @param name     The name of the parameter.
   * @param required Whether the parameter is required.
   *
   * @return The value of the parameter or <code>null</code>.
   *
   * @throws IOException If thrown by the servlet engine while sending an error.
   */
  public final Long getLongParameter(String name, boolean required) throws IOException {
    String value = parameter(name, required);
    if (value == null) return null;
    try {
      return Long.valueOf(value);
    } catch (NumberFormatException ex) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter '"+name+"' must be a number");
      return null;
    }
  }

  /**
   * Returns the non-empty value of a parameter, or <code>null</code> after sending error 400 if
   * a required parameter is missing.
   */
  private String parameter(String name, boolean required) throws IOException {
    String value = this._req.getParameter(name);
    if (value == null || value.isEmpty()) {
      if (required) {
        sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter '"+name+"' is required");
      }
      return null;
    }
    return value;
  }

}
