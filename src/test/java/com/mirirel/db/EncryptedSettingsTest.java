/*
 * Checks that the database password is stored encrypted and an altered stored value is refused,
 * and that HMAC digests depend on both key alias and input. The shipped stored value is restored
 * in a finally block, so later tests see the settings unchanged even when an assertion fails.
 */
package com.mirirel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirirel.DatabaseSettings;
import com.mirirel.Settings;
import com.mirirel.TestSupport;
import com.mirirel.commons.util.BinaryFormat;
import com.mirirel.security.HMAC;
import com.mirirel.security.IntegrityException;
import com.mirirel.security.SafeStorage;
import com.mirirel.security.SecurityUtils;

import java.io.File;

import org.junit.Test;

/**
 * Encrypted settings (the database password) and HMAC with a stored key.
 */
public class EncryptedSettingsTest {

  @Test
  public void passwordIsStoredEncryptedAndLoadedBack() throws Exception {
    TestSupport.init();
    String shipped = DatabaseSettings.get(DatabaseSettings.PASSWORD_PROPERTY);
    String password = DatabaseSettings.getPassword();
    try {
      DatabaseSettings.setPassword("an other secret");
      String stored = DatabaseSettings.get(DatabaseSettings.PASSWORD_PROPERTY);
      // The stored form must not hold the plaintext, yet decrypting it with the database key must
      // give the new password back.
      assertFalse(stored.contains("secret"));
      assertEquals("an other secret", SafeStorage.decrypt(stored, SecurityUtils.DATABASE_KEY));

      // A stored value that was changed is refused: the password held stays as it was
      char[] c = stored.toCharArray();
      // Flipping the lowest bit of one character after the first dot alters the stored value
      // without changing its length, which the integrity check must catch.
      c[stored.indexOf('.') + 3] ^= 1;
      Settings.set(Settings.DATABASE_SETTINGS, DatabaseSettings.PASSWORD_PROPERTY, new String(c));
      DatabaseSettings.loadPassword();
      assertEquals("an other secret", DatabaseSettings.getPassword());
      try {
        SafeStorage.decrypt(new String(c), SecurityUtils.DATABASE_KEY);
        fail("Decrypted a changed value");
      } catch (IntegrityException ex) {
        // expected
      }
    } finally {
      Settings.set(Settings.DATABASE_SETTINGS, DatabaseSettings.PASSWORD_PROPERTY, shipped);
      DatabaseSettings.loadPassword();
    }
    // After the restore and reload, the held password must match the one read before the test.
    assertEquals(password, DatabaseSettings.getPassword());
  }

  @Test
  public void hmacUsesAStoredKeyPerAlias() {
    TestSupport.init();
    // The same alias and input must give the same digest, while changing either the input or the
    // alias must give another one.
    String a = HMAC.digest("test-a", "value", BinaryFormat.base64url);
    assertEquals(a, HMAC.digest("test-a", "value", BinaryFormat.base64url));
    assertNotEquals(a, HMAC.digest("test-a", "values", BinaryFormat.base64url));
    assertNotEquals(a, HMAC.digest("test-b", "value", BinaryFormat.base64url));
    assertTrue(new File(Settings.getContextPath(), "WEB-INF/config/obvavik.jceks").isFile());
  }

}
