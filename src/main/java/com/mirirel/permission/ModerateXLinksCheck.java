/*
 * Allows xlink moderation only to a logged-in member holding the edit-all-xlinks permission. The
 * URI and xlink given set the scope that getPermissions loads.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;

@Deprecated
public final class ModerateXLinksCheck extends PermissionCheck {

  public ModerateXLinksCheck(URI uri, XLink xl) {
    this.uri = uri;
    this.xl = xl;
  }

  public boolean hasAccess(Database db, Permissions perm) {
    if(perm.getEditAllXLinks() && (perm.getMemberId() != null))
      return true;
    return false;
  }

}
