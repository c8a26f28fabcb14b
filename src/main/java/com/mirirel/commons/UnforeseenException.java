package com.mirirel.commons;

/**
 * Wraps a checked exception that cannot occur in practice (for example a missing standard
 * algorithm or encoding) so that it does not have to be declared.
 */
public final class UnforeseenException extends RuntimeException {

  /** As per Serializable */
  private static final long serialVersionUID = 3052911640125366407L;

  /**
   * Creates a new unforeseen exception.
   *
   * @param cause The exception that was not expected to happen.
   */
  public UnforeseenException(Throwable cause) {
    super(cause);
  }

}
