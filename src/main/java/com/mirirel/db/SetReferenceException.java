package com.mirirel.db;

/**
 * An exception that should be thrown when things go wrong while trying update the database.
 */
@Deprecated
public class SetReferenceException extends DatabaseException {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = -2895794306621679078L;

  /**
   * Constructor.
   */
  public SetReferenceException() {
    // Deprecated. Both constructors only pass through to DatabaseException, and no underlying
    // cause is attached.
    super();
  }

  /**
   * Constructor
   * 
   * @param message
   *          the message to associate with the exception
   */
  public SetReferenceException(String message) {
    super(message);
  }

}
