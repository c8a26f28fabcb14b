/*
 * Decides whether URIs may be archived; the answer comes only from the permissions' archive-URI
 * flag, so the stored URI and group never change it.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.URI;

/**
 * Permission check for archiving URIs.
 */
public final class ArchiveURICheck extends PermissionCheck {

	public ArchiveURICheck (URI uri, Group grp) {
        this.uri = uri;
		this.grp = grp;
    }

	public ArchiveURICheck (Group grp) {
		this.grp = grp;
    }
	
	@Override
	public boolean hasAccess(Database db, Permissions perm){
        return perm.getArchiveURI();
    }
	
}
