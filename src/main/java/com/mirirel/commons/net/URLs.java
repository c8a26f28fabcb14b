package com.mirirel.commons.net;

/**
 * Utility methods for URLs.
 */
public final class URLs {

  /** Utility class. */
  private URLs() {
  }

  /**
   * Returns the URL as a string, leaving out the port when it is the default for the scheme.
   *
   * @param scheme The scheme, e.g. "http" (required).
   * @param host   The host name (required).
   * @param port   The port.
   * @param path   The path, "/" if <code>null</code>.
   *
   * @return The URL as a string.
   */
  public static String asString(String scheme, String host, int port, String path) {
    return asString(scheme, host, port, path, null);
  }

  /**
   * Returns the URL as a string, leaving out the port when it is the default for the scheme.
   *
   * @param scheme The scheme, e.g. "http" (required).
   * @param host   The host name (required).
   * @param port   The port.
   * @param path   The path, "/" if <code>null</code>.
   * @param query  The query, without the '?' (may be <code>null</code>).
   *
   * @return The URL as a string.
   */
  public static String asString(String scheme, String host, int port, String path, String query) {
    if (scheme == null) throw new NullPointerException("scheme");
    if (host == null) throw new NullPointerException("host");
    StringBuilder url = new StringBuilder();
    url.append(scheme).append("://").append(host);
    if (!isDefaultPort(scheme, port)) {
      url.append(':').append(port);
    }
    url.append(path != null? path : "/");
    if (query != null) {
      url.append('?').append(query);
    }
    return url.toString();
  }

  /**
   * Indicates whether the port is the default one for the scheme: 80 for http, 443 for https.
   *
   * @param scheme The scheme.
   * @param port   The port.
   *
   * @return <code>true</code> if it is the default port; <code>false</code> otherwise.
   */
  public static boolean isDefaultPort(String scheme, int port) {
    return ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
  }

}
