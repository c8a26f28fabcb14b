package com.mirirel.oauth.core;

/**
 * Error types that can happen when handling an OAuth request.
 *
 * <p>Each error type has a default HTTP status code.
 *
 */
public enum OAuthErrorType {

  access_denied(403),
  insufficient_scope(403),
  invalid_client(401),
  invalid_grant(400),
  invalid_request(400),
  invalid_scope(400),
  invalid_token(401),
  server_error(500),
  temporarily_unavailable(503),
  unauthorized_client(400),
  unsupported_grant_type(400),
  unsupported_response_type(400),
  unsupported_token_type(400);

  /*
   * Default response code for this error type
   */
  private final int _defaultResponseCode;

  /**
   * Create a new error for specified response.
   * @param statusCode The HTTP status code.
   */
  private OAuthErrorType(int statusCode) {
    this._defaultResponseCode = statusCode;
  }

  /**
   * Returns the default status code for this error type.
   * @return The HTTP status code.
   */
  public int defaultResponseCode() {
    return this._defaultResponseCode;
  }

}
