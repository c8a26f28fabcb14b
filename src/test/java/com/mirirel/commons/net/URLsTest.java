/*
 * Checks how URLs.asString builds a URL from scheme, host, port, path and an optional query, and
 * which scheme and port pairs isDefaultPort treats as the default.
 */
package com.mirirel.commons.net;

import org.junit.Assert;
import org.junit.Test;

/**
 * A <code>Case</code> for the <code>URLs</code>.
 */
public class URLsTest {

  @Test
  public void testAsString() {
    // Port 80 with http and port 443 with https are left out of the result, and a null path
    // becomes a single slash after the host.
    Assert.assertEquals("http://host.example/", URLs.asString("http", "host.example", 80, null));
    Assert.assertEquals("https://host.example/", URLs.asString("https", "host.example", 443, null));
    Assert.assertEquals("https://host.example:8443/", URLs.asString("https", "host.example", 8443, null));
    Assert.assertEquals("http://host.example:8080/", URLs.asString("http", "host.example", 8080, null));
    Assert.assertEquals("http://host.example/test", URLs.asString("http", "host.example", 80, "/test"));
    Assert.assertEquals("http://host.example:8080/test", URLs.asString("http", "host.example", 8080, "/test"));
    // The five-argument form with a null query gives the same result as leaving the query out; a
    // non-null query is joined after a question mark.
    Assert.assertEquals("http://host.example:8080/test", URLs.asString("http", "host.example", 8080, "/test", null));
    Assert.assertEquals("http://host.example:8080/test?a=b", URLs.asString("http", "host.example", 8080, "/test", "a=b"));
    // A null scheme or host must raise NullPointerException; reaching the next line fails the
    // test.
    try {
      URLs.asString(null, "host.example", 80, null);
      Assert.assertTrue("Should have thrown a null pointer exception", false);
    } catch (NullPointerException ex) {
      Assert.assertTrue(true);
    }
    try {
      URLs.asString("http", null, 8080, null);
      Assert.assertTrue("Should have thrown a null pointer exception", false);
    } catch (NullPointerException ex) {
      Assert.assertTrue(true);
    }
  }

  @Test
  public void testIsDefaultPort() {
    Assert.assertTrue(URLs.isDefaultPort("http", 80));
    Assert.assertTrue(URLs.isDefaultPort("https", 443));
    Assert.assertFalse(URLs.isDefaultPort("http", 443));
    Assert.assertFalse(URLs.isDefaultPort("https", 80));
    Assert.assertFalse(URLs.isDefaultPort("http", 8080));
    Assert.assertFalse(URLs.isDefaultPort("https", 8080));
  }

}
