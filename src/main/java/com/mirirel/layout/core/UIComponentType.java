package com.mirirel.layout.core;

/**
 * The type of component.
 */
public enum UIComponentType {

  /** A page.*/
  PAGE("Page"),

  /** A block. */
  BLOCK("Block"),

  /** A dialog. */
  DIALOG("Dialog"),

  /** A tree. */
  TREE("Tree");

  private final String _string;
  private final String _lowerCase;

  /**
   * Creates new label.
   *
   * @param s the label.
   */
  private UIComponentType(String s) {
    this._string = s;
    // Computed once so lowerName() needs no conversion. For example, "Dialog" gives "dialog".
    this._lowerCase = s.toLowerCase();
  }

  /**
   * @return the lower case name for the enum.
   */
  public String lowerName() {
    return this._lowerCase;
  }

  @Override
  public String toString() {
    return this._string;
  }
}
