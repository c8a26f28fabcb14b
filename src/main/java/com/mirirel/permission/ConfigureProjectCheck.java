package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;

/**
 * Checks if a user has access to edit a project's configuration.
 */
public final class ConfigureProjectCheck extends PermissionCheck {

	public ConfigureProjectCheck(Group grp){
		this.grp = grp;
	}

	@Override
	public boolean hasAccess(Database db, Permissions perm){
		return perm.getConfigProject();
	}
}
