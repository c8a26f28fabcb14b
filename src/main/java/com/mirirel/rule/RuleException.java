package com.mirirel.rule;

import com.mirirel.FoundationException;

/**
 * Signals that an unexpected exception has occurred while processing a rule.
 */
public final class RuleException extends FoundationException {

  private static final long serialVersionUID = 380905547720437186L;

  /**
   * Wraps any exception raised while processing a rule; the cause keeps the original stack trace.
   */
  public RuleException(Exception cause) {
    super (cause);
  }

  public RuleException(String message) {
    super (message);
  }

  public RuleException(String message, Exception cause) {
    super (message, cause);
  }
}
