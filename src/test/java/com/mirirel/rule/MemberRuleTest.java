package com.mirirel.rule;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Member;

import org.junit.Assert;
import org.junit.Test;

/**
 * The key emailed to a member who asks for a new password.
 */
public class MemberRuleTest {

  @Test
  public void testResetPasswordKey() throws Exception {
    Database db = RuleTestData.open();
    Member member = RuleTestData.member(db, RuleTestData.name("m"));
    Long id = member.getId();
    // a member that never asked for a key has none
    Assert.assertFalse(MemberRule.checkResetPasswordKey(member, "anything"));
    String key = MemberRule.generateResetPasswordKey(member);
    RuleTestData.close(db);

    // the link in the email is followed in another request
    db = RuleTestData.open();
    try {
      member = DatabaseQuery.getMemberById(db, id);
      Assert.assertTrue(MemberRule.checkResetPasswordKey(member, key));
      Assert.assertFalse(MemberRule.checkResetPasswordKey(member, key + "x"));
      Assert.assertFalse(MemberRule.checkResetPasswordKey(member, null));
      Assert.assertFalse(MemberRule.checkResetPasswordKey(null, key));
    } finally {
      RuleTestData.close(db);
    }
  }

}
