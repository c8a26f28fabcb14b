package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;

/**
 * This check determines if a user is allowed to view or edit a group.
 */
public final class ViewOrEditGroupCheck extends PermissionCheck {

  public ViewOrEditGroupCheck(Group grp) {
    this.grp = grp;
  }

  public boolean hasAccess(Database db, Permissions perm) {
    // Either the view or the edit group permission is enough.
    if(perm.getViewGroup() || perm.getEditGroup()) {
      return true;
    } else {
      return false;
    }
  }
}
