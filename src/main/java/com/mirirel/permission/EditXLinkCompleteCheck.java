package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Member;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;

import org.slf4j.LoggerFactory;

/**
 * Each setter flags a part of the xlink that is about to change, and the flags decide which rules
 * apply below.
 */
@Deprecated
public final class EditXLinkCompleteCheck extends PermissionCheck {

  private boolean changeAuthor = false;
  private boolean changeRole = false;
  private boolean changeTitle = false;
  private boolean changeLabels = false;
  private boolean changeGroups = false;
  private boolean changeContents = false;
  private boolean broadcastAll = false;

  public EditXLinkCompleteCheck(URI uri, XLink xl) {
    this.uri = uri;
    this.xl = xl;
  }

  public void setBroadcastAll(boolean broadcastAll) {
    this.broadcastAll = broadcastAll;
  }

  public void setChangeAuthor(boolean changeAuthor) {
    this.changeAuthor = changeAuthor;
  }

  public void setChangeContents(boolean changeContents) {
    this.changeContents = changeContents;
  }

  public void setChangeGroups(boolean changeGroups) {
    this.changeGroups = changeGroups;
  }

  public void setChangeLabels(boolean changeLabels) {
    this.changeLabels = changeLabels;
  }

  public void setChangeRole(boolean changeRole) {
    this.changeRole = changeRole;
  }

  public void setChangeTitle(boolean changeTitle) {
    this.changeTitle = changeTitle;
  }

  public boolean hasAccess(Database db, Permissions perm) {

    // broadcasting to all requires the set groups permission
    if(broadcastAll && !perm.getSetGroups()) {
      // This runs before the edit-all test, so even edit-all holders need the set groups
      // permission to broadcast to all.
      return false;
    }

    if(perm.getEditAllXLinks()) {
      return true;
    }

    // changing the author is never allowed here
    if(this.changeAuthor) {
      return false;
    }

    // second check to see if they have the ability to assign xlinks but
    // nothing is being changed, so no filtering needs to be done
    if(!this.changeRole &&
        !this.changeTitle &&
        !this.changeLabels &&
        !this.changeGroups &&
        !this.changeContents) {
      // With no content change flagged, only the assign-all permission matters and ownership is
      // not looked at.
      return perm.getAssignAllXLinks();
    }

    // third check if are allowed to edit the item
    try {

      Long memberid = perm.getMemberId();
      Member mem = null;

      if(memberid != null) {
        mem = DatabaseQuery.getMemberById(db, memberid);
        // An unknown member ID is logged and ends in denial through the final return.
        if(mem == null) throw new DatabaseException("Member not found with ID: " + memberid);
      }

      // check if they can edit the xlink and that it is theirs.
      if(perm.getEditXLinks() &&
         ((mem != null && xl.getMember() == mem) ||
          (perm.getExternalUserId()!=null &&
           perm.getExternalUserId().equals(xl.getExternalUserId())))) {
        return true;
      }

    } catch(DatabaseException ex) {
      LoggerFactory.getLogger(EditXLinkCompleteCheck.class).error("Unable to perform check", ex);
    }

    // in all other circumstances deny access.
    return false;
  }
}
