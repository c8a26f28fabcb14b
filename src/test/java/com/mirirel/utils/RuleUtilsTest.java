package com.mirirel.utils;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * The helpers the rules rest on: flags, properties, names, paths and URLs, XML text.
 */
public class RuleUtilsTest {

  @Test
  public void testFlags() {
    String flags = RuleUtils.addFlag(null, 'p');
    flags = RuleUtils.addFlag(RuleUtils.addFlag(flags, 'm'), 'p');
    Assert.assertEquals("pm", flags);
    Assert.assertEquals("m", RuleUtils.removeFlag("pmp", 'p'));
    Assert.assertEquals("pm", RuleUtils.removeFlag("pm", 'x'));
    Assert.assertNull(RuleUtils.removeFlag("p", 'p'));
    Assert.assertNull(RuleUtils.removeFlag("", 'p'));
  }

  @Test
  public void testProperties() {
    Map<String, List<String>> props = new LinkedHashMap<>();
    props.put("label", Arrays.asList("a", "b|c"));
    props.put("ref", Arrays.asList("x=y"));
    String s = RuleUtils.mapToProperties(props);
    Assert.assertEquals("label=a|label=b/||c|ref=x=y|", s);
    Assert.assertEquals(props, RuleUtils.propertiesToMap(s));
    // A value ending with '/' keeps the next entry apart
    Map<String, List<String>> slash = new LinkedHashMap<>();
    slash.put("a", Arrays.asList("x/"));
    slash.put("b", Arrays.asList("z"));
    Assert.assertEquals(slash, RuleUtils.propertiesToMap(RuleUtils.mapToProperties(slash)));
    Assert.assertTrue(RuleUtils.propertiesToMap(null).isEmpty());
    Assert.assertTrue(RuleUtils.propertiesToMap("novalue|").isEmpty());
    Assert.assertArrayEquals(new String[] {"-", "a", "-", "b", "-"}, RuleUtils.delimitedEmptyToArray(",a,,b,", ",", "-"));
    Assert.assertArrayEquals(new String[] {"a", "b"}, RuleUtils.delimitedToArray("a,,b", ","));
    Assert.assertNull(RuleUtils.delimitedToArray(",,", ","));
  }

  @Test
  public void testNamesAndPaths() {
    Assert.assertEquals("Resume_a_b.txt", RuleUtils.replaceNonFilenameChars(" ..Résumé?a*b.txt. "));
    Assert.assertEquals("a_b/c_d", RuleUtils.replaceNonFolderCharsKeepSlashes("a:b/c|d"));
    Assert.assertEquals("my_group/x_y_", RuleUtils.replaceNonGroupURIChars("my group/x..y?"));
    try {
      RuleUtils.toValidFilename("a", '/');
      Assert.fail();
    } catch (IllegalArgumentException ex) {
      // expected
    }
    Assert.assertEquals("/a/d.html", RuleUtils.computeFullPath("/a/b/c/", "./../../d.html"));
    Assert.assertEquals("/ps/a;p=1", RuleUtils.removeJsessionid("/ps/a;jsessionid=X1;p=1"));
    Assert.assertEquals("c.txt", RuleUtils.getFilename("/a/b/c.txt"));
    Assert.assertEquals("a%20b/c%26d.txt", RuleUtils.URLEncodeFilepath("a b/c&d.txt"));
  }

  @Test
  public void testURLNormalize() throws Exception {
    Assert.assertEquals("http://example.org:80/a%20b/c?a=1&b=x+y#f%C3%A9",
        RuleUtils.URLEncodeNormalize("http://example.org/a b/c/?b=x%20y&Flag&a=1#fé").toString());
    Assert.assertEquals("https://example.org:443", RuleUtils.URLEncodeNormalize("https://example.org/").toString());
    // A last parameter without '=' leaves no dangling '&'
    Assert.assertEquals("http://example.org:80/a?a=1", RuleUtils.URLEncodeNormalize("http://example.org/a?a=1&flag").toString());
    for (String bad : new String[] {"ftp://example.org/a", "http://-bad-/a", "not a url"}) {
      try {
        RuleUtils.URLEncodeNormalize(bad);
        Assert.fail(bad);
      } catch (MalformedURLException ex) {
        // expected
      }
    }
    Assert.assertTrue(RuleUtils.isXMLMediaType("application/atom+xml"));
    Assert.assertFalse(RuleUtils.isXMLMediaType("text/xml; charset=UTF-8"));
  }

  @Test
  public void testXMLText() throws Exception {
    Assert.assertEquals("a &lt;b&gt; &amp; \"c\"?", RuleUtils.makeXMLSafe("a <b> & \"c\"\u0001"));
    Assert.assertEquals("", RuleUtils.makeXMLSafe(null));
    StringBuffer xml = new StringBuffer("<x>");
    RuleUtils.makeXMLCharacters("<b>\u0085", xml);
    Assert.assertEquals("<x><b>?", xml.toString());
    // Generated passwords avoid look-alike characters
    for (int i = 0; i < 20; i++) {
      String password = RuleUtils.generatePassword();
      Assert.assertTrue(password, password.matches("[a-z2-9]{10}") && !password.matches(".*[lo].*"));
    }
    try {
      RuleUtils.generatePassword(30);
      Assert.fail();
    } catch (com.mirirel.FoundationException ex) {
      // expected
    }
    Assert.assertEquals(8, RuleUtils.generatePassword(8).length());
  }

}
