package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.URI;

/** 
 *  Checks if a user has access to add an xlink to a group.
 */
public final class AddXLinksCheck extends PermissionCheck {
	
	public AddXLinksCheck(Group grp){
		this.grp = grp;
	}
	
	@Deprecated
	public AddXLinksCheck(Group grp, URI uri){
		this.grp = grp;
		this.uri = uri;
	}

	public AddXLinksCheck(URI uri){
		this.uri = uri;
	}
	
	/**
	 * Whichever constructor is used, access depends only on the add-XLinks permission.
	 */
	public AddXLinksCheck(String uristring){
		this.uriString = uristring;
	}
	
	@Override
	public boolean hasAccess(Database db, Permissions perm){
	    return perm.getAddXLinks();
	}
	
}
