/*
 * Decides whether a URI may be edited; each constructor just records the URI, group URI, group or
 * URI string it is given, and hasAccess answers from the permissions' edit-URI flag alone.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.URI;

/** 
 *  Checks if a user having permission to access a URI Object.
 */
public final class EditURICheck extends PermissionCheck {
	
	public EditURICheck(URI uri){
		this.uri = uri;
	}
	
	public EditURICheck(GroupURI guri){
		this.guri = guri;
	}

	public EditURICheck(Group grp){
		this.grp = grp;
	}
	
	/**
	 * The isFolder value is stored but never read by hasAccess.
	 */
	@Deprecated
	public EditURICheck(String uriString, boolean isFolder){
		this.uriString = uriString;
		this.isFolder = isFolder;
	}

	public EditURICheck(Group grp, URI uri){
		this.grp = grp;
		this.uri = uri;
	}
	
	public EditURICheck(Group grp, String uri){
		this.grp = grp;
		this.uriString = uri;
	}
	
	@Override
	public boolean hasAccess(Database db, Permissions perm){
		return perm.getEditURI();
	}

}
