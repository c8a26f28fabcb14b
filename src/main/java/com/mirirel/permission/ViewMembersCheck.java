/*
 * Grants access when the permissions loaded for the given group allow viewing its members.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;

public final class ViewMembersCheck extends PermissionCheck {

  public ViewMembersCheck(Group grp) {
    this.grp = grp;
  }

  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewMembers();
  }
}
