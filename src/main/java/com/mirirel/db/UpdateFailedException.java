package com.mirirel.db;

public class UpdateFailedException extends DatabaseException {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = -8455348392565235689L;

  /**
   * Constructor.
   */
  public UpdateFailedException() {
    super();
  }

  /**
   * Constructor
   * 
   * @param message
   *          the message to associate with the exception
   */
  public UpdateFailedException(String message) {
    super(message);
  }

}
