/*
 * Builds an OAuth error response on OAuthResponse, with chainable setters that each fill its
 * shared fields and return this instance.
 */
package com.mirirel.oauth.core;

/**
 * Represents an error response to an OAuth request.
 *
 *
 */
public final class OAuthErrorResponse extends OAuthResponse {

  public OAuthErrorResponse(int statusCode) {
    super(statusCode);
  }

  /**
   * Copies the exception's error type name, description, URI and state into the response
   * parameters.
   */
  public OAuthErrorResponse error(OAuthException e) {
    this.parameters.put(OAuthParameter.error, e.getError().name());
    this.parameters.put(OAuthParameter.error_description, e.getDescription());
    this.parameters.put(OAuthParameter.error_uri, e.getURI());
    this.parameters.put(OAuthParameter.state, e.getState());
    return this;
  }

  public OAuthErrorResponse setRealm(String realm) {
    this.realm = realm;
    return this;
  }

  @Override
  public OAuthErrorResponse location(String uri) {
    this.location = uri;
    return this;
  }

}
