/*
 * Checks the fixed fields of Kit.DEFAULT and the rules isValidID applies to kit ids.
 */
package com.mirirel.commons.io;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test case for the <code>Kit</code> class.
 *
 */
public class KitTest {

  @Test
  public void testDefaultKit() {

    // assertSame passes only if owner and perspective return the very String objects of these
    // literals, not just equal text.
    Assert.assertSame("default", Kit.DEFAULT.owner());
    Assert.assertSame("standard", Kit.DEFAULT.perspective());
    Assert.assertEquals("default", Kit.DEFAULT.id());
    Assert.assertTrue(Kit.DEFAULT.isDefault());
    Assert.assertTrue(Kit.DEFAULT.isStandard());
    Assert.assertTrue(Kit.isDefault(Kit.DEFAULT.owner()));
    Assert.assertTrue(Kit.isStandard(Kit.DEFAULT.perspective()));
    Assert.assertTrue(Kit.isValidID(Kit.DEFAULT.id()));
  }

  @Test
  public void testIsValidID() {

    Assert.assertTrue(Kit.isValidID("default"));
    Assert.assertTrue(Kit.isValidID("default"));
    Assert.assertTrue(Kit.isValidID("default.lab"));
    Assert.assertTrue(Kit.isValidID("abc.xyz"));
    Assert.assertTrue(Kit.isValidID("abc.lab"));
    Assert.assertTrue(Kit.isValidID("abc"));
    Assert.assertTrue(Kit.isValidID("abc-def"));
    Assert.assertTrue(Kit.isValidID("abc_def-$!~"));

    // Ids starting with a dot or a digit, and the empty id, are rejected, while symbols after a
    // leading letter are allowed.
    Assert.assertFalse(Kit.isValidID(".xyz"));
    Assert.assertFalse(Kit.isValidID("123.xyz"));
    Assert.assertFalse(Kit.isValidID(""));
  }

}
