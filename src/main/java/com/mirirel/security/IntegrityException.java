package com.mirirel.security;

import com.mirirel.FoundationException;

/**
 * Exception thrown when an integrity test fails.
 * 
 */
public final class IntegrityException extends FoundationException {

  private static final long serialVersionUID = 1L;

  /**
   * The data for the exception.
   */
  private final String _data;

  /**
   * Creates a new exception to report data that failed an integrity test.
   * 
   * @param data The data that failed the integrity test.
   * @param message   The message for the exception.
   */
  public IntegrityException(String data, String message) {
    // The message gets ", data:" plus the data, e.g. "Bad token, data:abc". getData returns only
    // the raw data.
    super(message+", data:"+data);
    this._data = data;
  }

  /**
   * Return the data that failed the integrity test.
   * 
   * @return the data that failed the integrity test
   */
  public String getData() {
    return this._data;
  }

}
