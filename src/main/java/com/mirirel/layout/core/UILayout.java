package com.mirirel.layout.core;

import com.mirirel.commons.io.Kit;
import com.mirirel.commons.io.KitFactory;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents a layout in an experience.
 */
public final class UILayout {

  /**
   * A file filter to detect which files from the WEB-INF/template folder can be
   * used as a "layout"
   */
  private static final FileFilter HAS_CAPITALISED_LAYOUT = new FileFilter() {
    @Override
    public boolean accept(File file) {
      // Filter out non-directories
      if (!file.isDirectory()) return false;
      // Accept only directories that have a Layout subfolder with at least one file.
      File layout = new File(file, UIConstants.LAYOUT_DIRECTORY);
      if (layout.exists() && layout.isDirectory()) {
        String[] filenames = layout.list();
        // list() returns null on an I/O error. Such a folder, like an empty one, is not a layout.
        if (filenames != null && filenames.length > 0) return true;
        return false;
      }
      return false;
    }
  };

  /**
   * A file filter to detect which files from the woconfig folder can be
   * used as a "layout"
   */
  private static final FileFilter HAS_LAYOUT = new FileFilter() {
    @Override
    public boolean accept(File file) {
      // Filter out non-directories
      if (!file.isDirectory()) return false;
      // Accept only directories that have a layout subfolder with at least one file.
      File layout = new File(file, UIConstants.LAYOUT_DIRECTORY.toLowerCase());
      if (layout.exists() && layout.isDirectory()) {
        String[] filenames = layout.list();
        if (filenames != null && filenames.length > 0) return true;
        return false;
      }
      return false;
    }
  };

  /** The kit that exposes the source for this layout. */
  private final Kit _kit;

  /**
   * Forming the chain of layouts starting with this layout and
   * ending with the master.
   */
  private List<UILayout> _chain = new ArrayList<UILayout>();

  /**
   * Represents a kit to be used for fetching the layout files.
   *
   * @param kit A not <code>null</code> kit for getting the layout.
   */
  protected UILayout(Kit kit) {
    // Every accessor delegates to the kit, so a null kit is refused here.
    if (kit == null) throw new NullPointerException("kit");
    this._kit = kit;
  }

  /**
   * Find a layout with the specified name.
   *
   * @param name The name of this layout.
   * @param view The perspective in for which we wish to load the layout.
   */
  protected UILayout(String name, String view) {
    if (name == null) throw new IllegalArgumentException("A layout must have name.");

    // Create the underlying kit
    this._kit = KitFactory.getKit(name, view != null && view.length() > 0? view : UIConstants.DEFAULT_VIEW);
  }

  // Methods
  // ----------------------------------------------------------------------------------------------

  /**
   * @return The kit that exposes the content of this layout.
   */
  public Kit kit() {
    return this._kit;
  }

  /**
   * Use for display.
   *
   * @return The value of the layout name.
   */
  public String getName() {
    return this._kit.owner();
  }

  /**
   * The perspective.
   *
   * @return The value of the perspective for this layout.
   */
  public String perspective() {
    return this._kit.perspective();
  }

  /**
   * Used for identification.
   *
   * @return The local key.
   */
  public String getKey() {
    return this._kit.id();
  }

  /**
   * @return <code>true</code> if this layout is the default;
   *         <code>false</code> otherwise.
   */
  public boolean isDefault() {
    return this._kit.isDefault();
  }

  /**
   * @return <code>true</code> if this layout is the standard layout for a perspective;
   *         <code>false</code> otherwise.
   */
  public boolean isStandard() {
    return this._kit.isStandard();
  }

  /**
   * @return The chain.
   */
  public List<UILayout> getChain() {
    return this._chain;
  }

  /**
   * @param chain The chain to set.
   */
  protected void setChain(List<UILayout> chain) {
    // The list is stored as given, not copied, and getChain returns that same list.
    this._chain = chain;
  }

  // Information about layouts
  // ----------------------------------------------------------------------------------------------

  /**
   * For debugging purpose.
   *
   * @return The string representation of this object.
   */
  @Override
  public String toString() {
    return this.getKey();
  }

  /**
   * Indicates if one layout is the same as another.
   *
   * @param a The first layout
   * @param b The second layout
   *
   * @return <code>true</code> if the two layouts are the same,
   *         i.e. they have the same key;
   *         <code>false</code> otherwise.
   */
  public static boolean equalKeys(UILayout a, UILayout b) {
    // Null never matches, not even when both arguments are null.
    if (a == null || b == null) return false;
    // Layouts are compared by kit id only, not by name or perspective.
    return a.getKey().equals(b.getKey());
  }

  /**
   * Returns a list of valid available layouts in the specified webapp folder.
   *
   * <p>For example if <code>folder</code> obtained with ...
   *
   * &lt;pre&gt;
   * File folder = new File(getServletContext().getRealPath("/"));
   * &lt;/pre&gt;
   *
   * <p>... is used then the folder might contain:
   *
   * &lt;pre&gt;
   * folder
   *             /WEB-INF
   *                    /template
   *                         /Default-Layout
   *                         /Advanced-Layout
   * &lt;/pre&gt;
   *
   * <p>In this case, the result will return <code>["Advanced-Layout", "Default-Layout"]</code>.
   *
   * @param webapp The web application where the 'WEB-INF' folder will be looked for.
   *
   * @return The list of available layouts in alphabetical order.
   */
  public static SortedSet<String> available(File webapp) {
    // Create a local variable to store the results
    SortedSet<String> layouts = new TreeSet<String>();

    // Look into the WEB-INF/template folder
    File templateFolder = new File(webapp, "WEB-INF"+File.separator+"template");
    // listFiles returns null when the template folder is missing, which yields no entries here.
    File[] templates = templateFolder.listFiles(HAS_CAPITALISED_LAYOUT);
    if (templates != null) {
      for (File f : templates) {
        layouts.add(f.getName());
      }
    }

    // Now look under the woconfig folder
    File woconfig = new File(webapp, "woconfig");
    if (woconfig.isDirectory()) {
      File[] woFiles = woconfig.listFiles(HAS_LAYOUT);
      if (woFiles != null) {
        for (File f : woFiles) {
          // The TreeSet keeps a name found in both folders only once, and keeps names in
          // alphabetical order.
          layouts.add(f.getName());
        }
      }
    }
    // Return the results
    return layouts;
  }

}
