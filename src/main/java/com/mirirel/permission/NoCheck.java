/*
 * Grants every request without consulting the permissions or database.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;

public final class NoCheck extends PermissionCheck {

  public boolean hasAccess(Database db, Permissions perm) {
    return true;
  }

}
