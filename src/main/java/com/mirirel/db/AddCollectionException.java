package com.mirirel.db;

/**
 * Thrown when a collection could not be added.
 *
 * @deprecated {@link com.mirirel.db.DatabaseException} is used instead.
 */
@Deprecated
public class AddCollectionException extends DatabaseException {

  /**
   * Auto-generated UID
   */
  private static final long serialVersionUID = 1604893332050900163L;

  /**
   * Creates a new exception.
   */
  public AddCollectionException() {
  }

  /**
   * Creates a new exception with a message.
   * 
   * @param m The message to report to the user.
   */
  public AddCollectionException(String m) {
    // The message goes to DatabaseException, so handlers catching that type also catch this one.
    super(m);
  }

}
