package com.mirirel.mail;

import com.mirirel.FoundationException;

/**
 * Thrown when an email could not be built or sent.
 */
public final class EmailException extends FoundationException {

  private static final long serialVersionUID = -1627400935286351795L;

  /**
   * @param message The message describing this exception.
   */
  public EmailException(String message) {
    super(message);
  }

  /**
   * Wraps the exception that prevented the email from being built or sent.
   *
   * @param cause The cause.
   */
  public EmailException(Exception cause) {
    super(cause);
  }

}
