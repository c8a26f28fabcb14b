package com.mirirel.web;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Details of the user.
 *
 * <p>
 * Note: This class is immutable.
 */
public final class UserDetails implements Serializable {

  /**
   * The serial UID for this class.
   */
  private static final long serialVersionUID = 20160322L;

  /**
   * A Map containing all 'access forum' flags for this user.
   */
  private final Map<String, String> _flags;

  /**
   * The map is stored without copying. The built instance stays immutable only because build
   * passes a fresh copy that nothing else holds.
   */
  private UserDetails(Map<String, String> flags) {
    this._flags = flags;
  }

  /**
   * Returns the 'access forum' flags for a given group (or list of groups).
   *
   * @param group A group id, or a colon-separated list of group ids
   * @return the 'access forum' flags for a given group (or list of groups).
   */
  public String getFlags(String group) {
    // The group is looked up as an exact key, so a colon-separated list matches only if it was
    // stored under that same string. Unknown groups return null.
    return this._flags.get(group);
  }

  /**
   * Updates the flags for a given group.
   *
   * <p>If there was already a value defined for the group, then this is overridden.
   *
   * @param group The group identifier.
   * @param flags The flags to set.
   *
   * @return a new UserDetails with the flags updates.
   *
   * @deprecated use {@link Builder#setFlags(String, String)}
   */
  @Deprecated
  public UserDetails updateFlags(String group, String flags) {
    // This instance is left unchanged, and the result is a separate object.
    Builder b = new Builder(this);
    b.setFlags(group, flags);
    return b.build();
  }

  /**
   * Returns the list of all such flags.
   *
   * @return the list of all such flags.
   */
  public Map<String, String> flags() {
    // This is a read-only view, not a copy.
    return Collections.unmodifiableMap(this._flags);
  }

  /**
   * Builder for user details.
   */
  public static class Builder {

    /**
     * A Map containing all 'access forum' flags for this user.
     */
    private Map<String, String> flags = new HashMap<String, String>();

    /**
     * Public empty constructor.
     */
    public Builder() {
      super();
    }

    /**
     * Creates a builder using the specified details.
     *
     * <p>Note: this will make a copy of any existing flag values.
     *
     * @param details The details to base the builder on.
     */
    public Builder(UserDetails details) {
      // Entries are copied, so edits to this builder never reach the source details.
      this.flags.putAll(details._flags);
    }

    /**
     * Adds the flag for a given group identifier.
     *
     * @param group The group identifier.
     * @param flags The flags to add.
     */
    public void setFlags(String group, String flags) {
      // Any earlier value for the group is replaced.
      this.flags.put(group, flags);
    }

    /**
     * Returns <code>true</code> if the specified group has a value set.
     *
     * @param group the identifier of the group to check.
     *
     * @return <code>true</code> if the specified group has a value set.
     */
    public boolean contains(String group) {
      return this.flags.containsKey(group);
    }

    /**
     * Returns a new user details based on the list of flags in this builder.
     *
     * @return a new user details based on the list of flags in this builder.
     */
    public UserDetails build() {
      // Copy so that later changes to this builder do not affect the built instance
      return new UserDetails(new HashMap<String, String>(this.flags));
    }
  }

}
