package com.mirirel.generator;

/**
 * Interface to validate a parameter.
 */
public interface ParameterValidator {
  /**
   * Determines if the given value is valid or not.
   * 
   * @param value the value to check.
   * @return <code>true</code> if the value is valid; <code>false</code> otherwise.
   */
  public boolean isValid(String value);
}
