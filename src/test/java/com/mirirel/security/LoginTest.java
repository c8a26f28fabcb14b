/*
 * Tests run against one database shared by all tests, opened before the first and closed after the
 * last, and each test makes its own member with a name new on each run so tests don't see each
 * other's rows. Login goes through SecurityUtils for passwords, sessions, remember-me cookies and
 * activation, through AccountLockout for counting bad attempts, and through PermissionManager for
 * a request carrying credentials. Tests that write tokens or sessions wrap the steps in a
 * Transaction and commit between requests so each later step reads what the earlier one stored.
 */
package com.mirirel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirirel.FoundationException;
import com.mirirel.TestSupport;
import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Member;
import com.mirirel.db.Transaction;
import com.mirirel.permission.AuthenticatedInternalCheck;
import com.mirirel.permission.PermissionManager;
import com.mirirel.rule.MemberRule;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Password check with account lockout; session login, logout, activation and the
 * remember-me cookie.
 */
public final class LoginTest {

  private static final String PASSWORD = "Secret-pass1";

  /**
   * Opened once in open() and closed in close(), so a test must not close it.
   */
  private static Database db;

  @BeforeClass
  public static void open() throws Exception {
    db = TestSupport.openDatabase();
  }

  @AfterClass
  public static void close() {
    db.close();
  }

  @Test
  public void testCheckPasswordAndLockout() throws Exception {
    Member mem = Fixtures.member(db, Fixtures.unique("login"), PASSWORD, null);
    // The array is passed by reference: a successful check rewrites its first element from the
    // email to the username, which the next assertion reads back.
    String[] credentials = {mem.getEmail(), PASSWORD};
    assertTrue(SecurityUtils.checkPassword(db, credentials, "127.0.0.1"));
    assertEquals("the username replaces the email", mem.getUsername(), credentials[0]);

    // Bad passwords lock the account after 5 to 10 attempts (global settings), then even the
    // right password is refused until a manager unlocks it
    String username = mem.getUsername();
    // Counts the wrong passwords refused with false before the lockout exception; at most 11 tries
    // are made, so a lock that never comes ends in fail().
    int bad = 0;
    try {
      while (bad <= 10) {
        assertFalse(SecurityUtils.checkPassword(db, new String[] {username, "wrong"}, "127.0.0.1"));
        bad++;
      }
      fail("never locked");
    } catch (LockedAccountException ex) {
      assertEquals(username, ex.getLockedUsername());
    }
    // For example, a lock raised on the sixth try leaves bad at 5, the lowest count the settings
    // allow.
    assertTrue(bad >= 5 && bad <= 10);
    try {
      SecurityUtils.checkPassword(db, new String[] {username, PASSWORD}, "127.0.0.1");
      fail("locked");
    } catch (LockedAccountException ex) {
      assertTrue(AccountLockout.isLoginLocked(username));
    }
    // Unlocking only clears the lock; the right password is then accepted again, while an unknown
    // username is refused without an exception.
    AccountLockout.unlockLogin(username);
    assertTrue(SecurityUtils.checkPassword(db, new String[] {username, PASSWORD}, "127.0.0.1"));
    assertFalse(SecurityUtils.checkPassword(db, new String[] {Fixtures.unique("nobody"), PASSWORD}, "127.0.0.1"));
  }

  @Test
  public void testLoginThroughPermissionCheck() throws Exception {
    Member mem = Fixtures.member(db, Fixtures.unique("request"), PASSWORD, null);
    HttpServletRequest req = TestSupport.request("username", mem.getUsername(), "password", PASSWORD);
    Permissions perm = new Permissions();
    // The request carries username and password as parameters; the check both fills perm with the
    // member and stores the member id in the session.
    PermissionManager.check(req, TestSupport.response(), db, perm, new AuthenticatedInternalCheck());
    assertEquals(mem.getId(), perm.getMemberId());
    assertEquals(mem.getId(), SecurityUtils.getSessionMemberId(req.getSession()));

    // A locked account is told so on the access-denied page
    for (int i = 0; i < 10; i++) AccountLockout.badLogin(mem.getUsername());
    HttpServletResponse res = TestSupport.response();
    req = TestSupport.request("username", mem.getUsername(), "password", PASSWORD);
    assertFalse(PermissionManager.check(req, res, db, new Permissions(), new AuthenticatedInternalCheck()));
    // A refused login is answered with status 403, and the page body names the locked account.
    assertEquals(403, res.getStatus());
    assertTrue(TestSupport.output(res).contains("Account " + mem.getUsername() + " is locked"));

    // A Basic authorization of a username alone, without a colon, gives no credentials
    HttpServletRequest basic = new HttpServletRequestWrapper(TestSupport.request()) {
      @Override
      public String getHeader(String name) {
        // Encodes just "alice", so the decoded header has no colon to split username from
        // password.
        return "Authorization".equals(name) ? "Basic " + Base64.getEncoder().encodeToString("alice".getBytes(StandardCharsets.UTF_8)) : null;
      }
    };
    Permissions anonymous = new Permissions();
    // Called without a response, so nothing is written; the member id stays null.
    assertFalse(PermissionManager.check(basic, db, anonymous, new AuthenticatedInternalCheck()));
    assertNull(anonymous.getMemberId());
  }

  @Test
  public void testResetPasswordLockout() {
    String email = Fixtures.unique("reset") + "@example.org";
    // One bad reset attempt alone does not lock; lockResetPassword sets the lock outright.
    AccountLockout.badResetPassword(email);
    assertFalse(AccountLockout.isResetPasswordLocked(email));
    AccountLockout.lockResetPassword(email);
    assertTrue(AccountLockout.isResetPasswordLocked(email));
    assertFalse("separate from logins", AccountLockout.isLoginLocked(email));
    AccountLockout.unlockResetPassword(email);
    assertFalse(AccountLockout.isResetPasswordLocked(email));
    // The placeholder "No Email" is never locked, as the assertion shows.
    AccountLockout.lockResetPassword("No Email");
    assertFalse(AccountLockout.isResetPasswordLocked("No Email"));
  }

  @Test
  public void testPasswordFormats() throws Exception {
    TestSupport.init();
    String stored = SecurityUtils.encodeAndSaltPassword(PASSWORD);
    // The encoding is salted, so the same password gives a different stored string each call, and
    // comparison is case sensitive.
    assertTrue(stored.startsWith("s5"));
    assertTrue(SecurityUtils.checkPassword(PASSWORD, stored));
    assertFalse(SecurityUtils.checkPassword("secret-pass1", stored));
    assertFalse(stored.equals(SecurityUtils.encodeAndSaltPassword(PASSWORD)));
    // Passwords stored by older versions
    @SuppressWarnings("deprecation")
    String old = SecurityUtils.encodePassword(PASSWORD);
    assertTrue(SecurityUtils.checkPassword(PASSWORD, old));
    try {
      // A stored value in no known format throws a FoundationException rather than returning
      // false.
      SecurityUtils.checkPassword(PASSWORD, "plain");
      fail("unknown format");
    } catch (FoundationException ex) {
      assertTrue(ex.getMessage().contains("Unrecognized"));
    }
  }

  @Test
  public void testLoginRememberMeLogout() throws Exception {
    Member mem = Fixtures.member(db, Fixtures.unique("session"), PASSWORD, null);
    Transaction tr = new Transaction(db);
    tr.begin();
    HttpServletRequest req = TestSupport.request();
    SecurityUtils.login(db, mem.getUsername(), req);
    assertEquals(mem.getId(), SecurityUtils.getSessionMemberId(req.getSession()));
    assertNotNull(mem.getLastLogin());
    HttpServletResponse res = TestSupport.response();
    SecurityUtils.setRememberMeCookie(db, req, res, mem);
    // Commits the session login and the new token, then starts a new transaction so the next
    // lookups see them.
    tr.commitAndStart();
    Cookie cookie = cookie(res);
    // The cookie value begins with the member id followed by "!".
    assertTrue(cookie.getValue().startsWith(mem.getId() + "!"));

    // A new visit with the cookie is recognised once: the token is replaced by a new one
    HttpServletResponse res2 = TestSupport.response();
    assertEquals(mem.getId(), SecurityUtils.checkRememberMeCookie(db, withCookie(cookie), res2).getId());
    tr.commitAndStart();
    // The first cookie's token was replaced when it was used, so a second visit with it finds no
    // member.
    assertNull(SecurityUtils.checkRememberMeCookie(db, withCookie(cookie), TestSupport.response()));
    Cookie renewed = cookie(res2);

    // Logging out deletes the token and the cookie
    HttpServletRequest req3 = withCookie(renewed);
    SecurityUtils.login(db, mem.getUsername(), req3);
    HttpServletResponse res3 = TestSupport.response();
    SecurityUtils.logout(db, req3, res3);
    tr.commitAndStart();
    assertNull(SecurityUtils.getSessionMemberId(req3.getSession()));
    // A max age of 0 tells the browser to delete the cookie; the token is gone from the database
    // too.
    assertEquals(0, cookie(res3).getMaxAge());
    assertNull(SecurityUtils.checkRememberMeCookie(db, withCookie(renewed), TestSupport.response()));
    tr.commit();
  }

  @Test
  public void testActivate() throws Exception {
    Member mem = Fixtures.member(db, Fixtures.unique("activate"), PASSWORD, "u");
    assertFalse(MemberRule.isMemberActivated(mem));
    Transaction tr = new Transaction(db);
    tr.begin();
    // A wrong key leaves the member as it was
    HttpServletRequest wrong = TestSupport.request("username", mem.getUsername(),
        "key", SecurityUtils.encodePasswordForCookie("other"));
    // activate takes the username and key from the request parameters and uses the caller's
    // transaction.
    SecurityUtils.activate(wrong, db, tr);
    assertFalse(MemberRule.isMemberActivated(mem));
    // So does a key cut short, as a mail client may break a long link
    String key = SecurityUtils.encodePasswordForCookie(PASSWORD);
    // Prefixes of 6 and 5 characters of the right key are both refused.
    for (int length : new int[] {6, 5}) {
      SecurityUtils.activate(TestSupport.request("username", mem.getUsername(), "key", key.substring(0, length)), db, tr);
      assertFalse(MemberRule.isMemberActivated(mem));
    }
    HttpServletRequest req = TestSupport.request("username", mem.getUsername(),
        "key", SecurityUtils.encodePasswordForCookie(PASSWORD));
    SecurityUtils.activate(req, db, tr);
    tr.commit();
    assertEquals(mem.getId(), SecurityUtils.getSessionMemberId(req.getSession()));
    // Reads the member again after the commit instead of relying on mem, which was loaded before
    // activation.
    Member reloaded = DatabaseQuery.getMemberByUsername(db, mem.getUsername());
    assertTrue(MemberRule.isMemberActivated(reloaded));
    assertNotNull(reloaded.getActivated());
  }

  /** @return The remember-me cookie set on the response. */
  private static Cookie cookie(HttpServletResponse res) {
    // The test response keeps the cookies it was given in the map behind getTrailerFields, keyed
    // by "cookie:" plus the cookie name.
    Map<?, ?> state = res.getTrailerFields().get();
    return (Cookie) state.get("cookie:" + SecurityUtils.COOKIE_NAME_TOKEN);
  }

  /** @return A new request from a browser that sends the cookie. */
  private static HttpServletRequest withCookie(Cookie cookie) {
    // Only getCookies is overridden; everything else comes from a new test request with its own
    // session.
    return new HttpServletRequestWrapper(TestSupport.request()) {
      @Override
      public Cookie[] getCookies() {
        return new Cookie[] {cookie};
      }
    };
  }
}
