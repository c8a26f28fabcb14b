package com.mirirel.layout.core;

import com.mirirel.commons.io.Kit;
import com.mirirel.commons.io.KitFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Factory for {@code UILayout} instances.
 *
 * <p>Note: this factory supports the creation of multiple layout instances in memory, however it is designed
 * to limit the number of instances created for a given layout by caching the ones that have been already instantiated.
 *
 */
public final class UILayoutFactory {

  /**
   * The name of the 'custom' for customers wishing to override the standard xslt.
   *
   * <p>Note: as a general rule this should always be null.
   */
  private final String _custom;

  /**
   * Cache of layout instances.
   *
   * <p>Note: it is important that this is "hashtable" and not a "hashmap" to ensure thread-safety.
   */
  private final Map<String, UILayout> _layouts = new Hashtable<>();


  /**
   * Creates a new layout factory.
   */
  private UILayoutFactory(String custom) {
    // Per the field's own note, custom is normally null, which leaves the custom layer out of
    // every chain.
    this._custom = custom;
  }

  // public methods (instance)
  // ----------------------------------------------------------------------------------------------

  /**
   * Resolves a {@code UILayout} based on the specified id.
   *
   * <p>This method will create a new instance of {@code UILayout} for a given id only if the id has not
   * been created before. Otherwise it just returns the already existing layout.
   *
   * @param kit The kit identifying the layout to be returned.
   *
   * @return A layout for the given id. Never <code>null</code>.
   *
   * @throws IllegalArgumentException if the id is altogether invalid.
   */
  public UILayout newLayout(Kit kit) {
    // Layouts are created once and reused, and a cached layout already carries its chain.
    UILayout layout = this._layouts.get(kit.id());
    if (layout == null) {
      layout = new UILayout(kit);
      // The chain is built before the layout is cached. Building it may recursively create and
      // cache the standard, custom and default layouts it falls back to. Recursion ends at a
      // layout that is both standard and default, whose chain is just itself.
      layout.setChain(makeChain(layout));
      this._layouts.put(layout.getKey(), layout);
    }
    return layout;
  }

  /**
   * Resolves a {@code UILayout} based on the specified full name.
   *
   * <p>To simplify the use of layout in servlets, you can use a full kit name (id plus perspective). For example:
   * <pre>
   *   <code>mirirel-default.emailer</code>
   * </pre>
   *
   * <p>This method will create a new instance of {@code UILayout} for a given full name only if the
   * full name has not been created before. Otherwise it just returns the already existing layout.
   *
   * @param fullname The full name (id plus perspective).
   *
   * @return A layout for the given id. Never <code>null</code>.
   *
   * @throws IllegalArgumentException if the id is altogether invalid.
   */
  public UILayout newLayout(String fullname) {
    // The full name, e.g. "mirirel-default.emailer", is split into id and perspective by the
    // kit factory.
    Kit kit = KitFactory.getKit(fullname);
    return newLayout(kit);
  }

  /**
   * Resolves a {@code UILayout} based on the specified id and perspective.
   *
   * <p>This method will create a new instance of {@code UILayout} for a given id only if the id has not
   * been created before. Otherwise it just returns the already existing layout.
   *
   * @param name The name of the kit.
   * @param view A perspective (or view) for the layout may be <code>null</code> or empty.
   *
   * @return A layout for the given id. Never <code>null</code>.
   *
   * @throws IllegalArgumentException if the parameters are altogether invalid.
   */
  public UILayout newLayout(String name, String view) {
    // The cache key is computed from name and view, so a hit needs no kit to be built.
    String id = Kit.id(name, view);
    UILayout layout = this._layouts.get(id);
    if (layout == null) {
      layout = new UILayout(name, view);
      layout.setChain(makeChain(layout));
      this._layouts.put(layout.getKey(), layout);
    }
    return layout;
  }

  /**
   * Returns the layout available in the specified web application.
   *
   * @param webapp The directory of the web application where layout(s) may be available.
   *
   * @return A list of layout to be returned.
   */
  public List<UILayout> available(File webapp) {
    List<UILayout> available = new ArrayList<>();
    Set<String> ids = UILayout.available(webapp);
    for (String id : ids) {
      // Each id goes through the full-name overload, so it is parsed again as a kit name and
      // shares the same cache.
      available.add(newLayout(id));
    }
    return available;
  }

  /**
   * Creates the chain of layout for the specified layout.
   *
   * <p>The custom and default layouts are not appended to the chain of a default layout in order to avoid
   * a layout recursively depending on itself.
   *
   * @param layout The layout to create the chain for.
   *
   * @return The chain of layout as described above.
   */
  private List<UILayout> makeChain(UILayout layout) {
    // The layout itself is always first, so its own resources take precedence. For a layout "acme"
    // that is not standard, with perspective "mobile" and no custom set, the chain is: itself,
    // acme (standard), default.mobile, default.
    List<UILayout> chain = new ArrayList<>();
    chain.add(layout);
    if (!layout.isStandard()) {
      chain.add(newLayout(layout.getName(), null));
    }
    if (!layout.isDefault()) {
      // The custom layer is skipped when Kit.isDefault reports the custom name as default, or when
      // this layout is the custom one, which would otherwise depend on itself.
      if (!Kit.isDefault(this._custom) && !layout.getName().equals(this._custom)) {
        if (!layout.isStandard()) {
          chain.add(newLayout(this._custom, layout.perspective()));
        }
        chain.add(newLayout(this._custom, null));
      }
      if (!layout.isStandard()) {
        chain.add(newLayout("default", layout.perspective()));
      }
      // Every chain of a non-default layout ends with the standard default layout, so it is the
      // last resort in resource lookups.
      chain.add(newLayout("default", null));
    }

    return chain;
  }

  // public methods (static)
  // ----------------------------------------------------------------------------------------------

  /**
   * Creates a new instance of layout factory.
   *
   * @return A new instance of layout factory.
   */
  public static UILayoutFactory newInstance() {
    // Equivalent to a factory with no custom layer.
    return newInstance(null);
  }

  /**
   * Creates a new instance of layout factory.
   *
   * @param custom The name of the customised layout, typically only used for legacy systems.
   *
   * @return A new instance of layout factory.
   */
  public static UILayoutFactory newInstance(String custom) {
    return new UILayoutFactory(custom);
  }

}
