package com.mirirel.logback;

import com.mirirel.FoundationException;

/**
 * XLog exception.
 */
public final class XLogException extends FoundationException {

  /**
   * Serial UID.
   */
  private static final long serialVersionUID = 7589116420262407880L;

  /**
   * Creates a foundation exception with the specified message.
   *
   * @param message the exception message.
   */
  public XLogException(String message) {
    // Every constructor only passes its arguments on to FoundationException; this type adds no
    // state.
    super(message);
  }

  /**
   * Creates a foundation exception with the specified cause.
   *
   * @param cause The cause (which is saved for later retrieval by the {@link #getCause()} method).
   */
  public XLogException(Throwable cause) {
    super(cause);
  }

  /**
   * Creates a foundation exception with the specified detail message and cause.
   *
   * @param message The detail message.
   * @param cause   The cause (which is saved for later retrieval by the {@link #getCause()} method).
   */
  public XLogException(String message, Throwable cause) {
    super(message, cause);
  }

}
