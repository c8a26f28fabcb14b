package com.mirirel.layout.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Creates {@link UIResourceFinder}s by caching the {@link UIResourceGetter} instances that
 * have been created before.
 *
 * <p>To reduce the memory footprint, the finder factory caches the {@link UIResourceGetter},
 * {@link UIResourceFinder}, to ensure that they are not created multiple times if not needed.</p>
 *
 */
public final class UIResourceFinderFactory {

  /**
   * Root directory of the web application.
   */
  private final File _webapp;

  /**
   * Cache of resource getters for layout.
   */
  private final Map<String, UIResourceGetter> _getters = new Hashtable<>();

  /**
   * Cache of resource finders for layout.
   */
  private final Map<String, UIResourceFinder> _finders = new Hashtable<>();

  /**
   * Creates a new resource finder factory.
   *
   * @param webapp The file system of the web application.
   */
  private UIResourceFinderFactory(File webapp) {
    this._webapp = webapp;
  }

  /**
   * Creates a new resource getter for the specified layout.
   *
   * <p>If a getter has been previously created for the specified layout it is returned.
   *
   * @param layout The layout for which to create a resource getter.
   *
   * @return the resource getter for the specified layout.
   */
  /*package*/ UIResourceGetter newGetter(UILayout layout) {
    // Getters are shared by layout key, so one getter serves every chain that includes that
    // layout.
    UIResourceGetter getter = this._getters.get(layout.getKey());
    if (getter == null) {
      getter = new UIResourceGetter(layout, this._webapp);
      this._getters.put(layout.getKey(), getter);
    }
    return getter;
  }

  /**
   * Creates a new resource finder for the specified layout.
   *
   * <p>Ultimately, a finder will be a list of getters that it will have to scan through in order
   * to find the requested resource.
   *
   * <p>If a finder has been previously created for the specified layout, then this finder is reused
   * and returned.
   *
   * @param layout The layout for which to create a resource finder.
   *
   * @return The resource finder for the specified layout.
   */
  public UIResourceFinder newFinder(UILayout layout) {
    UIResourceFinder finder = this._finders.get(layout.getKey());
    if (finder == null) {
      List<UIResourceGetter> getters = new ArrayList<>();
      // using the layout's chain guarantees that the most "specific" layout (for perspective)
      // will win (over its "default" version).
      for (UILayout i : layout.getChain()) {
        // Getter order matches the chain, with the layout itself first, which sets the precedence
        // used by the finder.
        getters.add(newGetter(i));
      }
      finder = new UIResourceFinder(getters);
      // The finder is cached by the layout's key; a later call with the same key returns it
      // without rebuilding the chain.
      this._finders.put(layout.getKey(), finder);
      return finder;
    }
    return finder;
  }

  /**
   * Creates a new instance of resource finder factory.
   *
   * @param webapp The file system of the web application.
   *
   * @return A new instance of resource finder factory.
   */
  public static UIResourceFinderFactory newInstance(File webapp) {
    return new UIResourceFinderFactory(webapp);
  }

}
