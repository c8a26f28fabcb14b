package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.QueryFailedException;
import com.mirirel.rule.MemberForGroupRule;
import com.mirirel.rule.MemberRule;

import java.util.Collection;

import org.slf4j.LoggerFactory;

public final class ViewMemberGroupsCheck extends PermissionCheck {

  private final Member _member;

  public ViewMemberGroupsCheck(Member member) {
    _member = member;
  }

  public boolean hasAccess(Database db, Permissions perm) {

    // if this is the current member, then access is always granted
    if(perm.getMemberId() != null && _member != null && perm.getMemberId().equals(_member.getId())) {
      return true;
    }

    // all admins are allowed to view all groups of all members
    if(perm.getAdminSystem()) {
      return true;
    }

    // A manager may see the member's groups when the member has status "normal" in one of the
    // groups they manage.
    Collection<String> mgroupnames = MemberRule.getManagerGroupnames(perm.getUserDetails());

    // if the user isn't an admin, but is a manager, then they can see the member if the member is
    // in one of the groups they manage
    for(String groupname : mgroupnames) {

      Group gp;

      try {
        gp = DatabaseQuery.getGroupByName(db, groupname);
      } catch (QueryFailedException ex) {
        LoggerFactory.getLogger(ViewMemberGroupsCheck.class).error("Unable to perform check", ex);
        // A query failure denies access at once without trying the remaining groups.
        return false;
      }

      // Group names that match no group are skipped.
      if(gp != null) {

        MemberForGroup mfg;

        try {
          mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, gp.getId(), _member.getId());
        } catch (QueryFailedException ex) {
          LoggerFactory.getLogger(ViewMemberGroupsCheck.class).error("Unable to perform check", ex);
          return false;
        }

        if(mfg != null && "normal".equals(MemberForGroupRule.getStatus(mfg))) {
          return true;
        }
      }
    }

    return false;
  }

}
