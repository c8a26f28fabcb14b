/*
 * Denies every request, whatever the loaded permissions or database.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;

public final class ForbiddenCheck extends PermissionCheck {
  public boolean hasAccess(Database db, Permissions perm) {
    return false;
  }
}
