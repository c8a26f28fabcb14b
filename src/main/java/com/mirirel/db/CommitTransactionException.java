package com.mirirel.db;

/**
 * Something went wrong while trying to commit a transaction.
 */
public class CommitTransactionException extends DatabaseException {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = 8600938973437529164L;

  /**
   * Constructor.
   */
  public CommitTransactionException() {
    super();
  }

  /**
   * Constructor
   * 
   * @param message
   *          the message to associate with the exception
   */
  public CommitTransactionException(String message) {
    super(message);
  }

}
