/*
 * Lists the OAuth grant types, each carrying the string that toString returns.
 */
package com.mirirel.oauth.core;

/**
 * Defines the Grant Types as enumerated values.
 *
 */
public enum GrantType {

  authorization_code("authorization_code"),
  implicit("implicit"),
  password("password"),
  refresh_token("refresh_token"),
  client_credentials("client_credentials");

  private final String _grantType;

  private GrantType(String grantType) {
    this._grantType = grantType;
  }

  /**
   * Returns the stored string, which for every constant equals its name exactly.
   */
  @Override
  public String toString() {
    return this._grantType;
  }

}
