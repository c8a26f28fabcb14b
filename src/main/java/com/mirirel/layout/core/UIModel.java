package com.mirirel.layout.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Models the configuration definitions of a layout.
 *
 * <p>The configuration definitions are comprised of UI Components ({@link UIComponent}s), UI Block Sets
 * ({@link UIBlockSet}s) and UI Menus ({@link UIMenu}s) defined for the layout.
 *
 * @see UILayout
 */
public final class UIModel {

  /**
   * The layout for which this model holds definitions.
   */
  private final UILayout _layout;

  /**
   * Content security policy for this model.
   */
  private UIContentSecurityPolicy csp = null;

  /**
   * The definitions of the UI Components ({@link UIComponent}s) for this layout.
   */
  private final Map<String, UIComponent> _components;

  /**
   * The definitions of the UI Blocks ({@link UIBlockSet}s) for this layout.
   */
  private final Map<String, UIBlockSet> _sets = new Hashtable<>();

  /**
   * The definitions of the UI Menus ({@link UIMenu}s) for this layout.
   */
  private final List<UIMenu> _menus;

  /**
   * Create a new layout model.
   *
   * @param layout The layout for which the model exists.
   */
  public UIModel(UILayout layout) {
    this._layout = layout;
    // Components and block sets are keyed by id in hashtables. Menus are kept in insertion order,
    // which menu() and getTopMenus() depend on.
    this._components = new Hashtable<>();
    this._menus = new ArrayList<>();
  }

  // Public accessors
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the layout this model applies to.
   *
   * @return The layout associated to this model.
   */
  public UILayout getLayout() {
    return this._layout;
  }

  /**
   * @return The content security policy for this model.
   */
  public UIContentSecurityPolicy getContentSecurityPolicy() {
    return this.csp;
  }

  /**
   * Sets the content security policy for this model.
   *
   * @param csp the content security policy for this model.
   */
  public void setContentSecurityPolicy(UIContentSecurityPolicy csp) {
    this.csp = csp;
  }

  // UI Components and Pages
  // ---------------------------------------------------------------------------------------------

  /**
   * Indicates if the specified component id exists.
   *
   * @param id Identifier to check.
   *
   * @return <code>true</code> if the component is configured;
   *         <code>false</code> otherwise.
   */
  public boolean hasComponent(String id) {
    return this._components.containsKey(id);
  }

  /**
   * Returns the specified UI Component if configured.
   *
   * @param id The identifier for the UI Component.
   *
   * @return a UI Component matching the id of type {@link UIComponent} if available;
   *         <code>null</code> otherwise.
   */
  public UIComponent getComponent(String id) {
    return this._components.get(id);
  }

  /**
   * @return the set of all component ids.
   */
  public Set<String> getComponentIDs() {
    // This is a read-only view, so it reflects components added or cleared later rather than a
    // snapshot.
    return Collections.unmodifiableSet(this._components.keySet());
  }

  /**
   * Returns the specified UI Block Set.
   *
   * @param id The identifier for the UI Block Set.
   *
   * @return a UI Block Set matching the id if available;
   *         <code>null</code> otherwise.
   */
  public UIBlockSet getBlockSet(String id) {
    return this._sets.get(id);
  }

  /**
   * @return the set of all set ids.
   */
  public Set<String> getBlockSetIDs() {
    return Collections.unmodifiableSet(this._sets.keySet());
  }


  // UI Menus
  // ---------------------------------------------------------------------------------------------

  /**
   * @return <code>true</code> if the navigation has been defined - i.e. there is at least one menu.
   */
  public boolean hasNavigation() {
    // Same test as hasMenus(). An empty menu still counts as navigation here.
    return !this._menus.isEmpty();
  }

  /**
   * @return <code>true</code> if there is at least one menu.
   */
  public boolean hasMenus() {
    return !this._menus.isEmpty();
  }

  /**
   * Returns the first non-empty menu with the specified name.
   *
   * @param name The name of the menu.
   *
   * @return Returns the menu with the specified name; <code>null</code> if none.
   */
  public UIMenu menu(String name) {
    for (UIMenu menu : this._menus) {
      // The name must not be null. Several menus may share a name: empty ones are skipped, so a
      // later non-empty menu with the same name can still be returned.
      if (name.equals(menu.name()) && !menu.isEmpty()) {
        return menu;
      }
    }
    return null;
  }

  /**
   * @return the list of top menu names defined in this navigation.
   */
  public List<String> getTopMenus() {
    List<String> names = new ArrayList<>();
    for (UIMenu menu : this._menus) {
      // Unlike menu(), this includes empty menus and repeats duplicate names.
      names.add(menu.name());
    }
    return names;
  }

  /**
   * @return list of menus available in this model. Empty list if no menu.
   */
  public List<UIMenu> getMenu() {
    // A read-only view of the live list, so later add() or clear() calls show through it.
    return Collections.unmodifiableList(this._menus);
  }

  /**
   * Clears the model.
   *
   * <p>This method allows for the reuse of the model.
   */
  public void clear() {
    // The layout and the content security policy are kept; only the definitions are removed.
    this._components.clear();
    this._menus.clear();
    this._sets.clear();
  }

  /**
   * Adds the specified UI menu to this model.
   *
   * @param menu The menu to add to this model.
   */
  protected void add(UIMenu menu) {
    // No check for duplicates: menus with the same name are all kept, in order.
    this._menus.add(menu);
  }

  /**
   * Adds the specified UI Component to this model.
   *
   * @param component The component to add to this model - must not be null.
   */
  protected void add(UIComponent component) {
    // A component with the same id replaces the earlier one. A null component or id fails, since
    // the hashtable rejects null keys and values.
    this._components.put(component.getId(), component);
  }

  /**
   * Adds the specified UI Block Set to this model.
   *
   * @param set The block set to add to this model - must not be null.
   */
  protected void add(UIBlockSet set) {
    // A set with the same id replaces the earlier one, and null ids are rejected by the hashtable.
    this._sets.put(set.id(), set);
  }

}
