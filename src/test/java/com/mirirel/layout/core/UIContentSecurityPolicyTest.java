/*
 * Checks the static directive validators of UIContentSecurityPolicy: names must be lowercase
 * letters, digits or hyphens, and values must be printable US ASCII with no ';' or ','.
 */
package com.mirirel.layout.core;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit test for {@link UIContentSecurityPolicy}.
 */
public class UIContentSecurityPolicyTest {

  @Test
  public void testIsValidName() {
    // Valid
    Assert.assertTrue(UIContentSecurityPolicy.isValidName("default-src"));
    Assert.assertTrue(UIContentSecurityPolicy.isValidName("script-src"));
    Assert.assertTrue(UIContentSecurityPolicy.isValidName("style-src"));
    // Invalid
    Assert.assertFalse(UIContentSecurityPolicy.isValidName(null));
    // The empty string fails because both patterns need at least one character.
    Assert.assertFalse(UIContentSecurityPolicy.isValidName(""));
    // The name pattern allows lowercase letters only.
    Assert.assertFalse(UIContentSecurityPolicy.isValidName("DEFAULT-SRC")); // Invalid uppercase.
    Assert.assertFalse(UIContentSecurityPolicy.isValidName(" default-src")); // Invalid first space.
    Assert.assertFalse(UIContentSecurityPolicy.isValidName("default src")); // Invalid middle space.
  }

  @Test
  public void testIsValidValue() {
    // Valid
    Assert.assertTrue(UIContentSecurityPolicy.isValidValue("*"));
    Assert.assertTrue(UIContentSecurityPolicy.isValidValue("'self'"));
    Assert.assertTrue(UIContentSecurityPolicy.isValidValue("'unsafe-inline'"));
    Assert.assertTrue(UIContentSecurityPolicy.isValidValue("'unsafe-eval'"));
    Assert.assertTrue(UIContentSecurityPolicy.isValidValue("'self' 'unsafe-inline' www.example.org"));
    // The value pattern includes \x20, so a space is accepted anywhere in a value, unlike in a
    // name.
    Assert.assertTrue(UIContentSecurityPolicy.isValidValue(" default-src")); // Space is valid here
    // Invalid
    Assert.assertFalse(UIContentSecurityPolicy.isValidValue(null));
    Assert.assertFalse(UIContentSecurityPolicy.isValidValue(""));
    // A comma is rejected even though every character is printable.
    Assert.assertFalse(UIContentSecurityPolicy.isValidValue("'self', 'unsafe-inline', www.example.org")); // Assuming it was one CSP header
    // A ';' is rejected because toHTTPHeader uses ';' to join directives, so it would split this
    // value into a new directive.
    Assert.assertFalse(UIContentSecurityPolicy.isValidValue("'self', 'unsafe-inline';")); // Assuming it was one directive
  }

}
