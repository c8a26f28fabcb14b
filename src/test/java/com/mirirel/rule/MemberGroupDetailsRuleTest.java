/*
 * Checks a group's member-details form from registration to configuration. A registration request
 * goes through MemberForGroupRule.handleDetailsForm and yields a membership whose details hold
 * only the fields a member may edit. A manager update then fills the remaining field, and a modify
 * request from a non-member yields null. The config read from the group's form is checked field by
 * field for visibility. An unknown form name raises a FoundationException.
 */
package com.mirirel.rule;

import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.MemberGroupDetails;
import com.mirirel.db.Transaction;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * The member details form of a group, filled in when registering, and its definition.
 */
public class MemberGroupDetailsRuleTest {

  @Test
  public void testDetailsForm() throws Exception {
    // The database comes with a transaction already begun; the finally block commits and closes it
    // even when an assertion fails.
    Database db = RuleTestData.open();
    try {
      Member member = RuleTestData.member(db, RuleTestData.name("m"));
      Group group = RuleTestData.group(db, RuleTestData.name("g"), null);
      // Every later assertion depends on this form's config: field 1 visible to the group, field 2
      // to members only, field 3 not editable by the member, field 4 undefined.
      group.setDetailsForm("contact.xml");

      MemberForGroup mfg = MemberForGroupRule.handleDetailsForm(db, new Transaction(db), TestSupport.request(
          "action", "sub", "details", "yes", "notify", "Immediate", "listed", "Yes",
          "field1", "Acme", "field2", "555 0100", "field3", "set by the member"), member, group);
      // With details=yes the subscription ends in normal status.
      Assert.assertEquals(MemberForGroupRule.STATUS_NORMAL, MemberForGroupRule.getStatus(mfg));
      MemberGroupDetails details = mfg.getMemberGroupDetails();
      // the third field is not editable by the member
      Assert.assertEquals(Arrays.asList("Acme", "555 0100", null),
          Arrays.asList(details.getField1(), details.getField2(), details.getField3()));

      // a manager may set any defined field
      MemberGroupDetailsRule.updateDetails(db, member, Arrays.asList(null, null, "Met at the fair"), group, mfg, true);
      // The final true makes this a manager update, so field 3, refused to the member above, is
      // now stored.
      Assert.assertEquals("Met at the fair", mfg.getMemberGroupDetails().getField3());

      // options modified by a member who has no membership: nothing to modify
      Member outsider = RuleTestData.member(db, RuleTestData.name("m"));
      // Null is returned because the outsider has no membership in the group.
      Assert.assertNull(MemberForGroupRule.handleDetailsForm(db, new Transaction(db), TestSupport.request(
          "action", "modify", "notify", "Daily", "listed", "Yes"), outsider, group));

      MemberDetailsConfig config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      // Visibility is per field: field 1 reaches the group, field 2 only the member, and field 3
      // neither.
      Assert.assertTrue(config.isVisibleTo(1, MemberDetailsConfig.Visibility.GROUP));
      Assert.assertFalse(config.isVisibleTo(2, MemberDetailsConfig.Visibility.GROUP));
      Assert.assertTrue(config.isVisibleTo(2, MemberDetailsConfig.Visibility.MEMBER));
      Assert.assertFalse(config.isVisibleTo(3, MemberDetailsConfig.Visibility.MEMBER));
      Assert.assertFalse(config.isDefined(4));
      Assert.assertTrue(MemberGroupDetailsRule.listDetailsTypes(group).contains("contact"));

      // No config carries this name, so the lookup must throw; Assert.fail catches a silent
      // success.
      group.setDetailsForm("missing");
      try {
        MemberGroupDetailsRule.getMemberDetailsConfig(group);
        Assert.fail();
      } catch (com.mirirel.FoundationException ex) {
        Assert.assertTrue(ex.getMessage().startsWith("Unable to find details config"));
      }
    } finally {
      RuleTestData.close(db);
    }
  }

}
