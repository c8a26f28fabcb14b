/*
 * Tests KitFactory: looking up kits by id or by owner and perspective, the ordered chain of kits a
 * kit falls back on, and finding kits from folders on disk. Expected kits are built with getKit
 * and compared by identity, so the tests rely on getKit returning one shared instance per id.
 * Chains are listed from the most specific kit down to the default kit.
 */
package com.mirirel.commons.io;

import com.obvavik.layout.test.TestUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Test building a Kit from a template on disk.
 *
 */
public class KitFactoryTest {

  static private final File TMP = TestUtils.tempFor(KitFactory.class);

  @Test
  public void testGetKit() {
    // Default
    Assert.assertSame(Kit.DEFAULT, KitFactory.getKit("default"));
    // Simple kit
    Assert.assertSame(KitFactory.getKit("abc"), KitFactory.getKit("abc"));
    // A missing perspective, a null one and "standard" all resolve to the same kit, whose id is
    // just the owner.
    Assert.assertSame(KitFactory.getKit("abc"), KitFactory.getKit("abc", "standard"));
    Assert.assertSame(KitFactory.getKit("abc"), KitFactory.getKit("abc", null));

    Assert.assertEquals("abc", KitFactory.getKit("abc").owner());
    Assert.assertEquals("abc", KitFactory.getKit("abc").id());
    Assert.assertEquals("standard", KitFactory.getKit("abc").perspective());

    // More complex kit
    Assert.assertSame(KitFactory.getKit("abc.xyz"), KitFactory.getKit("abc.xyz"));
    // Owner and perspective are joined with a dot to form the id, so "abc" with "xyz" gives the
    // kit "abc.xyz".
    Assert.assertSame(KitFactory.getKit("abc.xyz"), KitFactory.getKit("abc", "xyz"));

    Assert.assertEquals("abc", KitFactory.getKit("abc.xyz").owner());
    Assert.assertEquals("abc.xyz", KitFactory.getKit("abc.xyz").id());
    Assert.assertEquals("xyz", KitFactory.getKit("abc.xyz").perspective());
  }

  @Test @Ignore("Runs OK from Eclipse UI")
  public void testGetChain() {
    // Default
    assertSameChain(KitFactory.getKit("default"), "default");
    assertSameChain(KitFactory.getKit("default.lab"), "default.lab", "default");
    // Simple kit
    assertSameChain(KitFactory.getKit("abc"), "abc", "default");
    // At each level the perspective kit comes before its base kit: abc.lab, abc, then default.lab,
    // default.
    assertSameChain(KitFactory.getKit("abc.lab"), "abc.lab", "abc", "default.lab", "default");
  }

  @Test
  public void testGetChain_WithCustomFolder() {
    // Make sure we have values for a custom folder...
    KitFactory.setCustom("bing");
    // Default
    assertSameChain(KitFactory.getKit("default"), "default");
    assertSameChain(KitFactory.getKit("default.lab"), "default.lab", "default");
    assertSameChain(KitFactory.getKit("bing"), "bing", "default");
    assertSameChain(KitFactory.getKit("bing.lab"), "bing.lab", "bing", "default.lab", "default");
    // Simple kit
    assertSameChain(KitFactory.getKit("abc"), "abc", "bing", "default");
    // The custom kit "bing" sits between the owner and the default at both levels, which gives six
    // kits for abc.lab.
    assertSameChain(KitFactory.getKit("abc.lab"), "abc.lab", "abc", "bing.lab", "bing", "default.lab", "default");
  }

  @Test
  public void testAvailable() {
    // File.delete removes only an empty directory, so folders from an earlier run may remain;
    // mkdirs then makes sure the root exists.
    TMP.delete();
    TMP.mkdirs();
    File template = new File(TMP, "WEB-INF/template");
    template.mkdirs();
    File woconfig = new File(TMP, "woconfig");
    // Create fake kits
    new File(template, "abc").mkdirs();
    new File(template, "abc.lab").mkdirs();
    new File(template, "default").mkdirs();
    new File(template, "default.lab").mkdirs();
    new File(template, "spec").mkdirs();
    new File(woconfig, "abc").mkdirs(); // abc
    new File(woconfig, "abc.xyz").mkdirs(); // abc.xyz

    // Retrieve available kits
    List<Kit> kits = new ArrayList<Kit>(KitFactory.available(TMP));
    Collections.sort(kits);
    // Kits come from both the template and the woconfig folders; abc exists in both yet is
    // expected once, and the ids are listed in ascending order to match the sorted result.
    List<Kit> exp = toKits("abc", "abc.lab", "abc.xyz", "default", "default.lab", "spec");
    assertSameKits(exp, kits);
  }

// Assertions
// ----------------------------------------------------------------------

  private static void assertSameChain(Kit kit, String...ids) {
    List<Kit> actual = KitFactory.getChain(kit);
    List<Kit> expected = toKits(ids);
    assertSameKits(expected, actual);
  }

  /**
   * The sizes must match, then each position must hold the same instance, so order counts as well
   * as membership.
   */
  private static void assertSameKits(List<Kit> expected, List<Kit> actual) {
    Assert.assertEquals(expected.size(), actual.size());
    for (int i = 0; i < expected.size(); i++) {
      Assert.assertSame(expected.get(i), actual.get(i));
    }
  }

// Support
// ----------------------------------------------------------------------

  private static List<Kit> toKits(String...ids) {
    List<Kit> kits = new ArrayList<Kit>();
    for (String id : ids) {
      kits.add(KitFactory.getKit(id));
    }
    return kits;
  }

}
