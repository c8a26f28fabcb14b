package com.mirirel.layout.core;

import com.mirirel.commons.Immutable;
import com.mirirel.commons.util.GenericBuilder;
import com.mirirel.commons.util.ImmutableList;
import com.mirirel.layout.utils.TokenResolver;
import com.mirirel.layout.utils.TokenValues;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a dialog component
 */
@Immutable
public final class UIDialog extends UIComponentBase implements UIComponent, UIContentDefinable {

  /**
   * A builder to create a <code>UIDialog</code>.
   */
  static final class Builder extends UIComponentBase.ComponentBuilder implements GenericBuilder<UIDialog> {

    /**
     * The title.
     * <p>A title can be specified at <code>region</code> level which is a useful way to
     * assign a default title for the contained components.
     */
    private String title = null;

    /**
     * The content definitions for this UI dialog
     */
    private final ImmutableList.Builder<UIContentDefinition> definitions;

    /**
     * The nested parameters for this UI component.
     */
    private final Map<String, List<UIParameter>> parameters;

    /**
     * Start building a component.
     *
     * @param id The local id for this UIComponent (if <code>null</code> it will be assigned).
     */
    Builder(String id) {
      // The id may be null here. The base builder is left to assign one.
      super(id);
      this.definitions = new ImmutableList.Builder<UIContentDefinition>();
      this.parameters = new HashMap<String, List<UIParameter>>();
    }

    /**
     * Define the dialog title.
     *
     * @param title The dialog title
     */
    public void title(String title) {
      this.title = title;
    }

    /**
     * Add a new definition
     *
     * @param def the definition (cannot be <code>null</code>)
     */
    public void addContentDefinition(UIContentDefinition def) {
      // Definitions keep their order of addition.
      this.definitions.add(def);
    }

    public void addTree(String id, List<UIParameter> params) {
      if (addTreeID(id)) this.parameters.put(id, filterEmpty(params));
    }

    @Override
    public UIDialog build() {
      return new UIDialog(this);
    }

  }

  /**
   * One shared empty map, used by every dialog that has no parameters.
   */
  private static final Map<String, List<UIParameter>> NO_PARAMETERS = Collections.emptyMap();

  /**
   * The title.
   * <p>A title can be specified at <code>region</code> level which is a useful way to
   * assign a default title for the contained components.
   */
  private final String _title;

  /**
   * There can be more than one definitions for loading the content of this dialog.
   */
  private final List<UIContentDefinition> _definitions;

  /**
   * The nested parameters for this UI component
   */
  private final Map<String, List<UIParameter>> _parameters;

  /**
   * Create the UI Dialog.
   *
   * @param builder The builder for the dialog.
   */
  private UIDialog(Builder builder) {
    // Base state is set first, before this class's fields are filled.
    super(builder);

    // Gather the content definitions
    this._definitions = builder.definitions.build();

    // Gather the parameters for the dialog
    this._parameters = builder.parameters.isEmpty() ? NO_PARAMETERS :
                       Collections.unmodifiableMap(builder.parameters);

    // The title
    this._title = builder.title;
  }

  /**
   * Returns the parameters registered under the specified id.
   *
   * @param pname The id of the parameters to read.
   *
   * @return The list of parameters found;
   *         or <code>null</code> if not found.
   */
  @Override
  public List<UIParameter> getParameters(String pname) {
    // Returns null, not an empty list, for an unknown name.
    return this._parameters.get(pname);
  }

  /**
   * Resolves the title tag if defined or inherited.
   *
   * @param pool The pool of values.
   *
   * @return The title or <code>null</code> if not defined or inherited.
   */
  public String toTitle(TokenValues pool) {
    return TokenResolver.resolve(pool, this._title);
  }

  @Override
  public UIComponentType type() {
    // Fixed for every dialog, whatever its definitions.
    return UIComponentType.DIALOG;
  }

  /**
   * Since this is a simple dialog, its contents is therefore itself.
   */
  @Override
  public List<UIDialog> contents() {
    // Lets a dialog be used wherever a component with a list of dialogs is expected, as a list of
    // one.
    return Collections.singletonList(this);
  }

  /**
   * @return The individual definitions for this UI.
   */
  @Override
  public List<UIContentDefinition> definitions() {
    // Order is the order in which the builder received them.
    return this._definitions;
  }

  /**
   * A dialog is considered to be defined if it has definitions
   * or if its definitions are not chained.
   */
  @Override
  public boolean isDefined() {
    // If there are explicit definitions then defined
    if (this._definitions.size() > 0) return true;
    // Then if the definitions can be chained, then not defined
    if (chainDefinitions()) return false;
    // Otherwise defined
    return true;
  }

}
