package com.mirirel.oauth.core;

/**
 * Possible response type (to the authorization endpoint).
 *
 * @see "The OAuth 2.0 Authorization Framework Section 3.1.1"
 */
public enum ResponseType {

  /**
   * Request for an <i>access</i> token (code is passed back).
   */
  code("code"),

  /**
   * Request for an <i>implicit</i> token (token is passed back).
   */
  token("token");

  /**
   * The string representation of Response Type
   */
  private final String _name;

  /**
   * Create a new Response Type.
   */
  ResponseType(String name) {
    this._name = name;
  }

  /**
   * Returns the value used on the wire for response_type, which matches the constant's name.
   */
  @Override
  public String toString() {
    return this._name;
  }
}
