/*
 * Stand-in for DiffXException of the outside XML-diff library (org.obvavik.diffx), which no package
 * registry serves.
 */
package org.obvavik.diffx;

/**
 * Thrown when two XML texts cannot be compared.
 */
public class DiffXException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message Why the comparison failed.
   */
  public DiffXException(String message) {
    super(message);
  }

  /**
   * @param message Why the comparison failed.
   * @param cause   The underlying error.
   */
  public DiffXException(String message, Throwable cause) {
    super(message, cause);
  }
}
