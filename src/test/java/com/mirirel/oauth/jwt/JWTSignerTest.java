/*
 * Tests JWTSigner and JWTVerifier with a shared secret. The verifier must reject a token signed
 * with another key, one signed with the none algorithm, one whose payload is swapped in, one
 * failing the audience or issuer match, and an expired one. An IDToken built without its required
 * claims must throw.
 */
package com.mirirel.oauth.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mirirel.oauth.openid.IDToken;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public final class JWTSignerTest {

  private static final byte[] KEY = "a key of thirty-two bytes, or so".getBytes(StandardCharsets.UTF_8);

  @Test
  public void verifierAcceptsOnlyItsKeyUntamperedUnexpiredAndMatching() throws Exception {
    JWTClaimSet claims = new JWTClaimSet();
    claims.setIssuer("https://server.test");
    claims.setAudience("app1");
    // A null algorithm leaves the choice to the signer. Verifying with the same key returns a
    // claim set equal to the one signed.
    String token = new JWTSigner(KEY).sign(claims, null);
    assertEquals(claims, new JWTVerifier(KEY, "app1", "https://server.test").verify(token));
    byte[] other = "another key of thirty-two bytes!".getBytes(StandardCharsets.UTF_8);
    assertRejected(new JWTVerifier(other), token, "Signature verification failed");
    // an unsigned token, with the none algorithm and an empty signature
    assertRejected(new JWTVerifier(KEY), new JWTSigner(KEY).sign(claims, JWTAlgorithm.none), "Signature verification failed");

    claims.setAudience("app2");
    String[] forged = new JWTSigner(other).sign(claims, null).split("\\.");
    String[] parts = token.split("\\.");
    // The original header and signature are joined to another token's payload, so the signature no
    // longer covers the claims.
    assertRejected(new JWTVerifier(KEY), parts[0] + "." + forged[1] + "." + parts[2], "Signature verification failed");

    assertRejected(new JWTVerifier(KEY, "app2"), token, "The claim set does not match the audience.");
    assertRejected(new JWTVerifier(KEY, "app1", "https://other.test"), token, "The claim set does not match the issuer.");

    // exp is in seconds since the epoch. Now minus 1 is already past.
    claims.add(new JWTClaim(JWTClaim.Registered.exp, System.currentTimeMillis() / 1000 - 1));
    assertRejected(new JWTVerifier(KEY), new JWTSigner(KEY).sign(claims, null), "The claim set has expired");
  }

  @Test(expected = IllegalStateException.class)
  public void idTokenNeedsItsRequiredClaims() {
    // Only iss, sub and aud are set, so build is expected to throw IllegalStateException.
    new IDToken.Builder().iss("https://server.test").sub("ann").aud("app1").build(JWTAlgorithm.HS256, KEY);
  }

  private static void assertRejected(JWTVerifier verifier, String token, String message) {
    try {
      verifier.verify(token);
      fail(message);
    } catch (JWTException ex) {
      assertEquals(message, ex.getMessage());
    }
  }
}
