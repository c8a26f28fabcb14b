package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForXLink;
import com.mirirel.db.Member;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;

import java.util.Iterator;

import org.slf4j.LoggerFactory;

/**
 * Test whether this member can view this xlink.
 */
public final class ViewXLinkCheck extends PermissionCheck {

  /**
   * Default constructor.
   *
   * @param uri    The URI as a permanent identifier.
   * @param xl     The XLink we are checking for.
   */
  public ViewXLinkCheck(final URI uri, final XLink xl) {
    this.uri = uri;
    this.xl = xl;
  }

  /**
   * A constructor without any URI checking.
   *
   * @param xl     The XLink we are checking for.
   */
  public ViewXLinkCheck(final XLink xl) {
    this.xl = xl;
  }

  /**
   * Access is granted by the first linked group that is a project (flag 'p') or one of the
   * member's display groups, provided the XLink is accepted or the member may edit all XLinks.
   * Otherwise only an author-only XLink can still be viewed, and only by its author.
   */
  @Override
  public boolean hasAccess(Database db, final Permissions perm) {
    Iterator<GroupForXLink> gfxi = this.xl.getGroupsForXLink();
    while (gfxi.hasNext()) {
      Group grp = gfxi.next().getGroup();
      if (!(
          (grp.getFlags() != null && grp.getFlags().indexOf('p') != -1) // Is a project
          || perm.getDisplayGroups().contains(grp.getName()))) {         // It is visible to this member
        continue;
      } else if (!this.xl.getAccepted() && !perm.getEditAllXLinks()) {
        continue;                 // Only accepted XLinks can be viewed (unless has permission)
      }
      return true;
    }
    if (this.xl.getAuthorOnly()) {
      // An author-only XLink with no member author is visible only to its external author.
      if (this.xl.getMember() == null) {
        return perm.getExternalUserId() != null
            && perm.getExternalUserId().equals(this.xl.getExternalUserId());
      }
      try {
        Long memberid = perm.getMemberId();
        Member mem = null;
        if (memberid != null) {
          mem = DatabaseQuery.getMemberById(db, memberid);
          // A member id with no matching member is treated as a database error, so the catch below
          // logs it and access is denied.
          if (mem == null) {
            throw new DatabaseException("Member not found with ID: " + memberid);
          }
        }
        // The author matches either as the loaded member or by an equal external user id.
        return (mem != null && this.xl.getMember() == mem)
            || (perm.getExternalUserId() != null && perm.getExternalUserId().equals(
                this.xl.getExternalUserId()));
      } catch (DatabaseException ex) {
        LoggerFactory.getLogger(ViewXLinkCheck.class).error("Unable to perform check", ex);
      }
    }
    return false;         // No groups match and only Author can view this
  }
}
