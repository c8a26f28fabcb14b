package com.mirirel.layout.core;

import java.io.File;
import java.util.List;

/**
 * Finds resources.
 *
 * <p>A resource finder looks through a collection of resource getter to find an existing resources.
 *
 */
public final class UIResourceFinder {

  /**
   * Owner directories named "default", or "default." followed by a perspective, belong to the
   * default layouts.
   */
  private static final String DEFAULT_DIRECTORY = "default";

  /**
   * A resource getter for each layout.
   */
  private final List<UIResourceGetter> _getters;

  /**
   * Creates a new resource finder using the specified resource getters.
   *
   * @param getters The getters of resources for the chain of different layout.
   */
  protected UIResourceFinder(List<UIResourceGetter> getters) {
    this._getters = getters;
  }

  /**
   * Returns the path of the style sheet for the specified document, if any exists.
   *
   * <p>To handle the correct style, the style is searched in a chain by going through all the resource getter
   * of the different layout.
   *
   * <p>To change the order of precedence, simply change the way the getters are created for the chain.
   *
   * @param name the unique name of the document (e.g. "attachment", "image").
   *
   * @return The path of the style sheet for that document type.
   */
  public String findDocumentStyle(String name) {
    String path;
    // Getters follow the layout chain, so the first layout in the chain that has the file wins.
    for (UIResourceGetter getter : this._getters) {
      path = getter.getDocumentStyle(name);
      // The path is a web path tested relative to the web application root.
      if (getter.exists(path)) {
        return path;
      }
    }
    return null;
  }

  /**
   * Returns the XSL template if it exists.
   *
   * <p>To handle the correct template, a root xsl file is searched in a chain by going through all
   * the resource getters of the different layout.
   *
   * <p>To change the order of precedence, simply change the way the getters are created for the chain.
   *
   * @param directory The directory where the template is located, typically either 'content' or 'chrome'.
   * @param name      The name of the template to search (without extension).
   *
   * @return The XSL template to use if it exists on the file system; <code>null</code> otherwise.
   */
  public File findTemplate(String directory, String name) {
    File f;
    for (UIResourceGetter getter : this._getters) {
      f = getter.getTemplate(directory, name);
      // Getters always return a File object, existing or not, so only existence is tested.
      if (f.exists()) return f;
    }
    return null;
  }

  /**
   * Same search as findTemplate, but resolved against each owner directory instead of its Layout
   * subdirectory.
   */
  public File findGenericTemplate(String directory, String name) {
    File f;
    for (UIResourceGetter getter : this._getters) {
      f = getter.getGenericTemplate(directory, name);
      if (f.exists()) return f;
    }
    return null;
  }

  /**
   * Returns the XSL template for the specified component if it exists.
   *
   * <p>To handle the correct template, a root xsl file is searched in a chain by going through all
   * the resource getters of the different layout.
   *
   * <p>To change the order of precedence, simply change the way the getters are created for the chain.
   *
   * @param component The component for which the template is required.
   * @param override  When <code>true</code> a template defined for the customisation
   *                  overrides the rest; when <code>false</code> the template defined
   *                  for default takes over the rest.
   *
   * @return The XSL template to use if it exists; <code>null</code> otherwise.
   */
  public File findTemplate(UIComponent component, boolean override) {
    File match = null;
    for (UIResourceGetter getter : this._getters) {
      File f = getter.getTemplate(component);
      if (f.exists()) {
        // With override, the most specific existing template wins. Without it, a template in a
        // default owner directory wins even if earlier getters had one, and the first match is
        // used only when no default directory has it. For example, with the chain acme.mobile,
        // acme, default.mobile, default and templates in acme and default, override gives acme and
        // no override gives default.
        if (override) return f;
        if (getter.getOwnerDirectory().getName().equals(DEFAULT_DIRECTORY)
         || getter.getOwnerDirectory().getName().startsWith(DEFAULT_DIRECTORY + ".")) return f;
        if (match == null) match = f;
      }
    }
    return match;
  }

}
