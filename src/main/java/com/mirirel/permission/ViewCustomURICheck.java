package com.mirirel.permission;

import com.mirirel.TemplateConstants;
import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.URI;
import com.mirirel.rule.AdminRule;

import javax.servlet.http.HttpServletRequest;

/**
 * Global permission check to determine if a member has access to view this link.
 *
 * <p>Typically this is checked for the first page in a custom section.
 * This is a more general permission check than a uri check.
 *
 * <p>Accepts an http request object which allows the server name (e.g. localhost)
 * restriction to be checked.
 *
 */
public final class ViewCustomURICheck extends PermissionCheck {

  private HttpServletRequest req = null;

  public ViewCustomURICheck(URI uri, HttpServletRequest req) {
    this.uri = uri;
    this.req = req;
  }

  @Deprecated
  public ViewCustomURICheck(String uriString, HttpServletRequest req) {
    this.uriString = uriString;
    this.req = req;
  }

  /**
   * A server name rejected by AdminRule denies access before the view permission is consulted.
   */
  public boolean hasAccess(Database db, Permissions perm) {

    // check the server (net) name
    if(!AdminRule.checkServerName(db, req))  return false;

    return perm.getViewURI();
  }

  public String getRegisterURL() {
    // There is a link only when the check was built from a URI; the string constructor yields
    // null. For URI ID 42 the link is sitePrefix plus "/page/~/preferences/register?uri=42".
    return uri != null ?
      TemplateConstants.get("sitePrefix") + "/page/~/preferences/register?uri=" + uri.getId() :
      null;
  }
}
