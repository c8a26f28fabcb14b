package com.mirirel.state;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.QueryFailedException;

import java.util.Date;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches the state of groups (such as when comments were last modified).
 */
public class GroupStateManager {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupStateManager.class);

  /**
   * Singleton
   */
  private static final GroupStateManager SINGLETON = new GroupStateManager();

  /**
   * The "group-state" cache.
   */
  private final Cache groupStateCache;

  /**
   * Private constructor to ensure that GroupStateManager is a singleton.
   */
  private GroupStateManager() {
    // The "group-state" cache is looked up once, in the shared default CacheManager, and kept for
    // the manager's lifetime.
    CacheManager manager = CacheManager.getInstance();
    this.groupStateCache = manager.getCache("group-state");
  }

  /**
   * @return the only instance for GroupStateManager.
   */
  public static GroupStateManager singleton() {
    return SINGLETON;
  }

  /**
   * Set the date that a group's database comments were last modified.
   *
   * <p>
   * The cached element will be replaced with a new GroupState and with
   * the values specified in 'date'.
   * </p>
   *
   * @param group The group object being changed.
   * @param date The date to set the comments last modified date to.
   *
   * @throws NullPointerException If the date is null and a state is already cached for the group.
   * @throws QueryFailedException If there is an error in the call to the db.
   */
  public void setCommentsModified(Group group, Date date) throws QueryFailedException {
    // Do not include Public and Admin groups in caching.
    if (group == null ||  "admin".equals(group.getName()) || "public".equals(group.getName())) return;

    // Get existing group state if one is already in the cache.
    GroupState.Builder builder = new GroupState.Builder();
    // Set before the lookup, so a first entry for a group holds only the comments date and leaves
    // the URI and xref dates null.
    builder.setCommentsModified(date);
    GroupState gs = getFromCache(group.getId());
    if (gs != null) {
      // A null date throws NullPointerException here when a state is cached, as documented. An
      // unchanged date returns without writing to the cache.
      if (date.equals(gs.getCommentsModified())) {
        return; // date not changed
      }
      // Copy other values
      builder.setURIsModified(gs.getURIsModified());
      // Copied so that replacing the element keeps the other two dates.
      builder.setXRefsModified(gs.getXRefsModified());
    }
    // Keyed by group ID. The put replaces any element already cached for that ID.
    Element elem = new Element(group.getId(), builder.build());

    // Store updated values
    this.groupStateCache.put(elem);
    LOGGER.debug("Setting group {}:{} comments modified date:  {}", group.getId(), group.getName(), date);
  }

  /**
   * Get the date that a group's database comments were last modified.
   *
   * <p>
   * This returns the date that comments were last ADDED/MODIFIED in the DB.
   * Could be used to avoid pinging the database for links if no comments
   * have been created since the last check.
   *
   * @param db The database to query against.
   * @param group The group object being queried.
   *
   * @return The last date any comments were modified.  May be null if 'group' is null, Admin or Public.
   *
   * @throws QueryFailedException If there is an error in the call to the db.
   */
  public Date getCommentsModified(Database db, Group group) throws QueryFailedException {
    // Do not include Public and Admin groups in caching.
    if (group == null ||  "admin".equals(group.getName()) || "public".equals(group.getName())) return null;

    // Return date.
    GroupState gs = get(db, group.getId());
    // gs is never null here, because a cache miss builds a state from the database.
    Date date = gs.getCommentsModified();
    LOGGER.debug("Returned group {}:{} comments modified date: {}", group.getId(), group.getName(), date);
    return date;
  }

  /**
   * Looks at the ehcache for the 'groupid' and returns the GroupState.
   * If not available, it loads the state directly from the database
   * and puts it in the cache.
   *
   * Caution, this may REPLACE the current element and causes a DB call.
   *
   * @param db The database the call the db.
   * @param groupid The ID for the group to return.
   * @return The current GroupState for 'groupid'.
   *
   * @throws QueryFailedException If there is an error in the call to the db.
   */
  private GroupState get(Database db, Long groupid) throws QueryFailedException {
    // Only a miss costs a database call. The state then cached holds just the comments date.
    Element elem = this.groupStateCache.get(groupid);
    if (elem == null) {
      LOGGER.debug("Loading group {} state from DB", groupid);
      GroupState gs = getFromDB(db, groupid);
      elem = new Element(groupid, gs);
      this.groupStateCache.put(elem);
      return gs;
    }
    LOGGER.debug("Reading group {} state from cache", groupid);
    return (GroupState)elem.getObjectValue();
  }

  /**
   * Looks at the ehcache for the 'groupid' and returns the GroupState.
   * If not available, it returns NULL.
   *
   * @param groupid The ID for the group to return.
   * @return The current GroupState for 'groupid'.
   */
  private GroupState getFromCache(Long groupid) throws QueryFailedException {
    // Unlike get(), a miss returns null and never queries the database or writes to the cache.
    Element elem = this.groupStateCache.get(groupid);
    if (elem == null) {
      return null;
    }
    LOGGER.debug("Reading group {} state from cache", groupid);
    return (GroupState)elem.getObjectValue();
  }

  /**
   * Gets state info for 'groupid' from the database.
   *
   * @param db The database to call.
   * @param groupid The ID of the group to get details about.
   *
   * @throws QueryFailedException If there is an error in the call to the db.
   */
  private GroupState getFromDB(Database db, Long groupid) throws QueryFailedException {

    // Gets the LastModified date for comments in this group
    Date commentDate = DatabaseQuery.getCommentLastmodifiedDate(db, groupid);

    // Builds the object
    GroupState.Builder builder = new GroupState.Builder();
    // A state loaded from the database leaves the URI and xref dates null.
    builder.setCommentsModified(commentDate);
    return builder.build();
  }
}
