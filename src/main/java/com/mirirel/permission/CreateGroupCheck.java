package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;

/**
 * does the user have permissions to create a group in the website contents
 */
public final class CreateGroupCheck extends PermissionCheck {

  public CreateGroupCheck (Group project) {
    this.grp =  project;
  }

  /**
   * Creating a group depends on the edit-XLinks permission, not on a group permission.
   */
  @Override
  public boolean hasAccess (Database db, Permissions perm) {
    // check if they can edit any documents.
    return perm.getEditXLinks();
  }

}
