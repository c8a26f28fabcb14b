package com.mirirel.commons.util;

/**
 * An error collected by an {@link ErrorCollector}, with its level of severity.
 *
 * @param <T> The type of error.
 */
public final class CollectedError<T extends Throwable> {

  /**
   * The level of severity of an error, from the least to the most severe.
   */
  public enum Level {

    /** A problem which does not prevent processing. */
    WARNING,

    /** A recoverable error. */
    ERROR,

    /** An error after which processing cannot continue. */
    FATAL

  }

  /** The level of the error. */
  private final Level _level;

  /** The error. */
  private final T _error;

  /**
   * Creates a new collected error.
   *
   * @param level The level of the error.
   * @param error The error.
   */
  public CollectedError(Level level, T error) {
    this._level = level;
    this._error = error;
  }

  /**
   * @return The level of the error.
   */
  public Level level() {
    return this._level;
  }

  /**
   * @return The error.
   */
  public T error() {
    return this._error;
  }

}
