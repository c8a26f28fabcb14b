package com.mirirel.layout.core;

import com.mirirel.commons.util.ImmutableList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An immutable base implementation for a UI component.
 */
abstract class UIComponentBase extends UIItemBase implements UIItem, UIComponent {

  /** Singleton set when there is no variable */
  private static final Map<String, UIVariable> NO_VARIABLE = Collections.emptyMap();

  /**
   * Builder for a UI Component.
   *
   */
  abstract static class ComponentBuilder extends UIItemBase.ItemBuilder  {

    private final String _id;
    private String style;
    private String template;
    private String shared;
    private final Map<String, UIVariable> _vars = new LinkedHashMap<String, UIVariable>();
    private final ImmutableList.Builder<String> _scripts = new ImmutableList.Builder<String>();
    private boolean chainDefinitions = true;
    private boolean chainScripts = true;
    private List<String> methods;
    private final ImmutableList.Builder<String> _trees = new ImmutableList.Builder<String>();

    /**
     * Creates a new component builder with the specified ID.
     *
     * @param id The ID for this component.
     */
    public ComponentBuilder(String id) throws IllegalArgumentException {
      if (id == null) throw new IllegalArgumentException("The UI Component must be assigned an ID.");
      // IDs must start with an ASCII letter, followed by letters, digits, hyphens or underscores.
      // For example, "news-1" passes, while "1news" and "my block" are rejected.
      if (!id.matches("[A-Za-z][A-Za-z0-9\\-\\_]*")) throw new IllegalArgumentException("The UI Component ID does not follow the [A-Za-z][A-Za-z0-9\\-\\_]* pattern.");
      this._id = id;
      // The template defaults to the ID until template() is called.
      this.template = id;
    }

    public String id() {
      return this._id;
    }

    public final void style(String style) {
      this.style = style;
    }

    public final void template(String template) {
      this.template = template;
    }

    public final void chainDefinitions(boolean yes) {
      this.chainDefinitions = yes;
    }

    public final void noScript() {
      // This only takes effect while no script has been added. Once addScript has stored a source,
      // chaining stays on.
      if (this._scripts.isEmpty()) {
        this.chainScripts = false;
      }
    }

    public final void addScript(String src) {
      if (src == null) return;
      // Null and duplicate sources are dropped, so the first position of a script is kept.
      if (!this._scripts.contains(src)) {
        this._scripts.add(src);
      }
    }

    public void addVariable(UIVariable var) {
      // A variable with the same name replaces the earlier one. The LinkedHashMap keeps the
      // original insertion position.
      this._vars.put(var.name(), var);
    }

    public void shared(String shared) {
      this.shared = shared;
    }

    public void methods(String...methods) {
      // The names are stored as given. accepts() lowercases only its argument, so names stored in
      // upper case never match.
      this.methods = Arrays.asList(methods);
    }

    /**
     * Records the ID of a tree used by this component.
     *
     * @return <code>false</code> if the ID is <code>null</code> or already recorded.
     */
    protected final boolean addTreeID(String id) {
      if (id == null || this._trees.contains(id)) return false;
      this._trees.add(id);
      return true;
    }

    /**
     * Returns the specified list unless it is <code>null</code> or empty, in which case
     * an empty immutable list is returned.
     *
     * @param p a parameters list.
     *
     * @return the list or an empty immutable list.
     */
    protected static List<UIParameter> filterEmpty(List<UIParameter> p) {
      // An ImmutableList is returned as is, even when it is empty.
      if (p instanceof ImmutableList) return p;
      if (p == null || p.isEmpty()) return ImmutableList.empty();
      return p;
    }
  };

  private static final Collection<String> DEFAULT_METHODS = ImmutableList.of(Arrays.asList("get", "post"));

  /**
   * The unique ID for this component.
   */
  private final String _id;

  /**
   * The default name of the stylesheet to use.
   */
  private final String _style;

  /**
   * The name of the template to use.
   */
  private final String _template;

  /**
   * The references variables assigned to this component.
   */
  private final Map<String, UIVariable> _vars;

  /**
   * The ordered list of scripts to apply.
   */
  private final List<String> _scripts;

  /**
   * A boolean indicating whether the definitions of this component should be inherited.
   */
  private final boolean chainDefinitions;

  /**
   * A boolean indicating whether the scripts defined by this component should be used.
   */
  private final boolean chainScripts;

  /**
   * The name of the shared content file if defined by this component.
   */
  private final String _shared;

  /**
   * The list of methods accepted by this component.
   */
  private final Collection<String> _methods;

  /**
   * The IDs of the trees used by this component.
   */
  private final List<String> _trees;

  /**
   * Creates a new component.
   *
   * @param builder The builder used to create the component.
   */
  public UIComponentBase(ComponentBuilder builder) {
    super(builder);
    this._id = builder._id;
    // The template and style fall back to the ID when null. The template can only be null here if
    // template(null) was called.
    this._template = builder.template != null? builder.template : builder._id;
    this._style = builder.style != null? builder.style : builder._id;
    this._shared = builder.shared;
    this.chainDefinitions = builder.chainDefinitions;
    this.chainScripts = builder.chainScripts;
    // Components without variables share one constant empty map. Otherwise the field holds a
    // read-only view of the builder's map.
    this._vars = builder._vars.size() > 0? Collections.unmodifiableMap(builder._vars): NO_VARIABLE;
    // Without a call to methods(), a component accepts only "get" and "post".
    this._methods = builder.methods != null? ImmutableList.of(builder.methods) : DEFAULT_METHODS;
    this._scripts = builder._scripts.build();
    this._trees = builder._trees.build();
  }

  public final boolean hasTree() {
    return !this._trees.isEmpty();
  }

  public final List<String> trees() {
    return this._trees;
  }

  @Override
  public final String getId() {
    return this._id;
  }

  @Override
  public final String style() {
    return this._style;
  }

  @Override
  public final String template() {
    return this._template;
  }

  @Override
  public final List<String> scripts() {
    return this._scripts;
  }

  public final boolean chainDefinitions() {
    return this.chainDefinitions;
  }

  @Override
  public final boolean chainScripts() {
    return this.chainScripts;
  }

  @Override
  public final UIVariable getVariable(String name) {
    return this._vars.get(name);
  }
  @Override
  public Collection<String> acceptedMethods() {
    return this._methods;
  }

  @Override
  public boolean accepts(String method) {
    // Only the argument is lowercased, so "GET" matches "get". A null method throws
    // NullPointerException.
    return this._methods.contains(method.toLowerCase(Locale.ROOT));
  }

  @Override
  public String shared() {
    return this._shared;
  }

  @Override
  public final boolean hasVariable() {
    return !this._vars.isEmpty();
  }

  @Override
  public final Collection<UIVariable> variables() {
    return this._vars.values();
  }

  @Override
  public final String toString() {
    return new StringBuilder().append(type().toString()).append(':').append(this._id).toString();
  }
}
