package com.mirirel.oauth.jwt;

/**
 * Thrown when a JSON Web Token cannot be signed or fails verification.
 */
public final class JWTException extends Exception {

  private static final long serialVersionUID = 20160316L;

  /**
   * @param message The reason the token could not be signed or verified.
   */
  public JWTException(String message) {
    super(message);
  }

  /**
   * @param message The reason the token could not be signed or verified.
   * @param cause   The cause.
   */
  public JWTException(String message, Throwable cause) {
    super(message, cause);
  }
}
