package com.mirirel.layout.core;

import com.mirirel.commons.util.GenericBuilder;
import com.mirirel.layout.utils.TokenValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An object that defines how to resolve the source of some specific content.
 */
public final class UIContentDefinition {

  /**
   * A type enumeration for UI content definitions.
   */
  public enum Type {
    SERVLET,
    GENERATOR
  }

  /**
   * The type of content to be loaded.
   *
   * <p>Note: this value cannot be <code>null</code>.
   */
  private final Type _type;

  /**
   * The name identifier.
   *
   * <p>Note: this value cannot be <code>null</code>.
   */
  private final String _name;

  /**
   * Whether the parameters should be passed as is.
   */
  private final boolean _tunnel;

  /**
   * The nested parameters for this UI component.
   * <p>This property cannot be <code>null</code> even if there are no parameter.
   */
  private final List<UIParameter> _parameters;

  /**
   * Create a content definition.
   *
   * @param builder The builder responsible for creating this definition
   */
  private UIContentDefinition(Builder builder) {
    // Type and name are never null, because the Builder constructor refuses null for both.
    this._type = builder._type;
    this._name = builder._name;
    this._tunnel = builder.tunnel;
    // The builder's list is copied, so parameters added to the same builder after
    // build() do not appear in this definition.
    this._parameters = Collections.unmodifiableList(new ArrayList<UIParameter>(builder._parameters));
  }

  /**
   * @return The name of this definition
   */
  public String name() {
    return this._name;
  }

  /**
   * @return The type of definition
   */
  public Type type() {
    return this._type;
  }

  /**
   * Search for a parameter that matches the specified name and resolves its value.
   *
   * <p>If multiple parameters match the name, only the value of the first one is looked up.
   *
   * @param pname The name of the parameter to read.
   * @param pool  The value pool
   *
   * @return The value of the parameter found;
   *         or <code>null</code> if not found.
   */
  public String getParameterValue(String pname, TokenValues pool) {
    for (UIParameter p : this._parameters) {
      // The first parameter with this name wins, and later duplicates are never read. A null pname
      // throws NullPointerException.
      if (pname.equals(p.name())) return p.toValue(pool);
    }
    return null;
  }

  /**
   * Indicates whether all parameters should be passed on.
   *
   * <p>If <code>true</code> all parameters found are passed untouched (in the URL),
   * otherwise only parameters explicitly defined in the definition are passed on
   * after being resolved.
   *
   * @return <code>true</code> to pass all parameters;
   *         <code>false</code> to pass only the specified parameters.
   */
  public boolean passAllParameters() {
    // Returns false unless the builder was given exactly "true".
    return this._tunnel;
  }

  // Accessors
  // ------------------------------------------------------------------------

  /**
   * Returns the list of parameters defined in the definition.
   *
   * <p>The list is sequential or empty, it is never <code>null</code>.
   *
   * @return the list of parameters defined.
   */
  public List<UIParameter> parameters() {
    return this._parameters;
  }

  // Nested builder class
  // ------------------------------------------------------------------------

  /**
   * The builder class for a content definition.
   */
  protected static final class Builder implements GenericBuilder<UIContentDefinition> {

    /** The type of definition */
    private final Type _type;
    /** The name of definition */
    private final String _name;
    /** Whether to pass all parameters */
    private boolean tunnel = false;
    /** The parameters that this component will use */
    private final List<UIParameter> _parameters;

    /**
     * Starts building a content definition.
     *
     * @param type The type of definition being built.
     * @param name The name of the definition.
     *
     * @throws NullPointerException If the name or type is <code>null</code>.
     */
    public Builder(Type type, String name) {
      // Both are checked here, so every built definition has a type and a name.
      if (type == null) throw new NullPointerException("Cannot build content definition with null type");
      if (name == null) throw new NullPointerException("Cannot build content definition with null name");
      this._parameters = new ArrayList<UIParameter>();
      this._type = type;
      this._name = name;
    }

    /**
     * Add a parameter.
     *
     * @param param     The parameter.
     *
     * @return The same builder to chain calls.
     */
    public Builder parameter(UIParameter param) {
      // Order of addition is kept. It decides which duplicate getParameterValue returns.
      this._parameters.add(param);
      return this;
    }

    /**
     * Whether to tunnel the parameters supplied.
     *
     * @param tunnel    The <code>String</code> value of the flag.
     *
     * @return The same builder to chain calls.
     */
    public Builder tunnel(String tunnel) {
      // Case-sensitive and null-tolerant: only the exact string "true" enables tunnelling. "TRUE",
      // "yes" and null all give false.
      this.tunnel = "true".equals(tunnel);
      return this;
    }

    /**
     * Builds a new content definition.
     *
     * @return A new instance of content definition.
     */
    @Override
    public UIContentDefinition build() {
      return new UIContentDefinition(this);
    }
  } // end: class Builder

}
