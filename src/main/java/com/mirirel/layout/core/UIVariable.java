package com.mirirel.layout.core;

import com.mirirel.commons.util.GenericBuilder;

/**
 * A user interface variable.
 *
 * <p>The variable defines an attribute whose value contributes to the definition of another
 * element in the user interface.
 */
public final class UIVariable {

  /**
   * The name of this variable.
   */
  private final String name;

  /**
   * The type of this variable.
   */
  private final String type;

  /**
   * The value of this variable.
   */
  private final String use;

  /**
   * Builds variables; can only be constructed within the package.
   */
  static final class Builder implements GenericBuilder<UIVariable> {

    private final String _name;
    private String _type;
    private String _use;

    /**
     * Creates a builder for a variable with the specified name.
     *
     * @param name Name of the variable.
     *
     * @throws IllegalArgumentException If the name is <code>null</code> or empty.
     */
    Builder(String name) {
      // The name is mandatory. Type and value may stay null and are copied as they are.
      if (name == null || "".equals(name)) {
        throw new IllegalArgumentException("Variable must have a name.");
      }
      this._name = name;
    }

    Builder type(String type) {
      this._type = type;
      return this;
    }

    /**
     * The value is held in the "use" field and later returned by value().
     */
    protected Builder value(String use) {
      this._use = use;
      return this;
    }

    /**
     * Each call builds a new variable from the builder's current fields. Setter calls made after
     * build do not change variables already built.
     */
    @Override
    public UIVariable build() {
      return new UIVariable(this);
    }

  }

  /**
   * Constructor for a user interface variable.
   *
   * <p>Once a variable has been constructed it should not be modified.
   *
   * @param builder The builder holding its properties.
   */
  private UIVariable(Builder builder) throws IllegalArgumentException {
    // Fields are copied into final fields, so the variable cannot change after construction.
    this.name = builder._name;
    this.type = builder._type;
    this.use = builder._use;
  }

  /**
   * @return The name of the variable
   */
  public String name() {
    return this.name;
  }

  /**
   * @return The type of the variable
   */
  public String type() {
    return this.type;
  }

  /**
   * @return The value of the variable.
   */
  public String value() {
    return this.use;
  }

}
