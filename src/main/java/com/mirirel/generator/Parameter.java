package com.mirirel.generator;

/**
 * Represents a user parameter provided to a generator.
 *
 */
public interface Parameter {

  /**
   * Returns the name of the parameter.
   *
   * @return the name of the parameter.
   */
  public String getName();

  /**
   * Returns the validity of the value of the parameter.
   *
   * @param value The value to check
   *
   * @return <code>true</code> if the value is valid;
   *         <code>false</code> otherwise.
   */
  public boolean isValid(String value);

}
