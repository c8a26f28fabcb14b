package com.mirirel.rule;

/**
 * Enum of roles.
 *
 * <p>Database stores the value with 1 char (SubGroupRole#forGroupForGroupFlags(String)).
 * <ul><li>GUEST #title() lowercase is accepted value for roles parameter (SubGroupSearchParam).
 * </li><li>Other titles can be used for permission key (+title or -title).
 * </li><li>MANAGER is "moderator" for system (SubGroupRole#forAttribute(String)) and in rolesParam (SubGroupSearchParam).
 * </li><li>APPROVER is "approver" or "moderatorapprover" for system (SubGroupRole#forAttribute(String)).
 * </li></ul>
 *
 * @see SubGroupRole#forAttribute(String)
 * @see SubGroupRole#forTitle(String)
 * @see SubGroupRole#role()
 *
 */
public enum SubGroupRole {
  /**
   * Priorities rise from GUEST 0 to APPROVER 4 and drive isHigher. The one-letter flags are
   * matched by forGroupForGroupFlags, which returns the first match, so they must stay unique.
   */
  GUEST(Role.GUEST, "g", 0),
  REVIEWER(Role.REVIEWER, "r", 1),
  CONTRIBUTOR(Role.CONTRIBUTOR, "c", 2),
  MANAGER(Role.MANAGER, "e", 3),
  APPROVER(Role.APPROVER, "a", 4);

  /** The role this sub-group role maps to. It is visible via {@link #role()} */
  private final Role _role;

  /** Local constant for very old GroupForGroup (sgrole parameter) */
  private final String _groupForGroupFlags;

  /** Priority is about which role is higher when matching between SubGroup and URIRule */
  private final int _priority;

  SubGroupRole(Role role, String flags, int priority) {
    this._role = role;
    this._groupForGroupFlags = flags;
    this._priority = priority;
  }

  /**
   * This exists for compatibility with titles before the role enumeration was introduced. 
   */
  public String title() {
    return this._role.title();
  }

  /**
   * This is used for system attributes. Studio uses {@link #title()}.
   */
  public String attribute() {
    return this._role.attribute();
  }

  /** Get the actual role associated with this sub-group. */
  public Role role() {
    return this._role;
  }

  /** For very old GroupForGroup for sgrole parameter. */
  public String groupForGroupFlags() {
    return this._groupForGroupFlags;
  }

  /**
   * Strictly greater: a role is not higher than itself. Null is lower than every role, so
   * GUEST.isHigher(null) is true.
   */
  public boolean isHigher(SubGroupRole other) {
    if (other == null || this._priority > other._priority) return true;
    return false;
  }

  /**
   * This is used by old Security system which is visible via the UI.
   *
   * @deprecated use {@link Role#forTitle(String)}.
   */
  @Deprecated
  public static SubGroupRole forTitle(String title) {
    // The match is exact and case-sensitive; an unknown title gives null.
    for (SubGroupRole r : SubGroupRole.values()) {
      if (r.title().equals(title)) return r;
    }
    return null;
  }

  /**
   * This is used by Security system which is internal to Servlet Engine.
   *
   * @param attribute titlecase, lowercase or any other prepared attribute e.g. "moderatorApprover"
   * @return ROLE (but MANAGER instead of MODERATOR and APPROVER instead of MODERATOR_AND_APPROVER)
   */
  public static SubGroupRole forAttribute(String attribute) {
    // MODERATOR maps to MANAGER
    if (Role.MODERATOR.attribute().equals(attribute)) return MANAGER;
    // The moderator aliases are checked before the loop, so both map to MANAGER or APPROVER.
    if (Role.MODERATOR_AND_APPROVER.attribute().equals(attribute)) return APPROVER;
    for (SubGroupRole r : SubGroupRole.values()) {
      if (r.attribute().equals(attribute)) return r;
    }
    return null;
  }

  /**
   * This is used by the database and standard behaviour for all forms.
   *
   * @param flags One of the flag letters e.g. "e"
   * @return role e.g. MANAGER
   */
  public static SubGroupRole forGroupForGroupFlags(String flags) {
    // Unknown or null flags give null.
    for (SubGroupRole r : SubGroupRole.values()) {
      if (r.groupForGroupFlags().equals(flags)) return r;
    }
    return null;
  }

}
