package com.mirirel.oauth.util;

import com.mirirel.commons.util.BinaryFormat;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility methods for handling information in the HTTP protocol.
 *
 */
public final class HTTP {

  /**
   * List of common headers to be used with OAuth 2.0.
   */
  public enum Header {
    Authorization;
  }

  /**
   * Pattern to match the authorization header
   */
  private final static Pattern AUTH_HEADER = Pattern.compile("(\\w*)\\s+(.*)");

  private HTTP() {
    // Cannot be instantiated
  }

  /**
   * Returns the HTTP header for basic authentication from plain username and password.
   *
   * @param username The username.
   * @param password The password.
   *
   * @return The value for the <code>Authorization</code> header.
   */
  public static String toBasicAuth(String username, String password) {
    // The credentials are encoded as UTF-8 "username:password". A colon in the username would move
    // the split when getBasicCredentials reads the header back.
    return "Basic "+BinaryFormat.base64.encode(username+":"+password, StandardCharsets.UTF_8);
  }

  /**
   * Returns the authentication scheme used in the authentication header.
   *
   * @param header The value on an <code>Authorization</code> header.
   *
   * @return The scheme that generated the header.
   */
  public static String getAuthScheme(String header) {
    if (header != null) {
      // The pattern needs a word-character scheme, at least one whitespace, then anything. "Basic"
      // alone returns null, and " abc" matches with an empty scheme.
      Matcher m = AUTH_HEADER.matcher(header);
      if (m.matches()) {
        return m.group(1);
      }
    }
    return null;
  }

  /**
   * Returns the Bearer token from the specified header.
   *
   * @param header The value of the authorization header.
   *
   * @return The token if present.
   */
  public static String getBearerToken(String header) {
    if (header != null) {
      Matcher m = AUTH_HEADER.matcher(header);
      // The scheme check ignores case, so "bearer xyz" returns "xyz". Any extra spaces after the
      // scheme are consumed by the whitespace part of the pattern.
      if (m.matches() && "Bearer".equalsIgnoreCase(m.group(1))) {
        return m.group(2);
      }
    }
    return null;
  }

  /**
   * Returns the Basic credentials from the specified header.
   *
   * @param header The value of the authorization header.
   *
   * @return The credentials if present.
   */
  public static BasicCredentials getBasicCredentials(String header) {
    if (header != null) {
      Matcher m = AUTH_HEADER.matcher(header);
      if (m.matches() && "Basic".equalsIgnoreCase(m.group(1))) {
        String credentialsB64 = m.group(2);
        String credentials = BinaryFormat.base64.decode(credentialsB64, StandardCharsets.UTF_8);
        // A colon at position 0 or no colon returns null, so the username must be non-empty. The
        // password may be empty and may contain colons, e.g. "ann:a:b" gives password "a:b".
        int colon = credentials.indexOf(':');
        if (colon > 0) {
          String username = credentials.substring(0, colon);
          String password = credentials.substring(colon + 1);
          return new BasicCredentials(username, password);
        }
      }
    }
    return null;
  }

  /**
   * Returns whether or not the client expects an XML response.
   * <p>order of preference is:</p>
   * <ol>
   * <li>Matching file extension</li>
   * <li>Strict XML accepted content type</li>
   * <li>Anything else assume JSON</li>
   * </ol>
   *
   * @param req    The HTTP request.
   *
   * @return <code>true</code> if the client requested an XML response;
   *         <code>false</code> otherwise.
   */
  public static boolean expectsXML(HttpServletRequest req) {
    String uri = req.getRequestURI();
    // The file extension wins over the Accept header, so "/token.json" returns false even with
    // "Accept: application/xml".
    if (uri.endsWith(".xml")) return true;
    if (uri.endsWith(".json")) return false;
    // else rely on the content type
    if (isXMLContentType(req.getHeader("Accept"))) return true;
    return false;
  }

  /**
   * Returns <code>true</code> if the Accept header value is a single strict XML content type like
   * 'application/xml' or 'application/atom+xml'.
   *
   * @param header The content types as determined by a server capabilities.
   *
   * @return <code>true</code> if the header requires an XML
   */
  public static boolean isXMLContentType(String header) {
    // Matches "application/xml" and "application/atom+xml;charset=utf-8", but not "text/xml". A
    // list such as "application/xml, application/json" splits into two entries and returns false.
    String xml = "application/([^\\+]+\\+)?xml(;.*)?";
    if (header == null) return false;

    // parse content-types, separated by commas (','), each of which may contain multiple parameters
    String[] contentTypes = header.split(",");

    // Only a single XML content type is considered a request for XML, for example:
    //   Accept: application/atom+xml
    if (contentTypes.length == 1 && contentTypes[0].matches(xml)) {
      return true;
    }

    // all others are assumed to be non-xml (ex. 'text/html', 'application/json', 'text/plain', ...)
    return false;
  }

  /**
   * Basic credentials provided in an <code>Authorization</code> header.
   */
  public static final class BasicCredentials {

    private final String _username;
    private final String _password;

    /**
     * Creates some <code>BasicCredentials</code> given username and password.
     *
     * @param username The username.
     * @param password The password.
     */
    public BasicCredentials(String username, String password) {
      // Rejecting nulls here lets hashCode and equals dereference both fields without checks.
      if (username == null) {
        throw new NullPointerException("username");
      }
      if (password == null) {
        throw new NullPointerException("password");
      }
      this._username = username;
      this._password = password;
    }

    /**
     * @return the username.
     */
    public String username() {
      return this._username;
    }

    /**
     * @return the password.
     */
    public String password() {
      return this._password;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // hashCode uses the same two fields as equals, so equal credentials always hash alike.
      result = prime * result + this._password.hashCode();
      result = prime * result + this._username.hashCode();
      return result;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null) {
        return false;
      }
      if (getClass() != o.getClass()) {
        return false;
      }
      BasicCredentials other = (BasicCredentials)o;
      if (!this._password.equals(other._password)) {
        return false;
      }
      if (!this._username.equals(other._username)) {
        return false;
      }
      return true;
    }
  }

}
