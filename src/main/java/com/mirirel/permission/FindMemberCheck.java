/*
 * Grants access to system administrators and to users whose detail flags mark them as a manager.
 * Users without details who are not administrators are refused.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.rule.MemberRule;

/**
 * Check for user permission to view a members profile.
 */
@Deprecated
public final class FindMemberCheck extends PermissionCheck {

  public boolean hasAccess(Database db, Permissions perm) {
    boolean res = false;
    if (perm.getAdminSystem()) {
      res = true;
    } else if (perm.getUserDetails() != null) {
      res = MemberRule.isManager(perm.getUserDetails().flags());
    }
    return res;
  }

}
