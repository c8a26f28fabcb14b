/*
 * Decides whether the current user may edit one xlink, from permissions already loaded for it by
 * getPermissions. Holders of the edit-all-xlinks permission pass at once. Otherwise the check
 * turns on the flags set before the call, on the xlink's author-only setting and on ownership.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Member;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;

import org.slf4j.LoggerFactory;

public final class EditXLinkCheck extends PermissionCheck {

  private boolean changeAuthor = false;
  private boolean changeCreated = false;

  public EditXLinkCheck(URI uri, XLink xl) {
    this.uri = uri;
    this.xl = xl;
  }

  public EditXLinkCheck(String uristring, XLink xl) {
    this.uriString = uristring;
    this.xl = xl;
  }

  public void setChangeAuthor(boolean changeAuthor) {
    this.changeAuthor = changeAuthor;
  }

  public void setChangeCreated(boolean changeCreated) {
    this.changeCreated = changeCreated;
  }

  public boolean hasAccess(Database db, Permissions perm) {
    if(perm.getEditAllXLinks()) return true;
    // Changing the created value is always refused here. Changing the author is allowed only for
    // an author-only xlink with no member, so a set member refuses it.
    if(changeCreated || (changeAuthor &&
      (xl.getMember() != null || !xl.getAuthorOnly()))) return false;

    boolean access = false;

    try {

      Long memberid = perm.getMemberId();
      Member mem = null;
      if(memberid != null) {
        mem = DatabaseQuery.getMemberById(db, memberid);
        // A member id that matches no member counts as a failure: it is logged below and access
        // stays false.
        if(mem == null) throw new DatabaseException("Member not found with ID: " + memberid);
      }

      // Author-only xlinks need no edit permission, but ownership is always required, through the
      // loaded member or an equal external user id.
      access = (perm.getEditXLinks() || xl.getAuthorOnly()) &&
        ((mem != null && xl.getMember() == mem) ||
        (perm.getExternalUserId() != null && perm.getExternalUserId().equals(xl.getExternalUserId())));

    } catch(DatabaseException ex) {
      LoggerFactory.getLogger(EditXLinkCheck.class).error("Unable to perform check", ex);
    }

    return access;
  }

}
