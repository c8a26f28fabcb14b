/*
 * Tests the in-memory singletons for authorization codes and access tokens. client() opens the
 * database and stores a member and a client with one-hour access tokens, only for tests that need
 * one. Tokens are backdated by shifting the Joda clock with DateTimeUtils, and they are issued
 * while the clock is shifted. tearDown resets the clock and removes the stored data.
 */
package com.mirirel.oauth.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.Member;
import com.mirirel.db.Transaction;
import com.mirirel.oauth.db.Client;
import com.mirirel.oauth.db.OAuthTestData;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

public final class TokenManagersTest {

  private static final String CB = "https://client.test/cb";

  private Database db;
  private Member member;

  @After
  public void tearDown() throws Exception {
    // The clock is reset first, so a test that failed while shifted does not leave later tests
    // running in the past.
    DateTimeUtils.setCurrentMillisSystem();
    // db stays null when the test never called client(), and then nothing needs removing.
    if (this.db != null) {
      Transaction tr = new Transaction(this.db);
      tr.begin();
      OAuthTestData.remove(this.db, this.member);
      tr.commit();
      this.db.close();
    }
  }

  /** @return A client in the database whose access tokens live an hour. */
  private Client client() throws Exception {
    this.db = TestSupport.openDatabase();
    Transaction tr = new Transaction(this.db);
    tr.begin();
    String identifier = "oauth-" + System.nanoTime();
    this.member = OAuthTestData.member(this.db, identifier);
    Client client = OAuthTestData.client(this.db, identifier, this.member, 3600, 86400);
    tr.commit();
    return client;
  }

  @Test
  public void codeForAccessToken() throws Exception {
    Client client = client();
    String code = CodeManager.singleton().issue(client.getIdentifier(), CB, this.member.getId(), "read");
    AuthorizationCode granted = CodeManager.singleton().consumeIfMatch(code, client.getIdentifier(), CB);
    AccessToken token = AccessTokenManager.singleton().issue(client, granted.getMemberId(), granted.scope());
    AccessToken found = AccessTokenManager.singleton().getIfMatch(token.token(), client.getIdentifier());
    assertEquals(this.member.getId().longValue(), found.getMemberId());
    assertEquals("read", found.scope());
    // The lifetime comes from the client's access-token setting of 3600 seconds.
    assertEquals(3600, found.maxAge(TimeUnit.SECONDS));
  }

  @Test
  public void codeIsSingleUseBoundToClientAndShortLived() throws Exception {
    CodeManager codes = CodeManager.singleton();
    // Codes need no stored client, just an identifier string, a redirect URI, a member id and a
    // scope.
    String code = codes.issue("app1", CB, 7L, "read");
    // another client or redirect URI gets nothing, and does not cancel the code
    assertNull(codes.consumeIfMatch(code, "app2", CB));
    assertNull(codes.consumeIfMatch(code, "app1", CB + "/other"));
    assertNotNull(codes.consumeIfMatch(code, "app1", CB));
    // used twice
    assertNull(codes.consumeIfMatch(code, "app1", CB));

    // issued eleven minutes ago: expired, and removed when presented or purged
    DateTimeUtils.setCurrentMillisOffset(-11 * 60 * 1000L);
    String old = codes.issue("app1", CB, 7L, "read");
    String older = codes.issue("app1", CB, 7L, "read");
    DateTimeUtils.setCurrentMillisSystem();
    assertNull(codes.consumeIfMatch(old, "app1", CB));
    // Presenting the expired code also removed it.
    assertNull(codes.get(old));
    codes.purge();
    // older was never presented, so only purge removes it.
    assertNull(codes.get(older));
  }

  @Test
  public void accessTokenOnlyForItsClientUntilExpiryOrRevocation() throws Exception {
    Client client = client();
    AccessTokenManager tokens = AccessTokenManager.singleton();
    String id = client.getIdentifier();
    String live = tokens.issue(client, 7L, "read").token();
    assertNull(tokens.getIfMatch(live, "another"));
    assertNotNull(tokens.getIfMatch(live, id));

    // Two hours back, that is 7,200,000 ms, is past the client's 3600-second access-token
    // lifetime.
    DateTimeUtils.setCurrentMillisOffset(-2 * 3600 * 1000L);
    String old = tokens.issue(client, 7L, "read").token();
    DateTimeUtils.setCurrentMillisSystem();
    assertNull(tokens.getIfMatch(old, id));
    tokens.purge();
    assertNull(tokens.get(old));

    // Only live is left for this client, since old was purged, so one token is revoked. The client
    // identifier is unique per run, so tokens of other tests do not count.
    assertEquals(1, tokens.revokeForClient(id));
    assertNull(tokens.get(live));
  }
}
