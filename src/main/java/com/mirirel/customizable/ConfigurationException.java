package com.mirirel.customizable;

import com.mirirel.FoundationException;

/**
 * Thrown by a custom {@link Configure} when the configuration could not be initialised, read or
 * saved.
 */
public class ConfigurationException extends FoundationException {

  private static final long serialVersionUID = -2286437061517352049L;

  /**
   * @param message The message describing this exception.
   */
  public ConfigurationException(String message) {
    super(message);
  }

  /**
   * @param message The message describing this exception.
   * @param cause   The cause.
   */
  public ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
