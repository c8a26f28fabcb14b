/*
 * Grants access when the loaded permissions allow viewing a URI. The URI may be named by a URI
 * object, a group URI or a string, and may be scoped to a group.
 */
package com.mirirel.permission;

import com.mirirel.TemplateConstants;
import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.URI;

public final class ViewURICheck extends PermissionCheck {

  public ViewURICheck(URI uri) {
    this.uri = uri;
  }

  public ViewURICheck(Group grp, URI uri) {
    this.grp = grp;
    this.uri = uri;
  }

  public ViewURICheck(GroupURI guri) {
    this.guri = guri;
  }

  public ViewURICheck(String uristring) {
    this.uriString = uristring;
  }

  public ViewURICheck(Group grp, String uristring) {
    this.grp = grp;
    this.uriString = uristring;
  }

  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewURI();
  }

  /**
   * Only a check built from a URI object yields a registration link. A check built from a group
   * URI or a string returns null.
   */
  public String getRegisterURL() {
    return uri != null ?
      TemplateConstants.get("sitePrefix") + "/page/~/preferences/register?uri=" + uri.getId() :
      null;
  }

}
