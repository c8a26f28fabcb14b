package com.mirirel.commons.io;

import java.util.regex.Pattern;

/**
 * A kit is a set of templates and web resources owned by a name and seen in a perspective.
 *
 * <p>Its id is the owner alone for the standard perspective, e.g. "abc", otherwise the owner
 * and the perspective separated by a dot, e.g. "abc.lab".
 *
 * <p>Kits are obtained from the {@link KitFactory}, which keeps one instance per id.
 */
public final class Kit implements Comparable<Kit> {

  /** The owner of the default kit. */
  private static final String DEFAULT_OWNER = "default";

  /** The standard perspective. */
  private static final String STANDARD_PERSPECTIVE = "standard";

  /**
   * A valid id: a letter, then characters allowed in a folder name other than '.', optionally
   * followed by a dot and a perspective made of the same characters.
   */
  private static final Pattern VALID_ID = Pattern.compile("[A-Za-z][^./\\\\:*?\"<>|\\s]*(\\.[^./\\\\:*?\"<>|\\s]+)?");

  /** The default kit. */
  public static final Kit DEFAULT = new Kit(DEFAULT_OWNER, STANDARD_PERSPECTIVE);

  /** The owner. */
  private final String _owner;

  /** The perspective. */
  private final String _perspective;

  /** The id. */
  private final String _id;

  /**
   * @param owner       The owner.
   * @param perspective The perspective.
   */
  Kit(String owner, String perspective) {
    this._owner = owner;
    this._perspective = perspective;
    this._id = id(owner, perspective);
  }

  /**
   * @return The owner of this kit, e.g. "abc" for "abc.lab".
   */
  public String owner() {
    return this._owner;
  }

  /**
   * @return The perspective of this kit, e.g. "lab" for "abc.lab", "standard" for "abc".
   */
  public String perspective() {
    return this._perspective;
  }

  /**
   * @return The id of this kit, e.g. "abc.lab".
   */
  public String id() {
    return this._id;
  }

  /**
   * @return <code>true</code> if the owner of this kit is the default one.
   */
  public boolean isDefault() {
    return isDefault(this._owner);
  }

  /**
   * @return <code>true</code> if this kit is in the standard perspective.
   */
  public boolean isStandard() {
    return isStandard(this._perspective);
  }

  @Override
  public int compareTo(Kit o) {
    return this._id.compareTo(o._id);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Kit && ((Kit)o)._id.equals(this._id);
  }

  @Override
  public int hashCode() {
    return this._id.hashCode();
  }

  @Override
  public String toString() {
    return this._id;
  }

  // Static helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Indicates whether the owner is the default one; no owner (<code>null</code>) means the default.
   *
   * @param owner The owner.
   *
   * @return <code>true</code> if the owner is <code>null</code> or "default".
   */
  public static boolean isDefault(String owner) {
    return owner == null || DEFAULT_OWNER.equals(owner);
  }

  /**
   * Indicates whether the perspective is the standard one; no perspective means the standard.
   *
   * @param perspective The perspective.
   *
   * @return <code>true</code> if the perspective is <code>null</code>, empty or "standard".
   */
  public static boolean isStandard(String perspective) {
    return perspective == null || perspective.isEmpty() || STANDARD_PERSPECTIVE.equals(perspective);
  }

  /**
   * @param id The id to check.
   *
   * @return <code>true</code> if the id can be used for a kit.
   */
  public static boolean isValidID(String id) {
    return id != null && VALID_ID.matcher(id).matches();
  }

  /**
   * Returns the id of the kit with the specified owner and perspective.
   *
   * @param owner       The owner.
   * @param perspective The perspective (<code>null</code> or empty for the standard one).
   *
   * @return The owner for the standard perspective, otherwise the owner, a dot and the perspective.
   */
  public static String id(String owner, String perspective) {
    return isStandard(perspective)? owner : owner + '.' + perspective;
  }

}
