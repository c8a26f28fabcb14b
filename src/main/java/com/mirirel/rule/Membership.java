package com.mirirel.rule;

import com.mirirel.db.Group;
import com.mirirel.db.GroupForGroup;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.MemberGroupDetails;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Capture in this class the "effective" role of membership for a single user.
 *
 * <p>This is used in particular when publishers are added as subgroup members of their team. In
 * this case the attributes of the publisher's membership on the subgroup, if any, must be ignored
 * (reset) and replaced by the attributes on the sub-group relationship, which defines therefore
 * the role of the publisher officially.
 *
 * <p>Instances of this object are transient: they are not backed by any persistent data of their own.
 */
public final class Membership {

  /**
   * When memberForGroup is null, this is a virtual membership and role, listing and notification
   * come from the subgroups.
   */
  private final Group parentGroup;
  /**
   * Keyed by subgroup link, so adding the same link again replaces its membership. Iteration order
   * is unspecified.
   */
  private final Map<GroupForGroup, MemberForGroup> subgroups = new HashMap<GroupForGroup, MemberForGroup>();

  private final Member member;
  private final MemberForGroup memberForGroup;
  /**
   * Stays false unless computeFields finds a listed subgroup.
   */
  private boolean listed = false;


  /** A temporary convenience cache into the subgroups, for efficiency */
  private SubGroupRole role = null;
  private Notification notification = null;

  /**
   * Create a regular membership instance for the specified member and (parent) group.
   *
   * @param mfg   the membership of the member in the parent group.
   */
  public Membership(MemberForGroup mfg) {
    // A direct membership: every getter then delegates to mfg and the subgroups are ignored.
    this.member = mfg.getMember();
    this.parentGroup = mfg.getGroup();
    this.memberForGroup = mfg;
  }

  /**
   * Create a membership instance for a member that has only "virtual" membership, only through
   * sub-groups belonging to their parent group.
   *
   * @param mainGroup the parent group.
   * @param m         the member being processed in this virtual membership relationship.
   */
  public Membership(Group mainGroup, Member m) {
    this.member = m;
    this.parentGroup = mainGroup;
    // A null memberForGroup is what marks this membership as virtual.
    this.memberForGroup = null;
  }

  public boolean isSubGroupMember() {
    if (this.memberForGroup == null) {
      return true;
    }
    return false;
  }

  public Long getMemberForGroupID() {
    return (this.memberForGroup == null) ? null: this.memberForGroup.getId();
  }

  /**
   * Get the list of subgroups into which this membership will be offered to the members.
   *
   * @return the collection of one or more sub-groups associated with this member.
   */
  public Collection<GroupForGroup> getSubgroups() {
    // This is a live key view of the map, so removing from it also removes the subgroup.
    return this.subgroups.keySet();
  }


  public String getSubgroupsAsString() {
    StringBuilder subgroupsAsString = new StringBuilder();
    // Names are comma-joined in map order with no spaces. Null rather than "" is returned when
    // there are no subgroups.
    for (GroupForGroup subgroup : this.subgroups.keySet()) {
      if (subgroupsAsString.length() > 0) {
        subgroupsAsString.append(',');
      }
      subgroupsAsString.append(subgroup.getMemberGroup().getName());
    }
    return (subgroupsAsString.length() > 0) ? subgroupsAsString.toString(): null;
  }

  /**
   * Get this member's account.
   *
   * @return the member corresponding to this membership instance.
   */
  public Member getMember() {
    return this.member;
  }

  /**
   * Get the "parent" group, i.e. the main group to which this member belongs, if any, or null.
   *
   * @return the parent group (if there is one) or "null".
   */
  public Group getGroup() {
    return this.parentGroup;
  }


  /**
   * During aggregation, accumulate a subgroup into this membership detail.
   *
   * @param subgroup the specific sub-group relationship being acknowledged at this time.
   * @param mfg      the membership of the member in the subgroup.
   */
  public void addSubGroup(GroupForGroup subgroup, MemberForGroup mfg) {
    // If the subgroup membership is not normal, the within the subgroup it looks as if the
    // publisher never existed.
    if ("normal".equals(MemberForGroupRule.getStatus(mfg))) {
      // Subgroup memberships with any status other than "normal" are not recorded, so they play no
      // part in role, listing, notification or deletion.
      this.subgroups.put(subgroup, mfg);
      // Clear the cached aggregate so the next getter recomputes it over all subgroups.
      this.role = null;
      this.notification = null;
      this.listed = false;
    }
  }

  /**
   * Get the aggregated "effective" role of this member within the group.
   *
   * <p>Note that the role for a collection of groups is defined as simply the higher among the
   * ones valid for each group.
   *
   * @return the effective role, or <code>null</code> if none could be determined.
   */
  public Role getRole() {
    // A direct membership takes precedence over anything accumulated from subgroups.
    if (this.memberForGroup != null) {
      return MemberForGroupRule.getRole(this.memberForGroup);
    }

    computeFields();
    // Null when there are no subgroups or none of them yields a role.
    return role == null ? null : role.role();
  }


  /**
   * Get the listing flag associated with this membership.
   *
   * @return whether this membership is listed.
   */
  public boolean getListed() {
    if (this.memberForGroup != null) {
      return this.memberForGroup.getListed();
    }
    computeFields();
    return listed;
  }

  /**
   * Get the "effective" notification flags valid for this membership.
   *
   * <p>These are defined accumulating all subgroup notification flags, and returning the "lowest"
   * option among the ones set (where "immediate" < "daily").
   *
   * @return a string defining the combined notification flags.
   */
  public String getNotification() {
    if (this.memberForGroup != null) {
      return this.memberForGroup.getNotification();
    }
    computeFields();
    return this.notification == null ? null : this.notification.type();
  }

  /**
   * Virtual memberships have no creation date of their own.
   */
  public Date getCreated() {
    if (this.memberForGroup != null) {
      return this.memberForGroup.getCreated();
    }
    return null;
  }

  public MemberGroupDetails getMemberGroupDetails() {
    if (this.memberForGroup != null) {
      return this.memberForGroup.getMemberGroupDetails();
    }
    return null;
  }

  /**
   * Get the "deleted" status of the membership.
   *
   * <p>A membership that is not defined explicitly in a parent <group>, but only through one or
   * possibly multiple sub-groups, is deleted <i>only</i> if each one of its membership on the
   * different sub-groups is deleted as well.
   *
   * @return true if the member is to be considered as deleted according to all the business
   *         rules discusses above.
   */
  public boolean isDeleted() {
    if (this.memberForGroup != null) {
      return MemberForGroupRule.isDeletedMember(this.memberForGroup);
    }

    // With no recorded subgroups the loop never runs and the membership counts as deleted. This
    // includes the case where every subgroup membership was non-normal and so never added.
    for (MemberForGroup submfg : this.subgroups.values()) {
      if (!MemberForGroupRule.isDeletedMember(submfg)) {
        return false;
      }
    }
    // If we reach here this membership is a "virtual" one, and on all the membership(s) via
    // the subgroup it looks already as deleted. Therefore this membership is now to be marked
    // as deleted as well.
    return true;
  }


  /**
   * Get the "effective" status of this membership.
   *
   * <p>A "virtual" membership, defined only through sub-groups, is always "normal".
   *
   * @return the status of this membership.
   */
  public String getStatus() {
    if (this.memberForGroup != null) {
      return MemberForGroupRule.getStatus(this.memberForGroup);
    }
    // Virtual memberships are always "normal", even when isDeleted returns true.
    return "normal";
  }


  /**
   * Compute the aggregated "fields" of interest from all the subgroups that this membership
   * exists on. Notice that this computation should be done lazily due to the fact that not all
   * the subgroups may have been added by the time any call is made to any of these getters.
   */
  private void computeFields() {
    // The cache is used only once both role and notification are set. Adding a subgroup clears
    // the cache, so later subgroups still change role, notification and listing. Rerunning the
    // loop otherwise is harmless, because each field only moves upward.
    if (this.role != null && this.notification != null) {
      return;
    }
    for (GroupForGroup subgroup : this.subgroups.keySet()) {
      MemberForGroup mfg = this.subgroups.get(subgroup);

      // Determine the "effective" role on the subgroup:
      //
      // This is either the one explicitly configured in the subgroup, that is, the role field in
      // the GroupForGroup instance or, if this field is not populated, the flags on the member's
      // membership of the subgroup, if any. The subgroup role takes priority:
      SubGroupRole subgroupRole = null;
      // Role flags on the subgroup link take priority. The member's own role on the subgroup is
      // used only when they are absent.
      if (subgroup.getRoleFlags() != null) {
        subgroupRole = SubGroupRole.forGroupForGroupFlags(subgroup.getRoleFlags());

      } else {
        // Otherwise get the membership role
        Role role = MemberForGroupRule.getRole(mfg);
        if (role !=null) {
          subgroupRole = SubGroupRole.forAttribute(role.attribute());
        }
      }

      // Then update the role that we're accumulating:
      if (subgroupRole != null && subgroupRole.isHigher(role)) {
        // Keeps the highest role found across all subgroups.
        this.role = subgroupRole;
      }

      // As for the notification flag, the configuration on all subgroups and member/subgroup
      // relationships (if any) are aggregated between by keeping the "lowest" different from null.
      Notification subgroupNotification = Notification.forType(subgroup.getNotification() == null?
                                            mfg.getNotification() : subgroup.getNotification());
      if (notificationIsHigher(subgroupNotification, this.notification)) {
        this.notification = subgroupNotification;
      }

      // The subgroup's listed setting overrides the member's, so an explicit false on the subgroup
      // hides a true on the membership.
      if ((subgroup.getListed() != null && subgroup.getListed()) ||
              subgroup.getListed() == null && mfg.getListed() != null && mfg.getListed()) {
        this.listed = true;
      }
    }
  }

  /**
   * Test if notification n1 is higher than notification n2
   *
   * @param n1 the first Notification to test
   * @param n2 the second Notification to test
   *
   * @return true if Notification n1 is higher then n2
   *
   * @see {@link #computeFields()}
   */
  private boolean notificationIsHigher(Notification n1, Notification n2) {
    // Order is IMMEDIATE over DAILY over NONE. A null candidate never wins and any candidate beats
    // null.
    if (n1 == null) {
      return false;
    }
    if (n2 == null) {
      return true;
    }
    if (n1 == Notification.IMMEDIATE) {
      return true;
    }
    if (n1 == Notification.DAILY && n2 == Notification.NONE) {
      return true;
    }
    return false;
  }

}
