package com.mirirel.layout.core;

import com.mirirel.commons.Immutable;
import com.mirirel.commons.util.GenericBuilder;
import com.mirirel.commons.util.ImmutableList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A block. A block is used typically to group together content (e.g. an article)
 * or interactive elements (e.g. a news ticker).
 */
@Immutable
public final class UIBlock extends UIComponentBase implements UIContentDefinable {

  /**
   * The builder
   */
  protected static final class Builder extends ComponentBuilder implements GenericBuilder<UIBlock> {

    /**
     * The optional title of the block.
     */
    private String title = null;

    /**
     * The definition - not locked
     */
    private final ImmutableList.Builder<UIContentDefinition> _definitions = new ImmutableList.Builder<UIContentDefinition>();

    /**
     * The named parameter sets - not locked.
     */
    private final Map<String, List<UIParameter>> _parameters = new HashMap<String, List<UIParameter>>();

    /**
     * Creates a new builder.
     *
     * @param id the ID.
     */
    Builder(String id) {
      super(id);
    }

    /**
     * Add a definition.
     *
     * @param def a definition.
     */
    public void addDefinition(UIContentDefinition def) {
      this._definitions.add(def);
    }

    /**
     * Optional. If this is never called, title() returns null.
     */
    public void title(String title) {
      this.title = title;
    }

    public void addTree(String id, List<UIParameter> params) {
      if (addTreeID(id)) this._parameters.put(id, filterEmpty(params));
    }

    @Override
    public UIBlock build() {
      return new UIBlock(this);
    }

  }

  private static final Map<String, List<UIParameter>> NO_PARAMETERS = Collections.emptyMap();

  /**
   * The optional title of the block.
   */
  private final String _title;

  /**
   * The sets of defined content.
   */
  private final List<UIContentDefinition> _definitions;

  /**
   * The sets of parameter lists (e.g. CSS for HTML resources).
   */
  private final Map<String, List<UIParameter>> _parameters;

  private UIBlock(Builder builder) {
    super(builder);
    this._definitions = builder._definitions.build();
    // Builders with no parameter sets share one constant empty map. Otherwise the field holds a
    // read-only view of the builder's map.
    this._parameters = builder._parameters.isEmpty()? NO_PARAMETERS : Collections.unmodifiableMap(builder._parameters);
    this._title = builder.title;
  }

  @Override
  public List<UIParameter> getParameters(String id) {
    // Returns null when no parameter set is registered under this ID.
    return this._parameters.get(id);
  }

  public String title() {
    return this._title;
  }

  @Override
  public UIComponentType type() {
    return UIComponentType.BLOCK;
  }

  @Override
  public boolean isDefined() {
    // A block with no definitions of its own is undefined only when it chains definitions. With
    // chaining off, it counts as defined even when empty.
    if (this._definitions.size() <= 0 && chainDefinitions()) return false;
    return true;
  }

  @Override
  public List<UIBlock> contents() {
    // A block is its own and only content definable.
    return Collections.singletonList(this);
  }

  @Override
  public List<UIContentDefinition> definitions() {
    return this._definitions;
  }

}
