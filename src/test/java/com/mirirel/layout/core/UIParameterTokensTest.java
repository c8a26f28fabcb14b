package com.mirirel.layout.core;

import com.mirirel.layout.utils.TokenResolver;
import com.mirirel.layout.utils.TokenValues;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Layout parameters resolve their tokens against the values of the request.
 */
public class UIParameterTokensTest {

  /** The values the page layer hands in: parameters, properties and variables. */
  private static final TokenValues POOL = new TokenValues() {
    private final Map<String, String> values = Map.of("$group", "docs", "$ids", "1", "@site", "Mirirel", "#user", "ann");
    @Override public String getParameter(String name) { return this.values.get("$" + name); }
    @Override public String[] getParameterValues(String name) {
      String value = getParameter(name);
      return "ids".equals(name) ? new String[] {"1", "2"} : value != null ? new String[] {value} : null;
    }
    @Override public String getProperty(String name) { return this.values.get("@" + name); }
    @Override public String getVariable(String name) { return this.values.get("#" + name); }
  };

  @Test
  public void testParameterValues() {
    UIParameter p = new UIParameterImpl.Builder("title").value("{@site}: {$group} for {#user}{$missing}").build();
    Assert.assertEquals("Mirirel: docs for ann", p.toValue(POOL));
    // a whole parameter token gives all its values
    Assert.assertArrayEquals(new String[] {"1", "2"}, new UIParameterImpl.Builder("ids").value("{$ids}").build().toValues(POOL));
    // a value made only of unresolved tokens falls back
    UIParameter f = new UIParameterImpl.Builder("group").value("{@none}{$none}").fallback("{$group}").build();
    Assert.assertEquals("docs", f.toValue(POOL));
    Assert.assertNull(TokenResolver.resolve(POOL, "{#none}"));
    // a value starting with one token and ending with another is substituted
    Assert.assertEquals("docs-ann", TokenResolver.resolve(POOL, "{$group}-{#user}"));
    Assert.assertEquals("ann-docs", TokenResolver.resolve(POOL, "{#user}-{$group}"));
    Assert.assertEquals(java.util.List.of("group", "missing"), TokenResolver.tokenise("{@site}{$group}-{$missing}", true));
  }

}
