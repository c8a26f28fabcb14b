package com.mirirel.oauth.jwt;

/**
 * A JSON Web Token in its compact serialization: the base64url encoded header, payload and
 * signature joined by dots, as produced by {@link JWTSigner} and read by {@link JWTVerifier}.
 */
public abstract class JWToken {

  /**
   * The compact serialization of the token.
   */
  private final String _token;

  /**
   * @param token The compact serialization of the token.
   */
  protected JWToken(String token) {
    this._token = token;
  }

  /**
   * @return The compact serialization of the token.
   */
  public final String token() {
    return this._token;
  }

}
