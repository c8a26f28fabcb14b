package com.mirirel.layout.core;

import com.mirirel.commons.Immutable;
import com.mirirel.commons.util.GenericBuilder;
import com.mirirel.commons.util.ImmutableList;

import java.util.List;
import java.util.Locale;

/**
 * Models a top level menu defined in the UI Menus configuration definition.
 *
 * <p>A menu can have a default link assigned to it that can be returned automatically.
 *
 * <p>Instances of this class are immutable.
 *
 * @see UILink
 */
@Immutable
public final class UIMenu extends UINavigationItem implements UIItem {

  /**
   * Constant to indicate the different behaviours.
   */
  public enum Behaviour {

    /**
     * Indicates that the menu should override the other menus of upper levels.
     */
    OVERRIDE,

    /**
     * Indicates that the menu should be inherited by the menus of upper levels.
     */
    INHERIT
  }

  /** Children links */
  private final List<UILink> _links;

  /**
   * Behaviour of a menu.
   */
  private final Behaviour _behaviour;

  /**
   * A private builder for a {@link UIMenu}.
   */
  static final class Builder extends NavItemBuilder implements GenericBuilder<UIMenu> {

    /**
     * Holds all the links for this menu.
     */
    private final ImmutableList.Builder<UILink> _links = new ImmutableList.Builder<UILink>();

    /**
     * Holds the behaviour of the menu.
     */
    private Behaviour behaviour = Behaviour.OVERRIDE;

    /**
     * Creates a new {@link UIMenu} builder.
     *
     * <p>Note that <code>name</code> or <code>title</code> can be <code>null</code>. At least one
     * must be available however.
     *
     * @param name The name of this menu.
     * @param title The title for this menu.
     *
     * @throws IllegalArgumentException if both <code>name</code> and <code>title</code> are
     *                                     <code>null</code>.
     */
    Builder(String name, String title) {
      super(name, title);
    }

    /**
     * Add a link to this menu.
     *
     * @param link The link to add - if <code>null</code> this method return without any
     *              changes.
     *
     * @return the builder itself for chaining.
     */
    public Builder addLink(UILink link) {
      if (link != null) {
        // A null is ignored, so callers can pass the result of optional parsing without checking
        // it.
        this._links.add(link);
      }
      return this;
    }

    /**
     * Sets the behaviour of the menu.
     *
     * <p>This method assumes the specified value refers to one of the values of {@link Behaviour}; case
     * is ignored. If <code>null</code> is specified, the behaviour is left unchanged; it defaults to
     * {@link Behaviour#OVERRIDE}.
     *
     * @param behaviour The string representation of a behaviour.
     *
     * @return the builder itself for chaining.
     *
     * @throws IllegalArgumentException If the specified value is not <code>null</code> and does not
     *         refer to one of the values of the enum {@link Behaviour}
     */
    public Builder behaviour(String behaviour) {
      if (behaviour == null) return this;
      // Upper-casing lets "inherit" or "Override" match. Any other text makes valueOf throw
      // IllegalArgumentException, and the behaviour keeps its previous value.
      this.behaviour = UIMenu.Behaviour.valueOf(behaviour.toUpperCase(Locale.ROOT));
      return this;
    }

    /**
     * @return A new {@link UIMenu} instance.
     */
    @Override
    public UIMenu build() {
      return new UIMenu(this);
    }
  }

  /**
   * Creates a new instance.
   *
   * @param builder The builder to use.
   */
  private UIMenu(Builder builder) {
    super(builder);
    // The link list is fixed at build time; links added to the builder afterwards do not reach
    // this menu.
    this._links = builder._links.build();
    this._behaviour = builder.behaviour;
  }


  /**
   * Returns the default link for this menu.
   *
   * <p>The default link is a link that is marked as default. If no links are marked as default,
   * then the first link is returned as the default.
   *
   * @return The default link for this menu; <code>null</code> if the menu has no links.
   */
  public UILink getDefaultLink() {
    // Returns null for a menu with no links, so callers must check before using the result.
    if (isEmpty()) return null;
    for (UILink link : this._links) {
      // The first link marked default wins even if later ones are also marked; with none marked,
      // the first link in declaration order is used.
      if (link.isDefault()) return link;
    }
    return this._links.get(0);
  }

  /**
   * @return <code>true</code> if this menu is empty;
   *         <code>false</code> otherwise.
   */
  public boolean isEmpty() {
    return this._links.isEmpty();
  }

  /**
   * @return The list of links that make up this menu.
   */
  public List<UILink> links() {
    return this._links;
  }

  /**
   * Returns the behaviour of this menu.
   *
   * @return the behaviour of this menu.
   */
  public Behaviour behaviour() {
    return this._behaviour;
  }

  @Override
  public String toString() {
    // For example, a menu named "main" prints as "Menu:main".
    return new StringBuilder("Menu:").append(name()).toString();
  }

}
