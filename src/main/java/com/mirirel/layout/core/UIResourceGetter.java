package com.mirirel.layout.core;

import com.mirirel.commons.io.KitResources;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A resource getter for a layout.
 *
 * <p>It is important to note, that this class does nothing more than return the {@link File} object for
 * each type of resource located based on the specified {@link UILayout}. It does not check if the file,
 * or directory actually exists.
 *
 * <p>To find the an existing resource, you should use a {@link UIResourceFinder}.
 *
 *
 */
public final class UIResourceGetter {

  /**
   * The path separator.
   */
  private static final String PATH_SEP   = "/";

  /**
   * Default extension for XSL template files.
   */
  private static final String XSLT_EXTENSION = ".xsl";

  /**
   * The layout this resource getter respond to.
   */
  private final UILayout _layout;

  /**
   * The web application root.
   */
  private final File _webapp;

  /**
   * The directory owning the layout resources.
   */
  private final File _owner;

  /**
   * The web path to the layout specific resources.
   */
  private final String _webpath;

  /**
   * Creates a new resource getter for the specified layout.
   *
   * @param layout The layout this resource getter is based on.
   * @param webapp The file system of the Web Application.
   */
  public UIResourceGetter(UILayout layout, File webapp) {
    this._layout = layout;
    this._webapp = webapp;
    // The owner directory comes from the layout's kit and is resolved once per getter.
    this._owner = KitResources.getOwnerDirectory(layout.kit(), webapp);
    // The web path is computed once, because every style and script path is built from it.
    this._webpath = getWebPath(layout);
  }

  /**
   * Returns the directory owning the resources of this layout.
   *
   * @return the owner directory.
   */
  public File getOwnerDirectory() {
    return this._owner;
  }

  /**
   * Returns the directory where the layout resources are located.
   *
   * @return the directory in which the layout resources are located.
   */
  public File getLayoutDirectory() {
    // On the file system the directory is "Layout" with a capital letter, while web paths use
    // lower-case "layout".
    return new File(this._owner, "Layout");
  }

  /**
   * Returns the configuration file of the layout.
   *
   * @return the configuration file in the layout directory.
   */
  public File getConfig() {
    return new File(getLayoutDirectory(), "config.xml");
  }

  /**
   * Returns the XSL template file for the specified component.
   *
   * @param component The component for which the template is required.
   *
   * @return The file of the XSL template.
   */
  public File getTemplate(UIComponent component) {
    // The directory of the template is named after the type of the component.
    return new File(getLayoutDirectory(), component.type() + File.separator + component.template() + XSLT_EXTENSION);
  }

  /**
   * Returns the XSL template file in the specified directory of the layout.
   *
   * @param dir  The directory where the template is located (e.g. Content/Chrome).
   * @param name The name of the template.
   *
   * @return The file of the XSL template.
   */
  public File getTemplate(String dir, String name) {
    return new File(getLayoutDirectory(), dir + File.separator + name + XSLT_EXTENSION);
  }

  /**
   * Returns an XSL template file in the specified subdirectory of the owner directory.
   *
   * <p>This method is used to get XSL templates that are not associated to a component.
   *
   * @param dir  The directory within the owner directory in which the template is located.
   * @param name The name of the template.
   *
   * @return The file of the XSL template.
   */
  public File getGenericTemplate(String dir, String name) {
    return new File(this._owner, dir + File.separator + name + XSLT_EXTENSION);
  }

  /**
   * Returns the web application path of the directory containing this layout.
   *
   * @return the path to the layout.
   */
  public String getWebLayout() {
    // This gives "mirirel/layout" for default layouts and "woconfig/<key>/layout" for the
    // others.
    return this._webpath + PATH_SEP + "Layout".toLowerCase();
  }

  /**
   * Returns the web application path of the specified script file.
   *
   * @param script The name of the script file.
   *
   * @return the path to the specified script.
   */
  public String getScript(String script) {
    return getWebLayout() + PATH_SEP + "script" + PATH_SEP + script;
  }

  /**
   * Returns the web application path of the directory containing the styles.
   *
   * @return the path to the directory containing the styles (e.g. CSS).
   */
  public String getStyles() {
    if (this._layout.isDefault()) {
      // Default styles are split by perspective. For example, "mirirel/layout/default/css" for
      // the standard default, or "mirirel/layout/default.mobile/css" for perspective "mobile".
      String subpath = this._layout.isStandard()? "default" : "default." + this._layout.perspective();
      return getWebLayout() + PATH_SEP + subpath + PATH_SEP + "css";
    }
    // Other layouts have a single styles directory, e.g. "woconfig/<key>/layout/css".
    return getWebLayout() + PATH_SEP + "css";
  }

  /**
   * Returns the web application base path for the document styles.
   *
   * <p>The document styles are not managed as layout components and can therefore not be
   * located in a directory using the component type.</p>
   *
   * @return the path to the directory containing the document styles (e.g. CSS).
   */
  public String getDocumentStyles() {
    if (this._layout.isDefault()) {
      // Document styles sit outside the layout directory: "mirirel/document/css" for default
      // layouts, "woconfig/<key>/css" for the rest.
      return this._webpath + PATH_SEP + "document/css";
    }
    return this._webpath + PATH_SEP + "css";
  }

  /**
   * Returns the web application path of the style sheet file matching the specified component.
   *
   * @param component The component for which to return the style sheet file.
   *
   * @return the path to the style file matching the specified component.
   */
  public String getStyle(UIComponent component) {
    // For a component of type PAGE with style "home", this gives "<styles>/page/home.css".
    return getStyles() + PATH_SEP + component.type().name().toLowerCase() +
            PATH_SEP + component.style() + ".css";
  }

  /**
   * Returns the web application path of a document style for the specified like type of document.
   *
   * <p>The style sheet is not associated to a component but to a type of document. For example,
   * if the name of the document is "image", then the style sheet name must be "image.css".
   *
   * @param name The name of the style e.g. "image" or "reading".
   *
   * @return the path to the style sheet.
   */
  public String getDocumentStyle(String name) {
    return getDocumentStyles() + PATH_SEP + name + ".css";
  }

  /**
   * Returns the web application path of the specified style.
   *
   * @param subpath The path of the style relative to the styles directory.
   *
   * @return the path to the style file.
   */
  public String getStyle(String subpath) {
    return getStyles() + PATH_SEP + subpath;
  }

  /**
   * Indicates if the specified file exists.
   *
   * The file is expected to be a relative path based on the web app root.
   *
   * @param path The relative path to the file to test.
   *
   * @return <code>true</code> if the file exists; <code>false</code> otherwise.
   */
  public boolean exists(String path) {
    // Web paths built here have no leading separator, so they resolve under the web application
    // root.
    return new File(this._webapp, path).exists();
  }

  // Public (Static) methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Determines the layout that the location applies to.
   *
   * @param location The location of the resource (full file name or path).
   *
   * @return An <code>UILayout</code> instance indicating the layout that the location applies to.
   *         <code>null</code> if it does not apply to a managed layout.
   */
  public static UILayout getLayout(String location) {
    if (location == null) return null;
    // Patterns are tried in order and the first match wins. The last one catches any other
    // mirirel layout path, so it must stay after the default-with-perspective pattern.
    Pattern[] patterns = {Pattern.compile("/?WEB-INF/template/([^/]+)/Layout/.+"),
                           Pattern.compile("/?woconfig/([^/]+)/layout/.+"),
                           Pattern.compile("/?mirirel/layout/default(\\.[^/]+)/.+"),
                           Pattern.compile("/?mirirel/layout/.+")};
    for (Pattern p : patterns) {
      UILayout layout = getLayout(location, p);
      if (layout != null) return layout;
    }
    return null;
  }

  /**
   * Determines the layout the location matches.
   *
   * @param location The location to check.
   * @param p        The pattern to use for the check.
   *
   * @return A {@link UILayout} instance - <code>null</code> if it does not match.
   */
  private static UILayout getLayout(String location, Pattern p) {
    Matcher m = p.matcher(location);
    if (m.matches()) {
      // groupCount depends on the pattern, not the match. Only the catch-all pattern has no group,
      // and it maps to the standard default layout.
      if (m.groupCount() == 0) return new UILayout("default", null);
      String g = m.group(1);
      int dot = g.indexOf('.');
      // A leading dot comes from the default-with-perspective pattern. For example, ".mobile"
      // gives layout default with perspective "mobile".
      if (dot == 0) return new UILayout("default", g.substring(dot + 1));
      // The split is at the first dot. For example, "acme.mobile" gives name "acme" and
      // perspective "mobile", and "a.b.c" gives name "a" and perspective "b.c".
      if (dot > 0) return new UILayout(g.substring(0, dot), g.substring(dot + 1));
      // A group without a dot is a standard layout with no perspective.
      return new UILayout(g, null);
    }
    return null;
  }

  /**
   * Returns the web application path to the layout resources associated to the specified layout.
   *
   * @param layout The layout for which to return the web application path.
   *
   * @return the web application path to the layout resources.
   */
  public static String getWebPath(UILayout layout) {
    // Default layouts are served from "mirirel", others from "woconfig/" followed by their key.
    return layout.isDefault()? "mirirel" : "woconfig/" + layout.getKey();
  }
}
