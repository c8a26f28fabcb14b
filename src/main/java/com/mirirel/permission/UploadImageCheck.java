package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.URI;

/**
 * Check that a member is allowed to set groups for the specified URI.
 */
@Deprecated
public final class UploadImageCheck extends PermissionCheck {

  public UploadImageCheck(URI uri) {
    this.uri = uri;
  }

  public boolean hasAccess(Database db, Permissions perm) {
    // Access rests solely on the set groups permission for the URI.
    return perm.getSetGroups();
  }

}
