package com.mirirel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.Transaction;
import com.mirirel.rule.Role;
import com.mirirel.security.Fixtures;
import com.mirirel.security.SecurityUtils;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The cached flags of a member's groups, kept until the member's memberships change.
 */
public final class UserDetailsManagerTest {

  @Test
  public void testCachedUntilUpdated() throws Exception {
    Database db = TestSupport.openDatabase();
    try {
      Group grp = Fixtures.group(db, Fixtures.unique("detailsgrp"), "");
      Member mem = Fixtures.member(db, Fixtures.unique("details"), "Secret-pass1", null);
      MemberForGroup mfg = Fixtures.join(db, mem, grp, Role.REVIEWER);
      UserDetailsManager manager = new UserDetailsManager();
      assertEquals("", manager.get(db, mem.getId(), false).getFlags(grp.getName()));
      assertEquals("", manager.get(db, mem.getId()).getFlags(grp.getName()));
      assertEquals("", manager.get(db, mem.getId(), false).getFlags("public"));

      // Made a manager: the cached details stay until the login's details are updated
      Transaction tr = new Transaction(db);
      tr.begin();
      mfg.setEditor(true);
      mfg.setEditorFlags(Role.MANAGER.updateFlags(mfg.getEditorFlags()));
      tr.commit();
      assertEquals("", manager.get(db, mem.getId(), false).getFlags(grp.getName()));
      HttpServletRequest req = TestSupport.request();
      req.setAttribute(SecurityUtils.REQUEST_MEMBERID, mem.getId());
      SecurityUtils.updateUserDetails(req);
      assertEquals("ec", manager.get(db, mem.getId(), false).getFlags(grp.getName()));
      assertNull(manager.get(db, null).getFlags(grp.getName()));
    } finally {
      db.close();
    }
  }
}
