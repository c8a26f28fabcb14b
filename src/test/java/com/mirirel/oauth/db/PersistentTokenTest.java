/*
 * Tests OAuth clients and persistent tokens against the database. setUp opens a transaction and
 * creates a member with a unique username. Tests commit before they look tokens up, and tearDown
 * deletes the member and any second member, with their clients and tokens. One test issues a
 * refresh token and a single-purpose token and finds them by token value with their owner. The
 * other moves expiry dates back in SQL and checks the owner and expiry rules and what
 * PersistentTokenPurgeThread removes.
 */
package com.mirirel.oauth.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.Member;
import com.mirirel.db.Transaction;
import com.mirirel.oauth.db.PersistentToken.Purpose;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public final class PersistentTokenTest {

  /**
   * One day in milliseconds, 86,400,000. The long literal keeps products such as 31 × DAY =
   * 2,678,400,000, beyond the int range, from overflowing.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  private Database db;
  private Transaction tr;
  private Member member;
  private String identifier;
  private Member other;

  @Before
  public void setUp() throws Exception {
    this.db = TestSupport.openDatabase();
    this.tr = new Transaction(this.db);
    this.tr.begin();
    // nanoTime makes the name unique, and it serves as both the member's username and the client
    // identifier.
    this.identifier = "oauth-" + System.nanoTime();
    // The transaction is left open for the test, which must commit it before tearDown begins
    // another.
    this.member = OAuthTestData.member(this.db, this.identifier);
  }

  @After
  public void tearDown() throws Exception {
    this.tr.begin();
    OAuthTestData.remove(this.db, this.member);
    // other is null unless a test created it, and remove returns at once on null.
    OAuthTestData.remove(this.db, this.other);
    this.tr.commit();
    this.db.close();
  }

  @Test
  public void clientsAndTheirTokens() throws Exception {
    Client client = OAuthTestData.client(this.db, this.identifier, this.member, 3600, 86400);
    // The client can be found by identifier prefixed with ~ or by its numeric id in text form.
    assertEquals(client.getId(), OAuthQuery.getClient(this.db, "~" + this.identifier).getId());
    assertEquals(client.getId(), OAuthQuery.getClient(this.db, client.getId().toString()).getId());
    assertTrue(OAuthQuery.listClientsByMemberID(this.db, this.member.getId()).contains(client));
    PersistentToken refresh = PersistentToken.issueRefreshToken(this.db, client, this.member, "read");
    // A single-purpose token carries its purpose and a data value, here a new email address.
    PersistentToken reset = PersistentToken.issuePSToken(this.db, this.member, Purpose.reset_password, "new@example.test");
    this.tr.commit();

    // A refresh token is looked up by its value together with its client's identifier, and a
    // single-purpose token by value with its member.
    PersistentToken found = OAuthQuery.getPersistentToken(this.db, refresh.getActualToken(), this.identifier);
    assertEquals(refresh.getId(), found.getId());
    assertEquals("read", found.getScope());
    assertEquals(this.member.getId(), found.getMemberId());
    found = OAuthQuery.getPersistentToken(this.db, reset.getActualToken(), this.member);
    assertTrue(found.hasPurpose(Purpose.reset_password));
    assertEquals("new@example.test", found.getData());
    assertEquals(2, OAuthQuery.listPersistentTokensByMemberID(this.db, this.member.getId()).size());
  }

  @Test
  public void lookupsMatchOwnerAndExpiryAndPurgeRemovesExpired() throws Exception {
    Client client = OAuthTestData.client(this.db, this.identifier, this.member, 3600, 86400);
    // A refresh lifetime of -60 seconds means refresh tokens issued for this client are already
    // expired.
    Client lapsed = OAuthTestData.client(this.db, this.identifier + "-lapsed", this.member, 3600, -60);
    // Kept in a field so that tearDown removes this member too.
    this.other = OAuthTestData.member(this.db, this.identifier + "-other");
    PersistentToken live = PersistentToken.issueRefreshToken(this.db, client, this.member, "read");
    PersistentToken expired = PersistentToken.issueRefreshToken(this.db, lapsed, this.member, "read");
    PersistentToken recent = PersistentToken.issuePSToken(this.db, this.member, Purpose.activate_member, null);
    PersistentToken old = PersistentToken.issuePSToken(this.db, this.member, Purpose.change_email, null);
    this.tr.commit();
    // A new transaction is started for the SQL that moves expiry dates back.
    this.tr.begin();
    // single-purpose tokens that expired 1 and 31 days ago
    TestSupport.sql(this.db, "UPDATE PERSISTENT_TOKEN SET EXPIRES = ? WHERE PERSISTENTTOKENID = ?",
        new Date(System.currentTimeMillis() - DAY), recent.getId());
    TestSupport.sql(this.db, "UPDATE PERSISTENT_TOKEN SET EXPIRES = ? WHERE PERSISTENTTOKENID = ?",
        new Date(System.currentTimeMillis() - 31 * DAY), old.getId());
    this.tr.commit();

    // a token is found only for its own client or member, and a refresh token only until it expires
    assertNull(OAuthQuery.getPersistentToken(this.db, live.getActualToken(), lapsed.getIdentifier()));
    assertNull(OAuthQuery.getPersistentToken(this.db, recent.getActualToken(), this.other));
    // The expired token is not returned with its own client, yet the next line finds it by value
    // alone, so the purge checks below really see it removed.
    assertNull(OAuthQuery.getPersistentToken(this.db, expired.getActualToken(), lapsed.getIdentifier()));
    assertNotNull(OAuthQuery.getPersistentToken(this.db, expired.getActualToken()));

    // expired refresh tokens go at once, single-purpose ones after 30 days
    new PersistentTokenPurgeThread().run();
    assertNotNull(OAuthQuery.getPersistentToken(this.db, live.getActualToken()));
    assertNull(OAuthQuery.getPersistentToken(this.db, expired.getActualToken()));
    // Expired one day ago, under 30, so it is kept. The token expired 31 days ago is removed.
    assertNotNull(OAuthQuery.getPersistentToken(this.db, recent.getActualToken()));
    assertNull(OAuthQuery.getPersistentToken(this.db, old.getActualToken()));
  }
}
