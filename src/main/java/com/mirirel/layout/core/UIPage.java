package com.mirirel.layout.core;

import com.mirirel.commons.Immutable;
import com.mirirel.commons.util.GenericBuilder;
import com.mirirel.commons.util.ImmutableList;
import com.mirirel.layout.utils.TokenResolver;
import com.mirirel.layout.utils.TokenValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Models a page defined in the UI pages configuration definition.
 *
 * <p>A page is a type of component that includes one or more UI components ({@link UIComponent}s).
 *
 * <p>Objects of this class are immutable.
 *
 *
 */
@Immutable
public final class UIPage extends UIComponentBase implements UIComponent, UIContentDefinable {

  /**
   * The normal builder for this class.
    *
   */
  public static final class Builder extends ComponentBuilder implements GenericBuilder<UIPage> {

    /** The title - this may be a token */
    private String title = null;

    /**
     * Name of the block set for this page; it stays null unless setBlockSet is called.
     */
    private String set = null;

    /** The different blocks on this page */
    private final ImmutableList.Builder<String> blocks = new ImmutableList.Builder<String>();

    /** The content definition - if any */
    private final ImmutableList.Builder<UIContentDefinition> definitions = new ImmutableList.Builder<UIContentDefinition>();

    /** The parameters for this page - if any */
    private final Map<String, List<UIParameter>> parameters = new HashMap<String, List<UIParameter>>();

    /**
     * Creates a new {@link UIPage} builder.
     *
     * @param id The identifier for this {@link UIComponent}.
     */
    public Builder(String id) {
      super(id);
    }

    public void title(String title) {
      this.title = title;
    }

    public void addContentDefinition(UIContentDefinition def) {
      this.definitions.add(def);
    }

    public void setBlockSet(String set) {
      this.set = set;
    }

    public void addBlock(String id, List<UIParameter> params) {
      // A null id is ignored without error.
      if (id == null) return;
      // A repeated id is ignored along with its parameters, so the first parameters given for a
      // block are the ones kept, and block order follows first appearance.
      if (!this.blocks.contains(id)) {
        this.blocks.add(id);
        this.parameters.put(id, this.filterEmpty(params));
      }
    }

    public void addTree(String id, List<UIParameter> params) {
      if (addTreeID(id)) this.parameters.put(id, this.filterEmpty(params));
    }

    /**
     * @return A new {@link UIPage} instance.
     */
    @Override
    public UIPage build() {
      return new UIPage(this);
    }

  }

  /**
   * A default set of empty parameters by ID.
   */
  private static final Map<String, List<UIParameter>> NO_PARAMETERS = Collections.<String, List<UIParameter>> emptyMap();

  /**
   * The page's base title.
   */
  private final String _title;

  /**
  * The content definition - if any
  */
  private final List<UIContentDefinition> _definitions;

  /** The set for this page - if any. */
  private final String _blockset;

  /**
   * The blocks contained in this page.
   */
  private final List<String> _blocks;

  /**
   * The component parameters for this page according to their IDs.
   */
  private final Map<String, List<UIParameter>> _parameters;

  /**
   * Instantiates a new page
   *
   * @param builder The builder to use.
   */
  private UIPage(Builder builder) {
    super(builder);
    this._title = builder.title;
    this._blockset = builder.set;
    this._blocks = builder.blocks.build();
    this._definitions = builder.definitions.build();
    // All pages with no parameters share one empty map. Otherwise the builder's map is wrapped
    // read-only rather than copied.
    this._parameters = builder.parameters.isEmpty()? NO_PARAMETERS : Collections.unmodifiableMap(builder.parameters);
  }

  // Page Methods
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the list of dynamic parameters for a component id.
   *
   * @param id The identifier of a component defined in the page.
   *
   * @return A list of all parameters for this component; <code>null</code> if none
   */
  @Override
  public List<UIParameter> getParameters(String id) {
    // Returns null for an id that is not a block of this page.
    return this._parameters.get(id);
  }

  /**
   * Returns the list of components displayed in this page.
   *
   * @return The list of blocks.
   */
  public List<String> blocks() {
    return this._blocks;
  }

  /**
   * Transforms the title into a final valid value, i.e. replaces tokens by their values.
   *
   * @param pool The token values to use.
   *
   * @return The transformed value of this string title.
   */
  public String toTitle(TokenValues pool) {
    return TokenResolver.resolve(pool, this._title);
  }

  // Block Methods
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the type for this Block.
   *
   * @return the type
   */
  @Override
  public UIComponentType type() {
    return UIComponentType.PAGE;
  }

  /**
   * Return this instance as it represents the definition for one or more contents.
   *
   * @return the list of contents defined for this block - includes itself.
   */
  @Override
  public List<UIPage> contents() {
    // A page is the single content it defines.
    return Collections.singletonList(this);
  }

  /**
   * Returns the definition of the content(s).
   *
   * <p>If the component inherits from others, it may have more than one definition.
   *
   * @return the definition of the content(s).
   */
  @Override
  public List<UIContentDefinition> definitions() {
    return this._definitions;
  }

  /**
   * @return <code>true</code> if this block defines a content and is therefore ready to use;
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean isDefined() {
    // A page with no definitions of its own still counts as defined when chainDefinitions() is
    // false.
    return this._definitions.size() > 0 || !this.chainDefinitions();
  }

  public String getBlockSet() {
    return this._blockset;
  }


  /**
   * Returns a new list with the elements of the original list sorted according to the spec.
   *
   * <p>The resulting list will the elements in <code>spec</code> that are also in <code>original</code>
   * put in order followed by the remaining elements in <code>original</code>. In other words if none
   * of the elements of <code>spec</code> is in <code>original</code>, then the resulting list is just
   * like <code>original</code>.
   *
   * <p>If the original list is empty, an empty list is returned.
   *
   * @param original the original list of string to sort.
   * @param spec     the specification indicated the order of these dimensions (may be partial).
   *
   * @return the original list of dimensions sorted as in the spec.
   *
   */
  public static List<String> sortBySpec(List<String> original, List<String> spec) {
    // Spec ids found in the original come first, in spec order, followed by the rest in their
    // original order. For example, [a,b,c,d,e] sorted by [e,b] gives [e,b,a,c,d]. Neither input
    // list is modified.
    List<String> ordered   = new ArrayList<String>(original.size());
    List<String> remaining = new ArrayList<String>(original);
    for (String id : spec) {
      if (original.contains(id)) {
        ordered.add(id);
      }
      // Removing an id that is absent from the original does nothing, so spec ids missing from it
      // are simply skipped.
      remaining.remove(id);
    }
    while (!remaining.isEmpty()) {
      // Taking from the front keeps the leftovers in their original relative order.
      ordered.add(remaining.remove(0));
    }
    return ordered;
  }

}
