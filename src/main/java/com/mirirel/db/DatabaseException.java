package com.mirirel.db;

/**
 * Base class of the exceptions of the database layer.
 */
public class DatabaseException extends com.mirirel.FoundationException {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = -7974523255507865023L;

  /**
   * Constructor.
   */
  public DatabaseException() {
    super();
  }

  /**
   * Constructor
   * 
   * @param message
   *          the message to associate with the exception
   */
  public DatabaseException(String message) {
    super(message);
  }

  /**
   * Constructor
   * 
   * @param message
   *          the message to associate with the exception
   * @param cause
   *          the underlying exception
   */
  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }

}
