package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;

/** 
 *  Checks if the user has permission to assign an xlink (to another group). 
 */
@Deprecated
public final class AssignXLinkCheck extends PermissionCheck {
	
	public AssignXLinkCheck(URI uri, XLink xl){
		this.uri = uri;
		this.xl = xl;
	}
	
	@Override
	public boolean hasAccess(Database db, Permissions perm){
		// Depends only on the assign-all-XLinks permission.
		return perm.getAssignAllXLinks();
	}
	
}
