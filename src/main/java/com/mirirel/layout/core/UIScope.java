package com.mirirel.layout.core;

import java.util.EnumSet;

/**
 * The scope of a property definition in the layout config.xml.
 *
 * <p>The scope dictates what kind of elements in the layout this property definition applies to.
 * It allows for inheritance of layout definitions like fonts, colour schemes, etc.
 */
public enum UIScope {

  /**
   * Scope that applies server wide.
   *
   * <p>This applies to server specific features like a logo at the top of a document to the
   * customer's website.
   */
  SERVER,

  /**
   * Scope that applies to a specific project.
   *
   * <p>This applies to a feature to a specific project like a date on a banner page.
   */
  PROJECT,

  /**
   * Scope that applies to a specific group or category of documents.
   *
   * <p>This applies to a feature like a particular banner picture corresponding to a folder of
   * content.
   */
  GROUP,

  /**
   * Scope that applies to the specific document and none of its children.
   *
   * <p>This applies to a feature to a specific document like the title in a bread crumb trail.
   */
  DOCUMENT;

  /**
   * Converts the specified comma separated list of scopes into an array.
   *
   * @param scopes a list of scopes separated by commas: SERVER,PROJECT,GROUP,DOCUMENT.
   *
   * @return An array of scopes or all the scopes if no string is specified.
   */
  static UIScope[] toScopes(String scopes) {
    // Entries are upper-cased but not trimmed. An unknown name, including one with surrounding
    // spaces, makes valueOf throw IllegalArgumentException.
    if (scopes == null || "".equals(scopes)) return UIScope.values();
    // Parse the list of scopes
    String[] s = scopes.toUpperCase().split(",");
    // Duplicates are kept here, so "server,server" gives two entries. The set variant collapses
    // them.
    UIScope[] sc = new UIScope[s.length];
    for (int i = 0; i < s.length; i++) {
      sc[i] = UIScope.valueOf(s[i]);
    }
    return sc;
  }

  /**
   * Converts the specified comma separated list of scopes into a set.
   *
   * @param scopes a list of scopes separated by commas: SERVER,PROJECT,GROUP,DOCUMENT.
   *
   * @return A set of scopes or all the scopes if no string is specified.
   */
  static EnumSet<UIScope> toScopeSet(String scopes) {
    if (scopes == null || "".equals(scopes)) return EnumSet.allOf(UIScope.class);
    String[] s = scopes.toUpperCase().split(",");
    EnumSet<UIScope> set = EnumSet.noneOf(UIScope.class);
    for (String e : s) {
      set.add(UIScope.valueOf(e));
    }
    return set;
  }

  /**
   * Returns a comma separated list of the combined scopes.
   *
   * @param scopes A enumeration of scopes.
   *
   * @return A comma separated list of scopes.
   */
  public static String toString(Iterable<UIScope> scopes) {
    StringBuilder out = new StringBuilder();
    for (UIScope s : scopes) {
      // Each scope prints in lower case. Because toScopes upper-cases its input, the output parses
      // back.
      out.append(s.toString()).append(',');
    }
    // Drops the trailing comma, so {SERVER, GROUP} gives "server,group". No scopes give "".
    return out.length() > 0? out.substring(0, out.length()-1) : "";
  }

  @Override
  public String toString() {
    return super.toString().toLowerCase();
  }

}
