package com.mirirel.layout.core;

import com.mirirel.layout.utils.TokenResolver;
import com.mirirel.layout.utils.TokenValues;

/**
 * Abstract class providing common implementations for UI Navigation Items.
 *
 */
public abstract class UINavigationItem extends UIItemBase implements UIItem {

  /**
   * The base name for this navigation item.
   */
  private final String _name;

  /**
   * The title for this navitation item.
   */
  private final String _title;

  /**
   * The role for this navitation item.
   */
  private final String _role;

  /**
   * A common build for any UI navigation item.
   */
  protected static abstract class NavItemBuilder extends ItemBuilder {

    /**
     * The name of this menu.
     */
    private final String _name;

    /**
     * The title of this menu items.
     */
    private String title;

    /**
     * The role of this menu items.
     */
    private String role;

    /**
     * Creates a new navigation item builder.
     *
     * <p>Note that <code>name</code> or <code>title</code> can be <code>null</code>. At least one
     * must be available however.
     *
     * @param name The name of this item - must be unique under the parent item.
     * @param title The title for this item.
     *
     * @throws IllegalArgumentException if both <code>name</code> and <code>title</code> are
     *                                     <code>null</code>.
     */
    public NavItemBuilder(String name, String title) throws IllegalArgumentException {
      // At least one must be specified.
      // If one is not specified, the other value is taken.
      // A name taken from the title is lower-cased with non-word characters replaced by hyphens.
      if (name == null && title == null)
        throw new IllegalArgumentException("One of name or title must be specified.");
      // A derived name lower-cases the title and turns each run of non-word characters into one
      // hyphen. For example, "Site Map & Help" becomes "site-map-help", and "Help!" becomes
      // "help-".
      this._name = name != null? name : title.toLowerCase().replaceAll("\\W+","-");
      // When only a name is given, it also serves as the title, so an item always has both.
      this.title = title != null? title : name;
      this.role  = null;
    }


    /**
     * Sets the mandatory title for this item.
     *
     * @param title The title to set.
     *
     * @return the builder itself for chaining.
     *
     * @throws IllegalArgumentException if the specified title is <code>null</code>.
     */
    public final NavItemBuilder title(String title) throws IllegalArgumentException {
      // Unlike the constructor, which may derive the title from the name, this setter rejects null
      // outright.
      if (title == null) throw new IllegalArgumentException("The UI Menu must be have a title.");
      this.title = title;
      return this;
    }

    /**
     * Sets the role for this item.
     *
     * @param role The role for this navitation item. If <code>null</code>, the role is removed.
     *
     * @return the builder itself for chaining.
     */
    public final NavItemBuilder role(String role) {
      // Null clears a role set earlier.
      this.role = role;
      return this;
    }

  }

  /**
   * Instantiates a new common menu item.
   *
   * @param builder The builder to use.
   */
  public UINavigationItem(NavItemBuilder builder) {
    super(builder);
    // The values are copied out of the builder, so later builder calls do not alter this item.
    this._name = builder._name;
    this._title = builder.title;
    this._role = builder.role;
  }

  /**
   * @return The name of this menu.
   */
  public final String name() {
    return this._name;
  }

  /**
   * @return The mandatory title for this item.
   */
  public final String title() {
    return this._title;
  }

  /**
   * The role for this item if any.
   *
   * <p>The role is not usually used for menu items.
   *
   * @return The role for this item.
   */
  public final String role() {
    return this._role;
  }

  public final String title(TokenValues pool) {
    // Tokens in the title are replaced using the given pool.
    String value = TokenResolver.resolve(pool, this._title);
    return value != null? value : this._title;
  }

}
