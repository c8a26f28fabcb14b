/*
 * Signals that permissions for a check could not be loaded. The constructors pass a message, a
 * cause, or both to FoundationException.
 */
package com.mirirel.permission;

import com.mirirel.FoundationException;

public final class PermissionException extends FoundationException {

  private static final long serialVersionUID = -5579437232434179095L;

  public PermissionException(String message) {
    super(message);
  }

  public PermissionException(Exception cause) {
    super(cause);
  }

  public PermissionException(String message, Exception cause) {
    super(message, cause);
  }

}
