package com.mirirel.layout.utils;

/**
 * These lookups sit behind the three token markers: "$" uses getParameter or getParameterValues,
 * "@" uses getProperty and "#" uses getVariable. A null result leaves the token unresolved.
 */
public interface TokenValues {

  /**
   * @param name       The name of a parameter to retrieve the value from.
   *
   * @return           a value for the parameter with given name <code>name</code>.
   */
  public String getParameter(String name);

  /**
   * @param name       The name of a parameter to retrieve the values from.
   *
   * @return           the values for the parameter with given name <code>name</code>.
   */
  public String[] getParameterValues(String name);

  /**
   * Returns the value of a property for the given key.
   *
   * @param name    The name of a property.
   *
   * @return the associated value or <code>null</code> if no value could be found for the given key.
   */
  public String getProperty(String name);

  /**
   * Returns the value of a template variable for the given key.
   *
   * @param name    The name of a template variable.
   *
   * @return the associated value or <code>null</code> if no value could be found for the given key.
   */
  public String getVariable(String name);
}
