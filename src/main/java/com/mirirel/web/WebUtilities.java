package com.mirirel.web;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility methods for the requests of the web application.
 */
public final class WebUtilities {

  /** Utility class. */
  private WebUtilities() {
  }

  /**
   * Returns the value of the specified request parameter.
   *
   * @param req  The HTTP request.
   * @param name The name of the parameter.
   *
   * @return The (first) value of the parameter or an empty string if the parameter is absent.
   */
  public static String getParameterValue(HttpServletRequest req, String name) {
    String value = req.getParameter(name);
    return value != null ? value : "";
  }

  /**
   * Returns all the values of the specified request parameter.
   *
   * @param req  The HTTP request.
   * @param name The name of the parameter.
   *
   * @return The values of the parameter, an empty array if the parameter is absent.
   */
  public static String[] getParameterValues(HttpServletRequest req, String name) {
    String[] values = req.getParameterValues(name);
    return values != null ? values : new String[0];
  }

  /**
   * Returns the URL of the host the request was sent to: the scheme, the server name and the
   * port, unless it is the default port of the scheme (for example "http://localhost:8080" or
   * "https://example.org").
   *
   * @param req The HTTP request.
   *
   * @return The URL of the host without a trailing slash.
   */
  public static String hostURL(HttpServletRequest req) {
    String scheme = req.getScheme();
    int port = req.getServerPort();
    StringBuilder url = new StringBuilder();
    url.append(scheme).append("://").append(req.getServerName());
    boolean defaultPort = port <= 0
        || ("http".equalsIgnoreCase(scheme) && port == 80)
        || ("https".equalsIgnoreCase(scheme) && port == 443);
    if (!defaultPort) {
      url.append(':').append(port);
    }
    return url.toString();
  }

}
