package com.mirirel.utils;

import com.mirirel.TestSupport;
import com.mirirel.commons.net.URLCoder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cookies: sub-values, timezone offsets, paths and prefixes.
 */
public class CookieUtilsTest {

  @BeforeClass
  public static void init() {
    TestSupport.init();
  }

  /** A request sending the given cookies. */
  private static HttpServletRequest request(Cookie... cookies) {
    return new HttpServletRequestWrapper(TestSupport.request()) {
      @Override public Cookie[] getCookies() { return cookies; }
    };
  }

  /** A response keeping the cookies it is given by name. */
  private static HttpServletResponse response(Map<String, Cookie> cookies) {
    return new HttpServletResponseWrapper(TestSupport.response()) {
      @Override public void addCookie(Cookie c) { cookies.put(c.getName(), c); }
    };
  }

  @Test
  public void testSubValues() {
    Map<String, Cookie> sent = new HashMap<>();
    HttpServletRequest req = request(new Cookie("prefs", "page%3A1m%2Cuser%3A1h%2Cbad"));
    Assert.assertEquals("1h", CookieUtils.getCookieSubValue(req, "prefs", "user"));
    Assert.assertNull(CookieUtils.getCookieSubValue(req, "prefs", "bad"));
    // Replace one and add one: existing order is kept, entries without a colon are dropped
    Map<String, String> values = new LinkedHashMap<>();
    values.put("user", "2h");
    values.put("doc", "5m");
    CookieUtils.setCookieSubValues(req, response(sent), "prefs", values);
    Cookie c = sent.get("prefs");
    Assert.assertEquals("page:1m,user:2h,doc:5m", URLCoder.decode(c.getValue()));
    Assert.assertEquals("/ps/", c.getPath());
    Assert.assertEquals(365 * 24 * 3600, c.getMaxAge());
    // Removing drops the entry
    CookieUtils.removeCookieSubValue(request(c), response(sent), "prefs", "page");
    Assert.assertEquals("user:2h,doc:5m", URLCoder.decode(sent.get("prefs").getValue()));
    // A new cookie
    CookieUtils.setCookieSubValue(request(), response(sent), "other", "x", "1");
    Assert.assertEquals("x%3A1", sent.get("other").getValue());
    // A value with a colon reads back whole
    CookieUtils.setCookieSubValue(request(), response(sent), "other", "time", "10:30");
    Assert.assertEquals("10:30", CookieUtils.getCookieSubValue(request(sent.get("other")), "other", "time"));
  }

  @Test
  public void testTimezone() {
    Assert.assertEquals(-18000000, CookieUtils.parseTimezoneOffset("-300"));
    Assert.assertEquals(36000000, CookieUtils.parseTimezoneOffset("+600"));
    for (String bad : new String[] {"1", "+1h"}) {
      try {
        CookieUtils.parseTimezoneOffset(bad);
        Assert.fail(bad);
      } catch (IllegalArgumentException ex) {
        // expected
      }
    }
    // From the cookie, or the server's offset when it is invalid
    Assert.assertEquals(-18000000, CookieUtils.getTimezone(new Cookie[] {
        new Cookie("x", "+1"), new Cookie(CookieUtils.TIMEZONE_COOKIE_NAME, "-300")}));
    Assert.assertEquals(CookieUtils.getTimezone(null), CookieUtils.getTimezone(new Cookie[] {
        new Cookie(CookieUtils.TIMEZONE_COOKIE_NAME, "bad")}));
  }

  @Test
  public void testPrefixedCookies() {
    Map<String, Cookie> sent = new HashMap<>();
    CookieUtils.setPSCookie(response(sent), "archive", "true");
    Cookie c = sent.get("mirirel.archive");
    Assert.assertEquals("/", c.getPath());
    Assert.assertEquals("true", CookieUtils.getPSCookieValue(request(c), "archive"));
    Assert.assertEquals("no", CookieUtils.getPSCookieValue(request(), "archive", "no"));
    CookieUtils.setCookie(response(sent), "token", "t", true);
    Assert.assertTrue(sent.get("token").isHttpOnly());
    CookieUtils.removeCookie(response(sent), "token");
    Assert.assertEquals(0, sent.get("token").getMaxAge());
    Assert.assertEquals("/ps/", sent.get("token").getPath());
    // The first cookie of a name is used
    Assert.assertEquals("1", CookieUtils.getCookieValue(request(new Cookie("a", "1"), new Cookie("a", "2")), "a"));
  }

}
