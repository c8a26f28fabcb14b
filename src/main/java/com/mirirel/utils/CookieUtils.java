package com.mirirel.utils;

import com.mirirel.TemplateConstants;
import com.mirirel.WebSettings;
import com.mirirel.commons.net.URLCoder;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

/**
 * Utilities related to Cookies.
 *
 */
public final class CookieUtils {

  /**
   * The cookie used to store the timezone offset for the user.
   */
  public static final String TIMEZONE_COOKIE_NAME = "ps.timezone";

  /**
   * One hour in milliseconds used to account for daylight saving time.
   */
  private static final int ONE_HOUR_IN_MILLIS = 1000 * 60 * 60;

  /**
   * One minute in milliseconds.
   */
  private static final int ONE_MINUTE_IN_MILLIS = 60 * 1000;

  /**
   * Separates the entries of a sub-cookie value, as in "page:1m,user:1h".
   */
  private static final String SUBCOOKIE_SEPARATOR = ",";

  /**
   * Separates a sub-cookie name from its value. Only the first colon of an entry counts when
   * rewriting, so in "a:b:c" the name is "a".
   */
  private static final String NAMEVALUE_SEPARATOR = ":";

  /**
   * Maximum age for cookies.
   */
  private static final int MAX_AGE = 365 * 24 * 60 * 60;

  /** Cannot be instantiated. */
  private CookieUtils() {
  }

  /**
   * Returns the first cookie found amongst the request's cookies.
   *
   * @param request The inbound request.
   * @param name    The cookie's name
   * @return The cookie or <code>null</code>.
   */
  public static Cookie getCookie(HttpServletRequest request, String name) {
    return getCookie(request.getCookies(), name);
  }

  /**
   * Returns the first cookie found amongst the array of cookies.
   *
   * @param cookies The cookies to search; may be <code>null</code>.
   * @param name    The cookie's name
   * @return The cookie or <code>null</code>.
   */
  public static Cookie getCookie(Cookie[] cookies, String name) {
    if (cookies == null) return null;
    for (Cookie c : cookies) {
      // Only the first cookie with this name is returned. Later cookies with the same name, for
      // example ones set on a different path, are ignored. A null name never matches.
      if (c.getName().equals(name)) return c;
    }
    return null;
  }

  /**
   * Removes a cookie. The cookie's <code>maxAge</code> is set to 0.
   *
   * @param res The outbound response.
   * @param name The cookie name.
   */
  public static void removeCookie(HttpServletResponse res, String name) {
    Cookie c = new Cookie(name, null);
    c.setMaxAge(0);
    // The path must match the one setCookie uses (sitePrefix + "/"). A browser only drops a cookie
    // when both name and path match, so changing one method without the other leaves the cookie in
    // place.
    String sitePrefix = TemplateConstants.get("sitePrefix");
    String url = sitePrefix+"/";
    c.setPath(url);
    res.addCookie(c);
  }

  /**
   * Removes a cookie with a specific path.
   *
   * @param res The outbound response.
   * @param name The cookie name.
   * @param path The path.
   */
  public static void removeCookie(HttpServletResponse res, String name, String path) {
    Cookie c = new Cookie(name, null);
    c.setMaxAge(0);
    c.setPath(path);
    res.addCookie(c);
  }

  /**
   * Sets the value of a cookie given its name.
   * If the cookie does not exist it is created.
   *
   * <p>The cookie's maximum age is defined by <code>MAX_AGE</code>.
   *
   * @see #MAX_AGE
   *
   * @param res    The outbound response.
   * @param name   The cookie name.
   * @param value  The cookie value.
   */
  public static void setCookie(HttpServletResponse res, String name, String value) {
    Cookie c = new Cookie(name, value);
    // setMaxAge takes seconds, so this is 31,536,000 seconds, or 365 days.
    c.setMaxAge(MAX_AGE);
    String sitePrefix = TemplateConstants.get("sitePrefix");
    String url = sitePrefix+"/";
    c.setPath(url);
    res.addCookie(c);
  }

  /**
   * Same as {@link #setCookie(HttpServletResponse, String, String)} but with the
   * HttpOnly flag.
   *
   * @param res The HTTP response.
   * @param name The cookie name.
   * @param value The cookie value.
   * @param httpOnly Whether the cookie has HttpOnly set to true.
   */
  public static void setCookie(HttpServletResponse res, String name, String value, boolean httpOnly) {
    Cookie c = new Cookie(name, value);
    c.setMaxAge(MAX_AGE);
    // Same path rule as the three-argument setCookie, so removeCookie(res, name) expires cookies
    // set by either method.
    String sitePrefix = TemplateConstants.get("sitePrefix");
    String url = sitePrefix+"/";
    c.setPath(url);
    c.setHttpOnly(httpOnly);
    res.addCookie(c);
  }

  /**
   * Sets the value of a cookie.
   *
   * @param res    The outbound response.
   * @param name   The cookie name (automatically prefixed with the SessionPrefix).
   * @param value  The cookie value.
   */
  public static void setPSCookie(HttpServletResponse res, String name, String value) {
    // PS cookies always use the root path, not the site prefix. removePSCookie and
    // getPSCookieValue depend on the same "<SessionPrefix>.<name>" form and on path "/".
    Cookie c = new Cookie(WebSettings.get("SessionPrefix")+"."+name, value);
    c.setMaxAge(MAX_AGE);
    c.setPath("/");
    res.addCookie(c);
  }

  /**
   * Expire a ObvaVik cookie.
   *
   * <p>The cookie is expired by creating it with an 'age' of 0.
   *
   * <p>Please note that this does not prevent the browser from receiving
   * cookies with the same name.
   *
   * @param res    The outbound response.
   * @param name   The cookie name (automatically prefixed with the SessionPrefix).
   * @deprecated Do not use.
   */
  @Deprecated
  public static void removePSCookie(HttpServletResponse res, String name) {
    Cookie c = new Cookie(WebSettings.get("SessionPrefix")+"."+name, null);
    c.setMaxAge(0);
    c.setPath("/");
    res.addCookie(c);
  }

  /**
   * Returns the value of a cookie.
   *
   * @param req    The inbound request (contains the cookies).
   * @param name   The cookie name (automatically prefixed with the SessionPrefix).
   * @return       The value of the cookie <code>null</code> if not found.
   */
  public static String getPSCookieValue(HttpServletRequest req, String name) {
    Cookie c = getCookie(req, WebSettings.get("SessionPrefix")+"."+name);
    return c == null? null : c.getValue();
  }

  /**
   * Returns the value of a cookie or a default value if value is null.
   *
   * @param req    The inbound request (contains the cookies).
   * @param name   The cookie name  (automatically prefixed with the SessionPrefix).
   * @param def    The default value of returns if no match.
   * @return       The value of the cookie.
   */
  public static String getPSCookieValue(HttpServletRequest req, String name, String def) {
    String res = getPSCookieValue(req, name);
    return res == null? def : res;
  }

  /**
   * Returns the value of a cookie.
   *
   * @param req    The inbound request (contains the cookies).
   * @param name   The cookie name.
   * @return       The value of the cookie <code>null</code> if not found.
   */
  public static String getCookieValue(HttpServletRequest req, String name) {
    Cookie c = getCookie(req, name);
    return c == null? null : c.getValue();
  }

  /**
   * Returns the value of a cookie or a default value if value is null.
   *
   * @param req    The inbound request (contains the cookies).
   * @param name   The cookie name.
   * @param def    The default value of returns if no match.
   * @return       The value of the cookie.
   */
  public static String getCookieValue(HttpServletRequest req, String name, String def) {
    String res = getCookieValue(req, name);
    return res == null? def : res;
  }

  /**
   * Retrieves the value of a sub-cookie.
   *
   * <p>
   *   The parent cookie is parsed as follows:
   *   Cookie -> SubCookie ([, SubCookie]*)
   *   SubCookie -> Name:Value
   * </p>
   * <p>
   *   A medium cookie to set for ObvaVik durations which can be set from
   *   the application/database directly could look like:
   *   <code>"medium"->"page:1m,user:1h"</code>
   * </p>
   * <p>
   *   The value will be URLDecoded before retrieving the sub-cookie.
   * </p>
   *
   * @param req        The request to get the cookie from.
   * @param cookiename The name of the parent cookie.
   * @param subname    The name of the sub-cookie.
   * @return           The value of the sub cookie or null.
   */
  public static String getCookieSubValue(HttpServletRequest req, String cookiename, String subname) {
    Cookie c = getCookie(req, cookiename);
    if (c == null) return null;
    String value = c.getValue();
    // The whole value is decoded before it is split. Any comma or colon that was encoded in the
    // stored cookie becomes a separator here.
    String unescape = URLCoder.decode(value);
    String[] subvalues = unescape.split(SUBCOOKIE_SEPARATOR);
    for (String subvalue : subvalues) {
      // Entries without a colon are skipped. "name:" gives an empty string, not null, so the
      // caller can tell a present but empty entry from a missing one.
      if (subvalue.indexOf(NAMEVALUE_SEPARATOR) != -1) {
        String[] namevalue = subvalue.split(NAMEVALUE_SEPARATOR, 2);
        String curname  = namevalue[0];
        String curvalue = namevalue.length > 1 ? namevalue[1] : "";
        if (curname.equals(subname)) return curvalue;
      }
    }
    return null;
  }

  /**
   * Removes the sub-cookie value
   *
   * @param req        The request needed to get the old value of the cookie.
   * @param res        The response needed to set the value.
   * @param cookiename The parent cookie
   * @param subname    The name of the sub-cookie to remove.
   */
  public static void removeCookieSubValue(HttpServletRequest req, HttpServletResponse res,
      String cookiename, String subname) {
    setCookieSubValue(req, res, cookiename, subname, null);
  }

  /**
   * Sets the value of a sub-cookie.
   *
   * <p>
   *   The parent cookie is parsed as follows:
   *   Cookie -> SubCookie ([, SubCookie]*)
   *   SubCookie -> Name:Value
   * </p>
   * <p>
   *   A medium cookie to set for ObvaVik durations which can be set from
   *   the application/database directly could look like:
   *   <code>"medium"->"page:1m,user:1h"</code>
   * </p>
   * <p>
   *   The value will be URLEncoded and URLDecoded before setting.
   * </p>
   *
   *
   * @param req        The request needed to get the old value of the cookie.
   * @param res        The response needed to set the value.
   * @param cookiename The parent cookie
   * @param subname    The name of the sub-cookie to set.
   * @param subvalue   The new value of the sub-cookie.
   */
  public static void setCookieSubValue(HttpServletRequest req, HttpServletResponse res,
      String cookiename, String subname, String subvalue) {
    setCookieSubValues(req, res, cookiename, Collections.singletonMap(subname, subvalue));
  }

  /**
   * Sets the values of a sub-cookies.
   * <p>
   *   The parent cookie is parsed as follows:
   *   Cookie -> SubCookie ([, SubCookie]*)
   *   SubCookie -> Name:Value
   * </p>
   * <p>
   *   A medium cookie to set for ObvaVik durations which can be set from
   *   the application/database directly could look like:
   *   <code>"medium"->"page:1m,user:1h"</code>
   * </p>
   * <p>
   *   The value will be URLEncoded and URLDecoded before setting.
   * </p>
   *
   * @param req        The request needed to get the old value of the cookie.
   * @param res        The response needed to set the value.
   * @param cookiename The parent cookie
   * @param values     The name-value pairs to set.
   */
  public static void setCookieSubValues(HttpServletRequest req, HttpServletResponse res,
      String cookiename, Map<String, String> values) {
    Cookie c = getCookie(req, cookiename);
    // A missing parent cookie is treated as an empty value, so every requested pair is appended as
    // a new entry.
    String oldValue = c == null ? "" : URLCoder.decode(c.getValue());
    String newValue = updateCookieSubValues(oldValue, values);
    // The joined value is encoded as a whole, so the comma and colon separators travel encoded
    // inside the cookie. getCookieSubValue decodes before parsing.
    setCookie(res, cookiename, URLCoder.encode(newValue.toString()));
  }

  /**
   * Retrieves the timezone from the given array of cookies.
   *
   * <p>The <code>ps.timezone</code> cookie specifies the timezone of this
   * computer in minutes.</p>
   *
   * <p>For example, <code>ps.timezone=-300</code> returns <var>-18000000</var>.
   *
   * <p>If set, the cookie should specify the offset to add to UTC to get the
   * local time. For example, Sydney is in UTC+11 when in daylight saving
   * time and +10 when not and in this case the returned value would be
   * <var>39600000</var> or <var>36000000</var>.
   *
   * <p>If the "<code>ps.timezone</code>" cookie is not found, the legacy
   * "<code>obvavik.timezone</code>" cookie is used instead and its
   * offset is reversed.
   *
   * <p>If no valid cookie is found, the offset of the default timezone is
   * returned.
   *
   * @param cookies The cookies to analyse; may be <code>null</code>.
   *
   * @return The corresponding offset time in milliseconds.
   */
  public static int getTimezone(Cookie[] cookies) {
    // The current cookie wins over the legacy one. The legacy cookie is only read when no
    // "ps.timezone" cookie is sent at all, not when the current one is invalid.
    Cookie timezone = getCookie(cookies, TIMEZONE_COOKIE_NAME);
    boolean legacy = false;
    if (timezone == null) {
      // If not found try legacy cookie
      timezone = getCookie(cookies, "obvavik.timezone");
      legacy = true;
    }
    if (timezone != null) {
      String value = timezone.getValue();
      if (value != null) {
        try {
          // The legacy cookie stores the opposite sign. For example, legacy "-300" gives
          // +18,000,000 while "ps.timezone=-300" gives -18,000,000.
          return legacy? parseTimezoneOffset(value) * -1 : parseTimezoneOffset(value);
        } catch (IllegalArgumentException ex) {
          // An unparseable value is logged and falls through to the server's default timezone
          // instead of failing the request.
          LoggerFactory.getLogger(CookieUtils.class).warn("Invalid timezone offset {}", value);
        }
      }
    }
    // The fallback describes the server's default timezone, not the user's.
    TimeZone tz = TimeZone.getDefault();
    int timezoneOffset = tz.getRawOffset();
    // Check for daylight saving
    if (tz.inDaylightTime(new Date())) {
      // Daylight saving is always counted as exactly one hour. Sydney in summer gives 36,000,000 +
      // 3,600,000 = 39,600,000.
      timezoneOffset += ONE_HOUR_IN_MILLIS;
    }
    return timezoneOffset;
  }

  /**
   * Parse the value string of the timezone cookie as a number in milliseconds.
   *
   * <p>The String must the timezone offset in minutes as a string. It should start
   * with either + or - to indicate the direction; the first character is not parsed
   * as part of the number.
   *
   * <p>For example, <code>-300</code> returns <var>-18,000,000</var> because it is 5 hours
   * before 0 UTC. Adding the same value to a UTC time gives back the local time.
   *
   * <p>The prefix + is ignored.
   *
   * @param timezone The string version of the offset in minutes.
   *
   * @return the equivalent in milliseconds.
   *
   * @throws IllegalArgumentException - if the string is not a valid offset.
   */
  public static int parseTimezoneOffset(String timezone)
      throws IllegalArgumentException {
    // A null argument throws NullPointerException here. getTimezone never passes null.
    if (timezone.length() < 2) throw new IllegalArgumentException("Timezone format must at least 2 characters long");
    try {
      // The first character is always dropped, whether or not it is a sign. "+600" gives 600 ×
      // 60,000 = 36,000,000, but "600" parses only "00" and gives 0.
      int offset = Integer.parseInt(timezone.substring(1)) * ONE_MINUTE_IN_MILLIS;
      if (timezone.charAt(0) == '-') {
        offset *= -1;
      }
      return offset;
    } catch (NumberFormatException ex) {
      // Wrapped so callers only need to catch IllegalArgumentException. NumberFormatException is a
      // subclass, but wrapping keeps the cause.
      throw new IllegalArgumentException(ex);
    }

  }

  // Utility methods

  private static String updateCookieSubValues(String value, Map<String, String> values) {

    // A copy, so names can be removed as they are matched. Each requested name replaces only its
    // first occurrence, and whatever remains afterwards is appended as a new entry.
    Set<String> subnames = new HashSet<>(values.keySet());
    StringBuilder newValue = new StringBuilder();

    if (value != null) {
      String curvalue, curname;
      // An empty value splits to a single empty string with no colon, so nothing is copied.
      String[] subvalues = value.split(SUBCOOKIE_SEPARATOR);
      for (String subvalue : subvalues) {
        int colon = subvalue.indexOf(NAMEVALUE_SEPARATOR);
        // Entries without a colon are dropped from the rewritten cookie. Existing entries keep
        // their order.
        if (colon != -1) {
          curname = subvalue.substring(0, colon);
          curvalue = subvalue.substring(colon + 1);
          // A null value removes the entry (removeCookieSubValue)
          if (values.get(curname) == null && subnames.remove(curname)) continue;
          newValue.append(curname).append(NAMEVALUE_SEPARATOR);
          if (subnames.remove(curname)) {
            newValue.append(values.get(curname));
          } else {
            newValue.append(curvalue);
          }
          newValue.append(SUBCOOKIE_SEPARATOR);
        }
      }
    }

    // Add remaining values
    for (String subname : subnames) {
      if (values.get(subname) == null) continue;
      // New entries follow in HashSet iteration order, which is unspecified. For example,
      // "page:1m,user:1h" with {user:2h, doc:5m} gives "page:1m,user:2h,doc:5m".
      newValue.append(subname).append(NAMEVALUE_SEPARATOR).append(values.get(subname)).append(SUBCOOKIE_SEPARATOR);
    }

    // Remove last comma if exists
    if (newValue.length() > 0 && newValue.charAt(newValue.length() - 1) == SUBCOOKIE_SEPARATOR.charAt(0)) {
      // Every entry is appended with a trailing comma, and only the last one is trimmed. An empty
      // result stays empty.
      newValue.setLength(newValue.length() - 1);
    }
    return newValue.toString();
  }

}
