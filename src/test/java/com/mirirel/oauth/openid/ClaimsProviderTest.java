/*
 * Checks that the claims provider turns a member's record into OpenID claims by requested scope,
 * and that those claims survive being signed into an HS256 ID token and read back with the same
 * key. The member is created and committed in its own transaction before the try block. The
 * finally block opens the transaction again to remove the member and then closes the database.
 */
package com.mirirel.oauth.openid;

import static org.junit.Assert.assertEquals;

import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.Member;
import com.mirirel.db.Transaction;
import com.mirirel.oauth.db.OAuthTestData;
import com.mirirel.oauth.jwt.JWTAlgorithm;
import com.mirirel.oauth.jwt.JWTClaimSet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public final class ClaimsProviderTest {

  @Test
  public void idTokenWithMemberClaims() throws Exception {
    Database db = TestSupport.openDatabase();
    Transaction tr = new Transaction(db);
    tr.begin();
    // The nanosecond suffix gives each run its own username, and the same value is later expected
    // as the token's preferred_username.
    String username = "oauth-" + System.nanoTime();
    Member member = OAuthTestData.member(db, username);
    tr.commit();
    try {
      ClaimsProvider provider = new ClaimsProvider();
      // With only the openid scope the provider returns an empty claim set, so the name and email
      // claims below come from the profile and email scopes.
      assertEquals(0, provider.getClaims(db, member.getId(), new HashSet<>(Arrays.asList("openid"))).size());
      JWTClaimSet claims = provider.getClaims(db, member.getId(), new HashSet<>(Arrays.asList("openid", "profile", "email")));
      byte[] key = "a key of thirty-two bytes, or so".getBytes(StandardCharsets.UTF_8);
      IDToken token = new IDToken.Builder(claims).iss("https://server.test").sub(username).aud("app1")
          .exp(System.currentTimeMillis() / 1000 + 600).build(JWTAlgorithm.HS256, key);
      JWTClaimSet read = token.toClaimSet(key);
      assertEquals("Ann Lee", read.get("name").value());
      assertEquals(username, read.get("preferred_username").value());
      assertEquals(username + "@example.test", read.get("email").value());
    } finally {
      tr.begin();
      OAuthTestData.remove(db, member);
      tr.commit();
      db.close();
    }
  }
}
