package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Member;
import com.mirirel.rule.AdminRule;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks whether a member may be viewed by the current user.
 *
 * If a delegate check is given, its scope is copied and its result is also required.
 */
public final class ViewMemberCheck extends PermissionCheck {

  private final HttpServletRequest _req;
  private final Member _member;
  private final PermissionCheck _check;

  public ViewMemberCheck(Member member) {
    this(member, null, null);
  }

  @Deprecated
  public ViewMemberCheck(Member member, HttpServletRequest req) {
    this(member, null, null);
  }

  public ViewMemberCheck(Member member, PermissionCheck check) {
    this(member, null, check);
  }

  /**
   * The delegate's scope is copied so getPermissions loads what the delegate needs when its
   * hasAccess later runs with the same perm.
   */
  public ViewMemberCheck(Member member, HttpServletRequest req, PermissionCheck check) {
    _req = req;
    _member = member;
    _check = check;
    if(_check != null) {
      grp = _check.grp;
      guri = _check.guri;
      uri = _check.uri;
      isFolder = _check.isFolder;
      uriString = _check.uriString;
      xl = _check.xl;
    }
  }

  public boolean hasAccess(Database db, Permissions perm) {

    // if this is the current member, then access is always granted
    if(perm.getMemberId() != null && _member != null && perm.getMemberId().equals(_member.getId())) {
      // The delegate check still applies to members viewing themselves.
      return(_check == null ? true : _check.hasAccess(db, perm));
    }

    // check the server (net) name if an http request was specified
    if(_req != null && !AdminRule.checkServerName(db, _req)) return false;

    // Other users need system admin rights and a passing delegate. With no request, the server
    // name is not checked.
    if(perm.getAdminSystem()) {
      return(_check == null ? true : _check.hasAccess(db, perm));
    }
    return false;
  }

}
