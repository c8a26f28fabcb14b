package com.mirirel.document;

import com.mirirel.FoundationException;

/**
 * The exception thrown by an URIFetcher.
 *
 */
public class URIException extends FoundationException {

  /**
   * Keep this value unchanged so that serialized instances stay compatible.
   */
  private static final long serialVersionUID = 7542381839268165337L;

  /**
   * Constructs an empty <code>URIException</code>
   */
  public URIException() {
  }

  /**
   * Constructs an exception wih a simple message.
   *
   * @param message message describing this exception
   */
  public URIException(String message) {
    super(message);
  }

  /**
   * Constructs an exception wtih a nested exception.
   *
   * @param cause The cause.
   */
  public URIException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructs an exception wtih the specified message and a nested exception.
   *
   * @param message The message to describe this exception.
   * @param cause   The cause.
   */
  public URIException(String message, Throwable cause) {
    super(message, cause);
  }
}
