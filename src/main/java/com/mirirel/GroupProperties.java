package com.mirirel;

import com.mirirel.commons.UnforeseenException;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForXLink;
import com.mirirel.db.Locator;
import com.mirirel.db.LocatorForXLink;
import com.mirirel.db.Predicates;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.XLink;
import com.mirirel.rule.LocatorRule;
import com.mirirel.utils.RuleUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage properties of groups.
 * The properties set by a group are stored using an XLink attached to the default
 * locator of the group.
 * Because a group can overwrite properties of the parent project, it provides a way to
 * perform two tasks: get the inherited properties (which are also set for all groups of the
 * project individually) and getting all
 * (all properties set for the group, either inherited from the project or defined by the group
 * itself)
 */
public final class GroupProperties {

  /**
   * The cache used to minimise the number of calls to the data.
   */
  private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

  private GroupProperties() {
  }

  /**
   * Gets all the properties of a group: inherited and overwritten.
   *
   * @param db  - the Database,
   * @param grp - the group to get properties for
   *
   * @return the properties for that group
   *
   * @throws QueryFailedException if there is a problem getting those properties from the db.
   * @throws IOException          if there is a problem reading the associated files
   */
  public static Properties get(Database db, Group grp) throws QueryFailedException, IOException {
    // A null group gets a fresh copy of the group settings, which is never cached.
    if (grp == null) {
      Properties prop = new Properties();
      prop.putAll(Settings.getProperties(Settings.GROUP_SETTINGS));
      return prop;
    }

    String grpName = grp.getName();

    // A cache hit is cloned so that callers cannot change the cached entry.
    Properties prop = tryCache(grpName);
    if (prop != null) {
      return (Properties) prop.clone();
    }

    // get inherity properties
    prop = getInheritance(db, grp);

    // overwrite with the properties set by the group itself
    prop.putAll(getOverwritten(db, grp));
    // The inherited values are put first and the group's own values second, so the group wins. Any
    // write must call clearCache(Group) to keep this entry current.
    CACHE.put(grpName, prop);

    return (Properties) prop.clone();
  }

  /**
   * Gets the properties of the parent if there is one, will
   * recurse up until one does not have a -
   * character in the folder name (i.e. one reaches a project folder). Note:
   * they are all the settings as overwritten by the group property file though
   * (a group cannot inherit properties
   * from an intermediary group that do not belong to the group tree -
   * therefore once one calls this method, one has ALL properties). Serveral
   * (grand) parents may have set previously that property, but only the first
   * one (starting from the group) is taken into account.
   *
   * @param db  - the database.
   * @param grp - the group to from which getting the inherited properties.
   *
   * @return A properties object that contains all of the settings.
   *
   * @throws QueryFailedException if there is a problem getting those properties from the db.
   * @throws IOException          if there is a problem reading the associated files
   */
  public static Properties getInheritance(Database db, Group grp) throws QueryFailedException, IOException {
    if (grp == null) {
      Properties prop = new Properties();
      prop.putAll(Settings.getProperties(Settings.GROUP_SETTINGS));
      return prop;
    }

    String grpName = grp.getName();

    // Group names carry their ancestry: "proj-a-b" has the parent "proj-a", whose parent is
    // "proj". A name without '-' is a project and reads its file directly.
    if (grpName.indexOf('-') != -1) {
      // recurse
      String dadName = grpName.substring(0, grpName.lastIndexOf('-'));
      // Recursing through get means the parent's own overrides and cache are used. A parent that
      // is not found, so null, yields only the group settings.
      Group dad = DatabaseQuery.getGroupByName(db, dadName);
      return get(db, dad);
    }

    // I need to open the file:
    Properties prop = new Properties();
    // The group settings come first, then the project file on top. A missing file leaves only the
    // settings.
    prop.putAll(Settings.getProperties(Settings.GROUP_SETTINGS));
    // A null owner directory falls back to the customFolder template constant.
    File propFile = getProjectPropertiesFile(grp.getOwnerDirectory());
    if (propFile != null) {
      InputStream in = new FileInputStream(propFile);
      try {
        prop.load(in);
      } finally {
        in.close();
      }
    }
    return prop;
  }

  /**
   * The properties file for the project.
   *
   * @param db      - the database.
   * @param project - the project.
   *
   * @return A properties object that contains all of the settings from the project file (and inherithed
   * from the default properties).
   *
   * @throws QueryFailedException if there is a problem getting those properties from the db.
   * @throws IOException          if there is a problem reading the associated files
   */
  public static Properties getProject(Database db, Group project) throws QueryFailedException, IOException {
    Properties prop = new Properties();
    // A project starts from the project defaults, not from the group settings used by
    // getInheritance.
    prop.putAll(Settings.getProperties(Settings.PROJECT_DEFAULT_SETTINGS));

    if (project == null)
      return prop;

    File propFile = getProjectPropertiesFile(project.getOwnerDirectory());
    if (propFile != null) {
      InputStream in = new FileInputStream(propFile);
      try {
        prop.load(in);
      } finally {
        in.close();
      }
    }
    return prop;
  }

  /**
   * Returns the properties of the locator that are set by the group. These can
   * overwite those of the project.
   *
   * @param db  - the database.
   * @param grp - the group containing that locator.
   *
   * @return the properties of that locator.
   *
   * @throws IOException if the stored properties cannot be read
   */
  public static Properties getOverwritten(Database db, Group grp) throws IOException {
    Properties props = new Properties();

    if (grp == null)
      return props;

    // Only groups with flag 'v' have stored overrides; the others skip the database lookup. The
    // remove method clears this flag.
    if (grp.getFlags() == null || (grp.getFlags().indexOf('v') == -1))
      return props;

    if (grp.getDefaultLocator() == null)
      return props;

    // Every matching XLink and every one of its contents is loaded in turn, so a later load
    // replaces earlier keys.
    Iterator<LocatorForXLink> xlfls = grp.getDefaultLocator()
        .getXLinksForLocator(Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[] { "group-properties" }));

    while (xlfls.hasNext()) {
      LocatorForXLink xlfl = xlfls.next();
      Iterator<com.mirirel.db.Content> contents = xlfl.getXLink().getContents();
      while (contents.hasNext()) {
        com.mirirel.db.Content content = contents.next();
        if (content.getData() != null)
          props.load(new ByteArrayInputStream(content.getData().getBytes(StandardCharsets.UTF_8)));
      }
    }

    // finally we need to remove all that were not set by the locator.
    Properties final_props = new Properties();
    // Only keys also present in the group settings are returned; other stored keys are dropped.
    final Properties conf_props = Settings.getProperties(Settings.GROUP_SETTINGS);
    for (Map.Entry<Object, Object> prop : props.entrySet()) {
      if (conf_props.containsKey(prop.getKey())) {
        final_props.put(prop.getKey(), prop.getValue());
      }
    }

    return final_props;
  }

  /**
   * Sets some properties (overwritten) to the group grp.
   * If the Database does not have any properties set for that group, then a new xlink is created.
   *
   * @param db  - the database
   * @param grp - the group
   * @param props - the properties to set. These are added on top of the existing ones. If an existing
   *                property is in that collection, then the existing one is overwritten.
   *
   * @throws DatabaseException if there is a problem in the process
   * @throws IOException if there is a problem writing the associated files
   */
  public static void set(Database db, Group grp, Properties props) throws IOException, DatabaseException {
    // The cache is cleared before writing so that the next get reloads. For a project, every
    // cached sub-group is cleared too.
    clearCache(grp);

    // Check if the group has a locator:
    XLink xl = null;
    Locator loc = grp.getDefaultLocator();
    // A group without a default locator gets a newly inserted one, so the XLink always has a
    // locator to attach to.
    if (loc == null) {
      loc = Locator.create(db);
      loc = loc.insert(db);
      grp.setDefaultLocator(loc);
    }

    // check properties:
    Iterator<LocatorForXLink> xlfls = loc.getXLinksForLocator(Predicates.predicateXLinkForLocatorContentRoleLike(db,
        new String[] { "group-properties" }));
    LocatorForXLink xlfl;
    // Only the first matching XLink is updated; any further ones are left as they are.
    for (; xl == null && xlfls.hasNext();) {
      xlfl = xlfls.next();
      xl = xlfl.getXLink();
    }

    // Save the properties
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      // The stored text becomes exactly props; keys saved earlier but absent from props are not
      // carried over.
      props.store(bos, null);
    } catch (IOException ex) {
      // Writing to an in-memory stream is not expected to fail, so the error is wrapped as
      // unchecked.
      throw new UnforeseenException(ex);
    } finally {
      bos.close();
    }

    if (xl == null) {
      // simple: create and add it.
      xl = XLink.create(db);
      // The role "group-properties" is what getOverwritten, set and remove match on to find this
      // XLink.
      xl.setModeratorOnly(Boolean.FALSE);
      xl.setAccepted(Boolean.FALSE);
      xl.setAuthorOnly(Boolean.FALSE);
      xl.setContentRole("group-properties");
      com.mirirel.db.Content content = com.mirirel.db.Content.create(db);
      content.setData(new String(bos.toByteArray(), StandardCharsets.UTF_8));

      xl.addContents(content);
      xl = xl.insert(db);

      // add the locator
      LocatorRule.addXLinkToLocator(db, xl, loc);

      // Add the group
      GroupForXLink gfx = GroupForXLink.create(db);
      gfx.setGroup(grp);
      // The group link is added to the XLink before it is inserted.
      xl.addGroupsForXLink(gfx);
      gfx = gfx.insert(db);
    } else {
      // we have to replace the content.
      Iterator<com.mirirel.db.Content> contents = xl.getContents();
      // Only the first content is replaced; any others remain and are still loaded by
      // getOverwritten after it.
      if (contents.hasNext()) {
        // first one we find
        com.mirirel.db.Content content = contents.next();
        content.setData(new String(bos.toByteArray(), StandardCharsets.UTF_8));
      } else {
        // if not, first one
        com.mirirel.db.Content content = com.mirirel.db.Content.create(db);
        content.setData(new String(bos.toByteArray(), StandardCharsets.UTF_8));
        xl.addContents(content);
      }

      // The group link is added only when it is missing, so repeated saves do not duplicate it.
      boolean alreadythere = xl.getGroupsForXLink(Predicates.predicateGroupsForXLinkByGroups(db,
          Collections.singleton(grp.getName()))).hasNext();
      if (!alreadythere) {
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(grp);
        xl.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
      }
    }
    // Setting 'v' makes getOverwritten look up the stored properties of this group.
    grp.setFlags(RuleUtils.addFlag(grp.getFlags(), 'v'));
  }

  /**
   * Removes the xlink corresponding to the properties of a group.
   * @param db - the database
   * @param grp - the group
   */
  public static void remove(Database db, Group grp)  {
    LocatorForXLink lxl = null;
    if (grp.getDefaultLocator() == null)
      return;

    Iterator<LocatorForXLink> xlfls = grp.getDefaultLocator()
        .getXLinksForLocator(Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[] { "group-properties" }));
    // Only the first matching XLink is detached.
    for (; lxl == null && xlfls.hasNext();)
      lxl = xlfls.next();

    if (lxl == null) {
      return;
    }

    grp.getDefaultLocator().removeXLinksForLocator(lxl);
    // Clearing 'v' makes getOverwritten skip the lookup for this group from now on.
    grp.setFlags(RuleUtils.removeFlag(grp.getFlags(), 'v'));
    clearCache(grp);
  }

  /**
   * Clear the cache.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  /**
   * Gets the group properties from the cache if it is available.
   * @param name - the group name
   * @return A properties object for that group or null if the group properties are not cached.
   */
  private static Properties tryCache(String name) {
    // ConcurrentHashMap rejects null keys, so a null name is treated as a miss.
    if (name == null) {
      return null;
    }
    return CACHE.get(name);
  }

  /**
   * Clears the cache for props of group tree
   * @param group - the group, for a project all groups of the project are cleared too
   */
  private static void clearCache(Group group) {
    String name = group.getName();
    // we have to get all groups sharing that name:
    CACHE.remove(name);
    // Every group below this one is cleared too; for "proj-a", the entry "proj-a-b" is removed.
    // The trailing '-' makes "proj" clear "proj-a" and "proj-a-b" but not "project2".
    String projectStart = name + '-';
    List<String> toremove = new ArrayList<>();
    for (String grpname : CACHE.keySet()) {
      if (grpname.startsWith(projectStart)) {
        toremove.add(grpname);
      }
    }
    for (String grpname : toremove) {
      CACHE.remove(grpname);
    }
  }

  /**
   * Returns the file linked to the group properties file.
   *
   * @param owner - the owner directory of the project.
   *
   * @return The file or null if not available.
   */
  public static File getProjectPropertiesFile(String owner) {
    // the file in the custom directory:
    String ownerDir = owner == null ? TemplateConstants.get("customFolder") : owner;
    // For owner "demo", the path is <context>/WEB-INF/template/demo/config/project.properties.
    File f = null;
    if (ownerDir != null) {
      final String path = "WEB-INF" + File.separator + "template" + File.separator + ownerDir + File.separator + "config"
          + File.separator + "project.properties";
      f = new File(Settings.getContextPath(), path);
      // A missing path, or one that is a directory, returns null; callers then keep their defaults
      // only.
      if (!f.exists() || !f.isFile()) {
        f = null;
      }
    }
    return f;
  }

}
