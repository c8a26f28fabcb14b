package com.mirirel.layout.core;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test the chains of layouts made by the {@link UILayoutFactory}.
 */
public final class UILayoutFactoryTest {

  @Test
  public void testChainWithCustom() {
    UILayoutFactory layouts = UILayoutFactory.newInstance("bing");
    assertChain(layouts.newLayout("abc.lab"), "abc.lab", "abc", "bing.lab", "bing", "default.lab", "default");
    // The custom layout is not repeated in its own chain
    assertChain(layouts.newLayout("bing", "lab"), "bing.lab", "bing", "default.lab", "default");
    assertChain(layouts.newLayout("default"), "default");
    // Layouts are cached by key
    Assert.assertSame(layouts.newLayout("abc.lab"), layouts.newLayout("abc", "lab"));
  }

  private static void assertChain(UILayout layout, String... keys) {
    List<UILayout> chain = layout.getChain();
    Assert.assertEquals(keys.length, chain.size());
    for (int i = 0; i < keys.length; i++) {
      Assert.assertEquals(keys[i], chain.get(i).getKey());
    }
  }

}
