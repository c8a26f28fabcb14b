package com.mirirel.layout.core;

import com.mirirel.commons.io.Kit;
import com.mirirel.commons.io.KitResources;
import com.mirirel.commons.io.Locations;

import java.io.File;
import java.util.Iterator;

/**
 * Performs operations on a kit's main zones to retrieve resources.
 */
public final class UIResources {

  private final UILayout _layout;

  private final KitResources _resources;

  /**
   * Both arguments are required. Files are looked up for the layout's kit inside the given webapp.
   */
  public UIResources(UILayout layout, File webapp) {
    if (layout == null) throw new NullPointerException("layout");
    if (webapp == null) throw new NullPointerException("webapp");
    _layout = layout;
    _resources = new KitResources(layout.kit(), webapp);
  }

  public UILayout layout() {
    return _layout;
  }

  public File getOwnerDirectory() {
    return _resources.getOwnerDirectory();
  }

  public File getLayoutDirectory() {
    return _resources.getFile("Layout");
  }

  public File getConfig() {
    // This is a file-system path, so it uses File.separator, whereas web locations are built with
    // '/'.
    return _resources.getFile("Layout"+File.separator+"config.xml");
  }

  public String getWebLayout() {
    return newWebLayoutLocation(_layout).toString();
  }

  public File getWebFile(String path) {
    return Locations.toFile(_resources.getWebApp(), path);
  }

  /**
   * Retrieves the location of the specified script if it is overridden by the layout.
   *
   * <p>If the script is not defined by the layout nor the default kit, <code>null</code> is returned.
   *
   * @param script The name of the script.
   * @return The location of the script.
   */
  public String findScript(String script) {
    // The chain is tried in order and the first existing file wins, so earlier layouts override
    // later ones.
    for (UILayout layout : _layout.getChain()) {
      String location = newWebLayoutLocation(layout).append("/script/").append(script).toString();
      if (_resources.exists(location)) return location;
    }
    // We've tried all the layouts, check in the default
    String defaultLocation = KitResources.Zone.WEB.folder(Kit.DEFAULT)+"/layout/script/"+script;
    if (_resources.exists(defaultLocation)) return defaultLocation;
    // Returns null when no layout in the chain and no default script has the file.
    return null;
  }

  /**
   * Retrieves the location of the script of the specified component.
   *
   * <p>If the component type and style is not defined by the layout, <code>null</code> is returned.
   *
   * @param component The UI component.
   * @return The location of the script.
   */
  public String findScript(UIComponent component) {
    for (UILayout layout : _layout.getChain()) {
      // With type "t" and style "s" the path is "<layout location>/script/t/s.js".
      String path = newWebLayoutLocation(layout).append("/script/").append(component.type().lowerName()).append('/').append(component.style()).append(".js").toString();
      if (_resources.exists(path)) return path;
    }
    return null;
  }

  /**
   * Returns the path to the style for the specified component in the layout.
   *
   * <p>If the component type and style is not defined by the layout, <code>null</code> is returned.
   *
   * @param component The UI component.
   * @return The location of the style.
   */
  public String findStyle(UIComponent component) {
    for (UILayout layout : _layout.getChain()) {
      String path = newWebLayoutLocation(layout).append("/css/").append(component.type().lowerName()).append('/').append(component.style()).append(".css").toString();
      if (_resources.exists(path)) return path;
    }
    return null;
  }

  /**
   * Retrieves the location of the specified style if it is overridden by the layout.
   *
   * <p>If the style is not defined by the layout, <code>null</code> is returned.
   *
   * @param subpath The sub-path from the <code>css</code> directory (e.g. page/abc.css).
   * @return The location of the style.
   */
  public String findStyle(String subpath) {
    for (UILayout layout : _layout.getChain()) {
      String path = newWebLayoutLocation(layout).append("/css/").append(subpath).toString();
      if (_resources.exists(path)) return path;
    }
    return null;
  }

  /**
   * For a standard default layout the result is "<web folder>/layout/default"; with perspective
   * "xxx" it is ".../layout/default.xxx". Other layouts stop at "<web folder>/layout". A builder
   * is returned so that callers can append to it.
   */
  private final static StringBuilder newWebLayoutLocation(UILayout layout) {
    StringBuilder local = new StringBuilder(KitResources.Zone.WEB.folder(layout.kit()));
    local.append("/layout");
    if (layout.isDefault()) {
      local.append("/default");
      if (!layout.isStandard()) {
        local.append('.').append(layout.perspective());
      }
    }
    return local;
  }

}
