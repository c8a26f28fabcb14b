package com.mirirel.layout.core;

import com.mirirel.commons.Immutable;
import com.mirirel.commons.util.GenericBuilder;
import com.mirirel.commons.util.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a tree component in the user interface model.
 */
@Deprecated @Immutable
public final class UITree extends UIComponentBase implements UIComponent {

  /** A list of nodes defined for this tree */
  private final List<UITreeNodes> treenodes;

  /**
   * Internal builder class.
   */
  protected static final class Builder extends UIComponentBase.ComponentBuilder implements GenericBuilder<UITree> {

    private final ImmutableList.Builder<UITreeNodes> treenodes = new ImmutableList.Builder<UITreeNodes>();

    public Builder(String id) {
      super(id);
    }

    /**
     * Add a set of tree nodes
     * @param nodes the nodes to add
     */
    public void addNodes(UITreeNodes nodes) {
      // Null node sets are skipped, so the built list never holds null.
      if (nodes == null) return;
      this.treenodes.add(nodes);
    }

    @Override
    public UITree build() {
      return new UITree(this);
    }
  }

  /**
   * Creates a new Tree from the builder.
   *
   * @param builder  The information about the tree to build.
   */
  public UITree(Builder builder) {
    super(builder);
    // Node sets keep the order in which they were added to the builder.
    this.treenodes = builder.treenodes.build();
  }

  /**
   * Returns the nodes for this tree.
   *
   * @return a `List` of nodes
   */
  public List<UITreeNodes> nodes() {
    return this.treenodes;
  }

  @Override
  public UIComponentType type() {
    return UIComponentType.TREE;
  }

  @Override
  public boolean isDefined() {
    // A tree counts as defined when any node set has definitions; otherwise only when it does not
    // chain definitions.
    for (UITreeNodes nodes : this.treenodes) {
      if (!nodes.definitions().isEmpty()) return true;
    }
    return !this.chainDefinitions();
  }

  @Override
  public List<UIContentDefinition> definitions() {
    // A new list is built on each call, joining node set definitions in order: sets with 1 and 2
    // definitions give 3.
    List<UIContentDefinition> defs = new ArrayList<UIContentDefinition>();
    for (UITreeNodes nodes : this.treenodes) {
      defs.addAll(nodes.definitions());
    }
    return defs;
  }

  @Override
  public List<UITreeNodes> contents() {
    return this.treenodes;
  }

  /**
   * Returns an empty list.
   */
  @Override
  public List<UIParameter> getParameters(String id) {
    // A tree holds no parameters itself; parameters belong to its node sets.
    return Collections.emptyList();
  }
}
