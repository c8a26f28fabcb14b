package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.URI;

/**
 * Checks whether any Site XLinks can be added or changed.
 */
@Deprecated
public final class AddSiteXLinksCheck extends PermissionCheck {

	public AddSiteXLinksCheck(URI uri){
    this.uri = uri;
  }

	@Override
	public boolean hasAccess(Database db, Permissions perm){
    // Depends only on the add-site-XLinks permission. The stored URI is not consulted.
    return perm.getAddSiteXLinks();
  }

}
