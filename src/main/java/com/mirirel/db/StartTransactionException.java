package com.mirirel.db;

/**
 * Something went wrong while trying to start a transaction.
 */
public class StartTransactionException extends DatabaseException {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = -9194523347224856520L;

  /**
   * Constructor.
   */
  public StartTransactionException() {
    // Transaction.begin throws this when the JDO begin fails, with the JDO message copied into the
    // text.
    super();
  }

  /**
   * Constructor
   * 
   * @param message
   *          the message to associate with the exception
   */
  public StartTransactionException(String message) {
    super(message);
  }

}
