package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;

/**
 * does the user have permissions to delete a group
 * Basically:  can delete all XLinks AND URIs
 */
public final class DeleteGroupCheck extends PermissionCheck {

  public DeleteGroupCheck (Group gp) {
    this.grp = gp;
  }

  @Override
  public boolean hasAccess (Database db, Permissions perm) {
    // check all deletable items (uri, xlink)
    if (perm.getDeleteAllXLinks() && perm.getDeleteURI()) {
      return true;
    }
    return false;
  }

}
