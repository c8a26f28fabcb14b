package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.rule.AdminRule;

import javax.servlet.http.HttpServletRequest;

/** 
 *  Checks if the user can administer the system.
 */
public final class AdminSystemCheck extends PermissionCheck {
	
  private HttpServletRequest _req = null;

	/**
	 * With no request the server-name check is skipped, and only the admin-system permission
	 * decides.
	 */
	public AdminSystemCheck(){}

  public AdminSystemCheck(HttpServletRequest req){
    this._req = req;
  }

	@Override
	public boolean hasAccess(Database db, Permissions perm){
    // check the server name if the request is provided
    if(this._req!=null && !AdminRule.checkServerName(db,this._req)) {
      return false;
    }
    return perm.getAdminSystem();
	}
}
