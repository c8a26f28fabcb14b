/*
 * Checks the password levels of the shipped policy, that reloading rewrites the script for the
 * pages, and that a policy file placed in WEB-INF/config applies only after a reload.
 */
package com.mirirel.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirirel.Settings;
import com.mirirel.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The password-strength policy of the shipped password.xml, the script written for the pages,
 * and a copy in WEB-INF/config taking precedence once reloaded.
 */
public final class PasswordPolicyTest {

  @Test
  public void testShippedPolicyAndReload() throws Exception {
    TestSupport.init();
    File js = new File(Settings.getContextPath(), "mirirel/layout/script/password.js");
    // Deleting the script first means the later check for "strong" in it proves the reload wrote
    // it again.
    js.delete();
    SecurityUtils.reloadPasswordConfig();
    assertTrue(SecurityUtils.isPasswordAtLeast("abcdef", "weak"));
    assertFalse(SecurityUtils.isPasswordAtLeast("abcdefgh", "medium"));
    assertTrue(SecurityUtils.isPasswordAtLeast("abcdefg8", "medium"));
    assertFalse(SecurityUtils.isPasswordAtLeast("abcdefgh12", "strong"));
    assertTrue(SecurityUtils.isPasswordAtLeast("Abcdefgh12", "strong"));
    assertTrue(new String(Files.readAllBytes(js.toPath()), StandardCharsets.UTF_8).contains("\"strong\""));

    File custom = new File(Settings.getContextPath(), "WEB-INF/config/password.xml");
    try {
      Files.write(custom.toPath(), "<password-config><level name=\"weak\" min-length=\"12\"/></password-config>"
          .getBytes(StandardCharsets.UTF_8));
      // The new file is not read until reloadPasswordConfig, so the old weak level still accepts
      // six characters.
      assertTrue(SecurityUtils.isPasswordAtLeast("abcdef", "weak"));
      SecurityUtils.reloadPasswordConfig();
      assertFalse(SecurityUtils.isPasswordAtLeast("abcdef", "weak"));
    } finally {
      // Removes the custom policy and reloads so later tests see the shipped one again.
      custom.delete();
      SecurityUtils.reloadPasswordConfig();
    }
  }
}
