/*
 * Decides whether the current user may register for a group, and on refusal keeps a reason that
 * getMessage returns. Group editors always pass. A member given to the constructor must match the
 * logged-in member id. Otherwise the control group must be public or be a key in the user's detail
 * flags.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.rule.GroupRule;

public final class RegisterForGroupCheck extends PermissionCheck {

  private Member mem = null;
  /**
   * Null until hasAccess refuses access, then holds the refusal reason.
   */
  private String message = null;

  public RegisterForGroupCheck(Group group) {
    this.grp = group;
  }

  @Deprecated
  public RegisterForGroupCheck(Member member, Group group) {
    this.mem = member;
    this.grp = group;
  }

  public boolean hasAccess(Database db, Permissions perm) {
    boolean res = false;
    if(perm.getEditGroup()) {
      res = true;
    } else if(mem != null && !mem.getId().equals(perm.getMemberId())) {
      // With the deprecated constructor, a mismatched member is refused even when the group is
      // public.
      this.message = "Your login does not match the registration details.";
    } else if(GroupRule.isPublicGroup(grp.getControlGroupName()) ||
        (perm.getUserDetails()    != null &&
         grp.getControlGroupName() != null &&
         perm.getUserDetails().flags().containsKey(grp.getControlGroupName()))) {
      res = true;
    } else {
      this.message = "You do not have access to register for this group.";
    }
    return res;
  }

  @Override
  public String getMessage() {
    return this.message;
  }

}
