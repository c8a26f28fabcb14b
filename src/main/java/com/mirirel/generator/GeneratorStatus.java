package com.mirirel.generator;

/**
 * Status indications for Generators responses.
 *
 * <p>Statuses are similar in principle and in naming to the
 * <a href="http://en.wikipedia.org/wiki/List_of_HTTP_status_codes">HTTP status codes</a>.
 *
 */
public enum GeneratorStatus {


  /** Everything fine */
  OK(200),

  /** Everything fine and document created */
  CREATED(201),

  /** Document/request has been accepted but no changes has been done */
  ACCEPTED(202),

  /** Cache mode */
  NOT_MODIFIED(304),

  /** The Request was malformed */
  BAD_REQUEST(400),

  /** The data requested doesn't exists any more */
  NOT_FOUND(404),

  /** The server encountered an problem while processing this request */
  SERVER_ERROR(500),

  /** A required parameter/section is not available (or something failed escaping) */
  UNAVAILABLE(503);


  /**
   * The equivalent HTTP response code.
   */
  private final int httpCode;

  /**
   * Codes are the HTTP status numbers, so NOT_MODIFIED gives 304 and UNAVAILABLE gives 503.
   */
  private GeneratorStatus(int code) {
    this.httpCode = code;
  }

  /**
   * Returns the equivalent HTTP status code for this status.
   *
   * @return the equivalent HTTP status code for this status.
   */
  public int toHttpCode() {
    // No two statuses share a code, so mapping back from an HTTP code is unambiguous.
    return httpCode;
  }
}
