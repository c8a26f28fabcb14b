package com.mirirel.layout.core;

import com.mirirel.commons.util.GenericBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Models a link item defined in the UI Menus configuration definition.
 *
 * <p>The link is part of a top level menu {@link UIMenu}.
 *
 */
public final class UILink extends UINavigationItem implements UIItem {

  /** The id reference of the page that the link points to */
  private final String _idref;

  /** True if this link is default */
  private final boolean _default;

  /** True if this link is optional */
  private final boolean _optional;

  /** Set of other id matching this links */
  private final Set<String> _matches;

  /**
   * A private builder for {@link UILink}.
   */
  protected static final class Builder extends NavItemBuilder implements GenericBuilder<UILink> {

    /** The id reference of the page that the link points to */
    private String idref;

    /** The default link */
    private boolean isDefault = false;

    /** Whether the link is optional */
    private boolean optional = false;

    /** Other matching page */
    private Set<String> also;

    /**
     * Creates a new {@link UILink} builder.
     *
     * <p>Note that <code>name</code> or <code>title</code> can be <code>null</code>. At least one
     * must be available however.
     *
     * @param name The name of this link - must be unique under the parent item.
     * @param title The title for this link.
     *
     * @throws IllegalArgumentException if both <code>name</code> and <code>title</code> are
     *                                     <code>null</code>.
     */
    Builder(String name, String title) throws IllegalArgumentException {
      super(name, title);
    }

    public void idRef(String pageId) {
      this.idref = pageId;
    }

    public void isDefault(boolean yes) {
      this.isDefault = yes;
    }

    public void isOptional(boolean yes) {
      this.optional = yes;
    }

    public Builder also(String[] also) {
      // A null or empty array leaves any earlier set untouched. A non-empty one replaces it rather
      // than merging, and duplicate ids collapse.
      if (also == null || also.length <= 0) return this;
      else {
        Set<String> matches = new HashSet<>();
        for (String ref : also) {
          matches.add(ref);
        }
        this.also = matches;
      }
      return this;
    }

    /**
     * @return A new {@link UILink} instance.
     */
    @Override
    public UILink build() {
      return new UILink(this);
    }

  }

  /**
   * Creates a new instance.
   *
   * @param builder The builder to use.
   */
  private UILink(Builder builder) {
    super(builder);
    this._idref = builder.idref;
    this._default = builder.isDefault;
    this._optional = builder.optional;
    // also() always assigns a fresh set, so later calls on the builder do not change a link that
    // is already built.
    Set<String> m = builder.also;
    if (m == null) {
      // Empty and one-element cases use the compact immutable forms; larger sets are wrapped
      // read-only.
      m = Collections.emptySet();
    } else if (m.size() == 1) {
      m = Collections.singleton(m.iterator().next());
    } else {
      m = Collections.unmodifiableSet(builder.also);
    }
    this._matches = m;
  }

  /**
   * @return The {@code id} of the page this link points to.
   */
  public String getPageIdRef() {
    return this._idref;
  }

  /**
   * @return {@code true} if this link points to an optional page;
   *         {@code false} if this link points to a required page.
   */
  public boolean isOptional() {
    return this._optional;
  }

  /**
   * @return {@code true} if this link is default for the item containing it.
   */
  public boolean isDefault() {
    return this._default;
  }

  /**
   * Indicates if a page id is corresponds to this link.
   *
   * <p>This method can be used to test if a certain page related to this link. Indeed, two or more pages
   * may be related to the same link and this method provides a means to test for it.
   *
   * @param id The id of a page.
   *
   * @return {@code true} if the id corresponds to this link; {@code false} otherwise.
   */
  public boolean matches(String id) {
    // A page matches either the main idref or any id given to also(), which lets several pages
    // highlight the same link.
    if (this._idref.equals(id) || this._matches.contains(id)) return true;
    else return false;
  }

}
