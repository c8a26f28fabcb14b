package com.mirirel.web;

import com.mirirel.FoundationException;

/**
 * Exception for MiriRel templates.
 *
 * <p>This is used when a resolving, rendering or transformation exception occurs.</p>
 */
public final class XTemplateException extends FoundationException {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 1489761422263119211L;

  /**
   * Creates a new exception.
   * @param message the explanation for this exception.
   */
  public XTemplateException(String message) {
    super(message);
  }

  /**
   * Creates a new exception with a nested exception.
   * @param message the explanation for this exception.
   * @param cause   the originating cause for this exception.
   */
  public XTemplateException(String message, Exception cause) {
    // The cause is kept so that the underlying parser or transformer error stays in the stack
    // trace.
    super(message, cause);
  }

}
