/*
 * Checks that UIScope.toScopes turns null, empty or comma separated lowercase scope names into the
 * matching scopes.
 */
package com.mirirel.layout.core;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public final class UIScopeTest {

  @Test
  public void testToScopes() {
    // Null and the empty string both yield every scope.
    assertSameElements(UIScope.values(), UIScope.toScopes(null));
    assertSameElements(UIScope.values(), UIScope.toScopes(""));
    assertSameElements(new UIScope[]{UIScope.SERVER}, UIScope.toScopes("server"));
    assertSameElements(new UIScope[]{UIScope.PROJECT}, UIScope.toScopes("project"));
    assertSameElements(new UIScope[]{UIScope.GROUP}, UIScope.toScopes("group"));
    assertSameElements(new UIScope[]{UIScope.SERVER, UIScope.PROJECT}, UIScope.toScopes("server,project"));
    assertSameElements(new UIScope[]{UIScope.GROUP, UIScope.PROJECT}, UIScope.toScopes("group,project"));
    assertSameElements(new UIScope[]{UIScope.GROUP, UIScope.SERVER}, UIScope.toScopes("server,group"));
    assertSameElements(UIScope.values(), UIScope.toScopes("server,project,group,document"));
  }

  /**
   * Sorts both arrays by enum order before comparing, so input order doesn't matter;
   * "server,group" matches {GROUP, SERVER}. The sort is in place, so the callers' arrays are
   * reordered.
   */
  private static void assertSameElements(UIScope[] expected, UIScope[] actual) {
    Assert.assertEquals(expected.length, actual.length);
    Arrays.sort(expected);
    Arrays.sort(actual);
    Assert.assertTrue(Arrays.equals(expected, actual));
  }

}
