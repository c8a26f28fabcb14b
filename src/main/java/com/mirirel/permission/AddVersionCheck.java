package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.URI;

/**
 *	Check if the user has access to submit a new document version
 */
public final class AddVersionCheck extends PermissionCheck{

	public AddVersionCheck(Group group, URI uri) {
		this.grp = group;
		this.uri = uri;
	}

	/**
	 * Has access if user can set XLink statuses and set the state of internal
	 * URIs or is updating an external URI.
	 *
	 * @param db  The Database (optional).
	 * @param perm The Permmissions (cannot be null).
	 *
	 * @return     True if they can update statuses, and any URIs that are not external.
	 */
	@Override
	public boolean hasAccess(Database db, Permissions perm){
    // Needs approve-all and one of two things: edit-URI permission, or an external URI. Because of
    // short-circuiting, uri is dereferenced only when edit-URI permission is missing.
    if(perm.getApproveAllXLinks() && (perm.getEditURI() || uri.getExternal()) ) {
        return true;
    } else {
        return false;
    }
  }

}
