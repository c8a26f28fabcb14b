package com.mirirel.rule;

import com.mirirel.FoundationException;

/**
 * Thrown by the {@link CustomFactory} when it is unable to find or instantiate a custom class.
 */
public final class FactoryException extends FoundationException {

  private static final long serialVersionUID = 4411925683047503162L;

  /**
   * Wraps the exception that prevented the factory from loading the class.
   *
   * @param cause The cause.
   */
  public FactoryException(Throwable cause) {
    super(cause);
  }

  /**
   * @param message The message describing this exception.
   * @param cause   The cause (may be <code>null</code>).
   */
  public FactoryException(String message, Throwable cause) {
    super(message, cause);
  }
}
