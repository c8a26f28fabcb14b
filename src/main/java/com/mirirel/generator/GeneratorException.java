package com.mirirel.generator;

import com.mirirel.FoundationException;

/**
 * A fatal exception thrown by a {@link Generator} while processing a request.
 */
public class GeneratorException extends FoundationException {

  private static final long serialVersionUID = 6907331158211749388L;

  /**
   * @param message The message describing this exception.
   */
  public GeneratorException(String message) {
    super(message);
  }

  /**
   * @param message The message describing this exception.
   * @param cause   The cause.
   */
  public GeneratorException(String message, Throwable cause) {
    super(message, cause);
  }
}
