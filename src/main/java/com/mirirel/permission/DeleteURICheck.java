package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.URI;

/**
 * does the user have permissions to Delete a URI in the group
 */
public final class DeleteURICheck extends PermissionCheck {

  @Deprecated
  public DeleteURICheck (URI uri) {
    this.uri = uri;
  }

  public DeleteURICheck (Group group, URI uri) {
    this.grp = group;
    this.uri = uri;
  }

  @Override
  public boolean hasAccess (Database db, Permissions perm) {
    // Depends only on the delete-URI permission.
    return perm.getDeleteURI();
  }

}
