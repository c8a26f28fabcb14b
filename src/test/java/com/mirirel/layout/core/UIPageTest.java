/*
 * Checks that UIPage.sortBySpec puts the spec's ids that are found in the original list first, in
 * spec order, followed by the rest in their original order.
 */
package com.mirirel.layout.core;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link UIPage}.
 */
public final class UIPageTest {

  @Test
  public void testSortBySpec() {
    List<String> o1 = newList("a", "b", "c", "d", "e");
    List<String> s1 = newList("e", "b");
    // "e" and "b" lead as in the spec, then "a", "c", "d" keep their original order.
    List<String> e1 = newList("e", "b", "a", "c", "d");
    Assert.assertEquals(e1, UIPage.sortBySpec(o1, s1));
    
    List<String> o2 = newList("a");
    List<String> s2 = newList("b");
    // "b" is absent from the original, so it is skipped and the list comes back unchanged.
    List<String> e2 = newList("a");
    Assert.assertEquals(e2, UIPage.sortBySpec(o2, s2));
  }

  private List<String> newList(String... args) {
    List<String> list = new ArrayList<String>();
    for (String arg : args) {
      list.add(arg);
    }
    return list;
  }
  
}
