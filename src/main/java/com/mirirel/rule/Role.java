package com.mirirel.rule;

import com.mirirel.utils.RuleUtils;

/**
 * This represents the different roles in a group
 */
public enum Role {

  /*
   * This is the list of the different roles than a member can have on a group in a read/write context, with the type of
   * flags that any attribute set on a member's relationship with a group must have in order to represent that role etc.
   */
  GUEST                    ("Guest",     "guest",                   "g",  false,  false),
  /**
   * REVIEWER and CONTRIBUTOR have no flags and differ only in the editor setting.
   */
  REVIEWER                 ("Reviewer",  "reviewer",                null ,false,  false) ,
  CONTRIBUTOR              ("Contributor","contributor",            null ,true,  false),
  MANAGER                  ("Manager",   "manager",                 "e",  true,  false),
  /**
   * MODERATOR has the same flags as MANAGER and differs only in the moderator setting. Flags alone
   * cannot tell these roles apart.
   */
  MODERATOR                ("Moderator", "moderator",               "e",  true,  true),
  APPROVER                 ("Approver",  "approver",                "ae", true,  false),
  MODERATOR_AND_APPROVER   ("Mod & App", "moderator-and-approver",  "ae", true,  true);

  private final String   _title;
  private final String   _attribute; // the XML attribute value that represents the role
  private final String   _editorFlags; // The letter of the flag that editor flags must have for this role
  private final boolean  _isEditor;
  private final boolean  _isModerator;

  /**
   * Only these letters are owned by roles. Any other flag letters are left untouched.
   */
  private static final char[] EDITOR_FLAGS = new char[] {'a', 'e', 'g'};

  /**
   * Private constructor with:
   *
   * @param title
   *        The label to display for this role
   * @param attribute
   *        The value used in the XML returned over the API for this role
   * @param editorFlags
   *        The flags to use on group/member relationship for this role
   * @param isEditor
   *        Whether this role is an editor role
   * @param isModerator
   *        Whether this role is a moderator role
   */
  private Role(String title, String attribute, String editorFlags, boolean isEditor, boolean isModerator) {
    this._title = title;
    this._attribute = attribute;
    this._editorFlags = editorFlags;
    this._isEditor = isEditor;
    this._isModerator = isModerator;
  }

  public String title() {
    return this._title;
  }

  public String attribute() {
    return this._attribute;
  }

  public boolean isEditor() {
    return this._isEditor;
  }

  public boolean isModerator() {
    return this._isModerator;
  }

  public String updateFlags(String flags) {
    // A null flags string is treated as empty. Afterwards exactly this role's letters among a, e
    // and g are present, and all other letters are kept.
    String updated = flags != null? flags: "";
    for (char c : EDITOR_FLAGS) {
      if (this._editorFlags != null && this._editorFlags.indexOf(c) != -1) {
        updated = RuleUtils.addFlag(updated, c);
      } else {
        updated = RuleUtils.removeFlag(updated, c);
      }
    }
    return updated;
  }

  public boolean matchFlags(String flags) {
    // Both null matches only roles without flags. Otherwise a, e and g must agree exactly and
    // other letters are ignored, e.g. APPROVER matches "aez" but not "a".
    if (this._editorFlags == null && flags == null) return true;
    for (char c : EDITOR_FLAGS) {
      boolean requiresFlag = this._editorFlags != null && this._editorFlags.indexOf(c) != -1;
      boolean hasFlag = flags != null && flags.indexOf(c) != -1;
      if (requiresFlag != hasFlag) {
        return false;
      }
    }
    return true;
  }

  public String getFlags() {
    return this._editorFlags;
  }

  public boolean hasFlag(char flag) {
    return (this._editorFlags != null)? this._editorFlags.indexOf(flag) != -1 : false;
  }

  public static Role forTitle(String title) {
    for (Role r : Role.values()) {
      if (r.title().equals(title)) return r;
    }
    return null;
  }

  public static Role forAttribute(String attribute) {
    for (Role r : Role.values()) {
      // Every role has a non-null attribute, so a null argument returns null.
      if (r.attribute().equals(attribute)) return r;
    }
    return null;
  }

  public static Role forFlagsEditorModerator(String flags, boolean editor, boolean moderator) {
    // The first role in declaration order that matches wins. For example, null flags with editor
    // true and moderator false give CONTRIBUTOR, and editor false with moderator true matches no
    // role.
    for (Role r : Role.values()) {
      if (editor == r.isEditor() &&
          moderator == r.isModerator() &&
          r.matchFlags(flags)) {
        return r;
      }
    }
    return null;
  }

}
