package com.mirirel.security;

/**
 * An exception explicitly thrown when trying to verify a password for a locked account.
 */
public final class LockedAccountException extends Exception {

  /**
   * Required by Serializable.
   */
  private static final long serialVersionUID = -468311538149743353L;

  /**
   * The locked username.
   */
  private final String username;

  LockedAccountException(String name) {
    this.username = name;
  }

  /**
   * @return the locked username.
   */
  public final String getLockedUsername() {
    return this.username;
  }
}
