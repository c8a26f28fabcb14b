/*
 * Runs permission checks on one group that has a manager and a contributor as members, and on a
 * visitor given as a null id. The database, group and members are set up once for the class, and
 * the database is closed after all tests; the fixtures are not removed, and their names come from
 * Fixtures.unique. Each check gets a fresh Permissions object, and the tests read the flags the
 * check leaves set even when it returns false. The request-based checks cover the access-denied
 * page and the product-key refusal.
 */
package com.mirirel.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirirel.TestSupport;
import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.XLink;
import com.mirirel.rule.AdminRule;
import com.mirirel.rule.Role;
import com.mirirel.security.Fixtures;
import com.mirirel.security.SecurityUtils;
import com.mirirel.web.UserDetailsManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a manager, a plain member and a visitor may do in a group, and the access-denied
 * page; the product-key check, which refuses when no key is configured.
 */
public final class PermissionManagerTest {

  private static Database db;
  private static Group grp;
  private static Member manager;
  private static Member member;

  @BeforeClass
  public static void setUp() throws Exception {
    db = TestSupport.openDatabase();
    grp = Fixtures.group(db, Fixtures.unique("permgrp"), "");
    manager = Fixtures.member(db, Fixtures.unique("manager"), "Secret-pass1", null);
    member = Fixtures.member(db, Fixtures.unique("member"), "Secret-pass1", null);
    Fixtures.join(db, manager, grp, Role.MANAGER);
    Fixtures.join(db, member, grp, Role.CONTRIBUTOR);
  }

  @AfterClass
  public static void close() {
    db.close();
  }

  /**
   * A visitor is passed as a null id to both the permission check and the user-details lookup.
   */
  private static boolean check(Member mem, Permissions perm, PermissionCheck check) {
    Long id = mem == null ? null : mem.getId();
    return PermissionManager.check(id, new UserDetailsManager().get(db, id), db, perm, check);
  }

  @Test
  public void testManagerMemberVisitor() {
    Permissions perm = new Permissions();
    // The manager passes the group edit check and gets archiving, URI editing and rights over all
    // xlinks, but not system administration.
    assertTrue(check(manager, perm, new EditGroupCheck(grp)));
    assertTrue(perm.getArchiveGroup());
    assertTrue(perm.getEditURI());
    assertTrue(perm.getEditAllXLinks());
    assertTrue(perm.getAssignAllXLinks());
    assertFalse(perm.getAdminSystem());

    perm = new Permissions();
    // The contributor fails the edit check, yet the Permissions object still records the view and
    // xlink rights the member does hold.
    assertFalse(check(member, perm, new EditGroupCheck(grp)));
    assertTrue(perm.getViewGroup());
    assertTrue(perm.getViewMembers());
    assertTrue(perm.getAddXLinks());
    assertTrue(perm.getEditXLinks());
    assertFalse(perm.getEditAllXLinks());
    assertFalse(perm.getArchiveGroup());

    perm = new Permissions();
    // A visitor fails even the view check and is given no right to add xlinks.
    assertFalse(check(null, perm, new ViewGroupCheck(grp)));
    assertFalse(perm.getAddXLinks());
  }

  /** A draft of an external user, with no member author, is not shown to a member. */
  @Test
  public void testExternalAuthorDraft() throws Exception {
    XLink draft = XLink.create(db);
    draft.setAuthorOnly(true);
    draft.setExternalUserId("ext-author");
    assertFalse(check(member, new Permissions(), new ViewXLinkCheck(draft)));
  }

  @Test
  public void testAccessDeniedPage() throws Exception {
    HttpServletRequest req = TestSupport.request();
    SecurityUtils.login(db, member.getUsername(), req);
    HttpServletResponse res = TestSupport.response();
    // The request and response overload writes the refusal itself: status 403 and an access-denied
    // page.
    assertFalse(PermissionManager.check(req, res, db, new Permissions(), new EditGroupCheck(grp)));
    assertEquals(403, res.getStatus());
    String page = TestSupport.output(res);
    assertTrue(page, page.contains("<h1>Access denied</h1>"));
    assertTrue(page, page.contains("You do not have permission to access this resource."));
  }

  @Test
  public void testProductKeyRefusesWithoutKey() throws Exception {
    // With no product key configured, the key check for this host fails.
    assertFalse(AdminRule.checkProductKey(db, "localhost"));

    // The manager may edit the group, but the full check also asks for the product key
    HttpServletRequest req = TestSupport.request();
    SecurityUtils.login(db, manager.getUsername(), req);
    HttpServletResponse res = TestSupport.response();
    // The same manager passes the edit check in testManagerMemberVisitor, so this refusal comes
    // from the request-based path, which also asks for the product key.
    assertFalse(PermissionManager.check(req, res, db, new Permissions(), new EditGroupCheck(grp)));
    assertEquals(403, res.getStatus());

    // An administrator is refused the administration when the request is checked against the key
    Member admin = Fixtures.member(db, Fixtures.unique("admin"), "Secret-pass1", null);
    Fixtures.join(db, admin, Fixtures.adminGroup(db), Role.MANAGER);
    // The admin check without a request passes; the one built from the request is refused.
    assertTrue(check(admin, new Permissions(), new AdminSystemCheck()));
    HttpServletRequest adminReq = TestSupport.request();
    SecurityUtils.login(db, admin.getUsername(), adminReq);
    assertFalse(PermissionManager.check(adminReq, db, new Permissions(), new AdminSystemCheck(adminReq)));
  }
}
