package com.mirirel.db;

/**
 * Thrown when a new persistent object cannot be created.
 */
public class CreateFailedException extends DatabaseException {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = -796213383593914416L;

  /**
   * Constructor.
   */
  public CreateFailedException() {
    super();
  }

  /**
   * Constructor
   * 
   * @param message
   *          the message to associate with the exception
   */
  public CreateFailedException(String message) {
    super(message);
  }

}
