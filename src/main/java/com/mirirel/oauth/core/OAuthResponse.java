package com.mirirel.oauth.core;

import com.mirirel.commons.util.Strings;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Manages the response to an OAuth request.
 *
 * <p>For additional information checkout:
 * <ul>
 *   <li><a href='http://tools.ietf.org/html/rfc6749#section-5.2'></a>
 *       The OAuth 2.0 Authorization Framework (RFC 6749).</li>
 * </ul>
 *
 * <p>This class is not thread-safe.
 *
 * @see #location(String)
 * @see #setScope(String)
 * @see #setParameter(OAuthParameter, String)
 *
 */
public abstract class OAuthResponse {

  /**
   * The status code of the response
   */
  private final int _status;

  /**
   * The parameters of the response
   */
  protected Map<OAuthParameter, String> parameters = new HashMap<OAuthParameter, String>();

  /**
   * For redirections
   */
  protected String location;

  /**
   * For "Authenticate" headers
   */
  protected String realm;

  /**
   * Initialises the response
   */
  protected OAuthResponse(int status) {
    // The status is fixed at construction and reused by every output method below, so one instance
    // always answers with the same code.
    this._status = status;
  }

  /**
   * Set the location of the response for HTTP redirection.
   *
   * @param location  The location resource for redirection.
   */
  public OAuthResponse location(String location) {
    // A null location makes both redirect builders return an empty string, so the redirect would
    // carry no parameters.
    this.location = location;
    return this;
  }

  /**
   * Set a scope for the response.
   *
   * @param     value the scope value to set
   *
   * @return  This response.
   */
  public OAuthResponse setScope(String value) {
    // The map holds one value per parameter, so setting scope again replaces the earlier value
    // instead of adding a second one.
    parameters.put(OAuthParameter.scope, value);
    return this;
  }

  /**
   * Set a parameter in the response.
   *
   * @param key
   * @param value
   *
   * @return  This response.
   */
  protected OAuthResponse setParameter(OAuthParameter key, String value) {
    this.parameters.put(key, value);
    return this;
  }

  /**
   * Placed the body of the response within the query of an URL in the {@code Location} header.
   * As mentioned in <a href='http://tools.ietf.org/html/rfc6749#section-3.1.2'>Section 3.1.2</a>
   * of [RFC6749], when an HTTP redirection response is used to redirect the
   * end-user's client with the authorization response parameters encoded in
   * the query string added to the "redirect_uri" URI.
   *
   * <p>This is the {@code Location} header in the {@code 302} redirect:
   * <pre>
   *   <var>redirect_uri</var>?<var>parameter=value&amp;parameter2=value&amp;cc;</var>
   * </pre>
   *
   * @param res   The HTTP Servlet Response.
   *
   * @throws IOException If an I/O exception occurs.
   */
  public void toQueryMessage(HttpServletResponse res) throws IOException {
    // An access token means the answer goes in the URI fragment. Anything else, such as a code,
    // goes in the query string.
    if (this.parameters.containsKey(OAuthParameter.access_token)) {
      // When a location is set, this also removes refresh_token from this response's own map, so
      // later output from the same instance no longer includes it.
      String redirect = computeFragmentRedirectURI(this.location, this.parameters);
      res.setStatus(this._status);
      res.sendRedirect(redirect);
    } else {
      String redirect = computeQueryRedirectURI(this.location, this.parameters);
      res.setStatus(this._status);
      res.sendRedirect(redirect);
    }
  }

  /**
   * Placed the response in the body of the HTTP response (or redirection).
   *
   * <p>When {@code _status = 401}, then this sets the header
   * {@code WWW-Authenticate} with the "Bearer" scheme.
   *
   * @param res   The HTTP Servlet Response.
   *
   * @throws IOException If an I/O exception occurs.
   */
  public void toBodyMessage(HttpServletResponse res) throws IOException {
    String body = toURLEncodedFormat(this.parameters);
    res.setStatus(this._status);
    res.setContentType("application/x-www-form-urlencoded");
    // The encoding must be set before getWriter is called, or the servlet container does not apply
    // it to that writer.
    res.setCharacterEncoding("UTF-8");
    // Only a 401 gets the Bearer challenge header. Other statuses carry the parameters in the body
    // alone.
    if (this._status == HttpServletResponse.SC_UNAUTHORIZED) {
      String header = encodeWWWAuthenticateHeader(this.realm, this.parameters);
      res.setHeader("WWW-Authenticate", header);
    }
    res.setHeader("Cache-Control", "no-store");
    res.setHeader("Pragma", "no-cache");
    PrintWriter w = res.getWriter();
    w.write(body);
    w.close();
  }

  /**
   * Placed the response in the body of the HTTP response (or redirection).
   *
   * <h3>Content Type:</h3>
   * <ul>
   *   <li>{@code application/json}</li>
   * </ul>
   *
   * <h3>Character set:</h3>
   * <ul>
   *   <li>{@code UTF-8}</li>
   * </ul>
   *
   * <p>When {@code _status = 401}, then this sets the header <i>WWW-Authenticate</i> with the
   * "Bearer" scheme.
   *
   * <h3>Example:</h3>
   * <pre><code> HTTP/1.1 200 OK
   *  Content-Type: application/json
   *  Cache-Control: no-store
   *  Pragma: no-cache
   *
   *  {
   *      "access_token":"2YiagJIBHsa1lBjecCOlKI",
   *      "token_type":"example",
   *      "expires_in":3600,
   *      "refresh_token":"tGzv3JOkF0XG5Qx2TlKWIA",
   *      "example_parameter":"example_value"
   *  }
   * </code></pre>
   *
   * @param res   The HTTP Servlet Response.
   *
   * @throws IOException If an I/O exception occurs.
   */
  public void toJSONMessage(HttpServletResponse res) throws IOException {
    res.setStatus(this._status);
    res.setContentType("application/json; charset=utf-8");
    res.setCharacterEncoding("UTF-8");
    if (this._status == HttpServletResponse.SC_UNAUTHORIZED) {
      String header = encodeWWWAuthenticateHeader(this.realm, this.parameters);
      res.setHeader("WWW-Authenticate", header);
    }
    res.setHeader("Cache-Control", "no-store");
    res.setHeader("Pragma", "no-cache");
    PrintWriter w = res.getWriter();
    // writeJSON only flushes its generator, so this method flushes and closes the writer exactly
    // once.
    writeJSON(w, this.parameters);
    w.flush();
    w.close();
  }

  /**
   * Placed the response in the body of the HTTP response (or redirection).
   *
   * <h3>Content Type:</h3>
   * <ul>
   *   <li>{@code application/xml}</li>
   * </ul>
   *
   * <p>When {@code _status = 401}, then this sets the header <i>WWW-Authenticate</i> with the
   * "Bearer" scheme.
   *
   * @param res   The HTTP Servlet Response.
   *
   * @throws IOException If an I/O exception occurs.
   */
  public void toXMLMessage(HttpServletResponse res) throws IOException {
    res.setStatus(this._status);
    if (this._status == HttpServletResponse.SC_UNAUTHORIZED) {
      String header = encodeWWWAuthenticateHeader(this.realm, this.parameters);
      res.setHeader("WWW-Authenticate", header);
    }
    // Content type and encoding are set before getWriter, which is what makes the writer produce
    // UTF-8.
    res.setContentType("application/xml; charset=utf-8");
    res.setCharacterEncoding("UTF-8");
    res.setHeader("Cache-Control", "no-store");
    res.setHeader("Pragma", "no-cache");
    PrintWriter w = res.getWriter();
    writeXML(w, this.parameters);
    w.flush();
    w.close();
  }

  /**
   * Encodes the {@code WWW-Authenticate} header by joining various parameters listed.
   *
   * @param realm       The realm (optional - may be {@code null})
   * @param parameters  The parameters to pass in the header
   *
   * @return A string to use for the header's value.
   */
  public static String encodeWWWAuthenticateHeader(String realm, Map<OAuthParameter, String> parameters) {
    // With realm "api" and an error of "invalid_token" this yields Bearer
    // realm="api",error="invalid_token". Pairs after the realm follow HashMap iteration order.
    StringBuilder out = new StringBuilder();
    out.append("Bearer ");
    if (!Strings.isEmpty(realm)) {
      out.append("realm=\"").append(realm).append("\",");
    }
    for (Map.Entry<OAuthParameter, String> entry : parameters.entrySet()) {
      String name = entry.getKey().name();
      String value = entry.getValue();
      if (!Strings.isEmpty(value)) {
        out.append(name).append("=\"").append(value).append("\",");
      }
    }
    // Every pair ends with a comma, so dropping the last character removes the trailing one. With
    // no realm and no non-empty values it drops the space after "Bearer" instead, giving just
    // "Bearer".
    return out.substring(0, out.length()-1);
  }

  // Helper as "private"
  // -----------------------------------------------------------------------------------------------

  /**
   * Apply the indicated paramaters as URL Fragment with the redirection URI.<br/>
   * As mentioned in <a href='http://tools.ietf.org/html/rfc6749#section-3.1.2'>Section 3.1.2</a> of
   * [RFC6749], when an HTTP redirection response is used to redirect the
   * end-user's client with the authorization response parameters encoded in
   * the query string added to the 'redirect_uri' URI.
   *
   * <p>For example, the authorization server redirects the end-user's
   * client by sending the following HTTP response to the client:
   * <pre>
   *     <var>redirect_uri</var>#access_token=...&amp;token_type=...
   * </pre>
   *
   * @param redirectURI  The redirectionURI.
   * @param parameters   The parameters
   *
   * @return a redirection uri.
   */
  private static String computeFragmentRedirectURI(String redirectURI, Map<OAuthParameter, String> parameters) {
    StringBuilder url = new StringBuilder();
    // Without a redirect URI the result is an empty string and the parameters are left untouched.
    if (redirectURI != null) {
      url.append(redirectURI);
      // Remove any refresh_token so that it is not placed in the fragment of the redirection URL
      if(parameters.containsKey(OAuthParameter.refresh_token)) {
        parameters.remove(OAuthParameter.refresh_token);
      }
      String fragment = toURLEncodedFormat(parameters);
      if (!Strings.isEmpty(fragment) && parameters.size() > 0) {
        url.append("#").append(fragment);
      }
    }
    return url.toString();
  }

  /**
   * Apply the indicated paramaters as URL query string with the redirection URI.<br/>
   * As mentioned in <a href='http://tools.ietf.org/html/rfc6749#section-3.1.2'>Section 3.1.2</a> of
   * [RFC6749], when an HTTP redirection response is used to redirect the
   * end-user's client with the authorization response parameters encoded in
   * the query string added to the 'redirect_uri' URI.
   *
   * <p>For example, the authorization server redirects the end-user's
   * client by sending the following HTTP response to the client:
   * <pre>
   *     <var>redirect_uri</var>?code=...&amp;state=...
   * </pre>
   *
   * @param redirectURI  The redirectionURI.
   * @param parameters   The parameters
   *
   * @return a redirection uri.
   */
  private static String computeQueryRedirectURI(String redirectURI, Map<OAuthParameter, String> parameters) {
    StringBuilder url = new StringBuilder();
    if (redirectURI != null) {
      url.append(redirectURI);
      // Parameters join any existing query. A location of "/cb?x=1" with code "abc" becomes
      // "/cb?x=1&code=abc", while "/cb" becomes "/cb?code=abc".
      boolean containsQuestionMark = redirectURI.contains("?");
      String query = toURLEncodedFormat(parameters);
      // When every value is null or empty, the URI is returned unchanged with no "?" appended.
      if (!Strings.isEmpty(query)) {
        if (containsQuestionMark) {
          url.append("&").append(query);
        } else {
          url.append("?").append(query);
        }
      }
    }
    return url.toString();
  }

  /**
   * Formats the key value pair as URL encoded ({@code key=value&key=value...}).
   *
   * @param parameters  The map of parameters to stringify.
   *
   * @return The map as a parameter string.
   */
  private static String toURLEncodedFormat(Map<OAuthParameter, String> parameters) {
    StringBuilder result = new StringBuilder();
    for (Map.Entry<OAuthParameter, String> parameter : parameters.entrySet()) {
      String name = parameter.getKey().name();
      // Null and empty values are skipped entirely, so a parameter set to "" disappears instead of
      // appearing as "name=". Pairs come out in HashMap iteration order, not the order they were
      // set.
      String value = parameter.getValue() == null? null : String.valueOf(parameter.getValue());
      if (!Strings.isEmpty(value)) {
        String encodedName = encode(name);
        String encodedValue = value != null ? encode(value) : "";
        if (result.length() > 0) {
          result.append('&');
        }
        // Name and value are both form-encoded as UTF-8, so a scope of "read write" becomes
        // "scope=read+write".
        result.append(encodedName).append('=').append(encodedValue);
      }
    }
    return result.toString();
  }

  /**
   * URL encode string (UTF-8).
   *
   * @param content The content to encode.
   *
   * @return The encoded content as UTF-8.
   *
   * @throws IllegalArgumentException if unsupported character set is specified.
   */
  private static String encode(String content) {
    try {
      // Every Java platform must support UTF-8, so the catch only turns the checked exception into
      // an unchecked one.
      return URLEncoder.encode(content, "UTF-8");
    } catch (UnsupportedEncodingException problem) {
      throw new IllegalArgumentException(problem);
    }
  }

  /**
   * Stringify the map to JSON.
   *
   * @param writer            The writer of the response.
   * @param parameters        The parameters of the response.
   */
  private static void writeJSON(PrintWriter writer, Map<OAuthParameter, String> parameters) {
    JsonGenerator generator = Json.createGenerator(writer);
    generator.writeStartObject();
    for (Map.Entry<OAuthParameter, String> p : parameters.entrySet()) {
      OAuthParameter name = p.getKey();
      String value = p.getValue();
      if (!Strings.isEmpty(value)) {
        // expires_in must parse as a long. "3600" is written as the JSON number 3600, while a
        // non-numeric value throws NumberFormatException before the object is ended.
        if (name == OAuthParameter.expires_in) {
          // Special case: expires_in is a long
          generator.write(name.name(), Long.valueOf(value).longValue());
        } else {
          generator.write(name.name(), value);
        }
      }
    }
    generator.writeEnd();
    // The generator is flushed, not closed, because closing it would also close the response
    // writer the caller still owns.
    generator.flush();
  }

  /**
   * Stringify the map to XML.
   *
   * <h3>Example:</h3>
   * <pre><code> HTTP/1.1 200 OK
   * Content-Type: application/xml
   *
   * <oauth access_token="2YiagJIBHsa1lBjecCOlKI"
   *       token_type="example"
   *       expires_in="3600"
   *       refresh_token="tGzv3JOkF0XG5Qx2TlKWIA"
   *       example_parameter="example_value" />
   * </code></pre>
   *
   * @param writer        The writer of the response.
   * @param parameters    The parameters of the response.
   *
   * @throws IOException  If anything went wrong.
   */
  private static void writeXML(PrintWriter writer, Map<OAuthParameter, String> parameters) throws IOException {
    XMLWriter xml = new XMLWriterImpl(writer);
    xml.openElement("oauth");
    for (Map.Entry<OAuthParameter, String> p : parameters.entrySet()) {
      String name = p.getKey().name();
      String value = p.getValue();
      // Parameter names become attribute names of the single oauth element. Null or empty values
      // are left out rather than written as empty attributes.
      if (!Strings.isEmpty(value)) xml.attribute(name, value);
    }
    xml.closeElement();
    xml.flush();
  }

}
