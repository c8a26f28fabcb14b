package com.mirirel.db;

/**
 * Carries at most a message. No constructor takes a cause.
 */
public class QueryFailedException extends DatabaseException {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = -6576338219990585623L;

  /**
   * Constructor.
   */
  public QueryFailedException() {
    super();
  }

  /**
   * Constructor
   * 
   * @param message
   *          the message to associate with the exception
   */
  public QueryFailedException(String message) {
    super(message);
  }

}
