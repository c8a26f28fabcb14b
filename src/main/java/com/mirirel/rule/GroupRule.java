/*
 * Static business rules for groups: name validation, access and flag tests, lookups, and creating
 * or deleting groups together with their group URIs, folders and starter documents. Flags are
 * single characters in a group's flag string; most predicates here test one character, the same
 * characters that createGroup assembles from form parameters. Member setup forms a chain:
 * getMemberProject creates the shared "member" project on first use, and its default group URI
 * supplies scheme, host and port to createMemberPersonalProject and createMemberPersonalGroup.
 * createGroup validates a registration form, inserts the group, adds its URIs and folder, and
 * commits the passed transaction. createDefaultDocuments separately copies template documents into
 * a group's folder and registers one URI per copied file or directory.
 */
package com.mirirel.rule;

import com.mirirel.FoundationException;
import com.mirirel.GlobalSettings;
import com.mirirel.GroupProperties;
import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.commons.io.Files;
import com.mirirel.commons.io.KitFactory;
import com.mirirel.commons.io.KitResources;
import com.mirirel.commons.net.URLCoder;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.commons.util.Strings;
import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForXLink;
import com.mirirel.db.GroupURI;
import com.mirirel.db.GroupURIForGroup;
import com.mirirel.db.Host;
import com.mirirel.db.InsertFailedException;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;
import com.mirirel.utils.FileInspection;
import com.mirirel.utils.RuleUtils;
import com.mirirel.web.UserDetails;
import com.mirirel.web.XTemplate;
import com.mirirel.web.XTemplateException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Any business rule relative to Groups.
 *
 */
public final class GroupRule {

  /** Private logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupRule.class);

  /**
   * Name of the group for system administrators.
   */
  public static final String ADMIN_GROUP = "admin";

  /**
   * Name of the group that links to the public website.
   */
  public static final String PUBLIC_GROUP = "public";

  /**
   * Must start with a lowercase letter followed by one or more lowercase letters, digits, '_', '~'
   * or '-', so a valid name has at least two characters: "a" and "2go" fail, "go" passes.
   * Uppercase never matches, and createGroup lowercases the name before testing it.
   */
  private static final String REGEX_GROUP_NAME = "^[a-z][a-z0-9_~\\-]+$";

  /**
   * List of group names that cannot be taken for projects or topics.
   */
  public static final Collection<String> RESERVED_GROUP_NAMES = Arrays.asList(
      "page", "block", "dialog", "fullpage", "embed",
      "bundle", "docid", "error", "service", "servlet", "uri", "email",
      "mirirel", "woconfig", "group", "member", "project", "psdoc", "home", "psadmin");

  /**
   * Returns the following message: <em>"a group name cannot start with
   * a number or end with "-silent" and the only characters allowed are
   * alphabetical characters, digits, "-", "~" and "_""</em>
   */
  public static final String INVALID_GROUP_NAME_MESSAGE = "a group name cannot start " +
    "with a number or end with \"-silent\" and the only characters allowed are " +
    "alphabetical characters, digits, \"-\", \"~\" and \"_\"";

  /**
   * All methods are static, no need to create an instance of this class
   */
  private GroupRule() {}

  /**
   * @param name  The name of the group.
   *
   * @return <code>true</code> if the name matches 'admin'.
   */
  public static boolean isAdminGroup(String name) {
    // Exact, case-sensitive comparison; a null name gives false because equals is called on the
    // constant.
    return ADMIN_GROUP.equals(name);
  }

  /**
   * @param name  The name of the group.
   *
   * @return <code>true</code> if the name matches 'public'.
   */
  public static boolean isPublicGroup(String name) {
    // Same null-tolerant exact match as isAdminGroup; areGroupsDifferent and removePublicGroup use
    // it to skip this group.
    return PUBLIC_GROUP.equals(name);
  }

  /**
   * Access is granted when any one of three conditions holds: the group name is among the
   * permission's display groups, the group's flags contain 'p' (set by createGroup when public
   * comments are requested), or the permissions carry system administration. Null flags only skip
   * the flag test.
   */
  public static boolean userHasAccess(Group grp, Permissions perm) {
    Collection<String> disp_grps = perm.getDisplayGroups();
    String flags = grp.getFlags();
    if (!disp_grps.contains(grp.getName())
        && (flags == null || flags.indexOf('p') == -1)
        && !perm.getAdminSystem()) {
      return false;
    } else return true;
  }

  /**
   * Same rule as the Permissions overload, but membership comes from the keys of the user's flags
   * map, and system administration is a key named after ADMIN_GROUP. Example: a flags map keyed
   * "acme" grants access to group "acme" even without 'p'.
   */
  public static boolean userHasAccess(Group grp, UserDetails userdetails) {
    String flags = grp.getFlags();
    if (!userdetails.flags().containsKey(grp.getName())
        && (flags == null || flags.indexOf('p') == -1)
        && !userdetails.flags().containsKey(ADMIN_GROUP)) {
      return false;
    } else return true;
  }

  /**
   * Returns the shared "member" project and creates it on the first call. Creation inserts the
   * group with flags "fn", so isProject holds for it. It makes the folder under the document path
   * and attaches a group URI for sitePrefix + "/member/%" on the configured document scheme, web
   * site host and document port, which is 80 when unset. Personal projects and home groups later
   * copy scheme, host and port from this project's default group URI.
   */
  public static Group getMemberProject(Database db) throws DatabaseException {
    Group project = DatabaseQuery.getGroupByName(db, "member");
    if (project == null) {
      project = Group.create(db);
      project.setName("member");
      project.setDescription("Personal member groups");
      project.setControlGroupName("member");
      project.setOwnerDirectory("member");
      project.setOwner("PS");
      project.setFlags("fn");
      project = project.insert(db);
      // The folder lives under the document path, not the context path used elsewhere in this
      // class. An existing directory is reused, and a failed mkdirs throws DatabaseException after
      // the group row has already been inserted.
      File groupDirectory = new File(Settings.getDocumentPath(), "member");
      if (!groupDirectory.exists()) {
        if (!groupDirectory.mkdirs()) {
          throw new DatabaseException("Directory " + groupDirectory.getAbsolutePath() + " could not be created.");
        }
      }
      GroupURI guri = GroupURI.create(db);
      guri.setScheme(TemplateConstants.get("documentScheme"));
      Host host = DatabaseQuery.getHostByName(db, TemplateConstants.get("webSiteAddress"));
      guri.setHost(host);
      guri.setPath(TemplateConstants.get("sitePrefix") + "/member/%");
      // Integer.parseInt throws NumberFormatException if the configured port is not numeric.
      guri.setPort(Integer.parseInt(TemplateConstants.get("documentPort", "80")));
      // The URI is linked to the group and passed to updateURIs before it is inserted.
      GroupURIRule.addGroupURIToGroup(project, guri, false, db);
      GroupURIRule.updateURIs(db, guri);
      guri = guri.insert(db);
    }
    return project;
  }

  /**
   * Looks up by name only: member id 42 gives "member-42". Returns null until
   * createMemberPersonalProject has run for that member.
   */
  public static Group getMemberPersonalProject(Database db, Member member) throws DatabaseException {
    return DatabaseQuery.getGroupByName(db, "member-" + member.getId());
  }

  /**
   * Resolves the group named by this group's owner directory. A member home group has owner
   * directory "member-<id>", so for it this returns that member's personal project.
   */
  public static Group getTemplateProject(Database db, Group group) throws DatabaseException {
    return DatabaseQuery.getGroupByName(db, group.getOwnerDirectory());
  }

  /**
   * The name pattern is "member-<id>-home", e.g. "member-42-home"; returns null when no such group
   * exists.
   */
  public static Group getMemberPersonalGroup(Database db, Member member) throws DatabaseException {
    return DatabaseQuery.getGroupByName(db, "member-" + member.getId() + "-home");
  }

  /**
   * An existing home group is returned unchanged, with no URIs or membership added. Otherwise the
   * group is inserted first because its generated id is part of the general-comments servlet path.
   * Two group URIs are then added with the scheme, host name and port of dadproject's default
   * group URI. Finally the member is enrolled as a listed editor with editor flag "e" and
   * immediate notification.
   */
  public static Group createMemberPersonalGroup(Database db, Member member, Group dadproject) throws DatabaseException {
    String path;
    Group grp = getMemberPersonalGroup(db, member);
    if (grp == null) {
      grp = Group.create(db);
      String grpname = "member-" + member.getId() + "-home";
      grp.setName(grpname);
      grp.setDescription("Home group for member " + member.getId());
      grp.setControlGroupName("member-" + member.getId() + "-home");
      grp.setOwner("PS");
      grp.setOwnerDirectory("member-" + member.getId());
      grp.setFlags("nae");
      grp = grp.insert(db);
      GroupURI dadguri = GroupURIRule.getDefaultGroupURI(dadproject);
      // No public group is passed (null), and the same immutable empty list is given for both
      // existing-URI collections.
      Collection<GroupURI> empty = Collections.emptyList();
      path = TemplateConstants.get("servletPrefix") + "/com.obvavik.general/" + grp.getId() + "/*";
      GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, empty, grp, empty,
          dadguri.getScheme(), dadguri.getHost().getName(), dadguri.getPort(), path, false, false);
      path = TemplateConstants.get("sitePrefix") + "/member/" + member.getId() + "/home/*";
      GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, empty, grp, empty,
          dadguri.getScheme(), dadguri.getHost().getName(), dadguri.getPort(), path, false, true);
      // The membership is attached to the group in memory and then inserted, after the group row
      // exists.
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setNotification("Immediate");
      mfg.setEditorFlags("e");
      mfg.setMember(member);
      mfg.setEditor(true);
      mfg.setListed(true);
      grp.addMembersForGroup(mfg);
      mfg.insert(db);
    }
    return grp;
  }

  /**
   * Creates "member-<id>" with flags "fnae" when it is missing; otherwise the existing project is
   * returned unchanged. Its single group URI copies scheme, host and port from dadproject's
   * default group URI and uses the path sitePrefix + "/member/<id>/%"; member 42 gives
   * ".../member/42/%". The member becomes a listed editor of the project.
   */
  public static Group createMemberPersonalProject(Database db, Member member, Group dadproject) throws DatabaseException {
    Group project = getMemberPersonalProject(db, member);
    if (project == null) {
      project = Group.create(db);
      String pjname = "member-" + member.getId();
      project.setName(pjname);
      project.setDescription("Personal project for member " + member.getId());
      project.setControlGroupName("member-" + member.getId());
      project.setOwner("PS");
      // The owner directory equals the project name, matching the owner directory that
      // createMemberPersonalGroup gives the member's home group.
      project.setOwnerDirectory(pjname);
      project.setFlags("fnae");
      project = project.insert(db);
      GroupURI dadguri = GroupURIRule.getDefaultGroupURI(dadproject);
      GroupURI guri = GroupURI.create(db);
      guri.setScheme(dadguri.getScheme());
      guri.setHost(dadguri.getHost());
      guri.setPath(TemplateConstants.get("sitePrefix") + "/member/" + member.getId() + "/%");
      guri.setPort(dadguri.getPort());
      GroupURIRule.addGroupURIToGroup(project, guri, false, db);
      GroupURIRule.updateURIs(db, guri);
      guri.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setNotification("Immediate");
      mfg.setEditorFlags("e");
      mfg.setMember(member);
      mfg.setEditor(true);
      mfg.setListed(true);
      project.addMembersForGroup(mfg);
      mfg.insert(db);
    }
    return project;
  }

  /**
   * Copies the kit's NewGroup template folder ("psml" or "Documents", chosen by psml) into the
   * group's site folder, then registers a URI for every copied file and directory under the
   * group's default group URI. A copy failure raises FoundationException before any URI is made.
   * When no template folder is found, nothing is copied and the returned list is empty.
   */
  public static Collection<URI> createDefaultDocuments(Group grp, boolean psml, Member author, Database db)
      throws FoundationException {
    File documentsDirectory = KitResources.find(KitFactory.getKit(grp.getOwnerDirectory()),
        KitResources.Zone.TEMPLATE, new File(Settings.getContextPath()), "NewGroup/"+ (psml ? "psml" : "Documents"));
    // Maps each created destination file or directory to its attributes: FileInspection results
    // for files, "type"="folder" for directories. URI creation below is driven only by this map.
    Map<File, Map<String, String>> copied = new HashMap<File, Map<String,String>>();
    // create the destination directory
    File destination = new File(URIRule.getRealPath(Settings.getContextPath(), ( TemplateConstants.get("sitePrefix") + "/" +
        grp.getName().replace('-', File.separatorChar))));
    try {
      // Continues only if the template folder exists as a directory and the destination exists or
      // can be created; otherwise copying is skipped without error.
      if (documentsDirectory != null && documentsDirectory.exists() &&
          documentsDirectory.isDirectory() && (destination.exists() || destination.mkdirs())) {
        // copy style-specific directory into newly created directory
        boolean homePageFound = false;
        // listFiles returns null on an I/O error, which is then handled like an empty folder.
        File[] files = documentsDirectory.listFiles();
        if (files != null) {
          for (File oldOne : files) {
            File newOne = new File(destination, oldOne.getName());
            if (oldOne.isDirectory()) {
              copied.putAll(copyDirectory(oldOne, newOne));
            } else if (oldOne.isFile()) {
              copied.put(newOne, copyFile(oldOne, newOne));
            }
            // check if the new directory has a home page
            if ("index.xml".equals(newOne.getName())) {
              // Only top-level entries are checked, so an index.xml inside a subfolder does not
              // count as the home page.
              homePageFound = true;
            }
          }
        }
        // Example: a "Documents" template without index.xml gets a generated home page; a psml
        // template never gets one.
        if (!psml && !homePageFound) {
          // create a home page
          File homePage = new File(destination, "index.xml");
          // Opening the stream creates or truncates index.xml. If the template fails, the partly
          // written file is deleted in the catch block and no entry is added to copied, so no URI
          // is made for it.
          FileOutputStream fos = new FileOutputStream(homePage);
          PrintWriter doc = new PrintWriter(fos);
          try {
            // add default objects
            String dc_date = ISO8601.today();
            // The loader writes the resolved template to doc using the group's owner directory and
            // site format. Description, message and owner are bound only when they are set.
            XTemplate xtmpl = new XTemplate(new SiteXTemplateLoader(doc, grp.getOwnerDirectory(), grp.getSiteFormat()));
            xtmpl.addObject("groupname", grp.getName());
            if (grp.getDescription() != null) {
              xtmpl.addObject("description", grp.getDescription());
            }
            if (grp.getMessage() != null) {
              xtmpl.addObject("message", grp.getMessage());
            }
            if (grp.getOwner() != null) {
              xtmpl.addObject("owner", grp.getOwner());
            }
            xtmpl.addObject("date", dc_date);
            xtmpl.resolve(Settings.groupHomePage);
            Map<String, String> attributes = new HashMap<String, String>();
            // These attributes make the generated page go through URI creation like a copied XML
            // file: format "standard" with no config or css later yields behavior "standard--".
            attributes.put("format", "standard");
            attributes.put("title", "Home Page");
            copied.put(homePage, attributes);
          } catch (XTemplateException ex) {
            doc.close();
            if (homePage != null && !homePage.delete()) {
              LOGGER.warn("Failed to delete index.xml for group {}", grp.getName());
            }
          } finally {
            doc.close();
            IOUtils.closeQuietly(fos);
          }
          doc = null;
        }
      }
    } catch (IOException ex) {
      // An IOException from copying or from writing the home page aborts the whole call; files
      // already copied stay on disk.
      LOGGER.warn("Failed to copy new group documents for group {}", grp.getName(), ex);
      throw new FoundationException("Failed to copy new documents", ex);
    }
    // create the new URIs
    Collection<URI> uris = new ArrayList<URI>();
    try {
      // Without a default group URI no paths can be built, so the copied files stay on disk
      // without URIs and an empty list is returned.
      GroupURI guri = GroupURIRule.getDefaultGroupURI(grp);
      if (guri == null) {
        return uris;
      }
      // Each URI path is this truncated default path, then '/', then the file's path relative to
      // destination encoded with URLCoder.
      String guripath = GroupURIRule.truncatePath(guri.getPath());
      // HashMap key order is unspecified, so URIs are created in no fixed order. An exception
      // partway through leaves the URIs already created.
      for (File file : copied.keySet()) {
        Map<String, String> attributes = copied.get(file);
        String relativePath = Files.path(destination, file);
        String[] filename = URIRule.getFilename(relativePath);
        String fullpath = guripath + '/' + URLCoder.encode(relativePath);
        // The second part returned by getFilename, minus its first character, is used as the
        // extension; an empty second part gives null.
        String ext = Strings.isEmpty(filename[1]) ? null : filename[1].substring(1);
        // infer info from file extension
        String title = attributes.get("title");
        String type = attributes.get("type");
        String behavior = attributes.get("behavior");
        // An explicit behavior attribute takes precedence. Otherwise behavior is
        // format-config-css, and files with extension "xml" default to format "standard": such a
        // file with css "main" and no config gets "standard--main". A non-XML file without a
        // format keeps a null behavior.
        if (behavior == null) {
          String format = attributes.get("format");
          if (format == null && "xml".equals(ext)) {
            format = "standard";
          }
          if (format != null) {
            behavior = format
                + "-"
                + (attributes.containsKey("config") ? attributes.get("config") : "")
                + "-"
                + (attributes.containsKey("css") ? attributes.get("css") : "");
          }
        }
        // check if URI exists
        URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), fullpath);
        // An existing URI with the same scheme, host, port and path aborts the loop with
        // FoundationException.
        if (uri != null) {
          throw new FoundationException("URI " + fullpath + " already exists");
        }
        // create URI
        String labels = attributes.get("labels");
        // Type precedence: first the inspected or folder attribute, then "folder" for directories,
        // then the MIME setting for the extension with "application/octet-stream" as fallback. A
        // file with no extension and no type attribute keeps a null type.
        if (type == null && file.isDirectory()) {
          type = "folder";
        } else if (type == null && ext != null) {
          type = Settings.get("mime", ext, "application/octet-stream");
        }
        // Title and type may be null here. The labels attribute is split on commas into an array.
        uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null,
            guri.getScheme(), guri.getHost().getName(), guri.getPort(), fullpath, behavior, null, title, type,
            labels == null ? null : Strings.split(labels, ','), false);
        String docid = attributes.get("docid");
        // add URIHistory
        boolean addURIHistoryEvent = title != null || labels != null;
        // check docid
        if (uri != null && docid != null && uri.getDocID() == null) {
          URI otherURI = DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), docid);
          if (otherURI == null) {
            if (URIRule.isValidDocumentID(docid)) {
              uri.setDocID(docid);
              addURIHistoryEvent = true;
            } else {
              throw new FoundationException("Invalid Document ID " + docid);
            }
          }
        }
        // A history entry is recorded when a title, labels or a newly set docid were applied. It
        // is dated with the URI's creation date and attributed to author.
        if (addURIHistoryEvent) {
          URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), db);
        }
        if (uri != null) {
          uris.add(uri);
        }
      }
      return uris;
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to create new group documents URI for group {}", grp.getName(), ex);
      throw new FoundationException("Failed to create URI ", ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to compute File path: {}", ex);
      throw new FoundationException("Failed to compute file path", ex);
    }
  }

  /**
   * Returns <code>true</code> if the collection of group contains
   * the admin group.
   *
   * @param groups The collection of groups.
   *
   * @return <code>true</code> if the collection of group contains
   *         the admin group.
   */
  public static boolean containsAdminGroup(Collection<Group> groups) {
    // Matches by name only; an empty collection gives false.
    for (Group group : groups) {
      if (GroupRule.ADMIN_GROUP.equals(group.getName())) return true;
    }
    return false;
  }

  /**
   * Compares ids with equals, so two distinct Group objects for the same row match.
   */
  public static boolean containsGroup(Collection<Group> groups, Group group) {
    for (Group g : groups) {
      if (g.getId().equals(group.getId())) return true;
    }
    return false;
  }

  /**
   * Recursively copies the contents of the source directory to the given destination directory
   *
   * @param in  the source directory
   * @param out the destination directory where files are copied to
   * @throws IOException If any error occurs
   */
  private static Map<File, Map<String, String>> copyDirectory(File in, File out) throws IOException {
    // Returns every directory and file created at and beneath out. Each directory maps to the
    // single attribute "type"="folder".
    Map<File, Map<String, String>> copied = new HashMap<File, Map<String, String>>();
    // mkdir creates only the last path level, which is enough because the parent was created by
    // the caller or by the previous recursion level. If out exists as a plain file, nothing is
    // copied and the map is empty.
    if (out.mkdir() || (out.exists() && out.isDirectory())) {
      copied.put(out, Collections.singletonMap("type", "folder"));
      File[] tocopy = in.listFiles();
      // A null listing surfaces as IllegalArgumentException, not IOException, so
      // createDefaultDocuments' IOException handler does not catch it.
      if (tocopy == null) throw new IllegalArgumentException("Unable to list files of directory to copy");
      for (File oldOne : tocopy) {
        File newOne = new File(out, oldOne.getName());
        if (oldOne.isDirectory()) {
          copied.putAll(copyDirectory(oldOne, newOne));
        } else if (oldOne.isFile()) {
          copied.put(newOne, copyFile(oldOne, newOne));
        }
      }
    }
    return copied;
  }

  /**
   * Copy the file into the output directory
   *
   * @param out the path where the file should be copied
   * @throws IOException If any error occurs
   */
  private static Map<String, String> copyFile(File in, File out) throws IOException {
    // A missing source or a null target yields empty attributes rather than an error, and the
    // caller still records the target in its map.
    if (in == null || !in.exists() || out == null) return Collections.emptyMap();
    // Creating the target first turns a creation failure into an explicit IOException; an existing
    // target is overwritten by the copy.
    if (!out.exists() && !out.createNewFile()) throw new IOException("Could not create new file " + out.getAbsolutePath());
    FileUtils.copyFile(in, out);
    // Attributes are read from the source file, not the copy. A null result becomes an empty map
    // so callers can call get without a null check.
    Map<String, String> attributes = FileInspection.inspect(in, null);
    return attributes == null ? Collections.<String, String>emptyMap() : attributes;
  }

  /**
   * A group counts as archived when its flag string contains 'd'; null flags count as not
   * archived.
   */
  public static boolean isArchived(Group g) {
    if (g.getFlags() != null && g.getFlags().indexOf('d') != -1) return true;
    return false;
  }

  /**
   * 'f' marks a project. createGroup sets it for folder groups, and the member project and
   * personal projects are created with it.
   */
  public static boolean isProject(Group g) {
    if (g.getFlags() != null && g.getFlags().indexOf('f') != -1) return true;
    return false;
  }

  /**
   * True only when the group's properties load and supportStandardFormat has a value other than
   * "true". A missing property defaults to "true", and a load failure is logged and treated as not
   * PSML.
   */
  public static boolean isPSMLGroup(Group g, Database db) {
    Properties p = null;
    try {
      p = GroupProperties.get(db, g);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load group properties for {}: {}", g.getName(), ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to load group properties for {}: {}", g.getName(), ex);
    }
    if (p != null && !"true".equals(p.getProperty("supportStandardFormat", "true"))) {
      return true;
    } else return false;
  }

  /**
   * Delegates to the String overload on the group's name; a null group gives null.
   */
  public static String getTopProjectName(Group group) {
    if (group == null) return null;
    return getTopProjectName(group.getName());
  }

  /**
   * Returns the part before the first dash: "acme-docs-web" gives "acme", and a name without a
   * dash is returned whole.
   */
  public static String getTopProjectName(String group) {
    if (group == null) return null;
    int dash = group.indexOf('-');
    return dash != -1 ? group.substring(0, dash) : group;
  }

  /**
   * Returns the part before the last dash: "acme-docs-web" gives "acme-docs". A name without a
   * dash has no parent and gives null.
   */
  public static String getParentProjectName(String group) {
    if (group == null) return null;
    int dash = group.lastIndexOf('-');
    return dash != -1 ? group.substring(0, dash) : null;
  }

  /**
   * Tests whether either collection holds a group the other lacks, ignoring the public group and
   * using Group equality through contains. Example: {public, acme} against {acme} gives false; a
   * null on either side always gives true.
   */
  public static boolean areGroupsDifferent(Collection<Group> groups1, Collection<Group> groups2) {
    if (groups1 == null || groups2 == null) return true;
    for (Group group : groups1) {
      if (isPublicGroup(group.getName())) continue;
      if (!groups2.contains(group)) {
        return true;
      }
    }
    for (Group group : groups2) {
      if (isPublicGroup(group.getName())) continue;
      if (!groups1.contains(group)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first group URI whose path ends in "/%", the form createGroup gives folder groups
   * and the member projects use, or null when there is none.
   */
  public static GroupURI getFolderGroupURI(Group folder_grp) {
    Iterator<GroupURI> gurii = folder_grp.getGroupURIs();
    GroupURI folder_guri = null;
    while (gurii.hasNext()) {
      GroupURI guri = gurii.next();
      if (guri.getPath().endsWith("/%")) {
        folder_guri = guri;
        break;
      }
    }
    return folder_guri;
  }

  public static boolean acceptInvitationRequired(Database db, Group group) throws QueryFailedException, IOException {
    // Only an explicit "false" turns invitation acceptance off; a missing property means
    // acceptance is required.
    return !"false".equals(GroupProperties.get(db, group).get("acceptInvitationRequired"));
  }

  /**
   * @param group The group to check.
   *
   * @return <code>true</code> if the group requires moderators to approve
   */
  public static boolean moderationRequired(Group group) {
    // 'g' is the flag createGroup adds when allModerated is "yes".
    String flags = group.getFlags();
    if (flags != null && flags.indexOf('g') != -1) {
      return true;
    }
    return false;
  }

  /**
   * Returns false only when flags exist, contain 'e' and lack 'g'. createGroup adds 'e' when email
   * moderation was not requested, so a group with no flags, or one flagged 'g', always requires
   * email moderation.
   */
  public static boolean emailModerationRequired(Group group) {
    String flags = group.getFlags();
    if (flags == null || (flags.indexOf('g') != -1) || flags == null || flags.indexOf('e') == -1) {
      return true;
    } else return false;
  }

  /**
   * Called to parse the registration form and create the appropriate entry in the database.
   *
   * @param db        The database object.
   * @param tr        The transaction object.
   * @param req       The servlet request object.
   * @param res       The servlet response object.
   * @param params    Request parameters.
   * @param new_grp   Newly created group.
   *
   * @return <code>true</code> if the group was created.
   */
  @Deprecated
  public static boolean createGroup(Database db,
                                    Transaction tr,
                                    HttpServletRequest req,
                                    HttpServletResponse res,
                                    Map<String, String> params,
                                    Group [] new_grp) throws IOException, XTemplateException, DatabaseException {
    // Empty strings become null for the optional fields. name, defaultHost and defaultPort are
    // required: a null value throws NullPointerException, and a non-numeric port throws
    // NumberFormatException, before any validation page is shown.
    String group_name = params.get("name").toLowerCase();
    String description = !"".equals(params.get("description"))? params.get("description"):null;
    String owner = !"".equals(params.get("owner"))? params.get("owner"):null;
    String scheme_new = params.get("defaultScheme");
    String host_new = params.get("defaultHost").toLowerCase();
    Integer port_new = Integer.valueOf(params.get("defaultPort"));
    String path_new = !"".equals(params.get("defaultFolder"))? params.get("defaultFolder"):null;
    if (path_new == null) {
      if (group_name != null) {
        path_new = TemplateConstants.get("sitePrefix") + "/" +
            group_name.replace('-', '/') + "/*";
      }
    }
    path_new = path_new.toLowerCase();
    boolean general = "yes".equals(params.get("generalComments"));
    boolean members = "yes".equals(params.get("seededMembers"));
    boolean public_comments = "yes".equals(params.get("public"));
    boolean folder = "yes".equals(params.get("folder"));
    String cont_group = !"".equals(params.get("control"))? params.get("control").toLowerCase():null;
    String add_by = params.get("addBy");
    String member_role = params.get("memberRole");
    String member_notify = params.get("memberNotify");
    boolean email_mod = "yes".equals(params.get("emailModerated"));
    boolean all_mod = "yes".equals(req.getParameter("allModerated"));
    boolean css = "yes".equals(params.get("css"));
    boolean common = "yes".equals(params.get("common"));
    String message = params.get("message");
    String style_owner = params.get("ownerDirectory");
    // The owner directory is lowercased; an empty or absent value means none.
    style_owner = !"".equals(style_owner) && style_owner != null? style_owner.toLowerCase():null;
    String style_format = !"".equals(params.get("format")) ? params.get("format") : null;

    // check field values have valid values
    if (!isValidGroupName(group_name)) {
      // When the part before the first dash is reserved, that message replaces the generic one:
      // "page-news" reports "page is a reserved name".
      String errorMessage = INVALID_GROUP_NAME_MESSAGE;
      int dash = group_name.indexOf('-');
      String pjname = dash == -1 ? group_name : group_name.substring(0, dash);
      if (RESERVED_GROUP_NAMES.contains(pjname)) {
        errorMessage = pjname + " is a reserved name";
      }
      // create template
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", "Group name invalid");
      tmpl.addObject("status", "invalid-parameter");
      tmpl.addObject("message",
          "Group name is invalid: " + errorMessage + ". Please click on Back and correct it.");
      tmpl.addObject("link", "javascript:history.back()");
      tmpl.addObject("linkLabel", "Back");
      tmpl.resolve(Settings.messagePage);
      return false;
    }
    // check that group name is not already used
    if (DatabaseQuery.getGroupByName(db, group_name) != null) {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", "Group name already in use");
      tmpl.addObject("status", "invalid-parameter");
      tmpl.addObject("message",
          "The name '"+ group_name +"' is already being used by another group. Please click on Back and correct the form.");
      tmpl.addObject("link", "javascript:history.back()");
      tmpl.addObject("linkLabel", "Back");
      tmpl.resolve(Settings.messagePage);
      return false;
    }
    // style_owner cannot contain '.'
    if (style_owner != null && style_owner.indexOf('.') != -1) {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", "Style owner invalid");
      tmpl.addObject("status", "invalid-parameter");
      tmpl.addObject("message",
          "Style owner cannot contain '.' please click on Back and correct it.");
      tmpl.addObject("link", "javascript:history.back()");
      tmpl.addObject("linkLabel", "Back");
      tmpl.resolve(Settings.messagePage);
      return false;
    }
    File groupDirectory = null;
    // An existing default folder is refused only for non-folder groups; a folder group may point
    // at a directory that already exists.
    if (!"".equals(host_new) && !"".equals(path_new) && !folder) {
      // replace white spaces in the URI
      path_new = RuleUtils.replaceNonGroupURIChars(path_new);
      // get the folder real path
      String uri_path = GroupURIRule.truncatePath(path_new);
      String directory = URIRule.getRealPath(Settings.getContextPath(), uri_path);
      // groupDirectory set here is reused by the containment check and by directory creation
      // further down.
      groupDirectory = new File(directory);
      if (groupDirectory.exists()) { // no overwrite of existing content
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Default folder already in use");
        tmpl.addObject("status", "invalid-parameter");
        tmpl.addObject("message",
        "Please click on Back and change the group name.");
        tmpl.addObject("link", "javascript:history.back()");
        tmpl.addObject("linkLabel", "Back");
        tmpl.resolve(Settings.messagePage);
        return false;
      }
    }
    // the default folder must stay within the context or documents directory (where
    // URIRule.getRealPath puts it)
    if (!"".equals(host_new) && !"".equals(path_new)) {
      // The target must be the context or document directory or lie inside one of them. A path
      // using ".." to climb out of both is refused.
      File target = groupDirectory;
      if (target == null) {
        String uri_path = GroupURIRule.truncatePath(path_new);
        target = new File(URIRule.getRealPath(Settings.getContextPath(), uri_path));
      }
      if (!isWithinDirectory(new File(Settings.getContextPath()), target)
          && !isWithinDirectory(new File(Settings.getDocumentPath()), target)) {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Default folder invalid");
        tmpl.addObject("status", "invalid-parameter");
        tmpl.addObject("message",
        "The default folder is invalid. Please click on Back and correct it.");
        tmpl.addObject("link", "javascript:history.back()");
        tmpl.addObject("linkLabel", "Back");
        tmpl.resolve(Settings.messagePage);
        return false;
      }
    }
    // check for project limit and eval project
    String pr = GlobalSettings.get("projects", "unlimited");

    // The project limit applies only to folder groups. One extra slot is allowed when the group
    // looked up here exists with flag 'f'. Example: limit "5", that group present and 6
    // non-archived projects: 6+1 > 5+1, so creation is refused.
    if (!"unlimited".equals(pr)) {
      if (folder) {
        int eval = 0;
        Group grpe = DatabaseQuery.getGroupByName(db, "obvavik_eval");
        if (grpe != null && grpe.getFlags() != null && grpe.getFlags().indexOf('f') != -1) {
          eval = 1;
        }
        Collection<Group> grpc = DatabaseQuery.getAllNonArchivedProjects(db);
        if (grpc.size() + 1 > Integer.parseInt(pr) + eval) {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Can't add more projects");
          tmpl.addObject("status", "error");
          tmpl.addObject("message",
          "You are currently using the maximum number of projects that " +
          "you are licensed for. Please contact Examplesoft to increase " +
          "your project limit.");
          tmpl.addObject("link", "javascript:history.back()");
          tmpl.addObject("linkLabel", "Back");
          tmpl.resolve(Settings.messagePage);
          return false;
        }
      }
    }
    // check for topic limit
    String tp = GlobalSettings.get("topics");
    Collection<Group> grpc = DatabaseQuery.getAllGroupsCol(db);
    if (!"unlimited".equals(tp)) {
      // Counts all groups and allows three beyond the configured number. Example: limit "10" with
      // 13 existing groups gives 14 > 13 and is refused; 12 existing groups pass.
      if (grpc.size() + 1 > Integer.parseInt(tp) + 3) {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Can't add more groups");
        tmpl.addObject("status", "error");
        tmpl.addObject("message",
        "You are currently using the maximum number of groups that " +
        "you are licensed for. Please contact Examplesoft to increase " +
        "your group limit.");
        tmpl.addObject("link", "javascript:history.back()");
        tmpl.addObject("linkLabel", "Back");
        tmpl.resolve(Settings.messagePage);
        return false;
      }
    }
    // create the group
    Group grp = Group.create(db);
    grp.setName(group_name);
    grp.setDescription(description);
    grp.setControlGroupName(cont_group);
    grp.setDetailsForm(!"".equals(params.get("detailsForm")) ? params.get("detailsForm") : null);
    grp.setOwner(owner);
    grp.setMessage(message);
    grp.setHomeURL(!"".equals(params.get("url")) ? params.get("url") : null);
    grp.setOwnerDirectory(style_owner);
    grp.setSiteFormat(style_format);
    grp.setAbbreviation(params.get("abbreviation"));
    // set the flags
    String flags = null;
    // Flags are added one character at a time from the form. register gives 'c' or 'r', addBy
    // gives 'a' or 'o', then come 'p', 'e', 'g', 'f', 't', 'n' or 'i', 's', 'm', and finally 'v'
    // when custom properties are present. The single-flag tests in this class read these
    // characters back.
    if ("confirmed".equals(params.get("register"))) {
      flags = RuleUtils.addFlag(flags, 'c');
    } else if ("moderated".equals(params.get("register"))) {
      flags = RuleUtils.addFlag(flags, 'r');
    }
    if ("Public".equals(add_by)) {
      flags = RuleUtils.addFlag(flags, 'a');
    } else if ("Contributor".equals(add_by)) {
      flags = RuleUtils.addFlag(flags, 'o');
    }
    if (public_comments) {
      flags = RuleUtils.addFlag(flags, 'p');
    }
    // 'e' is added when email moderation is not requested; emailModerationRequired reads a missing
    // 'e' as moderation on.
    if (!email_mod) {
      flags = RuleUtils.addFlag(flags, 'e');
    }
    if (all_mod) {
      flags = RuleUtils.addFlag(flags, 'g');
    }
    if (folder) {
      flags = RuleUtils.addFlag(flags, 'f');
    }
    if ("Contributor".equals(member_role)) {
      flags = RuleUtils.addFlag(flags, 't');
    }
    if ("None".equals(member_notify)) {
      flags = RuleUtils.addFlag(flags, 'n');
    } else if ("Daily".equals(member_notify)) {
      flags = RuleUtils.addFlag(flags, 'i');
    }
    if (css) {
      flags = RuleUtils.addFlag(flags, 's');
    }
    if (common) {
      flags = RuleUtils.addFlag(flags, 'm');
    }
    // Properties are collected before the insert only to decide on 'v'; they are stored after the
    // insert, once the group exists.
    Properties newProps = GroupRule.handleProperties(req);
    if (!newProps.isEmpty()) {
      flags = RuleUtils.addFlag(flags, 'v');
    }
    grp.setFlags(flags);
    try {
      grp = grp.insert(db);
    } catch (InsertFailedException ex) {
      // A database message containing "truncat" is treated as a value that is too long and shown
      // as a form error. Any other insert failure is rethrown as a new InsertFailedException that
      // carries only the message.
      if (ex.getMessage() != null && ex.getMessage().indexOf("truncat") != -1) {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Group name too long");
        tmpl.addObject("status", "invalid-parameter");
        tmpl.addObject("message",
            "The folder name plus the group name are too long. Please click on Back and correct the details.");
        tmpl.addObject("link", "javascript:history.back()");
        tmpl.addObject("linkLabel","Back");
        tmpl.resolve(Settings.messagePage);
        return false;
      } else {
        throw new InsertFailedException(ex.getMessage());
      }
    }
    if (!newProps.isEmpty()) {
      GroupProperties.set(db, grp, newProps);
    }
    // add the group URI only if the host is given
    // (the host is required in order to create the group URI)
    if (!"".equals(host_new)) {
      Group pub = DatabaseQuery.getGroupByName(db, GroupRule.PUBLIC_GROUP);
      // The public group's URIs and the new group's URIs are passed to every
      // addGroupURIForSchemeHostPortPath call below.
      Collection<GroupURI> pub_guri = pub.getGroupURIsCol();
      Collection<GroupURI> grp_uric = grp.getGroupURIsCol();
      if (!"".equals(path_new)) {
        // groupDirectory is still null for folder groups. For them path_new is rewritten to end in
        // "/%", the form getFolderGroupURI looks for.
        if (groupDirectory == null || !groupDirectory.exists()) {
          // get the folder real path
          String uri_path = GroupURIRule.truncatePath(path_new);
          if (folder) path_new = uri_path + "/%";
          String directory = URIRule.getRealPath(Settings.getContextPath(), uri_path);
          groupDirectory = new File(directory);
        }
        // An existing directory is reused; only a failure to create it is an error.
        if (!groupDirectory.exists()) { // no overwrite of existing content
          if (!groupDirectory.mkdirs()) {
            throw new IOException("Directory " + groupDirectory.getAbsolutePath() + " could not be created.");
          }
        }
        GroupURIRule.addGroupURIForSchemeHostPortPath(db,
          pub, pub_guri, grp, grp_uric, scheme_new, host_new, port_new, path_new, public_comments, !folder);
      }
      // add /com.obvavik.general/<GROUP-ID>/ only if the group is not folder group
      if (!folder) {
        // The general-comments and member-list servlet URIs embed the group id, so they are built
        // only after the insert; folder groups get neither.
        if (general) {
          String path = TemplateConstants.get("servletPrefix") + "/com.obvavik.general/"+ grp.getId() +"/*";
          GroupURIRule.addGroupURIForSchemeHostPortPath(db,
            pub, pub_guri, grp, grp_uric, scheme_new, host_new, port_new, path, public_comments, false);
        }
        if (members) {
          String path = TemplateConstants.get("servletPrefix") + "/com.obvavik.list/"+ grp.getId() +"/*";
          GroupURIRule.addGroupURIForSchemeHostPortPath(db,
            pub, pub_guri, grp, grp_uric, scheme_new, host_new, port_new, path, public_comments, false);
        }
      }
      // The commit happens only inside the host branch, after all URIs have been added.
      tr.commit(true);
    }
    // The created group is returned through the one-element array, so callers must pass an array
    // of length at least one.
    new_grp[0] = grp;
    return true;
  }

  /**
   * Validate a group name, return false if its name is invalid.<br>
   * <br>
   * The name must doesn't start with a number, it only contains
   * alphanumeric characters and hyphen ( '-' ), underscore ( '_' )
   * or tilde ( '~' ) and it doesn't end with '-silent' or contains
   * two consecutive hyphens '--'.<br>
   * <br>
   * <code>null</code> or an empty string are invalid group names.
   *
   * @param name the group name.
   *
   * @return <code>true</code> if the group name is valid.
   */
  public static boolean isValidGroupName(String name) {
    // The project prefix is the text before the first dash, or the whole name. A reserved prefix
    // invalidates the name: "home-acme" fails while "acme-home" passes. The regex, the reserved
    // prefix, the "-silent" suffix and "--" are all checked together.
    if (name == null) return false;
    String pjname = name;
    int dash = name.indexOf('-');
    if (dash != -1) {
      pjname = name.substring(0, dash);
    }
    if (name.matches(GroupRule.REGEX_GROUP_NAME)
        && !RESERVED_GROUP_NAMES.contains(pjname)
        && !name.endsWith("-silent")
        && name.indexOf("--") == -1) return true;
    return false;
  }

  /**
   * Indicates whether the file is the base directory or located inside it.
   *
   * @param base The base directory.
   * @param file The file to check.
   *
   * @return <code>true</code> if the file is within the base directory.
   */
  private static boolean isWithinDirectory(File base, File file) throws IOException {
    // Canonical paths resolve "." and "..", so the comparison is made on real locations.
    String basePath = base.getCanonicalPath();
    String path = file.getCanonicalPath();
    // The trailing separator in the prefix keeps "/srv/ctx2" from counting as inside "/srv/ctx".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return path.equals(basePath) || path.startsWith(prefix);
  }

  /**
   * Collects group properties from the request parameters starting with "prop-".
   *
   * @param req   HTTP request object.
   */
  private static Properties handleProperties(HttpServletRequest req) {
    // Each "prop-X" parameter becomes property X with its value, unless the parameter name itself
    // ends in "-default" or a companion "prop-X-default" parameter equals "yes". Example:
    // prop-theme=dark gives theme=dark, and adding prop-theme-default=yes drops it.
    Enumeration<String> pnames = req.getParameterNames();
    Properties newProps = new Properties();
    while (pnames.hasMoreElements()) {
      String pname = pnames.nextElement();
      if (pname.startsWith("prop-") &&
          !pname.endsWith("-default") &&
          !"yes".equals(req.getParameter(pname +"-default"))) {
        String propName = pname.substring("prop-".length());
        // getParameter returns the first value when a parameter is repeated.
        String propValue = req.getParameter(pname);
        newProps.put(propName, propValue);
      }
    }
    return newProps;
  }

  /**
   * Returns the non-archived project groups for which the user is a contributor with the 'c' flag.
   *
   * @param db      The database object.
   * @param perm    The permissions object.
   *
   * @return list of groups which are not archived.
   */
  @Deprecated
  public static Collection<Group> getFolderGroupsForUser(Database db, Permissions perm) throws DatabaseException {
    // System administrators get every non-archived project without further checks. Others get
    // those display groups that carry 'f', lack 'd' and pass
    // MemberRule.isContributorForGroupNameFlag with flag "c"; unknown group names are skipped.
    if (perm.getAdminSystem()) {
      return DatabaseQuery.getAllNonArchivedProjects(db);
    } else {
      Collection<Group> res = new ArrayList<Group>();
      Iterator<String> grpi = perm.getDisplayGroups().iterator();
      while (grpi.hasNext()) {
        String group_name = grpi.next();
        Group grp = DatabaseQuery.getGroupByName(db, group_name);
        if (grp != null && grp.getFlags() != null && grp.getFlags().indexOf('f') != -1) {
          if (grp.getFlags()     != null &&
              grp.getFlags().indexOf('d') == -1 &&
              MemberRule.isContributorForGroupNameFlag(perm.getUserDetails().flags(), grp.getName(), "c")) {
            res.add(grp);
          }
        }
      }
      return res;
    }
  }

  /**
   * Returns the non-archived groups in which the user may review new documents: the display
   * groups of the user for which {@link MemberRule#isReviewerForGroupName} holds.
   *
   * @param db      The database object.
   * @param req     The request (its permissions are those given).
   * @param perm    The permissions object.
   *
   * @return list of groups which are not archived.
   */
  public static Collection<Group> getNewReviewGroupsForUser(Database db, HttpServletRequest req, Permissions perm)
      throws DatabaseException, FactoryException {
    Collection<Group> res = new ArrayList<Group>();
    // Without user details there are no review groups. Unknown names and groups flagged 'd' are
    // skipped, and null flags count as not archived.
    if (perm.getUserDetails() == null) return res;
    for (String group_name : perm.getDisplayGroups()) {
      Group grp = DatabaseQuery.getGroupByName(db, group_name);
      if (grp != null && (grp.getFlags() == null || grp.getFlags().indexOf('d') == -1) &&
          MemberRule.isReviewerForGroupName(perm.getUserDetails().flags(), grp.getName())) {
        res.add(grp);
      }
    }
    return res;
  }

  /**
   * Returns the distinct owner directories of groups flagged 's' (createGroup's css option) in
   * first-seen order. Groups without an owner directory or flags are ignored.
   */
  public static Collection<String> getCSSOwnerStyles(Collection<Group> grpc) {
    Collection<String> resc = new ArrayList<String>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      String flags = grp.getFlags();
      if (grp.getOwnerDirectory() != null &&
          flags != null &&
          flags.indexOf('s') != -1 &&
          !resc.contains(grp.getOwnerDirectory())) {
        resc.add(grp.getOwnerDirectory());
      }
    }
    return resc;
  }

  /**
   * The sharing property is read from the URI's default group when it has one, otherwise from
   * group. The result is just group when that property is exactly "false", when it cannot be read,
   * or when the URI is external. Otherwise it is every group linked to the URI minus the public
   * group, so a missing property leads to the shared set.
   */
  public static Collection<Group> getEditGroups(Database db, Group group, URI uri) throws DatabaseException {
    if (uri == null) return Collections.emptyList();
    Group pgroup = group;
    Group def = URIRule.getDefaultGroupForURI(uri);
    if (def != null) {
      pgroup = def;
    }
    String prop = "false";
    try {
      prop = GroupProperties.get(db, pgroup).getProperty("shareDocumentEdits");
    } catch (IOException e) {
      LOGGER.warn("Unable to get group property for group {}", pgroup.getName(), e);
    }
    if ("false".equals(prop) || uri.getExternal()) {
      Collection<Group> singleton = new ArrayList<Group>();
      singleton.add(group);
      return singleton;
    } else {
      Collection<Group> grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      return removePublicGroup(grpc);
    }
  }

  /**
   * Returns the names in iteration order, keeping duplicates.
   */
  public static Collection<String> getGroupNames(Collection<Group> grpc) {
    Collection<String> resc = new ArrayList<String>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      resc.add(grp.getName());
    }
    return resc;
  }

  /**
   * Null or empty names are skipped. Any unknown name aborts the whole call with
   * DatabaseException, so no partial list is returned.
   */
  public static Collection<Group> getGroupsByNames(Database db, Collection<String> grps) throws DatabaseException {
    Collection<Group> resc = new ArrayList<Group>();
    Iterator<String> grpi = grps.iterator();
    while (grpi.hasNext()) {
      String grp_name = grpi.next();
      if (grp_name != null && !grp_name.isEmpty()) {
        Group grp = DatabaseQuery.getGroupByName(db, grp_name);
        if (grp == null) {
          throw new DatabaseException("Group "+ grp_name +" not found.");
        }
        resc.add(grp);
      }
    }
    return resc;
  }

  /**
   * Input that Strings.isDigits accepts is looked up as an id, anything else as a name: "42" finds
   * id 42 and "g42" finds the group named g42. A digit string beyond the long range throws
   * NumberFormatException; null or empty input gives null.
   */
  public static Group getGroup(Database db, String nameOrId) throws QueryFailedException {
    if (nameOrId == null || nameOrId.length() == 0) {
      return null;
    }
    boolean isId = Strings.isDigits(nameOrId);
    return isId ? DatabaseQuery.getGroupById(db, Long.valueOf(Long.parseLong(nameOrId))) : DatabaseQuery.getGroupByName(db, nameOrId);
  }

  /**
   * Returns the unique groups in first-seen order, de-duplicated with Group equality.
   */
  public static Collection<Group> getGroupsFromGroupURIForGroups(Collection<GroupURIForGroup> gurifgs) throws DatabaseException {
    Collection<Group> grpc = new ArrayList<Group>();
    for (GroupURIForGroup gurifg : gurifgs) {
      Group grp = gurifg.getGroup();
      if (!grpc.contains(grp)) {
        grpc.add(grp);
      }
    }
    return grpc;
  }

  /**
   * Drops groups flagged 'm' (createGroup's common option). Returns a new list and leaves the
   * input unchanged.
   */
  public static Collection<Group> removeCommonGroups(Collection<Group> grpc) {
    Collection<Group> resc = new ArrayList<Group>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      if (!isCommonGroup(grp)) {
        resc.add(grp);
      }
    }
    return resc;
  }

  /**
   * Filters by name only and returns a new list; the input is left unchanged.
   */
  public static Collection<Group> removeAdminGroup(Collection<Group> grpc) {
    Collection<Group> resc = new ArrayList<Group>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      if (!GroupRule.isAdminGroup(grp.getName())) {
        resc.add(grp);
      }
    }
    return resc;
  }

  /**
   * A group flagged 'm' counts as common; null flags count as not common.
   */
  public static boolean isCommonGroup(Group g) {
    if (g.getFlags() != null && g.getFlags().indexOf('m') != -1) return true;
    return false;
  }

  /**
   * Filters by name and returns a new list; getEditGroups uses it to hide the public group.
   */
  public static Collection<Group> removePublicGroup(Collection<Group> grpc) {
    Collection<Group> resc = new ArrayList<Group>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      if (!GroupRule.isPublicGroup(grp.getName())) {
        resc.add(grp);
      }
    }
    return resc;
  }

  /**
   * Keeps a group if it is in keep or flagged 'p'; every other group is dropped.
   */
  public static Collection<Group> removeOtherNonPublicGroups(Collection<Group> grpc, Collection<Group> keep) {
    Collection<Group> resc = new ArrayList<Group>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      if (   keep.contains(grp)
          || (grp.getFlags() != null && grp.getFlags().indexOf('p') != -1)) {
        resc.add(grp);
      }
    }
    return resc;
  }

  /**
   * Removes the group's URIs, cross-links and the group row. A group URI is deleted outright when
   * its path equals the default path derived from the name, ends in "%", or is recognised as
   * general by GroupURIRule.isGeneralGroupURI. Any other group URI is only unlinked from this
   * group and kept for its other groups.
   */
  public static void deleteGroup(Database db, Group grp) throws DatabaseException, FoundationException {
    String defaultPath = TemplateConstants.get("sitePrefix") + "/" + grp.getName().replace('-', '/') + "/*";
    Iterator<GroupURI> gurii = grp.getGroupURIs();
    while (gurii.hasNext()) {
      GroupURI guri = gurii.next();
      if (!defaultPath.equals(guri.getPath()) &&
          !guri.getPath().endsWith("%") &&
          !GroupURIRule.isGeneralGroupURI(guri, grp)) {
        guri.removeGroups(grp);
        grp.removeGroupURIs(guri);
      } else {
        GroupURIRule.deleteGroupURI(guri, db);
      }
    }
    // GroupForXLink rows referring to the group are deleted before the group itself.
    Iterator<GroupForXLink> gfxi = DatabaseQuery.getGroupForXLinksByGroup(db, grp).iterator();
    while (gfxi.hasNext()) {
      GroupForXLink gfx = gfxi.next();
      gfx.delete(db);
      gfx = null;
    }
    // Runs last, after every URI and cross-link referring to the group has been removed or
    // unlinked.
    grp.delete(db);
  }

}
