/*
 * Decides whether content groups may be archived, using only the permissions' archive-group flag.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;

/**
 * A permission check to for archiving content (groups).
 */
public final class ArchiveGroupCheck extends PermissionCheck {

  /**
   * The group is only stored; hasAccess never reads it.
   */
  public ArchiveGroupCheck(Group group) {
    this.grp = group;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getArchiveGroup();
  }
}
