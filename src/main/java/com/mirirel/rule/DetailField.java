package com.mirirel.rule;

/**
 * A helper class containing details about a field including a number and its value.
 */
public class DetailField {
  
  private final Integer _number;

  private final String _value;

  /**
   * Values are stored as given, including null.
   */
  public DetailField(Integer number, String value) {
    _number = number;
    _value = value;
  }

  public Integer getNumber() {
    return _number;
  }

  public String getValue() {
    return _value;
  }
}
