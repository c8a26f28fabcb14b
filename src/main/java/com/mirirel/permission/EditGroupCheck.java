package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;

/** 
 *  Checks if a user has access to a group's details.
 */
public final class EditGroupCheck extends PermissionCheck {
	
	public EditGroupCheck(Group grp){
		this.grp = grp;
	}
	
	@Override
	public boolean hasAccess(Database db, Permissions perm){
		// Depends only on the edit-group permission.
		return perm.getEditGroup();
	}
	
}
