package com.mirirel.rule;

import com.mirirel.FoundationException;
import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.commons.net.URLs;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.GetCollectionException;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.GroupURIForGroup;
import com.mirirel.db.Host;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.web.UserDetails;
import com.mirirel.web.WebTransaction;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages all data related access rules for group URIs.
 * 
 * @see com.mirirel.db.GroupURI
 */
public final class GroupURIRule {

  /**
   * The logger for Group URI Rules.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupURIRule.class);

  /**
   * Utility class has no public constructor.
   */
  private GroupURIRule() {
  }

  /**
   * Null-proof removing of a trailing '%', then a trailing '*', then a trailing '/'.
   * 
   * @param path a path possibly ending with '%', '*' or '/'
   * 
   * @return The path
   */
  public static String truncatePath(String path) {
    if (path != null) {
      if (path.endsWith("%")) {
        path = path.substring(0, path.length() - 1);
      }
      if (path.endsWith("*")) {
        path = path.substring(0, path.length() - 1);
      }
      if (path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }
    }
    return path;
  }

  /**
   * Retrieves a GroupURI for the given URL.
   *
   * @param db  db
   * @param url The url.
   *
   * @return The corresponding URI.
   * @throws DatabaseException if the database failed
   */
  @Deprecated
  public static GroupURI getGroupURIByURL(Database db, URL url) throws DatabaseException {

    // Extract all the parameters
    int url_port = (url.getPort() == -1)? URIRule.getDefaultPort(url.getProtocol()) : url.getPort();
    String url_host = url.getHost();
    // Aliases resolve to their host name after lower-casing and removing trailing dots.
    url_host = HostRule.resolveAlias(db, url_host);
    Host host = DatabaseQuery.getHostByName(db, url_host);
    String path = url.getFile();
    if (path == null || path.isEmpty()) {
      path = "/";
    }

    // Query the database
    GroupURI guri = null;
    if (host != null) {
      guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, url.getProtocol(), url_host, url_port, path);
    } else {
      // For an unknown host, the host name becomes part of the path with a null host. Host h and
      // path /x are looked up as "h/x".
      guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, url.getProtocol(), null, url_port, url_host+ path);
    }
    return guri;
  }

  /**
   * Tests if the specified URI is found in the group URIs cached in the user's session.
   *
   * <p>This method uses the session's attribute <code>cachedGroupURIs</code>.
   *
   * @param session   The current session.
   * @param uri_string The URI string.
   *
   * @return <code>true</code> if the URI can be accessed;
   *         <code>false</code> otherwise.
   */
  public static boolean getCachedAccess(HttpSession session, String uri_string) {
    if (session == null) {
      return false;
    }
    boolean res = false;
    try {
      WebTransaction wtr = new WebTransaction(session, "Login", false);
      Collection<GroupURIData> guris = (Collection<GroupURIData>)wtr.get("cachedGroupURIs");
      if (guris != null) {
        Iterator<GroupURIData> gurii = guris.iterator();
        URL url = new URL(uri_string);
        // A URL with no explicit port is compared using the default port of its scheme.
        Integer url_port = (url.getPort() == -1)? Integer.valueOf(URIRule.getDefaultPort(url.getProtocol())) : Integer.valueOf(url.getPort());
        // Loop through the list
        while (gurii.hasNext()) {
          GroupURIData gurid = gurii.next();
          // Scheme, port and host have to be identical
          if (url.getProtocol().equals(gurid.getScheme()) && url_port.equals(gurid.getPort()) && url.getHost().equals(gurid.getHostName())) {
            // Both sides are lower-cased, so paths compare case-insensitively. URL.getFile
            // includes any query string, and that string takes part in the comparison.
            String path = gurid.getPath().toLowerCase();
            String upath = url.getFile().toLowerCase();
            // Test if partial path is equal
            if (path.endsWith("/*")) {
              if ((upath.length() >= path.length()-1 && path.substring(0, path.length()-1).equals(upath.substring(0, path.length()-1))) || path.substring(0, path.length()-2).equals(upath)) {
                res = true;
                break;
              }
            // Test local directory
            } else if (path.endsWith("/")) {
              // A "/" entry matches only direct children and the folder itself: "/docs/" matches
              // "/docs", "/docs/" and "/docs/a.html", but not "/docs/a/b.html".
              if ((upath.length() >= path.length() && path.equals(upath.substring(0, path.length())) && upath.indexOf('/', path.length()) == -1) || path.substring(0, path.length()-1).equals(upath)) {
                res = true;
                break;
              }
            // Test exact path
            } else if (path.equals(upath)) {
              res = true;
              break;
            }
          }
        }
      }
    } catch (MalformedURLException ex) {
      // A malformed URI string is logged and treated as no access.
      LOGGER.warn("Unable to retrieve cached group URI", ex);
    }
    return res;
  }

  /**
   * Returns a string representation of a Group URI
   * 
   */
  public static String getURIString(GroupURI guri) {
    Host host = guri.getHost();
    // A group URI without a host is rendered with an empty host name.
    return URLs.asString(guri.getScheme(), host != null? host.getName() : "", guri.getPort(), guri.getPath());
  }

  /**
   * Add the corresponding grouped URI's to a group along with details of whether they
   * are editable, etc.
   *
   * @param group      The Group value object.
   * @param guri        The Group URI to add.
   * @param editable   <code>true</code> if the group can edit; <code>false</code> otherwise.
   * @param db         The current database connection.
   *
   * @throws DatabaseException If anything was to fail with the database.
   */
  public static GroupURIForGroup addGroupURIToGroup(Group group, GroupURI guri, boolean editable, Database db) throws DatabaseException {
    // DB: add group URI details to a group
    GroupURIForGroup gfg = GroupURIForGroup.create(db);
    // Set all group URI details
    gfg.setGroup(group);
    gfg.setGroupURI(guri);
    gfg.setEditURIs(editable);
    // Update database
    group.addGroupURIs(gfg);
    // The link is recorded on both the group and the group URI before its row is inserted.
    guri.addGroups(gfg);
    gfg.insert(db);
    return gfg;
  }

  /**
   * Adds a group URI for the specified URL.
   *
   * <p>If the URI exists already in the database, it is reused and no new URI is created.
   *
   * @param db               The current database connection.
   * @param pub               The group whose public access is to be updated.
   * @param grp               The group.
   * @param scheme_new        The new scheme.
   * @param host_new          The new host name.
   * @param port_new          The new port.
   * @param path_new          The new path and file name.
   * @param isPublic          <code>true</code> if the folder is to be public; <code>false</code> otherwise.
   * @param editable          <code>true</code> if the group can edit; <code>false</code> otherwise.
   *
   * @return The group URI.
   *
   * @throws DatabaseException If anything was to fail with the database.
   */
  public static GroupURI addGroupURIForSchemeHostPortPath(Database db, Group pub,
    Collection<GroupURI> pub_guri, Group grp, Collection<GroupURI> grp_uric, String scheme_new,
    String host_new, Integer port_new, String path_new, boolean isPublic, boolean editable)
    throws DatabaseException {

    // Get the group URI
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme_new, host_new, port_new, path_new);
    if (guri != null) {
      // Add group URI to group if required
      if (!grp_uric.contains(guri)) {
        // grp_uric is the caller's view of grp's group URIs. The check avoids linking the same
        // group twice.
        addGroupURIToGroup(grp, guri, editable, db);
      }
    } else {
      // Add group URI to group (otherwise)
      guri = GroupURI.create(db);
      guri.setScheme(scheme_new);
      Host host = DatabaseQuery.getHostByName(db, host_new);
      guri.setHost(host);
      guri.setPath(path_new);
      guri.setPort(port_new);
      // Add URIs that belong to this group URI
      updateURIs(db, guri);
      // The object returned by insert is used from here on, not the one built above.
      guri = guri.insert(db);
      addGroupURIToGroup(grp, guri, editable, db);
    }

    // Check for public folder
    if (isPublic && !pub_guri.contains(guri)) {
      // Add group URI to public group
      addGroupURIToGroup(pub, guri, editable, db);
    } else if (!isPublic && pub_guri.contains(guri)) {
      // Remove group URI from public group
      pub.removeGroupURIs(guri);
    }
    return guri;
  }

  /**
   * Returns <code>true</code> if the specified group has the specified Group URI.
   *
   * @param guri  The group URI.
   * @param group The group name.
   *
   * @return <code>true</code> if the specified group has access to the file (thru a Group URI);
   *         <code>false</code> otherwise.
   *
   * @throws DatabaseException If any database problem was to occur
   */
  public static boolean belongsToGroup(GroupURI guri, String group) throws DatabaseException {
    boolean res = false;
    Iterator<Group> grpi = guri.getGroups();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // The name comparison is case-sensitive, and the group must not be null.
      if (group.equals(grp.getName())) {
        res = true;
        break;
      }
    }
    return res;
  }

  /**
   * Removes a groupURI and all associated uris.
   *
   * @param guri    The Group URI value object.
   * @param db      The current database connection.
   *
   * @throws FoundationException if the deletion was to fail.
   */
  public static void deleteGroupURI(GroupURI guri, Database db) throws FoundationException {
    if (guri == null) return;
    // A "/%" path covers a whole directory. Its URIs are kept, and only the directory is removed,
    // and only when it is empty.
    if (!guri.getPath().endsWith("/%")) {
      // Remove all URIs
      Collection<URI> uris = DatabaseQuery.getURIsByGroupURI(db, guri);
      Date del_date = new Date();
      for (URI suburi : uris) {

        // update last modified time of all external files that refer to the file being removed
        Collection<URI> xuris = DatabaseQuery.getURIsByURIXRefsAllGroups(db, suburi);
        for (URI xuri: xuris) {
          // URIs in the deletion set are skipped because they are deleted as well. All other
          // referrers get the same deletion date.
          if (!uris.contains(xuri)) xuri.setLastModified(del_date);
        }
        URIRule.deleteURI(db, suburi);
      }
      // Remove folder.
      if (!URIRule.isExternal(guri) && guri.getPath().endsWith("/*")) {
        URIRule.deleteDirectory(truncatePath(guri.getPath()));
      }
    } else {
      String real_path = URIRule.getRealPath(Settings.getContextPath(), GroupURIRule.truncatePath(guri.getPath()));
      File dir = new File(real_path);
      // File.list returns null when the path is not a readable directory, so that case is left
      // untouched.
      if (dir.isDirectory() && dir.list() != null && dir.list().length == 0) {
        dir.delete();
      }
    }
    // Remove GroupURI references.
    for (Group group : guri.getGroupsCol()) {
      group.removeGroupURIs(guri);
      guri.removeGroups(group);
    }
    // Remove GroupURI
    guri.delete(db);
  }

  /**
   * Adds the new URIs that are contained in the new GroupURI and remove the old ones
   * that aren't.
   *
   * @param db        The current database connection.
   * @param guri       The Group URI value object.
   *
   * @throws DatabaseException If anything was to fail with the database.
   */
  public static void updateURIs(Database db, GroupURI guri) throws DatabaseException {
    // Add new individual URIs and remove outdated ones.
    Collection<URI> cur_uri = DatabaseQuery.getURIsByGroupURI(db, guri);
    Collection<URI> new_uri = null;
    String path = guri.getPath();
    if (path.endsWith("/*")) {
      // Complete folder
      new_uri = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path.substring(0, path.length()-1));
      new_uri.addAll(DatabaseQuery.getURIsBySchemeHostPortPathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path.substring(0, path.length()-2)));
    } else if (path.endsWith("/")) {
      // Local folder.
      new_uri = DatabaseQuery.getURIsBySchemeHostPortDirectoryMediaDocumentType(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path, null, null);
      new_uri.addAll(DatabaseQuery.getURIsBySchemeHostPortPathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path.substring(0, path.length()-1)));
    } else {
      // Single file.
      new_uri = DatabaseQuery.getURIsBySchemeHostPortPathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);
    }
    // Remove URIs that have changed.
    Iterator<URI> icur_uri = cur_uri.iterator();
    // Existing links are removed before new ones are added. Both steps compare against the cur_uri
    // read at the start.
    while (icur_uri.hasNext()) {
      URI uri = icur_uri.next();
      if (!new_uri.contains(uri)) {
        uri.removeGroupURIs(guri);
      }
    }
    // Add URIs that didn't exist before.
    Iterator<URI> inew_uri = new_uri.iterator();
    while (inew_uri.hasNext()) {
      URI uri = inew_uri.next();
      if (!cur_uri.contains(uri)) {
        uri.addGroupURIs(guri);
      }
    }
  }

  /**
   * Returns the default Group URI for a Group
   *
   * @param grp The group.
   *
   * @return The group URI for the group.
   * @throws GetCollectionException
   */
  public static GroupURI getDefaultGroupURI(Group grp) throws GetCollectionException {
    if (grp == null) return null;
    // Get default group URI (full site or individual project).
    GroupURI def_guri = null;
    String def_path = TemplateConstants.get("sitePrefix") + '/' + grp.getName().replace('-', '/') + "/*";
    String def_proj_path = TemplateConstants.get("sitePrefix") + '/' + grp.getName().replace('-', '/') + "/%";
    Iterator<GroupURI> gurii = grp.getGroupURIs();
    while (gurii.hasNext()) {
      GroupURI guri = gurii.next();
      if ((def_path.equals(guri.getPath()) || def_proj_path.equals(guri.getPath())) && !URIRule.isExternal(guri)) {
        def_guri = guri;
        break;
      }
    }
    return def_guri;
  }

  /**
   * Tests whether the Group URI is the default Group URI of the Group
   *
   * @param guri The Group URI
   * @param group The group.
   *
   * @return true if the group URI is the default.
   */
  public static boolean isDefaultGroupURI(GroupURI guri, Group group) {
    // Default group URI path (full site).
    String def_path = TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-', '/') + "/*";
    if (def_path.equals(guri.getPath()) && !URIRule.isExternal(guri)) {
      return true;
    }
    return false;
  }

  /**
   * Tests whether the Group URI is the general Group URI of the Group
   *
   */
  public static boolean isGeneralGroupURI(GroupURI guri, Group group) {
    // The group id is used, not the name. For id 42 the path is servletPrefix +
    // "/com.obvavik.general/42".
    String gen_path = TemplateConstants.get("servletPrefix") + "/com.obvavik.general/" + group.getId();
    if (gen_path.equals(guri.getPath()) && !URIRule.isExternal(guri)) {
      return true;
    }
    return false;
  }

  /**
   * Gets the "default" group for this GroupURI.
   *
   * We take the GroupURIs matching this GroupURI, and among the groups for which the GroupURI
   * is a default GroupURI, the group with the longest name is picked.
   *
   * @param db The current database connection.
   * @param guri The GroupURI.
   * @return The default group or <code>null</code> if none was found.
   */
  public static Group getDefaultGroup(Database db, GroupURI guri) {

    if (guri == null || URIRule.isExternal(guri)) return null;

    Collection<GroupURI> guris;
    try {
      guris = URIRule.matchGroupURIs(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), truncatePath(guri.getPath()));
    } catch (DatabaseException e) {
      // A database failure gives the same null result as finding no group.
      LOGGER.error("Unable to match group URIs for the default group", e);
      return null;
    }

    Group found = null;
    // Need to work out which group to return
    // idea => take the groups whose default GroupURI matches, if there are more then the one with the longest group name
    for (GroupURI gu: guris) {
      for (Group g : gu.getGroupsCol()) {
        if (isDefaultGroupURI(gu, g)) {
          // The strict comparison keeps the first group on ties. Because '-' maps to '/', a longer
          // name usually means a deeper folder, so "dept-news" beats "dept".
          if (found == null || found.getName().length() < g.getName().length()) {
            found = g;
          }
        }
      }
    }
    return found;
  }

  /**
   * Add the sharing details for a GroupURI for a particular user by finding the file that corresponds to those
   * details.
   *
   * @param guriid       GroupURI of the file
   * @param userdetails The user details.
   * @param db          The current database connection.
   * @param xml         The XML writer.
   *
   * @throws IOException If an error occurs while writing the XML.
   */
  public static void addSharingDetails(Long guriid, UserDetails userdetails, Database db, XMLWriter xml)
    throws IOException {
    URI uri;
    try {
      // Obtain the GroupURI and corresponding URI
      GroupURI guri = DatabaseQuery.getGroupURIById(db, guriid);
      uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), GroupURIRule.truncatePath(guri.getPath()));
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load GroupURI and/or its corresponding URI with ID {}", guriid, ex);
      return;
    }

    // Unlikely to happen
    if (uri == null) {
      LOGGER.error("Corresponding URI not found for GroupURI with ID {}", guriid);
      return;
    }

    URIRule.addSharingDetails(uri.getId(), userdetails, db, xml);
  }

  /**
   * Determine what is the default group to display the file in. We check if the group URI if the default
   * for an group the user belongs to. If not, we go through the list of groups to select the most relevant
   * one.
   *
   * @param db The current database connection.
   * @param guriId The GroupURI
   * @param userDetails The user details.
   *
   * @return The group to display that GroupURI in.
   */
  public static Group getGroupForGroupURI(Database db, Long guriId, UserDetails userDetails) throws DatabaseException {
    if (guriId == null) return null;
    // Determine what is the default group to display the file in
    Collection<String> disp_grps = userDetails.flags().keySet();
    GroupURI guri = DatabaseQuery.getGroupURIById(db, guriId);
    Collection<Group> grps = guri.getGroupsCol();
    Group def_grp = null;

    // The default group is returned straight away only if the user can display it. Otherwise it is
    // remembered as a fallback.
    for (Group group : grps) {
      if (isDefaultGroupURI(guri, group)) {
        def_grp = group;
        // Send default group to page if the file belongs to the default group
        if (disp_grps.contains(def_grp.getName())) {
          return def_grp;
        }
      }
    }

    Iterator<Group> grpi = grps.iterator();
    Group grp = null;
    while (grpi.hasNext()) {
      Group temp_grp = grpi.next();
      // Public groups are never chosen in this pass.
      if (GroupRule.isPublicGroup(temp_grp.getName())) {
        continue;
      }

      // A non-public group the user can display wins at once and overrides any default group.
      if (disp_grps.contains(temp_grp.getName())) {
        // The user can view the file from a project group
        grp = temp_grp;
        def_grp = null;
        break;
      } else if (grp == null) {
        // The first time we see a group that is not a public group
        grp = temp_grp;
      } else {
        // The 'p' flag marks a project group. The first project group held is kept, and a later
        // one never replaces it.
        if (grp.getFlags() != null && grp.getFlags().indexOf('p') != -1) {
          // Already have a project group, keep it
          continue;
        } else if (temp_grp.getFlags() != null && temp_grp.getFlags().indexOf('p') != -1) {
          // We found a project group => Take that one in preference over 'user' groups.
          grp = temp_grp;
          def_grp = null;
        }
      }
    }

    // def_grp survives only if no later group was picked because the user can display it or
    // because it has the 'p' flag.
    return def_grp != null ? def_grp : grp;
  }

  /**
   * Checks a GroupURI for missing folder URIs, e.g. /images if the GroupURI is /images/*,
   * and creates them.
   *
   * @param guri The given GroupURI.
   * @param db The current database connection.
   * @return A list of folder URIs that have been created.
   *
   * @throws DatabaseException
   */
  public static Collection<URI> checkForFolderURIs(GroupURI guri, Database db) throws DatabaseException {
    Collection<URI> created = new ArrayList<>();
    // We don't need individual URI's for whole directories.
    if (guri.getPath().endsWith("/%")) return created;
    // We don't need individual URI's for external GroupURIs.
    if (URIRule.isExternal(guri)) return created;
    // Create the folder URI for this GroupURI if missing.
    String path = truncatePath(guri.getPath());
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);
    // A folder URI is created only when the directory exists or can be made. Existence is checked
    // again after mkdirs, which may fail silently.
    if (uri == null) {
      // create the folder for this directory if necessary
      String realpath = URIRule.getRealPath(Settings.getContextPath(), path);
      File directory = new File(realpath);
      if (!directory.exists()) {
        directory.mkdirs();
      }
      if (!directory.exists()) {
        LOGGER.error("Failed to create folder on the file system {}", path);
      } else {
        // Create Folder URI
        uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path, null, null, null, "folder", true);
        if (uri == null) {
          LOGGER.error("Failed to create folder URI {}", path);
        } else {
          created.add(uri);
        }
      }
    }
    // If GroupURI has trailing /* we need to check for sub paths that also have folder URIs.
    if (guri.getPath().endsWith("/*")) {
      // Find existing GroupURI's for which we should create a folder URI ...
      Collection<GroupURI> subguris = DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);
      for (GroupURI subguri : subguris) {
        // ... but not for the current GroupURI itself.
        if (subguri.getId().longValue() != guri.getId().longValue()) {
          created.addAll(createFolderURIs(guri, subguri, db));
        }
      }
    }
    // Does any parent folder have a GroupURI?
    String guriPath = "";
    for (String folder : path.substring(1).split("/")) {
      guriPath += '/' + folder;
      // If this folder is not for the current GroupURI then check if it has a GroupURI
      if (!guriPath.equals(path)) {
        GroupURI ancestorGuri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), guriPath + "/*");
        if (ancestorGuri != null) {
          // Create all folder URIs under the ancestor's GroupURI down to the descendant GroupURI
          created.addAll(createFolderURIs(ancestorGuri, guri, db));
          break;
        }
      }
    }
    return created;
  }

  /**
   * Creates the missing folder URIs between an ancestor GroupURI and a descendant GroupURI,
   * e.g. with the ancestor /images/* and the descendant /images/brainy/%, a folder URI
   * is created for /images/brainy.
   *
   * @return a list of folder URIs that have been created.
   *
   * @see GroupURIRule#checkForFolderURIs(GroupURI, Database)
   */
  private static Collection<URI> createFolderURIs(GroupURI ancestor, GroupURI descendant, Database db) throws DatabaseException {
    String ancestorPath = truncatePath(ancestor.getPath());
    String descendantPath = truncatePath(descendant.getPath());
    Collection<URI> created = new ArrayList<>();
    // Make sure we don't mix /foobar and /foo
    if (descendantPath.startsWith(ancestorPath + '/')) {
      // Example with ancestor = '/foo', descendant = '/foo/bar/foobar' => between = 'bar/foobar'
      String between = descendantPath.substring(ancestorPath.length() + 1);
      String uriPath = ancestorPath;
      for (String folder : between.split("/")) {
        uriPath += '/' + folder;
        URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, ancestor.getScheme(), ancestor.getHost().getName(), ancestor.getPort(), uriPath);
        if (uri == null) {
          String realpath = URIRule.getRealPath(Settings.getContextPath(), uriPath);
          File directory = new File(realpath);
          // An existing directory is reused. Only the missing folder URI is created.
          if (!directory.exists()) {
            directory.mkdirs();
            if (!directory.exists()) {
              LOGGER.error("Failed to create folder on the file system {}", uriPath);
              // Deeper folders cannot be created once a parent folder fails, so the walk stops
              // here.
              break;
            }
          }
          // Create Folder URI
          uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, ancestor.getScheme(), ancestor.getHost().getName(), ancestor.getPort(), uriPath, null, null, null, "folder", true);
          if (uri == null) {
            LOGGER.error("Failed to create folder URI {}", uriPath);
          } else {
            created.add(uri);
          }
        }
      }
    }
    return created;
  }

}
