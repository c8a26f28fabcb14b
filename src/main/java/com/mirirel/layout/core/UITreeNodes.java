package com.mirirel.layout.core;

import com.mirirel.commons.Immutable;
import com.mirirel.commons.util.GenericBuilder;
import com.mirirel.commons.util.ImmutableList;
import com.mirirel.layout.utils.TokenValues;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a set of nodes for a specific nodes pattern definition.
 */
@Deprecated @Immutable
public final class UITreeNodes implements UIContentDefinable {

  /**  The Tree Definition ID for this set of nodes */
  private final String treedefid;

  /** The nodes ID */
  private final String id;

  /** The nodes definitions */
  private final List<UIContentDefinition> definitions;

  /** The parameters of these nodes, keyed by parameter name */
  private final Map<String, UIParameter> parameters;

  /**
   * Internal builder class.
   */
  protected static final class Builder implements GenericBuilder<UITreeNodes> {

    private final String _treedefid;

    private String _id;
    private final ImmutableList.Builder<UIContentDefinition> definitions = new ImmutableList.Builder<UIContentDefinition>();
    /**
     * Insertion order is kept so parameters stay in declaration order.
     */
    private final Map<String, UIParameter> parameters = new LinkedHashMap<String, UIParameter>();
    /**
     * @param treedefid The tree definition this nodes refer to
     */
    public Builder(String treedefid) {
      this._treedefid = treedefid;
    }

    /**
     * @param id The id of this nodes
     */
    public void id(String id) {
      // If never called, the built node set has a null ID.
      this._id = id;
    }

    /**
     * @param param The parameter to add
     */
    protected void addParameter(UIParameter param) {
      // A second parameter with the same name replaces the first but keeps the first one's
      // position.
      this.parameters.put(param.name(), param);
    }

    /**
     * Adds a content definitions to the builder.
     *
     * @param def     The content definitions to add.
     */
    protected void addContentDefinition(UIContentDefinition def) {
      this.definitions.add(def);
    }

    @Override
    public UITreeNodes build() {
      return new UITreeNodes(this);
    }
  }

  /**
   * Creates a new Nodes from the builder.
   *
   * @param builder  The information about the nodes to build.
   */
  private UITreeNodes(Builder builder) {
    this.treedefid = builder._treedefid;
    this.id = builder._id;
    this.definitions = builder.definitions.build();
    // This is a read-only view of the builder's map, not a copy, so the builder should not get new
    // parameters after build.
    this.parameters = Collections.unmodifiableMap(builder.parameters);
  }

  /**
   * @return the id of the tree definition this nodes refers to
   */
  public String getTreeDefinitionID() {
    return this.treedefid;
  }

  /**
   * A class of nodes is always defined (may be empty).
   */
  @Override
  public boolean isDefined() {
    // True even when there are no definitions at all.
    return true;
  }

  /**
   * Returns the ID of this set of nodes.
   */
  @Override
  public String getId() {
    return this.id;
  }

  @Override
  public List<UIContentDefinition> definitions() {
    return this.definitions;
  }

  /**
   * Values are resolved against the given environment on every call; the returned map does not
   * keep declaration order.
   */
  public Map<String, String> getParameters(TokenValues env) {
    Map<String, String> params = new HashMap<String, String>(this.parameters.size());
    for (String pname : this.parameters.keySet()) {
      params.put(pname, getParameterValue(pname, env));
    }
    return params;
  }

  /**
   * Returns the parameter value for the given name.
   *
   * @param name  The name of the parameter.
   * @param env   The environment used to resolve token values.
   *
   * @return The value of the parameter that has been created using the environment parameter.
   */
  private String getParameterValue(String name, TokenValues env) {
    UIParameter p = this.parameters.get(name);
    // An unknown parameter name gives null instead of an exception.
    if (p == null) return null;
    return p.toValue(env);
  }
}
