package com.mirirel.web;

import com.mirirel.db.Database;
import com.mirirel.security.SecurityUtils;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to access forum flags for a given user.
 */
public final class UserDetailsManager {

  /**
   * The local logger instance.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UserDetailsManager.class);

  /**
   * Reference to the user details cache.
   */
  private Cache detailsCache;

  /**
   * Construct a new user details manager.
   */
  public UserDetailsManager(){
    // The "user-details" cache must be configured in the shared CacheManager, since every lookup
    // below goes through it.
    CacheManager manager = CacheManager.getInstance();
    this.detailsCache = manager.getCache("user-details");
  }

  /**
   * Returns the details of the user.
   *
   * @param db            An open database.
   * @param memberid      The member ID for the user.
   * @param archivedGroups Returns if includes archived groups.
   *
   * @return The details of the user.
   */
  public UserDetails get(Database db, Long memberid, boolean archivedGroups) {
    // For anonymous (null) member ID return the default details
    if (memberid == null) return SecurityUtils.getDefaultUserDetails();
    // Build a cache key that includes the member id and the option 'archivedGroups'
    String key = memberid.toString() + "-" + archivedGroups;
    // Try the cache first
    Element elem = this.detailsCache.get(key);
    // On a miss the details are loaded and cached under the key, for example "42-false" for member
    // 42 without archived groups.
    if (elem == null) {
      LOGGER.debug("Loading user details from DB:    {}", key);
      UserDetails details = SecurityUtils.getUserDetails(db, archivedGroups, memberid);
      elem = new Element(key, details);
      this.detailsCache.put(elem);
      return details;
    } else {
      LOGGER.debug("Reading user details from cache: {}", key);
      return (UserDetails) elem.getObjectValue();
    }
  }

  /**
   * Returns the details of the user.
   *
   * @param db       An open database.
   * @param memberid The member ID for the user.
   *
   * @return The details of the user.
   */
  public UserDetails get(Database db, Long memberid) {
    // For anonymous (null) member ID return the default details
    if (memberid == null) return SecurityUtils.getDefaultUserDetails();
    // Default to true with only existing cached archived groups
    String key = memberid.toString() + "-true";
    // A cached entry that includes archived groups is reused if present. On a miss, the details
    // are loaded and cached without them under "-false". For member 42, "42-true" is returned if
    // cached, otherwise "42-false" is loaded.
    Element elem = this.detailsCache.get(key);
    if (elem == null) {
      return get(db, memberid, false);
    } else {
      LOGGER.debug("Reading user details from cache: {}", key);
      return (UserDetails) elem.getObjectValue();
    }
  }

  /**
   * Both key variants are removed, so neither stale form survives. The member ID must not be null.
   */
  public void remove (Long memberid) {
    LOGGER.debug("Removing user details from cache: {}", memberid);
    this.detailsCache.remove(memberid.toString() + "-true");
    this.detailsCache.remove(memberid.toString() + "-false");

  }

}
