package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.rule.AdminRule;

import javax.servlet.http.HttpServletRequest;

/**
 *	Check whether the user can administer the database
 */
public final class AdminDatabaseCheck extends PermissionCheck {

  private HttpServletRequest _req = null;

  /**
   * The request is needed because hasAccess always checks the server name against it.
   */
  public AdminDatabaseCheck(HttpServletRequest req){
    this._req = req;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // check the server name first
    if(!AdminRule.checkServerName(db,this._req)) {
      return false;
    }
    return perm.getAdminDatabase();
  }

}
