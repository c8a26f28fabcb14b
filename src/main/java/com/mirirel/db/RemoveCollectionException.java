package com.mirirel.db;

/**
 * An exception that should be thrown when things go wrong while trying update the database.
 */
@Deprecated
public class RemoveCollectionException extends DatabaseException {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = 1388237942005046878L;

  /**
   * Constructor.
   */
  public RemoveCollectionException() {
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
  public RemoveCollectionException(String message) {
    super(message);
  }

}
