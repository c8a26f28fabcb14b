/*
 * Drives memberships through MemberForGroupRule: self-registration in moderated, open and
 * confirmed groups, changes an administrator saves through a WebTransaction, deletion, and a role
 * gained through a subgroup. The third argument to RuleTestData.group ("r", "t", "c" or null) sets
 * how each group takes registrations. Status and role are read both from the stored MemberForGroup
 * row and from the Membership view. The first test closes and reopens the database midway, then
 * reloads the group and members by id before saving again.
 */
package com.mirirel.rule;

import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.Predicates;
import com.mirirel.db.Transaction;
import com.mirirel.web.WebTransaction;

import javax.servlet.http.HttpServletRequest;

import org.junit.Assert;
import org.junit.Test;

/**
 * Registration in a group, memberships added and removed by an administrator, roles.
 */
public class MemberForGroupRuleTest {

  @Test
  public void testRegisterAndAdminister() throws Exception {
    Database db = RuleTestData.open();
    try {
      Transaction tr = new Transaction(db);
      Member member = RuleTestData.member(db, RuleTestData.name("m"));
      Member other = RuleTestData.member(db, RuleTestData.name("m"));
      Group moderated = RuleTestData.group(db, RuleTestData.name("g"), "r");

      // registration waits for a moderator, then is accepted
      MemberForGroupRule.register(db, tr, member, moderated, "Immediate", true, null, false);
      Membership membership = MemberForGroupRule.getMembership(moderated, member, false, db);
      Assert.assertEquals(MemberForGroupRule.STATUS_SELF_INVITED, membership.getStatus());
      Assert.assertTrue(membership.isDeleted());
      MemberForGroupRule.register(db, tr, member, moderated, "Daily", true, null, true);
      membership = MemberForGroupRule.getMembership(moderated, member, false, db);
      Assert.assertEquals(MemberForGroupRule.STATUS_NORMAL, membership.getStatus());
      Assert.assertEquals("Daily", membership.getNotification());
      Assert.assertEquals(Role.REVIEWER, membership.getRole());

      // an administrator makes another member a moderator, then disables them
      HttpServletRequest req = TestSupport.request();
      WebTransaction wtr = new WebTransaction(req.getSession(), "MemberDetails", true);
      // Form values as name/value pairs, added two at a time; moderator true with editor flags "e"
      // gives the other member the moderator role.
      Object[] values = {"group", moderated.getName(), "moderator", true, "listed", true, "notification", "None",
          "editorFlags", "e", "editor", true, "confirm", "No"};
      for (int i = 0; i < values.length; i += 2) wtr.add((String) values[i], values[i + 1]);
      MemberForGroupRule.addMemberToGroup(db, tr, req, other.getUsername(), wtr, null);
      // The save marks the transaction with changesSaved set to TRUE.
      Assert.assertEquals(Boolean.TRUE, wtr.get("changesSaved"));
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, moderated.getId(), other.getId());
      Assert.assertEquals(Role.MODERATOR, MemberForGroupRule.getRole(mfg));

      // the next request
      Long[] ids = {moderated.getId(), member.getId(), other.getId()};
      RuleTestData.close(db);
      db = RuleTestData.open();
      tr = new Transaction(db);
      moderated = DatabaseQuery.getGroupById(db, ids[0]);
      member = DatabaseQuery.getMemberById(db, ids[1]);
      other = DatabaseQuery.getMemberById(db, ids[2]);
      // saved again as moderator, the membership keeps its moderator record
      Long moderatorId = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, ids[0], ids[2]).getModerator().getId();
      wtr.add("group", moderated.getName());
      MemberForGroupRule.addMemberToGroup(db, tr, req, other.getUsername(), wtr, null);
      Assert.assertEquals(moderatorId, DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, ids[0], ids[2]).getModerator().getId());
      wtr.add("group", moderated.getName());
      wtr.add("moderator", false);
      // Turning moderator off with editor flags "d" drops the moderator record and disables the
      // membership, which the Membership view then reports as deleted.
      wtr.add("editorFlags", "d");
      MemberForGroupRule.addMemberToGroup(db, tr, req, other.getUsername(), wtr, null);
      mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, moderated.getId(), other.getId());
      Assert.assertNull(mfg.getModerator());
      Assert.assertEquals(MemberForGroupRule.STATUS_DISABLED, MemberForGroupRule.getStatus(mfg));
      Assert.assertTrue(MemberForGroupRule.getMembership(moderated, other, false, db).isDeleted());

      // After deletion neither the row nor a Membership view remains.
      MemberForGroupRule.deleteMemberForGroup(db, mfg);
      Assert.assertNull(DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, moderated.getId(), other.getId()));
      Assert.assertNull(MemberForGroupRule.getMembership(moderated, other, false, db));
    } finally {
      RuleTestData.close(db);
    }
  }

  /** Open and confirmed registration, and a role given through a subgroup. */
  @Test
  public void testOpenRegistrationAndSubgroups() throws Exception {
    Database db = RuleTestData.open();
    try {
      Transaction tr = new Transaction(db);
      Member member = RuleTestData.member(db, RuleTestData.name("m"));
      Group open = RuleTestData.group(db, RuleTestData.name("g"), "t");
      Group confirmed = RuleTestData.group(db, RuleTestData.name("g"), "c");
      Group parent = RuleTestData.group(db, RuleTestData.name("g"), null);

      // The open group accepts at once as contributor, while the confirmed group leaves the
      // registration self-invited.
      MemberForGroup mfg = MemberForGroupRule.register(db, tr, member, open, "Immediate", false, null, false);
      Assert.assertEquals(MemberForGroupRule.STATUS_NORMAL, MemberForGroupRule.getStatus(mfg));
      Assert.assertEquals(Role.CONTRIBUTOR, MemberForGroupRule.getRole(mfg));
      mfg = MemberForGroupRule.register(db, tr, member, confirmed, "Immediate", false, null, false);
      Assert.assertEquals(MemberForGroupRule.STATUS_SELF_INVITED, MemberForGroupRule.getStatus(mfg));

      // members of the open group are managers of the parent group through it
      TestSupport.sql(db, "INSERT INTO DGROUP_FOR_DGROUP (GroupID, MemberGroupID, RoleFlags) VALUES (?, ?, ?)",
          parent.getId(), open.getId(), "e");
      Membership membership = MemberForGroupRule.getMembership(parent, member, true, db);
      Assert.assertTrue(membership.isSubGroupMember());
      Assert.assertEquals(Role.MANAGER, membership.getRole());
      Assert.assertEquals(open.getName(), membership.getSubgroupsAsString());
      Assert.assertNull(MemberForGroupRule.getMembership(parent, member, false, db));
      // Among the member's registered memberships, with subgroups included, the parent must appear
      // exactly once.
      int found = 0;
      for (Membership m : MemberForGroupRule.getMemberMemberships(member.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db)), true, db)) {
        if (m.getGroup().equals(parent)) found++;
      }
      Assert.assertEquals(1, found);
    } finally {
      RuleTestData.close(db);
    }
  }

}
