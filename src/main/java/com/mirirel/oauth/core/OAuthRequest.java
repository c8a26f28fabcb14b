package com.mirirel.oauth.core;

import com.mirirel.commons.util.Strings;
import com.mirirel.oauth.util.HTTP;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Extends a basic HttpServletRequest offering parameter lookups for OAuth specific parameters.
 *
 *
 */
public abstract class OAuthRequest {

  /**
   * The servlet request.
   */
  private final HttpServletRequest _request;

  /**
   * The basic authentication user credential (if presented)
   */
  private HTTP.BasicCredentials _credentials;

  /**
   * Creates a new OAuth request.
   * @param req The servlet request.
   */
  public OAuthRequest(HttpServletRequest req) {
    this._request = req;
    this._credentials = HTTP.getBasicCredentials(req.getHeader("Authorization"));
  }

  /**
   * Return an OAuth parameter from this request.
   * @param parameter   The parameter to lookup.
   * @return  The corresponding parameter otherwise null if it is not defined.
   */
  public String getParameter(OAuthParameter parameter) {
    return this._request.getParameter(parameter.name());
  }

  /**
   * @return The authorization header from the request.
   */
  public String getAuthorizationHeader() {
    return this._request.getHeader(HTTP.Header.Authorization.toString());
  }

  /**
   * @return The scheme used in the authorization header. (Eg. Basic, Bearer, Token, Negotiate).
   */
  public String getAuthScheme() {
    final String header = getAuthorizationHeader();
    return HTTP.getAuthScheme(header);
  }

  /**
   * Return the content type set on the request.
   * @return The content type (can be null).
   */
  public String getContentType() {
    return _request.getContentType();
  }

  /**
   * @return The method used to calll this request (Eg. GET, POST, PUT, etc).
   */
  public String getMethod() {
    return this._request.getMethod();
  }

  /**
   * Return the scopes defined in this request.
   *
   * <p>Note: the scope value is split into a set of tokens.
   *
   * @return A set of scopes for this request.
   */
  public Set<String> getScopes() {
    final String scopes = getParameter(OAuthParameter.scope);
    return decodeScopes(scopes);
  }

  /**
   * @return The redirection URI as a string.
   */
  public String getRedirectURI() {
    return getParameter(OAuthParameter.redirect_uri);
  }

  /**
   * @return The client ID associated with this request.
   */
  public String getClientId() {
    if (this._credentials != null){
      return this._credentials.username();
    }
    return getParameter(OAuthParameter.client_id);
  }

  /**
   * @return The client secret (if presented) for this request.
   */
  public String getClientSecret() {
    if (this._credentials != null){
      return this._credentials.password();
    }
    return getParameter(OAuthParameter.client_secret);
  }

  // ------------------------------------
  // Helpers
  // ------------------------------------

  /**
   * Returns the set of scope tokens defined from the given string.
   * @param s    The string to decode.
   * @return A set of scopes.
   */
  private static Set<String> decodeScopes(String s) {
    final Set<String> scopes = new HashSet<String>();
    if (!Strings.isEmpty(s)) {
      // With the hidden assumption that the scope is space-delimited
      final StringTokenizer tokenizer = new StringTokenizer(s, " ");
      while (tokenizer.hasMoreElements()) {
        scopes.add(tokenizer.nextToken());
      }
      return scopes;
    }
    return scopes;
  }

}
