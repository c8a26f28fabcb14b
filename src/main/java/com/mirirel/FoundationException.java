/*
 * Checked exception whose four constructors pass an optional message and cause unchanged to
 * java.lang.Exception, so callers must catch or declare it.
 */
package com.mirirel;

/**
 * A checked exception of the foundation package.
 */
public class FoundationException extends java.lang.Exception {

  /**
   * A fixed serial version keeps serialized instances readable after the class is recompiled.
   */
  private static final long serialVersionUID = -3419995257464029274L;

  public FoundationException() {
    super();
  }

  public FoundationException(String detailMessage) {
    super(detailMessage);
  }

  public FoundationException(Throwable throwable) {
    super(throwable);
  }

  public FoundationException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

}
