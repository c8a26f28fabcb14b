package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;

/**
 * Permission to check if a user is logged in - not anonymous.
 */
public final class AuthenticatedInternalCheck extends PermissionCheck {
  @Override
  public boolean hasAccess(Database db, Permissions perm){
    // Any user with a member id counts as logged in. Anonymous users have none.
    if(perm.getMemberId() != null){
      return true;

    }
    return false;
  }

}
