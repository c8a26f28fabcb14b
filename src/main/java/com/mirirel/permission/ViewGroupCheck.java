/*
 * Grants access when the loaded permissions allow viewing the group. For refused users it offers a
 * registration link built from the group id.
 */
package com.mirirel.permission;

import com.mirirel.TemplateConstants;
import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;

public final class ViewGroupCheck extends PermissionCheck {

  public ViewGroupCheck(Group grp) {
    this.grp = grp;
  }

  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewGroup();
  }

  /**
   * Without a group no registration link is offered.
   */
  public String getRegisterURL() {
    return grp == null ? null :
      TemplateConstants.get("sitePrefix") + "/page/~/preferences/register?sgrp=" + grp.getId();
  }
}
