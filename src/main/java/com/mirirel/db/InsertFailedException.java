package com.mirirel.db;

/**
 * Thrown when an object cannot be made persistent.
 */
public class InsertFailedException extends DatabaseException {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = -2844839972526400902L;

  /**
   * Constructor.
   */
  public InsertFailedException() {
    super();
  }

  /**
   * Constructor
   * 
   * @param message
   *          the message to associate with the exception
   */
  public InsertFailedException(String message) {
    super(message);
  }

}
