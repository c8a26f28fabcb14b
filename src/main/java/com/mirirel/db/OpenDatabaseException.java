package com.mirirel.db;

/**
 * Something went wrong while trying to open the database.
 */
public class OpenDatabaseException extends DatabaseException {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = 4530966670611977577L;

  /**
   * Constructor.
   */
  public OpenDatabaseException() {
    super();
  }

  /**
   * Constructor
   * 
   * @param message
   *          the message to associate with the exception
   */
  public OpenDatabaseException(String message) {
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
  public OpenDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }

}
