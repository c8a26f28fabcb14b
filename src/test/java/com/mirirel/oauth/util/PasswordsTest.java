/*
 * Checks the stored form of a hashed secret: 64 characters long, matched by the right secret even
 * in lower case, different on each hash, and never matched by a wrong-cased secret, a null stored
 * value or one cut short by a character.
 */
package com.mirirel.oauth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public final class PasswordsTest {

  @Test
  public void hashAndMatchSecret() {
    String stored = Passwords.hash("s3cret".toCharArray());
    assertEquals(64, stored.length());
    assertTrue(Passwords.match("s3cret".toCharArray(), stored));
    assertTrue(Passwords.match("s3cret".toCharArray(), stored.toLowerCase()));
    // a fresh salt each time
    assertNotEquals(stored, Passwords.hash("s3cret".toCharArray()));
  }

  @Test
  public void wrongOrMalformedNeverMatch() {
    String stored = Passwords.hash("s3cret".toCharArray());
    assertFalse(Passwords.match("S3cret".toCharArray(), stored));
    assertFalse(Passwords.match("s3cret".toCharArray(), null));
    assertFalse(Passwords.match("s3cret".toCharArray(), stored.substring(1)));
  }
}
