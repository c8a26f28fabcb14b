package com.mirirel.web;

import com.mirirel.WebSettings;
import com.mirirel.utils.CookieUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Represents an ongoing transaction in an HTTP session.
 *
 * A transaction has a name and is saved in the user session. A transaction
 * has an expiration date if the transaction was not closed properly, otherwise
 * it is removed from the user session.
 *
 */
public final class WebTransaction {

  /** The name of this transaction */
  private final String _name;

  /** The HTTP session where this transaction is stored */
  private final HttpSession _session;

  /** The session prefix, retrieved from the configuration */
  private final String sessionPrefix;

  /** The expiration date */
  private Date expires;

  /** The objects stored in this transaction */
  private Map<String, Object> objects;

  /**
   * Creates a new transaction with the given name.
   *
   * @param session  The current HTTP session.
   * @param name     The name of the transaction.
   * @param create   Whether to create a new transaction or not.
   */
  public WebTransaction(HttpSession session, String name, boolean create) {

    this._session = session;
    this._name = name;
    // Session attributes are named prefix + "." + name for the objects and prefix + "." + name +
    // ".expires" for the date.
    this.sessionPrefix = WebSettings.get("SessionPrefix");

    objects = null;
    expires = null;

    // With create set to true, nothing is read from the session, so any existing transaction of
    // that name is replaced by an empty one.
    if (!create) {
      // The stored attribute must be a Hashtable, or this cast fails.
      objects = (Hashtable<String, Object>) session.getAttribute(this.sessionPrefix + '.' + name);
      expires = (Date)session.getAttribute(this.sessionPrefix + '.' + name + ".expires");
    }
    // A missing or expired transaction starts over with an empty map and no expiry. The old
    // ".expires" attribute stays in the session until the four-argument constructor overwrites it.
    if (objects == null || (expires != null && expires.before(new Date())) ) {
      objects = new Hashtable<String, Object>();
      expires = null;
      session.setAttribute(this.sessionPrefix + '.' + this._name, objects);
    }

  }

  /**
   * Creates or opens a transaction in an HTTP session.
   *
   * <p>The first time the transaction is created, it is associated to an expiration
   * date, after which it will be removed.
   *
   * <p>When the transaction is completed with success, you can delete it from the
   * session using <code>close()</code>.
   *
   * <p>To open an existing transaction without changing the expiration date, use
   * <code>create=false</code>.
   *
   * @param session   The current HTTP session.
   * @param name      The name of the transaction.
   * @param create    Whether to create a new transaction or not.
   * @param seconds   The number of seconds the transaction is valid.
   *
   * @see #close()
   */
  public WebTransaction(HttpSession session, String name, boolean create, int seconds) {
    this(session, name, create);
    // An expiry is set only when none is in effect, so opening a live transaction keeps its
    // original date.
    if (this.expires == null) {
      int ms = 1000;
      // The multiplication is done in int. For example, 3600 seconds gives 3,600,000 ms, but
      // values above 2,147,483 seconds overflow.
      this.expires = new Date(new Date().getTime() + seconds * ms);
      session.setAttribute(this.sessionPrefix + '.' + this._name + ".expires", this.expires);
    }
  }

  /**
   * Adds an object to the transaction.
   *
   * <p>Object names should be unique to a transaction.
   *
   * @param name    The name of the object (typically the servlet name).
   * @param o       The object to save in the transaction.
   */
  public void add(String name, Object o) {
    // Null values are skipped, because a Hashtable rejects null values.
    if (o != null) {
      this.objects.put(name, o);
    }
  }

  /**
   * Closes a transaction successfully.
   *
   * Call this method when returning a response to a user, so that the
   * expiration is removed from the user session.
   */
  public void close() {
    // After close, this instance still holds its map, but the map is no longer stored in the
    // session.
    this._session.removeAttribute(this.sessionPrefix + '.' + this._name);
    this._session.removeAttribute(this.sessionPrefix + '.' + this._name + ".expires");
  }

  /**
   * Closes all open web transactions owned by this session, and removes the explorer cookies.
   *
   * @param session The current HTTP session.
   * @param res The HTTP response.
   *
   * @deprecated
   */
  @Deprecated
  public static void closeAll(HttpSession session, HttpServletResponse res) {
    String prefix = WebSettings.get("SessionPrefix");
    Enumeration<String> e = session.getAttributeNames();
    Collection<String> wtrs = new ArrayList<String>();
    // Names are collected first so that the session is not modified while its attribute names are
    // being enumerated. The ".expires" attributes share the prefix and are removed too.
    while (e.hasMoreElements()) {
      String name = e.nextElement();
      if (name.startsWith(prefix + '.')) {
        wtrs.add(name);
      }
    }
    for (String name : wtrs) {
      session.removeAttribute(name);
    }

    // Delete cookies as well
    CookieUtils.removeCookie(res, "ckcommentExplorerTree");
    CookieUtils.removeCookie(res, "ckgroupExplorerTree");
    CookieUtils.removeCookie(res, "ckmoveExplorerTree");
    CookieUtils.removeCookie(res, "cknewReviewExplorerTree");
    CookieUtils.removeCookie(res, "ckreviewExplorerTree");
    CookieUtils.removeCookie(res, "ckreviewDetail");
    CookieUtils.removeCookie(res, "ckrefExplorerTree");

  }

  /**
   * Lists all open web transactions owned by this session.
   *
   * @param session The Web Session.
   * @return a collection of WebTransaction instances.
   * @deprecated
   */
  @Deprecated
  public static Collection<WebTransaction> listAll(HttpSession session) {
    String prefix = WebSettings.get("SessionPrefix");
    Enumeration<String> e = session.getAttributeNames();
    Collection<WebTransaction> wtrs = new ArrayList<WebTransaction>();
    while (e.hasMoreElements()) {
      String name = e.nextElement();
      // Each transaction name is recovered by dropping the prefix and its dot, so "app.cart" gives
      // "cart". Opening with create set to false resets any transaction that has already expired.
      if (name.startsWith(prefix + '.') && !name.endsWith(".expires")) {
        wtrs.add(new WebTransaction(session, name.substring(prefix.length() + 1), false));
      }
    }
    return wtrs;
  }

  /**
   * Returns the object with the specified name.
   *
   * @param name The name of the object to return.
   * @return the object
   */
  public Object get(String name) {
    return this.objects.get(name);
  }

  /**
   * Returns the name of this transaction.
   *
   * @return this transaction's name
   */
  public String getName() {
    return this._name;
  }

  /**
   * Returns all the objects in this transaction.
   *
   * @return The objects in this transaction.
   */
  public Map<String, Object> getObjects() {
    // This is the live map stored in the session, so changes to it are reflected there.
    return this.objects;
  }

  /**
   * Removes an object from the transaction.
   *
   * @param name    The name of the object.
   */
  public void remove(String name) {
    this.objects.remove(name);
  }
}
