package com.mirirel.rule;

import com.mirirel.GroupProperties;
import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.commons.net.URLCoder;
import com.mirirel.customizable.Permissions;
import com.mirirel.customizable.URIFetcher;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForURI;
import com.mirirel.db.GroupURI;
import com.mirirel.db.GroupURIForGroup;
import com.mirirel.db.Host;
import com.mirirel.db.Locator;
import com.mirirel.db.LocatorForXLink;
import com.mirirel.db.Member;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.label.LabelUtils;
import com.mirirel.utils.RuleUtils;
import com.mirirel.web.UserDetails;
import com.mirirel.xml.GroupXMLPrinter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class should be purely for rules concerning the URI responsible for interacting with the database.
 */
public final class URIRule {

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(URIRule.class);

  /**
   * The default port number for HTTP: {@value}.
   */
  private static final int DEFAULT_HTTP_PORT = 80;

  /**
   * The default port number for HTTPS: {@value}.
   */
  private static final int DEFAULT_HTTPS_PORT = 443;

  /**
   * Forward slash.
   */
  public static final String SLASH = "/";

  /**
   * Instances of URIRule cannot be created.
   */
  private URIRule() {
  }

  /**
   * Returns <code>true</code> if the specified URI belongs to the specified group, <code>false</code> otherwise.
   *
   * <p>This method takes the id of a URI.
   */
  public static boolean belongsToGroup(Database db, Long uri, String group) throws DatabaseException {
    Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri);
    for (Group g : groups) {
      if (group.equals(g.getName())) return true;
    }
    return false;
  }

  /**
   @deprecated
   */
  @Deprecated
  public static URI createURIForSchemeHostPortPath(Database db, Transaction tr, String scheme, String host, Integer port, String path) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, scheme, host, port, path, null, null, null, null, true);
  }

  public static URI createURIForSchemeHostPortPathType(Database db, Transaction tr, String scheme, String host, Integer port, String path, String type) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, scheme, host, port, path, null, null, null, type, true);
  }

  /**
   @deprecated
   */
  @Deprecated
  public static URI createURIForSchemeHostPortPathBehaviorDesc(Database db, Transaction tr, String scheme, String host, Integer port, String path, String title, String behavior, String description, Member author) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescLabels(db, tr, scheme, host, port, path, behavior, description, null, author);
  }

  public static URI createURIForSchemeHostPortPathBehaviorDescLabels(Database db, Transaction tr, String scheme, String host, Integer port, String path, String behavior, String description, String[] labels, Member author) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, tr, scheme, host, port, path, behavior, description, null, null, labels, true);
  }

  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleType(Database db, Transaction tr, String uriScheme, String uriHost, Integer uriPort, String uriPath, String behavior, String description, String userTitle, String type, boolean guriReq) throws DatabaseException {
    Collection<GroupURI> matches = URIRule.matchGroupURIs(db, uriScheme, uriHost, uriPort, uriPath);
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeGroupURIs(db, tr, uriScheme, uriHost, uriPort, uriPath, behavior, description, userTitle, type, guriReq, matches);
  }

  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(Database db, Transaction tr, String uriScheme, String uriHost, Integer uriPort, String uriPath, String behavior, String description, String userTitle, String type, String[] labels, boolean guriReq) throws DatabaseException {
    Collection<GroupURI> matches = URIRule.matchGroupURIs(db, uriScheme, uriHost, uriPort, uriPath);
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, tr, uriScheme, uriHost, uriPort, uriPath, behavior, description, userTitle, type, labels, guriReq, matches);
  }

  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeGroupURIs(Database db, Transaction tr, String uriScheme, String uriHost, Integer uriPort, String uriPath, String behavior, String description, String userTitle, String type, boolean guriReq, Collection<GroupURI> groupuris) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, tr, uriScheme, uriHost, uriPort, uriPath, behavior, description, userTitle, type, null, guriReq, groupuris);
  }

  /**
   * With guriReq true, a URI is created only if at least one GroupURI matches. Otherwise null is
   * returned and nothing is written. With guriReq false, the URI is created even without matches.
   * In both cases a missing host or an existing URI with the same scheme, host, port and path
   * raises DatabaseException.
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(Database db, Transaction tr, String uriScheme, String uriHost, Integer uriPort, String uriPath, String behavior, String description, String userTitle, String type, String[] labels, boolean guriReq, Collection<GroupURI> groupuris) throws DatabaseException {
    URI uri = null;
    Iterator<GroupURI> imatches = groupuris.iterator();
    if (imatches.hasNext() != false || !guriReq) {
      Host h = DatabaseQuery.getHostByName(db, uriHost);
      if (h == null) {
        throw new DatabaseException("Host does not exist: " + uriHost);
      }

      uri = DatabaseQuery.getURIBySchemeHostPortPath(db, uriScheme, h.getName(), uriPort, uriPath);
      if (uri != null) {
        throw new DatabaseException("URI already exist: " + uriPath);
      }

      uri = URI.create(db);
      uri.setScheme(uriScheme);
      uri.setPath(uriPath);
      uri.setHost(h);
      uri.setPort(uriPort);
      uri.setBehavior(behavior);
      uri.setType(type);
      // Everything after this line is applied to the object returned by insert, not to the one
      // built above.
      uri = uri.insert(db);

      if (userTitle != null && !userTitle.isEmpty()) {
        uri.setUserTitle(userTitle);
      }
      if (description != null && !description.isEmpty()) {
        uri.setDescription(description);
      }

      while (imatches.hasNext()) {
        GroupURI guri = imatches.next();
        uri.addGroupURIs(guri);
      }
      if ((labels != null) && (labels.length != 0)) {
        LabelUtils.setLabels(uri, labels);
      }
      // Without a transaction nothing is committed here, and the caller owns the commit.
      if (tr != null) tr.commitAndStart();
    }
    return uri;
  }

  public static URI createURIForSchemeHostPortPathUserTitle(Database db, Transaction tr, String uriScheme, String uriHost, Integer uriPort, String uriPath, String userTitle, boolean guriReq) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, uriScheme, uriHost, uriPort, uriPath, null, null, userTitle, null, guriReq);
  }

  public static URI createURIForURLDocidBehaviorDescUserTitleType(Database db, Transaction tr, URL url, String docid, String behavior, String description, String userTitle, String type) throws DatabaseException {
    return createURIForURLDocidBehaviorDescUserTitleType(db, tr, url, docid, behavior, description, userTitle, type, false);
  }

  /**
   * Unlike the scheme/host/port/path variant, an existing URI is returned as it is instead of
   * raising an error. A new URI is created only when the URL is external or some GroupURI matches,
   * otherwise the result is null. An unknown host is created on the fly, flagged with
   * externalHost.
   */
  public static URI createURIForURLDocidBehaviorDescUserTitleType(Database db, Transaction tr, URL url, String docid, String behavior, String description, String userTitle, String type, boolean externalHost) throws DatabaseException {
    if (url.getHost() == null || url.getHost().isEmpty()) throw new DatabaseException("URL host invalid: " + url);
    if (!URIRule.isValidDocumentID(docid)) throw new DatabaseException("Invalid characters in Document ID");

    int url_port = url.getPort() == -1 ? URIRule.getDefaultPort(url.getProtocol()) : url.getPort();

    // The host is lowercased and alias-resolved before lookup, so differently written or aliased
    // names map to one Host row.
    String url_host = url.getHost().toLowerCase();
    url_host = HostRule.resolveAlias(db, url_host);
    Host host = DatabaseQuery.getHostByName(db, url_host);
    if (host == null) {
      host = HostRule.createHost(db, url_host, externalHost);
    }

    String path = url.getFile();
    if (path == null || path.isEmpty()) {
      path = SLASH;
    }

    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, url.getProtocol(), url_host, url_port, path);
    if (uri == null) {
      boolean external = isExternal(url, db);

      Collection<GroupURI> matches = matchGroupURIs(db, url.getProtocol(), url_host, url_port, path);
      Iterator<GroupURI> imatches = matches.iterator();

      if (external == true || imatches.hasNext() == true) {
        uri = URI.create(db);
        uri.setScheme(url.getProtocol());
        uri.setBehavior(behavior);
        uri.setType(type);
        uri.setHost(host);
        uri.setPort(url_port);
        uri.setPath(path);
        uri = uri.insert(db);

        if (userTitle != null && !userTitle.isEmpty()) {
          uri.setUserTitle(userTitle);
        }
        if (docid != null && !docid.isEmpty()) {
          uri.setDocID(docid);
        }
        if (description != null && !description.isEmpty()) {
          uri.setDescription(description);
        }
        while (imatches.hasNext()) {
          GroupURI guri = imatches.next();
          uri.addGroupURIs(guri);
        }
        if (tr != null) tr.commitAndStart();
      }
    }
    return uri;
  }

  /**
   * Deletes the URI together with its locators and its XLink.
   */
  public static void deleteURI(Database db, URI uri) throws DatabaseException {

    // Locators are removed before the XLink and the URI, and the XLink is detached from the URI
    // before it is deleted.
    Iterator<Locator> loci = uri.getLocators();

    while (loci.hasNext()) {
      Locator loc = loci.next();
      LocatorRule.deleteLocator(db, uri, loc);
      loc = null;
    }

    XLink xl = uri.getXLink();
    if (xl != null) {
      uri.setXLink(null);
      XLinkRule.deleteXLink(db, xl);
      xl = null;
    }

    uri.delete(db);
  }

  public static void deleteExternalURI(Database db, URI uri) throws DatabaseException {

    // All GroupForURI rows for the URI are deleted before the URI itself goes through deleteURI.
    List<GroupForURI> gfus = DatabaseQuery.getGroupForURIs(db, uri.getId());

    for (GroupForURI gfu : gfus) {

      XLink xl = gfu.getXLink();
      if (xl != null) {
        gfu.setXLink(null);
        XLinkRule.deleteXLink(db, xl);
        xl = null;
      }

      gfu.delete(db);
    }

    deleteURI(db, uri);
  }

  public static void deleteDirectory(String uriPath) throws DatabaseException {
    // The deletion is recursive and stops at the first file that cannot be deleted, leaving the
    // rest in place. A path that is not a listable directory returns without error.
    String real_path = getRealPath(Settings.getContextPath(), uriPath);

    File dir = new File(real_path);

    String[] dir_list = dir.list();
    if (dir_list == null) return;
    for (String element : dir_list) {
      String file_path = real_path + File.separator + element;
      File file = new File(file_path);
      if (file.isDirectory()) {
        deleteDir(file);
      } else {
        if (!file.delete()) throw new DatabaseException("Could not delete " + file_path);
      }
    }

    if (!dir.delete()) throw new DatabaseException("Could not delete " + real_path);
  }

  /**
   * A plain file passed here is ignored. Only directories are emptied and removed.
   */
  private static void deleteDir(File dir) throws DatabaseException {
    if (!dir.isDirectory()) return;
    String[] listing = dir.list();
    if (listing == null) throw new DatabaseException("Directory does not exist " + dir.getPath());
    for (String name : listing) {
      String file_path = dir.getPath() + File.separator + name;
      File file = new File(file_path);
      if (file.isDirectory()) {
        deleteDir(file);
      } else {
        if (!file.delete()) throw new DatabaseException("Could not delete " + file_path);
      }
    }
    if (!dir.delete()) throw new DatabaseException("Could not delete " + dir.getPath());
  }

  /**
   * @deprecated
   */
  @Deprecated
  public static boolean fileExists(ServletConfig conf, URI uri) {
    String real_path = getRealPath(Settings.getContextPath(), uri.getPath());

    File f = new File(real_path);
    return f.exists();
  }

  /**
   * @deprecated
   */
  @Deprecated
  public static boolean fileExists(ServletConfig conf, String path) {
    String real_path = getRealPath(Settings.getContextPath(), path);

    File f = new File(real_path);
    return f.exists();
  }

  /**
   * Try to get the URI using the properties provided.
   *
   * <ol>
   *   <li>If <var>uri_id</var> is not null, it will be returned as URI.</li>
   *   <li>Else if <var>reply_to_id</var> or <var>xlink_id</var> is not null, it will be used to get the URI.</li>
   * </ol>
   *
   * <p>Note that if an invalid id is provided, a DatabaseException will be thrown.
   *
   * @param uri_id   the ID of a URI (preferred over the xlink_id).
   * @param xlink_id the ID of an XLink.
   * @throws DatabaseException if unable to get a URI
   */
  public static URI getContainingURI(Database db, Long uri_id, Long reply_to_id, Long xlink_id) throws DatabaseException {
    // uri_id takes priority. Otherwise reply_to_id, when set, replaces xlink_id, and the URI comes
    // from that XLink's locator. An id that finds nothing raises DatabaseException.
    URI uri = null;
    XLink xl = null;

    if (uri_id != null) {
      uri = DatabaseQuery.getURIById(db, uri_id);
      if (uri == null) throw new DatabaseException("URIRule: URIId not found: " + uri_id);
    } else {
      if (reply_to_id != null) xlink_id = reply_to_id;
      xl = DatabaseQuery.getXLinkById(db, xlink_id);
      if (xl == null) throw new DatabaseException("URIRule: XLinkId not found: " + xlink_id);
      Locator loc = LocatorRule.getLocatorByXLink(db, xl);
      uri = loc.getURI();
    }

    return uri;
  }

  /**
   * Guess the content type of the URI.
   */
  public static String getContentType(URI uri) {
    // The stored type wins. Otherwise the lowercased text after the last dot of the last segment
    // is the key into the "mime" settings, with "application/octet-stream" as the fallback.
    // Example: "/a/Report.PDF" looks up "pdf".
    if (uri == null) return null;

    String type = uri.getType();
    if (type == null) {

      String path = uri.getPath();
      int i = path.lastIndexOf('/');
      String filename = path.substring(i + 1);
      String ext = "";

      i = filename.lastIndexOf('.');
      if (i != -1) {
        ext = filename.substring(i + 1).toLowerCase();
      }
      type = Settings.get("mime", ext, "application/octet-stream");
    }

    return type;
  }

  /**
   * Return the port that the protocol is using by default.
   */
  public static int getDefaultPort(String protocol) {
    // The match is case-insensitive. Every scheme other than https, including ftp or mailto, maps
    // to 80.
    if ("https".equalsIgnoreCase(protocol)) {
      return DEFAULT_HTTPS_PORT;
    } else {
      return DEFAULT_HTTP_PORT;
    }
  }

  /**
   * Public groups are skipped. The first group whose default GroupURI is linked to the URI wins,
   * and otherwise the last non-public group is returned. The result is null when there is no group
   * or every group is public.
   */
  public static Group getGroupForURI(Database db, Long id) throws DatabaseException {
    if (id == null) return null;
    URI uri = DatabaseQuery.getURIById(db, id);
    Collection<GroupURI> guris = uri.getGroupURIsCol();

    // The uri_group variable is returned if there is no "default" group
    Collection<Group> grps = DatabaseQuery.getGroupsByURIIdCol(db, id);

    Iterator<Group> grpi = grps.iterator();
    Group uri_group = null;

    while (grpi.hasNext()) {
      Group grp = grpi.next();
      if (GroupRule.isPublicGroup(grp.getName())) continue;
      if (guris.contains(GroupURIRule.getDefaultGroupURI(grp))) {
        // There is a default GroupURI for the group, return the group.
        return grp;
      }
      uri_group = grp;
    }

    return uri_group;
  }

  /**
   * Get the group for the URI with the root path (defined by siteprefix).
   */
  public static Group getDefaultGroupForURI(Database db, Long id) throws DatabaseException {
    if (id == null) return null;
    return getDefaultGroupForURI(DatabaseQuery.getURIById(db, id));
  }

  /**
   * Get the group for the URI with the root path (defined by siteprefix).
   */
  public static Group getDefaultGroupForURI(URI uri) {
    // Among the groups of default GroupURIs, the longest name wins. On equal length the first one
    // found is kept.
    if (uri == null) return null;
    Group found = null;

    Collection<GroupURI> guris = uri.getGroupURIsCol();
    for (GroupURI guri : guris) {
      for (Group grp : guri.getGroupsCol()) {
        if (GroupURIRule.isDefaultGroupURI(guri, grp)) {
          if (found == null || found.getName().length() < grp.getName().length()) {
            found = grp;
          }
        }
      }
    }
    return found;
  }

  /**
   * Gets the groups for this a URI taking only the groups the user is a member of into account.
   *
   * <p>If the user is a member of more than one group, a public group won't be
   * selected.  Otherwise, the first private group followed by the last non-private
   * group will be selected.
   */
  public static Group getGroupForURI(Database db, final Long uriId, Permissions perm) throws DatabaseException {
    return URIRule.getGroupForURI(db, uriId, perm.getUserDetails());
  }

  /**
   * Gets the groups for this a URI taking only the groups the user is a member of into account.
   *
   * <p>If the user is a member of more than one group, a public group won't be
   * selected.  Otherwise, the first private group followed by the last non-private
   * group will be selected.
   */
  public static Group getGroupForURI(Database db, final Long uriId, UserDetails userDetails) throws DatabaseException {
    // The resolution order is as follows. For external URIs, the first non-public GroupForURI
    // group the user can see wins. Next comes a default group the user belongs to. Then comes the
    // first non-public group the user belongs to. Failing that, the last default group found is
    // used, unless a 'p'-flagged group displaced a non-'p' pick in the scan below.
    if (uriId == null) return null;

    Collection<String> disp_grps = userDetails.flags().keySet();
    URI uri = DatabaseQuery.getURIById(db, uriId);

    // First try using external group_for_uri rows
    if (isExternal(uri)) {
      List<GroupForURI> gps = DatabaseQuery.getGroupForURIs(db, uri.getId(), disp_grps);
      if (gps != null && !gps.isEmpty()) {
        for (GroupForURI gp : gps) {
          if (!GroupRule.isPublicGroup(gp.getGroup().getName())) {
            return gp.getGroup();
          }
        }
      }
    }

    Collection<Group> grps = DatabaseQuery.getGroupsByURIIdCol(db, uriId);

    Group def_grp = null;
    for (Group group : grps) {
      if (URIRule.isDefaultGroup(uri, group)) {
        def_grp = group;
        if (disp_grps.contains(def_grp.getName())) return def_grp;
      }
    }

    Iterator<Group> grpi = grps.iterator();
    Group grp = null;

    // When the user belongs to none of the groups, the first non-public group is kept. It is
    // replaced only once, by a later 'p'-flagged group, and only when it has no 'p' flag itself.
    while (grpi.hasNext()) {
      Group temp_grp = grpi.next();
      if (GroupRule.isPublicGroup(temp_grp.getName()))continue;
      if (disp_grps.contains(temp_grp.getName())) {
        grp = temp_grp;
        def_grp = null;
        break;
      }
      if (grp == null) {
        grp = temp_grp;
        continue;
      }
      if (grp.getFlags() != null && grp.getFlags().indexOf('p') != -1) {
        continue;
      }
      if (temp_grp.getFlags() == null || temp_grp.getFlags().indexOf('p') == -1) {
        continue;
      }
      grp = temp_grp;
      def_grp = null;
    }

    return def_grp != null ? def_grp : grp;
  }

  public static String getRealPath(String path) {
    return getRealPath(Settings.getContextPath(), path);
  }

  /**
   * This method retrieves the behavior metadata from the specified URI.
   *
   * @param uri The URI to access the behavior attribute of the file.
   *
   * @return The metadata as a <code>String</code> array of three elements, or <code>null</code>.
   */
  public static String[] getBehavior(URI uri) {
    // A valid behavior has exactly three dash-separated parts, such as "a-b-c". Any other count is
    // logged and treated as no behavior.
    String behavior = uri == null? null : uri.getBehavior();
    if (behavior != null) {
      String[] beh = RuleUtils.delimitedEmptyToArray(behavior, "-", null);
      if (beh.length == 3) return beh;
      LOGGER.warn("Behavior invalid: {}", behavior);
    }
    return null;
  }

  /**
   * Retrieves the style format from the behavior attribute of the specified URI.
   *
   * @param uri The URI to access the behavior attribute of the file.
   *
   * @return The style format, or <code>null</code>.
   */
  public static String getStyleFormat(URI uri) {
    String[] behavior = URIRule.getBehavior(uri);
    if (behavior != null && behavior.length >= 1) return behavior[0];
    return null;
  }

  /**
   * Retrieves the style configuration from the behavior attribute of the specified URI.
   *
   * @param uri The URI to access the behavior attribute of the file.
   *
   * @return The style configuration, or <code>null</code>.
   */
  public static String getStyleConfig(URI uri) {
    String[] behavior = URIRule.getBehavior(uri);
    if (behavior != null && behavior.length >= 2) return behavior[1];
    return null;
  }

  /**
   * Retrieves the style CSS from the behavior attribute of the specified URI.
   *
   * @param uri The URI to access the behavior attribute of the file.
   *
   * @return The style CSS, or <code>null</code>.
   */
  @Deprecated
  public static String getStyleCSS(URI uri) {
    String[] behavior = URIRule.getBehavior(uri);
    if (behavior != null && behavior.length >= 3) return behavior[2];
    return null;
  }

  /**
   * Convert the URI path to a platform-specific file path.
   *
   * <p>The uriPath parameter is URL decoded before it is converted.
   *
   * @param context_path the URI path of the context
   * @param uriPath      the URI path of the file
   * @return the path to the file
   */
  public static String getRealPath(String context_path, String uriPath) {
    // The path is decoded before the containment check so that an encoded ".." segment is caught
    // too. The first sitePrefix-length characters are then dropped without comparing them, so
    // uriPath is expected to start with the site prefix. A shorter path makes substring throw
    // StringIndexOutOfBoundsException.
    uriPath = URLCoder.decode(uriPath);
    // Remove the site prefix
    uriPath = uriPath.substring(TemplateConstants.get("sitePrefix").length());

    // Remove the trailing separator of the context path
    String real_path = context_path;
    if (real_path.endsWith(File.separator)) real_path = real_path.substring(0, real_path.length() - File.separator.length());

    // Paths under these three folders resolve against the context path. Every other path resolves
    // against the document path. The prefix test is case-insensitive, but the original case is
    // kept when the path is appended.
    if (uriPath.toLowerCase().startsWith("/mirirel/") || uriPath.toLowerCase().startsWith("/woconfig/") || uriPath.toLowerCase().startsWith("/web-inf/")) {
      // No action necessary, we want to keep the context path.
      if (!isContainedPath(uriPath, 1)) throw new IllegalArgumentException("Invalid path: " + uriPath);
    } else {
      real_path = Settings.getDocumentPath();
      // With minDepth 0, the path may move around freely but never climb above the document root,
      // so "/a/../../x" is rejected.
      if (!isContainedPath(uriPath, 0)) throw new IllegalArgumentException("Invalid path: " + uriPath);
    }

    // Add the URI path
    real_path += uriPath.replace('/', File.separatorChar);

    return real_path;
  }

  /**
   * Indicates whether the path never goes above the specified folder depth.
   *
   * @param path     the decoded path
   * @param minDepth the lowest folder depth the path may reach once past its first segments
   * @return <code>true</code> if the path never goes above that depth
   */
  private static boolean isContainedPath(String path, int minDepth) {
    // Depth counts real segments, and "" and "." are skipped. Both '/' and '\' split segments, so
    // a backslash cannot hide a "..". Once the path has reached minDepth, it may not drop back
    // below it. Example with minDepth 1: "/a/b/../c" passes with depths 1, 2, 1, 2, while
    // "/a/../b" fails when the depth falls to 0.
    int depth = 0;
    int reached = 0;
    for (String segment : path.split("[/\\\\]")) {
      if (segment.isEmpty() || ".".equals(segment)) continue;
      if ("..".equals(segment)) {
        depth--;
        if (depth < 0 || (reached >= minDepth && depth < minDepth)) return false;
      } else {
        depth++;
        if (depth > reached) reached = depth;
      }
    }
    return true;
  }

  /**
   * A root is kept when it is not archived and belongs to group_name. Replies are looked up under
   * every "Documentation-Release" root, even one that was not kept, and only replies with that
   * same role are added.
   */
  public static List<XLink> getReleasesForURI(Database db, URI uri, String group_name) throws QueryFailedException {
    XLink xl;
    Collection<String> grps = new ArrayList<>();
    grps.add(group_name);
    List<XLink> releases = new ArrayList<>();
    List<XLink> root_releases = DatabaseQuery.getXLinksByURIRootReleaseAllGroups(db, uri);
    Iterator<XLink> releasesi = root_releases.iterator();
    while (releasesi.hasNext()) {
      xl = releasesi.next();
      if (!XLinkRule.isArchived(xl) && GroupRule.getGroupNames(XLinkRule.getGroups(xl)).contains(group_name)) {
        releases.add(xl);
      }
      if ("Documentation-Release".equals(xl.getContentRole())) { // TODO use constant for Documentation-Release
        Collection<XLink> replies = DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, xl, grps, false, true);
        if (replies != null && !replies.isEmpty()) {
          for (XLink reply : replies) {
            if ("Documentation-Release".equals(reply.getContentRole())) {
              releases.add(reply);
            }
          }
        }
      }
    }
    return releases;
  }

  /**
   * A root is kept when it is not archived, belongs to the group and has a status. Replies are
   * looked up for every root, and any reply with a status is added.
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri, String group_name) throws QueryFailedException {
    XLink xl;
    Collection<String> grps = new ArrayList<>();
    grps.add(group_name);
    List<XLink> workflows = new ArrayList<>();
    List<XLink> root_workflows = DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri);
    Iterator<XLink> workflowsi = root_workflows.iterator();
    while (workflowsi.hasNext()) {
      xl = workflowsi.next();
      if (!XLinkRule.isArchived(xl) && GroupRule.getGroupNames(XLinkRule.getGroups(xl)).contains(group_name) && xl.getStatus() != null) {
        workflows.add(xl);
      }
      Collection<XLink> replies = DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, xl, grps, false, false);
      if (replies != null) {
        for (XLink reply : replies) {
          if (reply.getStatus() != null) {
            workflows.add(reply);
          }
        }
      }
    }
    return workflows;
  }

  /**
   * Splits the filename and extension of a file.
   *
   * @param uri the URI of the file
   * @return a string array containing:
   *           index 0: Filename (without a trailing /)
   *           index 1: Filename extension (including the dot)
   */
  public static String[] getFilename(URI uri) {
    return getFilename(URLCoder.decode(uri.getPath()));
  }

/**
   * Splits the filename and extension of a file.
   *
   * @param path the URI path of the file
   * @return a string array containing:
   *           index 0: Filename (without a trailing /)
   *           index 1: Filename extension (including the dot)
   */
  public static String[] getFilename(String path) {
    // Example: "/d/report.v2.xml" gives {"report.v2", ".xml"}. A name without a dot gives {name,
    // ""}, and ".cfg" gives {"", ".cfg"}.
    String filename = path;
    String ext = "";

    int i = path.lastIndexOf('/');
    if (i != -1) filename = path.substring(i + 1);

    int j = filename.lastIndexOf('.');
    if (j != -1) {
      ext = filename.substring(j);
      filename = filename.substring(0, j);
    }

    return new String[] {filename, ext} ;
  }

  /**
   * Returns the filename of a file, including its extension.
   *
   * @param path the URI path of the file without encoding
   * @return Filename (without a trailing /)
   */
  public static String getFilenameAsString(String path) {
    int i = path.lastIndexOf('/');
    if (i == -1) return path;
    return path.substring(i + 1);
  }

  /**
   * Returns the URIFetcher for this input type.
   */
  public static URIFetcher getURIFetcher(HttpServletRequest req, HttpServletResponse res, URI uri) throws FactoryException {
    // External URIs have no fetcher and always raise FactoryException.
    String uri_string = getURIString(uri);
    if (isExternal(uri)) {
      // TODO: handle this situation
      throw new FactoryException("There is no fetcher for external URIs", null);
    } else {
      return new InternalURIFetcher(uri_string, req);
    }
  }

  /**
   * Returns the URI of the specified locator.
   *
   * @param loc the locator
   * @return the URI of the locator, null if the locator is null
   */
  public static URI getURIByLocator(Database db, Locator loc) {
    if (loc == null) {
      return null;
    }
    return loc.getURI();
  }

  public static URI getURIByXLink(XLink xlink) {
    if (xlink == null) {
      return null;
    }

    // The search starts at the thread root, not at the XLink passed in. The first locator whose
    // role is null or contains neither "link" nor "attachment" is used. If every role contains one
    // of them, the last locator is used.
    XLink thread_root = XLinkRule.getThreadRoot(xlink);
    Iterator<LocatorForXLink> loci = thread_root.getLocatorsForXLink();
    LocatorForXLink lfx = null;
    while (loci.hasNext()) {
      lfx = loci.next();
      String role = lfx.getRole();
      if (role == null || (role.indexOf("link") == -1 && role.indexOf("attachment") == -1)) {
        break;
      }
    }
    if (lfx == null) {
      return null;
    }
    Locator loc = lfx.getLocator();
    return loc.getURI();
  }

  /**
   * Get the URI from the database based on information from the
   * specified URL.
   *
   * <p>Requires a non-null URL otherwise it would produce a
   * <code>NullPointerException</code>.
   *
   * @param url the absolute URL to the file
   * @return the corresponding URI in the database, null if not found.
   * @throws DatabaseException If there was a problem connecting to
   * the database.
   */
  public static URI getURIByURL(Database db, URL url) throws DatabaseException {
    // Unlike creation, the host is not lowercased here.
    int url_port = url.getPort() == -1 ? getDefaultPort(url.getProtocol()) : url.getPort();

    String url_host = url.getHost();
    url_host = HostRule.resolveAlias(db, url_host);
    Host host = DatabaseQuery.getHostByName(db, url_host);

    String path = url.getFile();
    if (path == null || path.isEmpty()) {
      path = SLASH;
    }

    URI uri = null;
    // A URI on an unknown host is looked up with a null host and the host name prefixed to the
    // path. Example: host "h" with path "/x" is searched as path "h/x".
    if (host != null) {
      uri = DatabaseQuery.getURIBySchemeHostPortPath(db, url.getProtocol(), url_host, url_port, path);
    } else {
      uri = DatabaseQuery.getURIBySchemeHostPortPath(db, url.getProtocol(), null, url_port, url_host + path);
    }
    return uri;
  }

  /**
   * Return the absolute URI for this URI databasse object.
   *
   * @param uri the uri data object from the database
   * @return the URI as a URL string
   */
  public static String getURIString(URI uri) {
    Host host = uri.getHost();
    StringBuilder url = new StringBuilder();
    url.append(uri.getScheme()).append(':');
    if (!"mailto".equals(uri.getScheme())) {
      url.append("//");
    }
    if (host != null) {
      url.append(host.getName());
    }
    if (uri.getPort() != null && URIRule.getDefaultPort(uri.getScheme()) != uri.getPort()) {
      url.append(':').append(uri.getPort());
    }
    if (uri.getPath() != null) {
      url.append(uri.getPath());
    }
    return url.toString();
  }

  /**
   * Builds the URI string from the specified values.
   *
   * @param scheme the scheme
   * @param host
   * @param port
   * @param path
   * @return
   */
  public static String getURIString(String scheme, String host, Integer port, String path) {
    // Unlike the URI variant, the port is always written, even when it is the default. The path is
    // decoded and re-encoded so it comes out encoded once, and encoded slashes are turned back
    // into '/'.
    path = RuleUtils.removeJsessionid(path);
    path = URLCoder.encode(URLCoder.decode(path)).replaceAll("%2F", SLASH);
    return scheme + "://" + host + ":" + port + path;
  }

  /**
   * Returns a collection of <code>GroupURI</code> objects that match the specified URI.
   *
   * @param db
   * @param uriScheme
   * @param uriHost
   * @param uriPort
   * @param uriPath
   * @return
   * @throws DatabaseException
   */
  public static Collection<GroupURI> matchGroupURIs(Database db, String uriScheme, String uriHost, Integer uriPort, String uriPath) throws DatabaseException {
    Collection<GroupURI> matches = new ArrayList<>();
    uriPath = uriPath.toLowerCase();
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, uriPath);
    if (guri != null) matches.add(guri);

    guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, uriPath + '/');
    if (guri != null) matches.add(guri);

    guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, uriPath + "/*");
    if (guri != null) matches.add(guri);

    int i = uriPath.lastIndexOf('/');
    if (i != -1) {
      String subpath = uriPath.substring(0, i + 1);
      guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, subpath);
      if (guri != null) {
        matches.add(guri);
      }

      subpath += '*';
      while (subpath != null) {
        guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uriScheme, uriHost, uriPort, subpath);
        if (guri != null) {
          matches.add(guri);
        }
        i  = subpath.lastIndexOf('/', subpath.length() - 3);
        if (i != -1) {
          subpath = subpath.substring(0, i + 1) + '*';
        } else {
          subpath = null;
        }
      }
    }
    return matches;
  }

  /**
   * Returns true if url is external to this webcollab instance.
   */
  public static boolean isExternal(URL url, Database db) {
    // A null URL is not external. A host that cannot be resolved, including after a query failure,
    // counts as external. A known host is internal only when port, scheme and sitePrefix all match
    // the document settings.
    if (url == null)return false;
    String h = url.getHost();
    Host host;
    try {
      host = HostRule.resolveHost(db, h);
    } catch (QueryFailedException ex) {
      host = null;
    }
    if (host == null || host.isExternal()) {
      return true;
    }
    String scheme = url.getProtocol();
    // A missing port defaults to 443 for "https" and to 80 for anything else. The scheme
    // comparisons here are case-sensitive.
    String port = url.getPort() == -1 && "https".equals(scheme) ? "443" : url.getPort() == -1 ? "80" : Integer.valueOf(url.getPort()).toString();
    String webPort = String.valueOf(Settings.getDocumentPort());
    String webScheme = Settings.getDocumentScheme();
    String path = url.getFile();
    if (path == null || path.isEmpty()) {
      path = SLASH;
    }
    if (webPort.equals(port) &&
        webScheme.equals(scheme) &&
        path.startsWith(TemplateConstants.get("sitePrefix"))) {
      return false;
    }
    return true;
  }

  /**
   * Returns true if the host belonging to the GroupURI is external.
   *
   * <p>This is the case if the resource is managed on another server.
   */
  public static boolean isExternal(GroupURI guri) {
    // A null GroupURI is not external. A host flagged external always is. Otherwise port, scheme
    // and path prefix must all match the document settings for it to count as internal.
    if (guri == null)return false;
    Host h = guri.getHost();
    if (h != null && h.isExternal()) return true;

    int webPort = Settings.getDocumentPort();
    String webScheme = Settings.getDocumentScheme();

    if (webPort == guri.getPort() &&
        webScheme.equals(guri.getScheme()) &&
        guri.getPath().startsWith(TemplateConstants.get("sitePrefix"))) {
      return false;
    }
    return true;
  }

  /**
   * Returns true if the host belonging to the URI is external.
   *
   * <p>This is the case if the resource is managed on another server.
   */
  public static boolean isExternal(URI uri) {
    if (uri == null)return false;
    Host h = uri.getHost();
    if (h != null && h.isExternal()) return true;

    int webPort = Settings.getDocumentPort();
    String webScheme = Settings.getDocumentScheme();

    if (webPort == uri.getPort() &&
        webScheme.equals(uri.getScheme()) &&
        uri.getPath().startsWith(TemplateConstants.get("sitePrefix"))) {
      return false;
    }
    return true;
  }

  /**
   * Returns true if the URI is a folder from the outside
   */
  public static boolean isExternalFolder(URI uri, GroupForURI gfu) {
    if (uri == null) return false;
    // A folder flag on the GroupForURI overrides the URI's own folder flag.
    if (gfu != null && gfu.getFolder() != null) return gfu.getFolder();
    return uri.isFolder();
  }

  /**
   * Returns true if the URI is archived from the outside
   */
  public static boolean isExternalArchived(URI uri, GroupForURI gfu) {
    if (uri == null) return false;
    // The URI is archived if either the URI or its GroupForURI row is archived.
    if (uri.isArchived() || (gfu != null && gfu.isArchived())) return true;
    return false;
  }

  /**
   * Updates the <code>GroupURI</code>s associated with <code>uri</code> to
   * represent the current state of the system.
   *
   * @param db
   * @param uri  A unsaved <code>URI</code> that has had its <i>host</i>, <i>scheme</i>, <i>port</i> or <i>path</i> fields modified.
   * @throws DatabaseException
   */
  public static void updateGroupURIs(Database db, URI uri) throws DatabaseException {
    // Links that no longer match are removed first, then new matches are added, so links present
    // in both sets are left untouched.
    Collection<GroupURI> cur_guri = uri.getGroupURIsCol();
    Collection<GroupURI> new_guri = URIRule.matchGroupURIs(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath());

    Iterator<GroupURI> icur_guri = cur_guri.iterator();
    while (icur_guri.hasNext()) {
      GroupURI guri = icur_guri.next();
      if (!new_guri.contains(guri)) {
        uri.removeGroupURIs(guri);
      }
    }

    Iterator<GroupURI> inew_guri = new_guri.iterator();
    while (inew_guri.hasNext()) {
      GroupURI guri = inew_guri.next();
      if (!cur_guri.contains(guri)) uri.addGroupURIs(guri);
    }
  }

  /**
   * Creates folder URIs in the URI path if they do not exist up to a folder with a GroupURI.
   *
   * @return A List of the created URIs
   */
  public static List<URI> ensureFolderURIsExist(Database db, String scheme, String host, Integer port, String path) throws DatabaseException {
    Collection<GroupURI> guris = null;
    List<URI> created = new ArrayList<>();
    // The last segment is dropped first, so the file itself is never created. Example:
    // "/s/a/b/f.psml" visits "/s/a/b", "/s/a" and "/s", and stops when no '/' is left. The walk
    // also ends at the first folder that already exists.
    String newPath = path.replaceAll("/[^/]*$", "");
    do {
      String escapedPath = RuleUtils.replaceNonFolderCharsKeepSlashes(URLCoder.decode(newPath));
      String encodedPath = RuleUtils.URLEncodeFilepath(escapedPath);
      URI existing = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, encodedPath);
      if (existing != null) break;
      // A user title is set only when escaping changed the folder name, so the readable name is
      // kept.
      String usertitle = escapedPath.equals(newPath)? null : URIRule.getFilenameAsString(escapedPath);
      existing = createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, scheme, host, port, encodedPath, null, null, usertitle, "folder", true);
      if (existing != null) created.add(existing);

      boolean foundGURI = false;
      // Matches are computed once, from the deepest folder. Those matches include the wildcard
      // forms of every ancestor, so they serve the whole walk. The walk stops at the folder a
      // GroupURI points to.
      if (guris == null) guris = URIRule.matchGroupURIs(db, scheme, host, port, encodedPath);
      for (GroupURI guri : guris) {
        if (GroupURIRule.truncatePath(guri.getPath()).equals(encodedPath.toLowerCase())) {
          foundGURI = true;
          break;
        }
      }
      if (foundGURI) break;
      newPath = newPath.replaceAll("/[^/]*$", "");
    } while (newPath.indexOf('/') != -1);
    return created;
  }

  /**
   * Updates lastModified dates for any URI that links to the uri passed to this
   * method.
   *
   * @param uri  The URI that has been changed and may need to have its xrefs
   *             updated
   * @param date The date the URI has been modified
   */
  public static void updateLastModifedForXRefs(URI uri, Date date, Database db) throws QueryFailedException {
    Collection<URI> uris = DatabaseQuery.getURIsByURIXRefsAllGroups(db, uri);
    for (URI uri2 : uris) {
      uri2.setLastModified(date);
    }
  }

  /**
   * Normalize the query string by removing parameters that will not
   * make a difference to the result. Also orders the parameters in
   * alphabetical order, so the order does not make a difference
   * either.
   *
   * @param uriPath the URI path (decoded) without query string
   * @param querystring the query string without encoding
   * @return the URI path and query string (decoded)
   */
  public static String normalizeQueryString(String uriPath, String querystring) {
    // Parameters are sorted as whole "name=value" strings, then the listed names and prefixes are
    // dropped. Example: path "/p" with "b=2&t=5&a=1" gives "/p?a=1&b=2". Duplicates are kept, and
    // "&&" yields no empty parameter.
    List<String> pl = new ArrayList<>();
    if (querystring != null) {
      StringTokenizer st = new StringTokenizer(querystring, "&");
      while (st.hasMoreElements()) {
        pl.add((String)st.nextElement());
      }
    }
    Collections.sort(pl);
    boolean first = true;
    Iterator<String> pi = pl.iterator();
    while (pi.hasNext()) {
      String param = pi.next();
      String pname = param;
      int i = param.indexOf('=');
      if (i != -1) {
        pname = param.substring(0, i);
      }
      if ("replace".equals(pname) ||
          "t".equals(pname) ||
          "xformat".equals(pname) ||
          "xsuffix".equals(pname) ||
          pname.startsWith("xdata") ||
          "source".equals(pname) ||
          "behavior".equals(pname) ||
          "frag".equals(pname) ||
          "frags".equals(pname) ||
          "fragStart".equals(pname) ||
          pname.startsWith("xsl-") ||
          "xsl".equals(pname) ||
          "username".equals(pname) ||
          "password".equals(pname) ||
          "clearcache".equals(pname) ||
          "referer".equals(pname) ||
          "oldDoc".equals(pname) ||
          pname.startsWith("ps-")) {
        continue;
      }
      if (first) {
        uriPath += "?";
      } else {
        uriPath += "&";
      }
      uriPath += param;
      first = false;
    }
    return uriPath;
  }

  /**
   * Get or create the special URI that represents the general discussion for the group.
   */
  public static URI getURIForGeneralDiscussion(Database db, Transaction tr, Group grp) throws DatabaseException {
    String uri_user_title = "General";
    URI gen_uri = null;
    // What server should we use for this group?
    GroupURI guri = DatabaseQuery.getGeneralDiscussionGroupURI(db, grp);
    // The result is null when the group has no general-discussion GroupURI. The URI path is
    // servletPrefix + "/com.obvavik.general/" + group id. It is created on first use, and
    // creation still requires a matching GroupURI.
    if (guri != null) {
      gen_uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(),
          TemplateConstants.get("servletPrefix") + "/com.obvavik.general/" + grp.getId());
      if (gen_uri == null) {
        gen_uri = createURIForSchemeHostPortPathUserTitle(db, tr, guri.getScheme(), guri.getHost().getName(), guri.getPort(),
            TemplateConstants.get("servletPrefix") + "/com.obvavik.general/" + grp.getId(), uri_user_title, true);
      }
    }
    return gen_uri;
  }

  public static Map<String, String> loadStylesheetProcessingInstruction(byte[] data) {
    // A null input returns the immutable empty map, so callers must not modify the result. Only
    // the first stylesheet processing instruction is read, decoded as UTF-8.
    if (data == null) return Collections.emptyMap();
    Map<String, String> atts = new HashMap<>();
    Pattern pattern = Pattern.compile("<\\?stylesheet\\s(.*?)\\?>", Pattern.DOTALL | Pattern.MULTILINE);
    Matcher matcher = pattern.matcher(new String(data, StandardCharsets.UTF_8));
    if (matcher.find()) {
      String attributes = matcher.group(1);
      // split tokens
      pattern = Pattern.compile("\\s*(\\w*?)\\s*=\\s*(('.*?')|(\".*?\"))", Pattern.DOTALL | Pattern.MULTILINE);
      matcher = pattern.matcher(attributes);
      // Example: href='x.xsl' type="text/xsl" gives {href=x.xsl, type=text/xsl}. The surrounding
      // quotes are stripped, and a repeated name keeps its last value.
      int from = 0;
      while (matcher.find(from)) {
        String value = matcher.group(2);
        if (value.matches("\"(.*?)\"") || value.matches("'(.*?)'")) {
          atts.put(new String(matcher.group(1).trim()), new String(value.toCharArray(), 1, (value.length() - 2)));
        }
        from = matcher.end();
      }
      return atts;
    } else
      return atts;
  }

  public static boolean isValidDocumentID(String docId) {
    // Null is accepted. Otherwise the id must be one or more ASCII letters, digits, '_' or '-'.
    if (docId == null || docId.matches("^([a-zA-Z0-9]|_|-)+$"))
      return true;
    else
      return false;
  }

  /**
   * Is this a general page
   * @deprecated
   */
  @Deprecated
  public static boolean isGeneralURI(URI uri) {
    if (uri != null && uri.getPath().contains("/com.obvavik.general/")) return true;
    return false;
  }

  public static boolean isDefaultGroup(URI uri, Group group) {
    // Hyphens in the group name become folders. Example: group "dept-team" has the default path
    // sitePrefix + "/dept/team/". External URIs are never in a default group.
    String def_path = TemplateConstants.get("sitePrefix") + '/'
                      + group.getName().replace('-', '/') + "/";
    if (uri.getPath().startsWith(def_path) && !isExternal(uri)) {
      return true;
    }
    return false;
  }

  /**
   * Add information about groups that a URI is shared with.
   *
   * <p>This method is for EXTERNAL URIs only.
   *
   * @param uriid       The ID of the URI to find sharing details of
   * @param userdetails Details of the user making the request
   * @param db          Pooled database connection
   * @param xml         XMLWriter to output XML document to
   */
  public static void addExternalURISharingDetails(final Long uriid,
                                                  final UserDetails userdetails,
                                                  final Database db,
                                                  final XMLWriter xml)
                                           throws IOException {
    xml.openElement("sharing");

    try {

      final Collection<String> disp_grps = userdetails.flags().keySet();
      final Collection<GroupForURI> gfus = DatabaseQuery.getGroupForURIs(db, uriid, disp_grps);
      final long total = DatabaseQuery.getGroupForURICount(db, uriid);
      // The hidden count is the number of sharing rows that the user's groups cannot see.
      final long hidden = total - gfus.size();
      if (hidden > 0) xml.attribute("hidden", Long.toString(hidden));

      for (final GroupForURI gfu : gfus) {
        xml.openElement("share");

        String specific = "";
        if (gfu.getTitle() != null)       specific += "title,";
        if (gfu.getDescription() != null) specific += "description,";
        if (gfu.getLabels() != null)      specific += "labels,";
        if (specific.endsWith(",")) specific = specific.substring(0, specific.length() - 1);
        if (!specific.isEmpty()) xml.attribute("groupspecific", specific);

        try {
          GroupXMLPrinter.toXMLForAddgroups(gfu.getGroup(), xml);
        } catch (IOException ex) {
          LOGGER.error("Failed to output url group {} as XML: {}", gfu.getGroup().getName(), ex);
        } finally {
          xml.closeElement();
        }
      }

    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load URI and/or its groups with ID {}", uriid, ex);
    } finally {
      xml.closeElement();
    }
  }

  /**
   * Add information about groups that a URI is shared with.
   *
   * @param uriid       Used to find the URI and groups.
   * @param userdetails User Details of the user for the request.
   * @throws IOException Should an XML exception occur.
   */

  public static void addSharingDetails(final Long uriid,
                                       final UserDetails userdetails,
                                       final Database db,
                                       final XMLWriter xml) throws IOException {
    xml.openElement("sharing");

    URI uri;
    Collection<GroupURIForGroup> gurifgs;
    try {
      uri = DatabaseQuery.getURIById(db, uriid);
      gurifgs = DatabaseQuery.getGroupURIForGroupsByURI(db, uri);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load URI and/or its groups with ID {}", uriid, ex);
      xml.closeElement();
      return;
    }

    Collection<Group> groups = new ArrayList<>();
    Map<Long, Boolean> editable = new HashMap<>();
    // A group can appear under several GroupURIs. Once one of them allows edits, the group stays
    // editable, while a FALSE is replaced by the next value.
    for (GroupURIForGroup gurifg : gurifgs) {
      final Group group = gurifg.getGroup();
      final Boolean e = editable.get(group.getId());
      if (e == null) {
        groups.add(gurifg.getGroup());
        editable.put(group.getId(), gurifg.getEditURIs());
      } else if (e.equals(Boolean.FALSE)) editable.put(group.getId(), gurifg.getEditURIs());
    }

    final int total = groups.size();
    // The hidden count is the number of groups removed because the user cannot access them.
    groups = MemberRule.removeNonAccessibleGroups(groups, userdetails.flags());
    final int hidden = total - groups.size();
    if (hidden > 0) xml.attribute("hidden", hidden);

    final Collection<Group> addcomments = MemberRule.removeNonMemberGroups(groups, userdetails.flags());

    final Group def = URIRule.getDefaultGroupForURI(uri);
    String shareedits = null;
    String sharexrefs = null;
    // When a default group exists, its sharing properties apply to every share row. Otherwise each
    // group's own properties are used.
    if (def != null) try {
      Properties gp = GroupProperties.get(db, def);
      shareedits = gp.getProperty("shareDocumentEdits", "true");
      sharexrefs = gp.getProperty("shareXrefsWithTarget", "true");
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load group properties for {}: {}", def.getName(), ex);
      xml.closeElement();
      return;
    }

    for (Group agroup : groups) {
      xml.openElement("share");
      if (URIRule.isDefaultGroup(uri, agroup)) {
        xml.attribute("default", "true");
        xml.attribute("editable", "true");
      } else {
        Boolean e = editable.get(agroup.getId());
        // Without a default group, every listed group is reported as editable.
        xml.attribute("editable", String.valueOf((def == null || e.booleanValue())));
      }
      xml.attribute("addcomments", String.valueOf(addcomments.contains(agroup)));
      try {
        Properties gp = GroupProperties.get(db, agroup);
        xml.attribute("shareedits", shareedits != null ? shareedits : gp.getProperty("shareDocumentEdits", "true"));
        xml.attribute("sharexrefs", sharexrefs != null ? sharexrefs : gp.getProperty("shareXrefsWithTarget", "true"));
        GroupXMLPrinter.toXMLForAddgroups(agroup, xml);
      } catch (IOException ex) {
        LOGGER.error("Failed to output add group {} as XML: {}", agroup.getName(), ex);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load group properties for {}: {}", agroup.getName(), ex);
      } finally {
        xml.closeElement();
      }
    }

    xml.closeElement();
  }

  /**
   * Takes a URI path from the database and encodes it, not encoding the query string. Encoded spaces "%20"
   * are stored as "+" in the database, this method changes them back so we can create a URL or escape
   * in JSP.
   *
   * <p>This method does not check if the + are truly spaces or not.
   *
   * @param dbPath  URI path from the database
   * @return the encoded URI path
   */
  public static String URIDBPathToEncodedPath(String dbPath) {
    if (dbPath == null) return null;
    // Only '+' before the '?' becomes "%20", and the query string is left as stored. Example:
    // "/a+b?q=x+y" gives "/a%20b?q=x+y".
    int plus = dbPath.indexOf('+');
    if (plus == -1) return dbPath;
    int qm = dbPath.indexOf('?');
    String before = qm == -1? dbPath : dbPath.substring(0, qm);
    String after = qm == -1? "" : dbPath.substring(qm);
    final StringBuilder p = new StringBuilder();
    for (char c: before.toCharArray()) {
      if ('+'==c) p.append("%20");
      else p.append(c);
    }
    p.append(after);
    return p.toString();
  }

  /**
   * Switches %20 (space) to + for storing in the database.
   *
   * <p>This method does not check if the %20 are truly spaces or not.
   *
   * @param encodedPath uri path, URL encoded
   * @return the uri path, with spaces as + instead of %20
   */
  public static String URIEncodedPathToDBPath(String encodedPath) {
    if (encodedPath == null) return null;
    // Every "%20" is replaced, including any in the query string. Example: "/a%20b" gives "/a+b".
    int plus = encodedPath.indexOf("%20");
    if (plus == -1) return encodedPath;
    return encodedPath.replaceAll("%20", "+");
  }

  /**
   * Anchors the current URI details to an XLink.
   *
   * <p>A new XLink with the role 'uri-properties' is created with the details of the URI and
   * added as a reply to the URI's XLink, or set as the URI's XLink if it has none.
   *
   * @param uri      The URI being modified
   * @param author   The member making the modification
   * @param db       The database to modify
   * @throws DatabaseException when there is an error with the database
   */
  public static void addURIHistoryXLink(URI uri, Member author, Database db) throws DatabaseException {
    addURIHistoryXLink(uri, author, null, db);
  }

  /**
   * Anchors the current URI details to an XLink.
   *
   * <p>A new XLink with the role 'uri-properties' is created with the details of the URI and
   * added as a reply to the URI's XLink, or set as the URI's XLink if it has none.
   *
   * @param uri         The URI being modified
   * @param author      The member making the modification
   * @param createdDate Optional date for when the URI was created, only used if this is the first history XLink being created
   * @param db          The database to modify
   * @throws DatabaseException when there is an error with the database
   */
  public static void addURIHistoryXLink(URI uri, Member author, Date createdDate, Database db) throws DatabaseException {
    // If the root XLink has a "Documentation-Old" reply, the first one returned is used, and its
    // properties are carried over. That XLink, or the root when there is no such reply, is then
    // marked "Documentation-Old".
    if (uri==null)return;
    XLink rootxl = uri.getXLink();
    XLink oldxl = rootxl;
    if (oldxl != null) {
      Collection<XLink> reps = DatabaseQuery.getRepliesByContentRole(db, oldxl, null, new String[]{"Documentation-Old"});
      if (!reps.isEmpty()) {
        oldxl = reps.iterator().next();
      }
      // Set the current anchor-of XML as old now as we will be making a reply to it.
      if (oldxl != null) {
        oldxl.setStatus("Documentation-Old");
      }
    }
    XLink xl = XLink.create(db);
    // The optional created date is only used when the first XLink is being created
    xl.setDate((rootxl==null && createdDate != null)? createdDate : new Date());
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentRole("uri-properties"); // TODO use constant for uri-properties
    xl.setMember(author);
    xl.setContentTitle(uri.getUserTitle());
    // Include properties from previous anchor-of XLink.
    Map<String, List<String>> props = RuleUtils.propertiesToMap(oldxl != null ? oldxl.getProperties() : null);
    if (uri.getDescription() != null) {
      props.put("description", Collections.singletonList(uri.getDescription()));
    } else {
      props.remove("description");
    }
    if (uri.getLabels() != null) {
      props.put("label", Arrays.asList(uri.getLabels().split(",")));
    } else {
      props.remove("label");
    }
    if (uri.getDocID() != null) {
      props.put("docid", Collections.singletonList(uri.getDocID()));
    } else {
      props.remove("docid");
    }
    if (!props.isEmpty()) {
      xl.setProperties(RuleUtils.mapToProperties(props));
    }
    XLinkRule.addGroups(db, xl, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    xl = xl.insert(db);
    // The first history XLink becomes the URI's root. Later ones are linked as replies to that
    // root in both directions.
    if (rootxl != null) {
      rootxl.addReplies(xl);
      xl.addReplyTos(rootxl);
    } else {
      uri.setXLink(xl);
    }
  }

  /**
   * Returns the anchor-of XLink for the URI.
   *
   * @param uri          The URI to return XLink for
   * @param beforeXLinkID For looking for an XLink relating to the URI to be used to filter XLinks using their ID.
   * @param db           The database to modify
   *
   * @return The anchor-of XLink for the URI, null if there is no 'uri-properties' anchoring set yet
   */
  public static XLink getURIXLink(URI uri, Long beforeXLinkID, Database db) {
    XLink rootxl = uri.getXLink();
    if (rootxl == null)return null;
    // An id of 0 asks for the creation-time entry. The root is returned only if its date equals
    // the URI's creation date, which holds when addURIHistoryXLink was given that date. Query
    // failures are logged and give null.
    if (beforeXLinkID != null && beforeXLinkID == 0) {
      if (rootxl.getDate().equals(uri.getDateCreated())) {
        return rootxl;
      }
      return null;
    }
    try {
      return DatabaseQuery.getXLinkByLastReplyBefore(db, rootxl, beforeXLinkID);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load URI XLink: {}", ex);
    }
    return null;
  }

  /**
   * Sets or replaces a property on the anchoring XLink using the passed propname and propvalue.
   *
   * @param uri          The URI to return XLink for
   * @param db           The database to modify
   * @param propname     The property name to set
   * @param propvalues   The value to set the property to, if empty or null the property will be removed
   */
  public static void setURIProperty(URI uri, Database db, String propname, List<String> propvalues) {
    if (uri == null)return;
    if (propname == null)return;
    // Without a history XLink this does nothing. A null or empty value list removes the property.
    XLink xl = URIRule.getURIXLink(uri, null, db);
    if (xl != null) {
      Map<String, List<String>> existingProps = RuleUtils.propertiesToMap(xl.getProperties());
      if (propvalues != null && !propvalues.isEmpty()) {
        existingProps.put(propname, propvalues);
      } else {
        existingProps.remove(propname);
      }
      xl.setProperties(RuleUtils.mapToProperties(existingProps));
    }
  }

  /**
   * Returns values for a property on the anchoring XLink using the passed propname.
   *
   * @param uri          The URI to return XLink for
   * @param db           The database to read from
   * @param propname     The property name to look up
   * @return   The values for a property on the anchoring XLink using the passed propname
   */
  public static List<String> getURIPropertyValues(URI uri, Database db, String propname) {
    List<String> values = new ArrayList<>();
    if (uri == null)return values;
    if (propname == null)return values;
    XLink xl = URIRule.getURIXLink(uri, null, db);
    if (xl != null) {
      Map<String, List<String>> existingProps = RuleUtils.propertiesToMap(xl.getProperties());
      if (existingProps.containsKey(propname)) {
        values.addAll(existingProps.get(propname));
      }
    }
    return values;
  }

  public static boolean isPSML(final URI uri) {
    if (uri != null && "application/vnd.obvavik.psml+xml".equals(uri.getType())) return true;
    return false;
  }

  public static boolean isFolder(final URI uri) {
    if (uri != null && "folder".equals(uri.getType())) return true;
    return false;
  }

}
