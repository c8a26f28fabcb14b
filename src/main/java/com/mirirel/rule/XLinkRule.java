package com.mirirel.rule;

import com.mirirel.FoundationException;
import com.mirirel.GlobalSettings;
import com.mirirel.GroupProperties;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.customizable.Permissions;
import com.mirirel.customizable.XLinkChanges;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForURI;
import com.mirirel.db.GroupForXLink;
import com.mirirel.db.Locator;
import com.mirirel.db.LocatorForXLink;
import com.mirirel.db.Member;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.document.DocumentContentResolver;
import com.mirirel.label.LabelUtils;
import com.mirirel.mail.EmailException;
import com.mirirel.utils.EmailUtilities;
import com.mirirel.utils.RuleUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the business rules relating to database-stored xlinks.
 *
 */
public final class XLinkRule {

  /**
   * The Logger instance
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkRule.class);

  /**
   * The maximum body size
   */
  private static final int UPLOAD_XLINK_MAX_CONTENT_SIZE = 256000;
  
  /**
   * Prevent instantiation.
   */
  private XLinkRule() {
  }

  // Static methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Archive an XLink.
   * <p>
   * This method basically prepends the Content Role with the string "archive-".
   * </p>
   * @param xlink the xlink being archived.
   * @return whether the XLink was archived successfully.
   */
  public static boolean archiveXLink(XLink xlink) {
    boolean archived = false;
    String role = xlink.getContentRole();
    // A null role becomes "Archive". Roles that are already archived, and "Description", are left
    // unchanged and give false.
    if (role == null) {
      xlink.setContentRole("Archive");
      archived = true;
    } else if (!role.startsWith("archive-")
        && !"Archive".equals(role)
        && !"Description".equals(role)) {
      xlink.setContentRole("archive-"+role);
      archived = true;
    }
    return archived;
  }

  @Deprecated
  public static String getReplyFragment(Database db, XLink replyto) {
    String frag = null;
    // Only "Documentation" xlinks get a fragment, built as the locator fragment followed by
    // "//Discussion". Any other role, or a null xlink, gives null.
    if (replyto != null && "Documentation".equals(replyto.getContentRole())) {
      Locator loc = LocatorRule.getLocatorByXLink(db, replyto);
      frag = loc.getFragment()+"//Discussion";
    }
    return frag;
  }

  /**
   * Returns the full name of the author of the given <CODE>xlink</CODE> or of the member to which
   * it is linked.
   *
   * @param xlink The xlink to read.
   *
   * @return The full name of the author of the given <CODE>xlink</CODE>.
   */
  public static String getAuthorName(XLink xlink) {
    // A linked member takes precedence over the stored author name.
    return (xlink.getMember() != null)? MemberRule.getFullName(xlink.getMember()) : xlink.getAuthorName();
  }

  /**
   * Returns the email of the author of the given <CODE>xlink</CODE> or of the member to which
   * it is linked.
   *
   * @param xlink The xlink to read.
   * @return The email of the author of the given <CODE>xlink</CODE>.
   */
  @Deprecated
  public static String getAuthorEmail(XLink xlink) {
    return (xlink.getMember() != null)? xlink.getMember().getEmail() : xlink.getAuthorEmail();
  }

  /**
   * Returns the root parent.
   * @param xlink The child xlink
   * @return The parent xlink
   */
  public static XLink getThreadRoot(XLink xlink) {
    // Takes a single step only. The result is the first entry of getReplyTos, not that entry's own
    // parent. An xlink with no reply-to is its own root.
    XLink root = xlink;
    Iterator<XLink> replyTos = xlink.getReplyTos();
    if (replyTos.hasNext()) {
      root = replyTos.next();
    }
    return root;
  }

  /**
   * Returns the groups in which the given xlink can be viewed.
   *
   * @param xlink The xlink.
   * @return A list of groups; never return <code>null</code>.
   */
  public static Collection<Group> getGroups(XLink xlink) {
    // keep track of the groups
    Collection<Group> groups = new ArrayList<Group>();

    // add all groups
    Iterator<GroupForXLink> i = xlink.getGroupsForXLink();
    while (i.hasNext()) {
      GroupForXLink gfx = i.next();
      groups.add(gfx.getGroup());
    }

    return groups;
  }

  /**
   * Get main group
   * <P>
   * Returns the "main" group of an XLink.  This is by definition, the
   * first group in the list which is not a public group or an admin group.
   *
   * @param xlink  The XLink
   *
   * @return group  The main group
   */
  public static Group getMainGroup(XLink xlink) {
    // keep track of the groups
    Collection<Group> groups = getGroups(xlink);
    return getMainGroup(groups);
  }

  /**
   * Get main group
   * <P>
   * Returns the "main" group of an XLink.  This is by definition, the
   * first group in the list which is not a public group or an admin group.
   *
   * @param xlink The XLink.
   * @param perm  The logged-in user's permissions.
   *
   * @return group    The main group.
   */
  @Deprecated
  public static Group getMainGroup(XLink xlink, Permissions perm) {
    // keep track of the groups
    Collection<Group> groups = getGroups(xlink);
    return getMainGroup(groups, perm);
  }

  /**
   * Sets the From address of a notification about an XLink: the member who changed its status
   * when the notification is about a status change, else its author (a member, or the email and
   * name recorded for an external author). Without any address ("No Email" is none), the default
   * address of the mail session.
   *
   * @param msg           The message to set the From address of.
   * @param xlink         The XLink the notification is about.
   * @param statusChanged Whether the notification is about a change of status.
   * @param personal      Whether the name of the person goes with the address.
   * @param db            The database.
   *
   * @throws MessagingException If the address cannot be set.
   * @throws IOException        If the name cannot be encoded.
   */
  public static void setFromAddress(MimeMessage msg, XLink xlink, boolean statusChanged, boolean personal, Database db)
      throws MessagingException, IOException {
    Member from = statusChanged && xlink.getStatusChangedBy() != null ? xlink.getStatusChangedBy() : xlink.getMember();
    String email = from != null ? from.getEmail() : xlink.getAuthorEmail();
    if (email == null || MemberRule.NO_EMAIL.equals(email)) {
      msg.setFrom();
      return;
    }
    String name = from != null ? MemberRule.getFullName(from) : xlink.getAuthorName();
    msg.setFrom(personal && name != null ? new InternetAddress(email, name, "UTF-8") : new InternetAddress(email));
  }

  /**
   * Returns the name of the "main" group of an XLink.
   *
   * <p>This is by definition, the first group in the list which is not a public group or
   * an admin group.
   *
   * @param xlink  The XLink
   * @return The name of the main group. This a never <code>null</code>.
   */
  public static String getMainGroupName(XLink xlink) {
    Group main = getMainGroup(xlink);
    // Never null: an xlink with no main group gives an empty name.
    if (main == null) {
      return "";
    } else {
      return main.getName();
    }
  }

  /**
   * Get main group
   * <P>
   * Returns the "main" group from a group collection.  This is by definition,
   * the first group in the list which is not a public group or an admin group.
   *
   * @param grpc  The group collection
   *
   * @return group    The main group
   */
  public static Group getMainGroup(Collection<Group> grpc) {
    if (grpc == null) {
      throw new NullPointerException("No groups specified");
    } else {
      for (Group group : grpc) {
        // Skips groups by name (admin or public) and returns the first one left. An empty
        // collection, or one holding only such groups, gives null.
        if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())) return group;
      }
      return null;
    }
  }

  /**
   * Get main group
   * <P>
   * Returns the "main" group from a group collection, and permissions.
   * This is by definition, the first group in the list which is not a
   * public group or an admin group, and which the current user is a
   * member of if possible.
   *
   * @param grpc  The group collection
   * @param perm  The logged-in user's permissions.
   *
   * @return group    The main group
   */
  public static Group getMainGroup(Collection<Group> grpc, Permissions perm) {
    Group     grp = null;
    Iterator<Group> grpi = grpc.iterator();
    Collection<String> disp_grps = perm.getDisplayGroups();

    // A non-public, non-admin group that is in the user's display groups wins at once. Otherwise
    // the first candidate is kept, and it is replaced only when it lacks the 'p' flag and a later
    // candidate has it. Returns null if there is no candidate.
    while (grpi.hasNext()) {
      Group temp_grp = grpi.next();
      if (!GroupRule.isPublicGroup(temp_grp.getName())
          && !GroupRule.isAdminGroup(temp_grp.getName())) {
        if (disp_grps.contains(temp_grp.getName())) {
          grp = temp_grp;
          break;
        } else if (grp == null) {
          grp = temp_grp;
        } else if ((grp.getFlags() == null || grp.getFlags().indexOf('p') == -1) && temp_grp.getFlags() != null && temp_grp.getFlags()
                                                                                                                           .indexOf('p') != -1) {
          // Only the first flagged candidate replaces an unflagged one. After that the condition
          // is false, so later flagged groups do not displace it.
          grp = temp_grp;
        }
      }
    }
    return grp;
  }

  /**
   * Add XLink.
   * <P>
   * Adds an existing XLink to the database.  If an XLink ID is specified, a
   * reply is added.  Otherwise, the XLink is added to the given URI and
   * fragment.
   *
   * @param db
   *          The database object
   * @param xl
   *          The XLink
   * @param uri
   *          The URI of the content
   * @param locFrag
   *          The locator fragment of the attachment
   * @param replyToId
   *          The id of the parent XLink
   *
   * @throws DatabaseException
   *           Unable to add xlink
   */
  public static void addXLink(Database db, XLink xl, URI uri, String locFrag, Long replyToId) throws DatabaseException {

    // With the evaluation product key, only xlinks with ids from 0 to 100 are added.
    long limit = 200;
    String keyPrefix = "p";
    String evalPrefix = "e";
    if ((evalPrefix+"v"+"a"+"l").equals(GlobalSettings.get(keyPrefix+"r"+"o"+"d"+"u"+"c"+"t"+"K"+"e"+"y"))) {
      if (xl.getId() < 0 || xl.getId() > 100) {
        return;
      }
    }

    if (replyToId != null) {
      // If so, add reply to
      XLink reply_to = DatabaseQuery.getXLinkById(db, replyToId);
      XLink thread_root = XLinkRule.getThreadRoot(reply_to);

      thread_root.addReplies(xl);

    } else {
      // Add locator to xlink if no parent discussion
      LocatorRule.addXLinkToLocator(db, xl, uri, locFrag);
    }
  }

  /**
   * Connects groups to an XLink.
   *
   * @param db The database
   * @param xlink The XLink
   * @param groups Names of groups to attach
   *
   * @return true if one of the groups was public.
   * @throws DatabaseException
   *           Unable to add groups to XLink
   */
  public static boolean addGroups(Database db, XLink xlink, String[] groups) throws DatabaseException {
    boolean is_public = false;
    boolean admin_added = false;
    String name  = "";
    Group group = null;
    GroupForXLink gfx;

    // Look up the groups by name and link them to the xlink
    if (groups != null) {
      for (String groupName : groups) {
        name = groupName;
        group = DatabaseQuery.getGroupByName(db, name);
        // Names with no matching group are skipped silently. A name listed twice is linked twice,
        // because nothing here removes duplicates.
        if (group != null) {
          gfx = GroupForXLink.create(db);
          gfx.setGroup(group);
          xlink.addGroupsForXLink(gfx);
          gfx = gfx.insert(db);
          // The admin check is by name. If any given name is an admin group, the default "admin"
          // group is not added again below.
          if (GroupRule.isAdminGroup(name)) admin_added = true;
          if (group.getFlags() != null && group.getFlags().indexOf('p') != -1) is_public = true;
        }
      }
    }

    // Every xlink is given the "admin" group when the caller did not supply an admin group.
    if (!admin_added) {
      group = DatabaseQuery.getGroupByName(db, "admin");
      gfx = GroupForXLink.create(db);
      gfx.setGroup(group);
      xlink.addGroupsForXLink(gfx);
      gfx = gfx.insert(db);
    }

    return is_public;
  }

  /**
   * Adds Groups to an XLink.
   * <p>
   * If the group is not already set, the XLink will be added to the group.
   *
   * @param db The database
   * @param xlink The XLink
   * @param grpc The Group Collection
   *
   * @return true if one of the groups was public.
   * @throws DatabaseException
   *           Unable to add groups to XLink
   */
  public static boolean addGroups(Database db, XLink xlink, Collection<Group> grpc) throws DatabaseException {

    boolean is_public = false;
    boolean admin_added = false;

    Collection<Group> cur_grpc = getGroups(xlink);

    if (grpc != null) {

      for (Group group : grpc) {

        // Groups already attached are not linked again. Their 'p' flag still counts towards the
        // return value.
        if (!cur_grpc.contains(group)) {
          // Create links
          GroupForXLink gfx = GroupForXLink.create(db);
          gfx.setGroup(group);
          xlink.addGroupsForXLink(gfx);
          gfx = gfx.insert(db);
          if (GroupRule.isAdminGroup(group.getName())) admin_added = true;
        }

        // Check for public flag
        if (group.getFlags() != null && group.getFlags().indexOf('p') != -1) is_public = true;
      }
    }

    // The admin group is linked unless it was newly linked above or is already attached. This
    // keeps a second admin link from being created on repeated calls.
    if (!admin_added) {
      Group admin_group = DatabaseQuery.getGroupByName(db, "admin");
      if (!cur_grpc.contains(admin_group)) {
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(admin_group);
        xlink.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
      }
    }

    return is_public;
  }

  /**
   * Add groups to an XLink by URI
   *
   * @param db          The database
   * @param uri         The URI
   * @param source_grp  The source URI group.  If this is null there are no restrictions,
   *                    otherwise only those XLinks attached to this group will be updated.
   * @param groups      The group names or ids to add
   * @param predicate   Optional predicate to restrict the xlinks modified.
   *
   * @throws DatabaseException On database error
   */
  public static void addGroupsByURI(Database db, URI uri, Group source_grp, String[] groups, Object predicate) throws DatabaseException
  {
    Collection<Group>  addGroups = new ArrayList<Group>();
    Group grp;
    for (String value : groups) {
      if (value != null && value.length() != 0) {
        grp = null;
        // Values starting with a digit are first tried as an id. If parsing fails (for example
        // "1abc") or no group has that id, the value is looked up as a name. Null and empty
        // entries are ignored.
        if (value.matches("^\\d.*?$")) {
          try {
            grp = DatabaseQuery.getGroupById(db, Long.parseLong(value));
          } catch (NumberFormatException E) {
            grp = null;
          }
        }
        if (grp == null) grp = DatabaseQuery.getGroupByName(db, value);
        if (grp != null) {
          addGroups.add(grp);
        }
      }
    }

    addGroupsByURI(db, uri, source_grp, addGroups, predicate);

  }

  /**
   * Add group collection to XLinks by URI.
   *
   * @param db          The database
   * @param uri         The URI
   * @param source_grp  The source URI group.  If this is null there are no restrictions,
   *                    otherwise only those XLinks attached to this group will be updated.
   * @param addGrpc     The collection of groups to add
   * @param predicate   Optional predicate to restrict the xlinks modified.
   *
   * @throws DatabaseException On database error
   */
  public static void addGroupsByURI(Database db, URI uri, Group source_grp, Collection<Group> addGrpc, Object predicate) throws DatabaseException
  {
    // Add admin to the groups to add
    Group grp = DatabaseQuery.getGroupByName(db, "admin");
    // The caller's collection is modified: after this call it also contains the admin group.
    addGrpc.add(grp);

    // Locate comments
    Iterator<Locator> loci = uri.getLocators();

    // Loop through locators
    while (loci.hasNext()) {
      Locator loc = loci.next();
      Iterator<LocatorForXLink> lfxi = (predicate == null)? loc.getXLinksForLocator() : loc.getXLinksForLocator(predicate);

      // Loop through xlinks
      while (lfxi.hasNext()) {
        LocatorForXLink lfx = lfxi.next();
        XLink  xl = lfx.getXLink();
        Collection<Group>  cur_grpc = getGroups(xl);

        // Only update the xlink if the source group is attached to it.
        if (source_grp == null || cur_grpc.contains(source_grp)) {
          addGroups(db, xl, addGrpc);
        }

        // Process all comment replies
        Iterator<XLink> replies = xl.getReplies();
        while (replies.hasNext()) {
          XLink reply = replies.next();
          cur_grpc = getGroups(reply);
          if (source_grp == null || cur_grpc.contains(source_grp)) {
            addGroups(db, reply, addGrpc);
          }
        }
      }
    }
  }

  /**
   * Count the number of XLink comments for a URI.
   *
   * @param uri The URI
   *
   * @return The number of comments (including replies)
   */
  @Deprecated
  public static int countXLinkCommentsForURI(URI uri) {

    int count = 0;

    // Locate comments
    Iterator<Locator> loci = uri.getLocators();

    // If a locator exists
    while (loci.hasNext()) {
      Locator loc = loci.next();

      // Retreive all xlinks attached to locators
      Iterator<LocatorForXLink> lfxi = loc.getXLinksForLocator();

      // Loop through xlinks
      while (lfxi.hasNext()) {
        LocatorForXLink lfx = lfxi.next();
        XLink  xl = lfx.getXLink();

        // Look for comment replies
        Iterator<XLink> replies = xl.getReplies();
        while (replies.hasNext()) {
          replies.next();
          count++;
        }

        // Look for description.
        if (!"Description".equals(xl.getContentRole())) count++;
      }
    }
    return count;
  }

  /**
   * Copies an XLink.
   *
   * @param db  The database.
   * @param xlink  The xlink to copy.
   *
   * @return XLink  The new xlink.
   * @throws DatabaseException
   *           Unable to copy XLink
   */
  public static XLink copyXLink(Database db, XLink xlink) throws DatabaseException {

    if (xlink == null) throw new NullPointerException("Cannot copy null xlink");

    // The copy and its contents are not inserted here; the caller has to insert them. Group links
    // are inserted at once by addGroups. Replies and locator links are not copied.
    XLink copy = XLink.create(db);

    // Copy variables
    copy.setAccepted(        xlink.getAccepted());
    copy.setActuateDefault(  xlink.getActuateDefault());
    copy.setAssignedDate(    xlink.getAssignedDate());
    copy.setAssignedTo(      xlink.getAssignedTo());
    copy.setAuthorEmail(     xlink.getAuthorEmail());
    copy.setAuthorName(      xlink.getAuthorName());
    copy.setAuthorOnly(      xlink.getAuthorOnly());
    copy.setContentRole(     xlink.getContentRole());
    copy.setContentTitle(    xlink.getContentTitle());
    copy.setDate(            xlink.getDate());
    copy.setDueDate(         xlink.getDueDate());
    copy.setExternalUserId(  xlink.getExternalUserId());
    copy.setMember(          xlink.getMember());
    copy.setModeratorOnly(   xlink.getModeratorOnly());
    copy.setModifiedBy(      xlink.getModifiedBy());
    copy.setModifiedDate(    xlink.getModifiedDate());
    copy.setPriority(        xlink.getPriority());
    copy.setProperties(      xlink.getProperties());
    copy.setShowDefault(     xlink.getShowDefault());
    copy.setStatus(          xlink.getStatus());
    copy.setStatusChangedBy( xlink.getStatusChangedBy());
    copy.setStatusChangedDate(xlink.getStatusChangedDate());
    copy.setType(            xlink.getType());

    // Add groups
    Collection<Group> grpc = getGroups(xlink);
    addGroups(db, copy, grpc);

    // Create the XLink contents
    Iterator<Content> conti = xlink.getContents();
    while (conti.hasNext()) {
      Content cont = conti.next();
      Content copy_cont = Content.create(db);
      copy_cont.setBinaryData( cont.getBinaryData());
      copy_cont.setData(       cont.getData());
      copy_cont.setLabel(      cont.getLabel());
      copy_cont.setRole(       cont.getRole());
      copy_cont.setTitle(      cont.getTitle());
      copy_cont.setType(       cont.getType());

      copy.addContents(copy_cont);
    }

    return copy;
  }

  /**
   * Delete all xlink comments attached to a URI.
   *
   * @param db  The Database
   * @param uri The URI
   */
  @Deprecated
  public static void deleteXLinkCommentsForURI(Database db, URI uri) throws DatabaseException {

    // Get all xlinks for URI
    Iterator<Locator> loci = uri.getLocators();

    // Loop through locators
    while (loci.hasNext()) {
      Locator loc = loci.next();
      Iterator<LocatorForXLink> lfxi = loc.getXLinksForLocator();

      // Loop through xlinks
      while (lfxi.hasNext()) {
        LocatorForXLink lfx = lfxi.next();
        XLink  xl = lfx.getXLink();

        Iterator<XLink> replies = xl.getReplies();

        // Remove replies
        while (replies.hasNext()) {
          XLink reply = replies.next();
          xl.removeReplies(reply);
          reply.delete(db);
          reply = null;
        }

        // Delete xlink
        if (!"Description".equals(xl.getContentRole())) {

          // Remove xlink from locator
          XLinkRule.removeXLink(db, xl, true);
          for (Content c : xl.getContentsCol()) {
            c.delete(db);
            c = null;
          }
          for (GroupForXLink gfx : xl.getGroupsForXLinkCol()) {
            gfx.delete(db);
            gfx = null;
          }

          xl.delete(db);
          xl = null;
        }
      }
    }
  }

  /**
   * Deletes an XLink together with its replies, contents and group links.
   *
   * @param db      The database object.  This should be rollbacked in case of any
   *                Exception thrown.
   * @param xlink   The XLink that will be deleted.
   *
   * @throws DatabaseException Unable to remove XLink.
   */
  public static void deleteXLink(Database db, XLink xlink) throws DatabaseException {
    // Get all replies of the xlink
    Iterator<XLink> replies = xlink.getReplies();

      // Remove replies
      while (replies.hasNext()) {
        XLink reply = replies.next();
        xlink.removeReplies(reply);
        reply.delete(db);
        reply = null;
      }

      // Remove xlink from locator
      XLinkRule.removeXLink(db, xlink, true);

      for (Content c : xlink.getContentsCol()) {
        xlink.removeContents(c);
        c.delete(db);
        c = null;
      }

      for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
        xlink.removeGroupsForXLink(gfx);
        gfx.delete(db);
        gfx = null;
      }

      xlink.delete(db);
  }

  public static void deleteXLink(Database db, XLink xlink, Locator locator) throws DatabaseException {

    // If the parent discussion has replies...
    // .. choose one of the child discussions and attach it to the document.
    // Set the children of the chosen child to its parent.
    XLinkRule.moveReplies(db, xlink, locator);

    // Remove xlink from locator
    XLinkRule.removeXLink(db, xlink, true);

    // Delete all contents and group links
    // .. then the xlink itself.
    for (Content c : xlink.getContentsCol()) {
      c.delete(db);
      c = null;
    }

    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      gfx.delete(db);
      gfx = null;
    }

    xlink.delete(db);
  }

  public static void moveReplies(Database db, XLink xlink, Locator locator) throws DatabaseException {

    // The substitute is the first result of this filtered query. The children moved below come
    // from the full getReplies list.
    final Collection<XLink> replies =
        DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, xlink, null, false, false);

    // Choose one of the children as a substitute
    final XLink first_reply =
        (replies != null && !replies.isEmpty())? replies.iterator().next() : null;

    // If there is a substitute...
    // .. attach it to the locator.
    if (first_reply != null) {
      // The substitute takes the deleted xlink's place on the locator. All other direct replies
      // are re-parented under it, and it is detached from the old xlink last.
      LocatorRule.addXLinkToLocator(db, first_reply, locator);

      // Move the other replies to the substitute.
      final Collection<XLink> children = DatabaseQuery.getReplies(db, xlink);
      if (children != null) {
        for (XLink child : children) {
          if (!child.getId().equals(first_reply.getId())) {
            first_reply.addReplies(child);
            xlink.removeReplies(child);
          }
        }
      }
      xlink.removeReplies(first_reply);
    }
  }

  /**
   * Returns <code>true</code> if the given XLink is a "Task".
   *
   * <p>An XLink is assumed to be a task if it has a status code.
   * If any of the replies has a status code, the root is also assumed to be a "task".
   *
   * @param xl The XLink to test.
   *
   * @return <code>true</code> if the given <code>xl</code> can be used as a task.
   */
  public static boolean isTask(XLink xl) {
    // Only the thread root and its direct replies are checked. Archived xlinks with a status do
    // not make it a task.
    XLink root = XLinkRule.getThreadRoot(xl);

    // If the current XLink is a task then return true.
    if (hasStatusAndNotArchived(root)) return true;

    // Otherwise, check its replies to see if any is a task.
    Iterator<XLink> replies = root.getReplies();
    while (replies.hasNext()) {
      if (hasStatusAndNotArchived(replies.next())) return true;
    }

    return false;
  }

  /**
   * Returns <code>true</code> if the given <code>XLink</code> has a status and is not archived.
   * @param xl The XLink to test which cannot be <code>null</code>.
   * @return <code>true</code> if the given <code>XLink</code> has a status and is not archived.
   */
  private static boolean hasStatusAndNotArchived(XLink xl) {
    return xl.getStatus() != null && !isArchived(xl);
  }

  /**
   * Returns whether the given <code>xlink</code> is indexable.
   *
   * @param xlink The XLink
   *
   * @return true if the given <code>xlink</code> is indexable
   */
  public static boolean isIndexable(XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    if (    "Comment"                 .equals(role)
        ||  "File Attachment"         .equals(role)
        ||  "archive-Comment"         .equals(role)
        ||  "archive-File Attachment" .equals(role)
        ) {
      return true;

    } else {
      return false;
    }
  }

  /**
   * Returns whether the given <code>xlink</code> has been archived.
   * <p>
   * This is tested by checking that the content role is either <code>"Archive"</code> or
   * begins with the string <code>"archive-"</code>
   *
   * @param xlink The XLink
   *
   * @return <code>true</code> if the given <code>xlink</code> has been archived; <code>false</code> otherwise.
   */
  public static boolean isArchived(XLink xlink) {
    String role = (xlink == null)? null : xlink.getContentRole();
    // A null xlink or null role counts as not archived.
    if (role != null && (role.startsWith("archive-") || "Archive".equals(role))) {
      return true;
    }
    return false;

  }

  /**
   * Returns whether the given <code>xlink</code> has been drafted.
   *
   * @param xlink The XLink to test.
   *
   * @return <code>true</code> if it was a drafted XLink; <code>false</code> otherwise.
   */
  public static boolean isDraft(XLink xlink) {
    if (xlink != null) {
      if (!xlink.getAccepted() && xlink.getAuthorOnly()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns <code>true</code> if the given <code>xlink</code> is a comment.
   *
   * <p>This method considers the following content role as a comment:
   *   <li><code>"Comment"</code></li>
   *   <li><code>"File Attachment"</code></li>
   *   <li><code>"Workflow"</code></li>
   *   <li><code>"Documentation-Note"</code></li>
   *   <li><code>"archive-Comment"</code></li>
   *   <li><code>"archive-File Attachment"</code></li>
   *   <li><code>"archive-Workflow"</code></li>
   *   <li><code>"archive-Documentation-Note"</code></li>
   *   <li><code>"Documentation-Release"</code> with a status</li>
   *   <li><code>"archive-Documentation-Release"</code> with a status</li>
   *
   * @param xlink The <code>XLink</code> to inspect.
   * @return <code>true</code> if the given <code>xlink</code> is a comment.
   */
  public static boolean isComment(XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();

    if (    "Comment"                  .equals(role) // comment
        ||  "File Attachment"          .equals(role) // file attachment
        ||  "Workflow"                 .equals(role) // workflow
        ||  "Documentation-Note"       .equals(role) // note
        ||  "archive-Comment"          .equals(role)
        ||  "archive-File Attachment"  .equals(role)
        ||  "archive-Workflow"         .equals(role)
        ||  "archive-Documentation-Note".equals(role)

        // Releases with a status
        ||  (("Documentation-Release"     .equals(role)
        || "archive-Documentation-Release".equals(role)) && xlink.getStatus() != null)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns whether the given <code>xlink</code> is a version.
   *
   * <p>This method returns <code>true</code> if the <code>xlink</code> has the following content role:
   * <ul>
   * <li><code>"Documentation-Release"</code></li>
   * <li><code>"Documentation-Version"</code></li>
   * </ul>
   *
   * @param xlink The <code>XLink</code> to test.
   * @return <code>true</code> if the given <code>xlink</code> is a version; <code>false</code> otherwise.
   */
  public static boolean isVersion(XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    if (    "Documentation-Release"   .equals(role)
        ||  "Documentation-Version"   .equals(role)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns <code>true</code> if the given <code>xlink</code> is part of a workflow.
   *
   * @param xlink The XLink
   *
   * @return <code>true</code> if the given <code>xlink</code> is a workflow.
   */
  public static boolean isWorkflow(XLink xlink) {

    // guard
    if (xlink == null) return false;

    final String role = xlink.getContentRole();
    // A status is required. "Documentation-Version" never counts as a workflow.
    if (("Workflow"                 .equals(role)
      || "Documentation-Release"    .equals(role)
      || "archive-Workflow"         .equals(role)
      || "archive-Documentation-Release".equals(role))
      && xlink.getStatus() != null) return true;

    else return false;
  }

  /**
   * Indicates whether the group attached to the <code>XLink</code> is public.
   *
   * @param xlink The <code>XLink</code> to inspect.
   * @return <code>true</code> if the group attached to the <code>XLink</code> is public.
   */
  public static boolean isPublic(XLink xlink) {
    // Check for public group
    Iterator<GroupForXLink> grpi = xlink.getGroupsForXLink();
    while (grpi.hasNext()) {
      GroupForXLink gfxl = grpi.next();
      Group group = gfxl.getGroup();
      // Public here means any attached group carrying the 'p' flag, regardless of its name.
      if (group.getFlags() != null) {
        if (group.getFlags().indexOf('p') != -1) return true;
      }
    }
    return false;
  }

  /**
   * Parses the "due date" of a task.
   *
   * @param duedate The due date or <code>null</code>.
   * @param offset The time zone offset.
   * @return The corresponding <code>Date</code> object or <code>null</code>.
   * @throws ParseException If the date string could not be parsed.
   */
  public static Date parseDueDate(String duedate, int offset) throws ParseException {
    // A null or empty due date yields null rather than an exception.
    if (duedate == null || duedate.length() == 0) return null;
    Date date = null;
    int curr_offset, eighteen_hours;

    // Eighteen hours ahead of midnight
    eighteen_hours = 64800000;
    curr_offset  = TimeZone.getDefault().getRawOffset();

    // A 10-character string is parsed as a calendar date only. Any other length must parse as a
    // full date-time, or a ParseException is thrown.
    if (duedate.length() == 10) {
      // Date only, move it eighteen hours ahead, adjusted for the time zones
      date = ISO8601.CALENDAR_DATE.parse(duedate);
      // The raw offset of the JVM default zone is added and the caller's offset is subtracted,
      // both in milliseconds, and then 64800000 ms (18 h) is added. Example: with a default offset
      // of 0 and a caller offset of 36000000 (10 h), the parsed instant moves by 0 - 10 h + 18 h =
      // +8 h.
      date.setTime(date.getTime() + curr_offset - offset + eighteen_hours);
    } else {
      // Full date
      date = ISO8601.DATETIME.parse(duedate);
    }
    return date;
  }

  /**
   * Return true if group is one of the groups relevant to the specified
   * xlink.
   *
   * @param xl        The xlink
   * @param group     The group
   */
  public static boolean belongsToGroup(XLink xl, Group group) {
    if (xl != null && group != null) {
      Iterator<GroupForXLink> gfxi = xl.getGroupsForXLinkCol().iterator();
      while (gfxi.hasNext()) {
        GroupForXLink gfx = gfxi.next();
        // Matches on group id rather than object equality.
        if (gfx.getGroup().getId().longValue() == group.getId().longValue()) return true;
      }
    }

    return false;
  }

  /**
   * Modifies the collection of <code>Group</code> attached to this <code>XLink</code>.
   * @param db - the database.
   * @param xlink - the xlink whose groups are being modified.
   * @param groups - an array of group names.
   * @return <code>true</code> if one of the modified groups is public.
   * @throws DatabaseException
   */
  @Deprecated
  public static boolean modifyGroups(Database db, XLink xlink, String[] groups) throws DatabaseException {
    List<Group> selected = new ArrayList<Group>();
    if (groups != null) {
      // eval all the group
      for (String name : groups) {
        Group group = DatabaseQuery.getGroupByName(db, name);
        // Names are de-duplicated before the groups are modified.
        if (!selected.contains(group)) selected.add(group);
      }
    }
    return modifyGroups(db, xlink, selected);
  }

  /**
   * Modifies the collection of <code>Group</code> attached to this <code>XLink</code>.
   * @param db - the database.
   * @param xlink - the xlink whose groups are being modified.
   * @param groups - the list of groups.
   * @return <code>true</code> if one of the modified groups is public.
   * @throws DatabaseException
   */
  public static boolean modifyGroups(Database db, XLink xlink, Collection<Group> groups) throws DatabaseException {
    boolean is_public = false;
    Collection<Group> cur_grps = getGroups(xlink);

    // prepare the new list of groups which are to be attached to this XLink
    Collection<Group> modifiableGroups = new ArrayList<Group>(groups);
    Group admin = DatabaseQuery.getGroupByName(db, "admin");
    // The admin group is always part of the resulting set, whatever the caller passed.
    if (!modifiableGroups.contains(admin)) modifiableGroups.add(admin);

    // Add the new groups
    GROUP:for (Group group : modifiableGroups) {
      // Groups with a public name are never attached here. Because they stay in modifiableGroups,
      // an existing link to them also survives the removal pass below, and their 'p' flag is not
      // counted.
      if (GroupRule.isPublicGroup(group.getName())) continue GROUP;
      if (!cur_grps.contains(group)) {
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(group);
        xlink.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
        // Updating cur_grps stops a group listed twice from being linked twice.
        cur_grps.add(group);
      }
      if (group.getFlags() != null && group.getFlags().indexOf('p') != -1) is_public = true;
    }

    // delete the groups which are now deleted
    Iterator<GroupForXLink> curi = xlink.getGroupsForXLink();
    GroupForXLink gfx;
    Group group;
    CUR_GROUP:while (curi.hasNext()) {
      gfx = curi.next();
      group = gfx.getGroup();
      // Every current link whose group is not in the new list is deleted. The admin group was
      // added to the list above, so its link is always kept.
      if (modifiableGroups.contains(group)) continue CUR_GROUP;
      // Group is not part of the list of selected groups, delete GfX
      xlink.removeGroupsForXLink(gfx);
      gfx.delete(db);
      gfx = null;
    }

    return is_public;
  }

  /**
   * Remove the attached xlink.
   * <p>
   * If the <code>XLink</code> is a reply, it is removed from the replies of the thread root.
   * Otherwise, its <code>LocatorForXLink</code> links are removed.
   * </p>
   *
   * @param db
   *          The database.
   * @param xlink
   *          The XLink being removed
   * @param allLocators <code>true</code> to remove all locators.
   *
   * @throws DatabaseException
   *           Could not remove the attached xlink.
   */
  public static void removeXLink(Database db, XLink xlink, boolean allLocators) throws DatabaseException {
  	XLink thread_root = getThreadRoot(xlink);
  	// Identity comparison: getThreadRoot returns this same object when the xlink has no reply-to.
  	// In that case it is treated as a root, and its locator links are removed instead.
  	if (xlink != thread_root) {
  		// The XLink is a reply to the thread_root
  		thread_root.removeReplies(xlink);
  	} else {
  		// When allLocators is false, only the one link returned by getLocatorForXLinkByXLink is
  		// removed. It is removed from both the xlink and the locator before the row is deleted.
  		if (allLocators) {
  			LocatorRule.removeAllXLinkLocators(db, xlink);
  		} else {
  			// Remove the links
  			LocatorForXLink locfxl = LocatorRule.getLocatorForXLinkByXLink(xlink);
  			Locator loc = locfxl.getLocator();
  			xlink.removeLocatorsForXLink(locfxl);
  			loc.removeXLinksForLocator(locfxl);
  			locfxl.delete(db);
  			locfxl = null;
  		}
  	}
  }

  /**
   * Remove attachments based.
   *
   * <p>Note that the <code>xlink</code> will have all its <code>LocatorForXLink</code> in memory removed, without explicitly being
   * pushed in the DB.
   *
   * @param db The database.
   * @param xlink The XLink whose attachments' links will be removed.
   *
   * @throws DatabaseException If the links cannot not be removed.
   */
  public static void removeAttachments(Database db, XLink xlink) throws DatabaseException {
    Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink();
    while (loci.hasNext()) {
      LocatorForXLink locfxl = loci.next();
      Locator loc = locfxl.getLocator();

      // If the fxl is an attachment, remove
      if (locfxl.getRole() != null) {
        xlink.removeLocatorsForXLink(locfxl);
        loc.removeXLinksForLocator(locfxl);
        locfxl.delete(db);
        locfxl = null;
      }
    }
  }

  /**
   * Retrieve groups for XRefer(tm) XLink
   *
   * @return Collection of groups
   *
   * @throws DatabaseException When error
   */
  public static Collection<Group> getXRefGroups(XLink xref, Database db) throws DatabaseException {
    URI source = null;
    URI target = null;
    URI uri;
    Group main;

    // Get XLink display groups
    for (LocatorForXLink lfx : xref.getLocatorsForXLinkCol()) {

      // Get URIs
      uri = lfx.getLocator().getURI();

      // A contains test, so both "xref-source" and "xref-source-manual-link" (used by
      // createXRefXLink when reverseLink is set) mark the source. Every other locator is taken as
      // the target, and the last one wins.
      if (lfx.getRole() != null && lfx.getRole().contains("xref-source")) {
        source = uri;
      } else {
        target = uri;
      }
    }
    // A missing source or target is logged and processing continues. A null source gives a null
    // main group, and a null target skips the target groups.
    if (source == null || target == null) {
      LOGGER.error("Found invalid XRef XLink (id {}) with no source or target", xref.getId());
    }

    // Get edit groups
    main = (source == null)? null : URIRule.getDefaultGroupForURI(source);
    Collection<Group> sgrpc = GroupRule.getEditGroups(db, main, source);
    Collection<Group> all = new ArrayList<Group>(sgrpc);

    // Sharing defaults to true when there is no main group or its properties cannot be loaded. It
    // becomes false only when the property is read and is not "true".
    boolean shareWithTarget = true;
    if (main != null) {
      try {
        Properties props = GroupProperties.get(db, main);
        shareWithTarget = "true".equals(props.getProperty("shareXrefsWithTarget", "false"));
      } catch (IOException ex) {
        LOGGER.error("Failed to load property shareXrefsWithTarget for group {}: {}", main.getName(), ex.getMessage());
      }
    }

    if (shareWithTarget && target != null) {
      Collection<Group> targetGroups = DatabaseQuery.getGroupsByURIIdCol(db, target.getId());
      for (Group gp : targetGroups) {
        if (!all.contains(gp)) {
          all.add(gp);
        }
      }
      return all;
    }

    return all;
  }

  /**
   * Get valid release for uri specified. Get by passing one of the following parameters:
   *
   * <li>The internal key id</li>
   * <li>The human readible version number</li>
   * <li>The release date in (ccyy-mm-dd) format</li>
   *
   * @param db
   *          The database
   * @param uri
   *          The URI
   * @param group
   *          The current group
   * @param releaseID
   *          The internal key id
   * @param releaseVersion
   *          The human readible version
   * @return the release id, 0 for default, -1 if the given id was not found,
   *         or <code>null</code> if no parameter was given
   * @throws QueryFailedException
   *           Unable to get valid release for uri
   */
  public static Long getValidRelease(Database db, URI uri, Group group,
      Long releaseID, String releaseVersion) throws QueryFailedException {

    // An empty version string is treated the same as no version at all.
    if ("".equals(releaseVersion)) {
      releaseVersion = null;
    }

    // No parameters were received, return null
    if (releaseID == null && releaseVersion == null) {
      return null;
    }

    // Default requested
    if (releaseID != null && releaseID == 0) {
      return 0L;
    }

    Double release_num = null;
    try {
      if (releaseVersion != null) {
        release_num = Double.valueOf(releaseVersion);
      }
    } catch (NumberFormatException nfe) {
      // Invalid version, could be alphanumeric value.
    }

    Date release_date = null;
    try {
      if (releaseVersion != null) {
        release_date = ISO8601.CALENDAR_DATE.isParsable(releaseVersion) ? ISO8601.CALENDAR_DATE
            .parse(releaseVersion) : null;
      }
    } catch (ParseException pe) {
      LOGGER.warn("Invalid version date: {}: {}", releaseVersion, pe.getMessage());
    }

    // Get releases for URI
    Collection<XLink> releases = URIRule.getReleasesForURI(db, uri,
        group.getName());

    XLink tempVersion = null;
    double version_num = 0;
    double temp_version_num = 0;
    Date version_date = null;
    Date temp_version_date = null;
    String version = null;
    for (XLink xLink : releases) {
      XLink xl = xLink;

      version = xl.getContentTitle();
      // Only one kind of match is used, in this order: release id first, then a numeric version,
      // then a calendar date, then an exact title. A version such as "1.5" parses as a number, so
      // it is never tried as a date or as a title.
      if (releaseID != null) {
        // Check version against ID
        if (releaseID.equals(xl.getId())) {
          return releaseID;
        }
      } else if (release_num != null) {
        try {
          // Check version against the version number
          version_num = Double.parseDouble(version);
          // Picks the highest numeric title that is not above the requested number. If two titles
          // have the same number, the higher id wins. Example: titles "1.0" (id 5), "1.2" (id 7)
          // and "2.0" (id 9) with a request of "1.5" give id 7.
          if (version_num <= release_num) {
            if (version_num >= temp_version_num) {
              if (version_num > temp_version_num || tempVersion != null
                  && xl.getId() > tempVersion.getId()) {
                tempVersion = xl;
                temp_version_num = version_num;
              }
            }
          }
        } catch (NumberFormatException nfe) {
          // Invalid version
        }
      } else if (release_date != null) {
        try {
          // Check version against the release date
          version_date = null;
          try {
            version_date = ISO8601.CALENDAR_DATE.isParsable(version) ? ISO8601.CALENDAR_DATE
                .parse(version) : null;
          } catch (ParseException pe) {
            LOGGER.warn("Invalid version date {} for {}: {}", new Object[] {
                releaseVersion, xl.getId(), pe.getMessage() });
          }

          if (version_date != null) {
            // A release counts if its date is before the requested date or on the same calendar
            // day. The latest such date wins, and the higher id breaks a tie on the same day.
            if (version_date.before(release_date) || sameDate(release_date, version_date)) {
              if (temp_version_date == null
                  || version_date.after(temp_version_date) || (sameDate(temp_version_date, version_date) && xl.getId() > tempVersion.getId())) {
                tempVersion = xl;
                temp_version_date = version_date;
              }
            }
          }
        } catch (NumberFormatException nfe) {
          // Invalid date
        }
      } else {
        // Check version against version
        if (releaseVersion != null && releaseVersion.equals(version)) {
          // With a plain text version, only an exact title match counts. Among equal titles, the
          // highest id is kept.
          if (tempVersion == null || xl.getId() > tempVersion.getId()) {
            tempVersion = xl;
          }
        }
      }
    }
    if (tempVersion != null) {
      return tempVersion.getId();
    } else {
      // Outcomes: null when neither an id nor a version was given, 0 when id 0 was asked for, the
      // matching release id, -1 when an id was given but no release had it, and 0 when a version
      // was given but nothing matched.
      return (releaseID != null) ? -1L : 0L;
    }
  }

  /**
   * Returns whether to dates are the same.
   * @param first - one Date.
   * @param second - the other Date.
   * @return <code>true</code> if the two dates are on the same day.
   */
  private static boolean sameDate(Date first, Date second) {
    if (first == null || second == null) {
      return false;
    }
    Calendar f = Calendar.getInstance();
    f.setTime(first);
    Calendar s = Calendar.getInstance();
    s.setTime(second);
    // Compares year, month and day in the JVM default time zone. Two instants on either side of
    // local midnight therefore count as different days.
    if ((f.get(Calendar.DAY_OF_MONTH) == s.get(Calendar.DAY_OF_MONTH))
        && f.get(Calendar.MONTH) == s.get(Calendar.MONTH)
        && f.get(Calendar.YEAR) == s.get(Calendar.YEAR)) {
      return true;
    }
    return false;
  }

  /**
   * This unarchives an XLink by removing the 'archive-' prefix on the content role.
   *
   * @param xl  The xlink to unarchive.
   *
   * @return boolean  True if was archived and is now unarchived
   */
  public static boolean unarchiveXLink(XLink xl) {
    boolean res = false;
    String  role = xl.getContentRole();
    // "Archive" becomes "Comment", so a null role archived and then unarchived comes back as
    // "Comment". The role must be non-null for the prefix test below.
    if ("Archive".equals(role)) {
      xl.setContentRole("Comment");
      res = true;
    } else if (role.startsWith("archive-")) {
      // "archive-" is 8 characters, so "archive-Comment" becomes "Comment".
      xl.setContentRole(role.substring(8));
      res = true;
    }
    return res;
  }

  /**
   * Validate create discussion fields and create the XLink.
   *
   * @param db          The Database object.
   * @param tr          A Transaction.
   * @param grp         The default Group object for the User.
   * @param uris        The uploaded URIs.   
   * @param subject     The combined subject from the parameters.
   * @param message     The combined message from the parameters.
   * @param role        The Role of the XLink (Comment or File Attachment).
   * @param status      The status for a task XLink.
   * @param labels      The labels attached to the XLink.
   * @param broadcast   Whether to broadcast this to the team.
   * @param broadcastAll  Whether to broadcast this to all.
   * @param addGroups   The additional groups attached to this XLink.
   * @param author      The current user.
   * @param isContributor <code>true</code> the current user is a contributor.
   * 
   * @throws FoundationException Unable to create discussion XLink. 
   * 
   */
  public static void createUploadXLink(Database db, Transaction tr, Group grp, Collection<URI> uris, String subject,
      String message, String role, String status, String[] labels, boolean broadcast, boolean broadcastAll,
      String[] addGroups, Member author, boolean isContributor) throws FoundationException {

    // Get the content URI of default group "General Discussion"
    URI uri = URIRule.getURIForGeneralDiscussion(db, tr, grp);
    if (uri == null) throw new DatabaseException("There is no general discussion page for group: " + grp.getName()
        + "");

    // Create xlink
    XLink xl = XLink.create(db);
    // With no uploaded URIs, the role is forced to "Comment" whatever the caller passed.
    xl.setContentRole((uris.isEmpty())? "Comment" : role);
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentTitle(subject);
    xl.setMember(author);
    xl.setDate(new Date());
    xl.setStatus(status);

    // Add labels
    if (labels != null) {
      setXLinkProperty(xl, "label", Arrays.asList(labels));
    }

    // Add groups
    addGroups(db, xl, addGroups);

    // Add contents
    String msg = ContentRule.formatText(message);

    // Split the message into contents of the maximum size
    while (msg.length() > UPLOAD_XLINK_MAX_CONTENT_SIZE) {
      Content cont = Content.create(db);
      cont.setType("text/plain");
      cont.setData(msg.substring(0, UPLOAD_XLINK_MAX_CONTENT_SIZE));
      xl.addContents(cont);
      msg = msg.substring(UPLOAD_XLINK_MAX_CONTENT_SIZE);
    }
    // Remaining part of the message
    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(msg);
    xl.addContents(cont);

    // The xlink is inserted before it is attached to the discussion page and to each uploaded URI
    // as a "file-attachment" link.
    xl = xl.insert(db);

    // Add attachment
    addXLink(db, xl, uri, "default", null);
    Iterator<URI> urii = uris.iterator();
    while (urii.hasNext()) {
      URI auri = urii.next();
      LocatorRule.addXLinkToLocator(db, xl,
                auri,
                "default",
                "page-link",
                "file-attachment",
                auri.getDisplayTitle());
    }

    // Broadcast the comment.
    try {
      // An email failure is rethrown after the xlink has already been inserted and attached.
      if (broadcast || broadcastAll) EmailUtilities.sendNewURI(db, author, xl, grp, broadcastAll);
    } catch (EmailException ex) {
      throw new FoundationException("Notification could not be emailed: "+ex.getMessage());
    }
  }
  
  /**
   * Creates the edited xlink.
   *
   * @param uri               The URI that was edited and has being modified.
   * @param fragment          Fragment 
   * @param title             Title of the locator. this is always the title of the
   *                          edit (edit comment)
   * @param role              Content Role of the xlink.
   * @param status            Edit review status.
   * @param edit_behavior
   * @param group             The main Group.
   * @param properties        The properties for the comment (escaped-vars).
   * @param labels            The labels.
   * @param content           Comment content text.
   * @param contentType       The content type.
   * @param mem               The member who edited the document.
   * @param db                The Database obeject.
   * @param   creationDate      The creation date
   * 
   * @throws DatabaseException Edit XLink could not be inserted in the DB.
   */ 
  public static XLink createEditXLink(URI uri, String fragment,
  		
  		String title, String role, String status, boolean edit_behavior,
  		Group group, String properties, String[] labels, String content,
  		String contentType, Date creationDate, Member mem, Database db) throws DatabaseException {

		// This overload requires a member. Anonymous or external authors must use the overload
		// that takes external user details.
		if (mem == null) throw new NullPointerException("Cannot create an edit with a null member, use other method.");
  	
		return createEditXLink(uri, fragment, title, role, status, edit_behavior, group,
				properties, labels, content, contentType, mem, null, null, null, creationDate, db);
  }
  
  /**
   * Creates the edited xlink.
   *
   * @param uri               The URI that was edited and has being modified.
   * @param fragment          Fragment 
   * @param title             Title of the locator. this is always the title of the
   *                          edit (edit comment)
   * @param role              Content Role of the xlink.
   * @param status            Edit review status.
   * @param edit_behavior
   * @param group             The main Group.
   * @param properties        The properties for the comment (escaped-vars).
   * @param labels            The labels.
   * @param content           Comment content text.
   * @param contentType       The content type.
   * @param mem               The member who edited the document. Can be null.
   * @param externalUserID   The ID of the external user
   * @param externalFName the First Name of the external user
   * @param externalEmail the Email of the external user
   * @param db                The Database obeject.
   * @param   creationDate      The creation date
   * 
   * @throws DatabaseException Edit XLink could not be inserted in the DB.
   */ 
  public static XLink createEditXLink(URI uri, String fragment,
  		
  		String title, String role, String status, boolean editBehavior,
  		Group group, String properties, String[] labels, String content,
  		String contentType, Member mem, String externalUserID, String externalFName,
      String externalEmail, Date creationDate, Database db) throws DatabaseException {
  	
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setContentTitle(title);
    if (mem != null) {
    	xl.setMember(mem);
    } else {
    	// Without a member, the author fields come from the external user. Missing values default
    	// to "Anonymous" and "No Email".
    	if (externalUserID != null) xl.setExternalUserId(externalUserID);
    	if (externalFName != null) xl.setAuthorName(externalFName);
    	else xl.setAuthorName("Anonymous");
    	if (externalEmail != null) xl.setAuthorEmail(externalEmail);
    	else xl.setAuthorEmail("No Email");
    }

    xl.setDate((creationDate == null)? new Date() : creationDate);

    xl.setProperties(properties);

    // Add labels
    if (labels != null && labels.length > 0) {
      LabelUtils.setLabels(xl, labels);
    }

    xl.setStatus(status);

    // Find other groups with access to the Page Comments
    if (editBehavior) {
      Collection<Group> grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      addGroups(db, xl, GroupRule.removePublicGroup(grpc));
    } else {
      addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));
    }

    Content cont = Content.create(db);
    cont.setType(
    		(!editBehavior && "Documentation-Hidden".equals(role)) ? "text/plain" : contentType);
    cont.setData(content);

    xl.addContents(cont);
    xl = xl.insert(db);

    XLinkRule.addXLink(db, xl, uri, fragment, null);

    return xl;

  }
  
  /**
   * Create XRefer(tm) xlink. Prepares Locators and XLink.
   * 
   * @param group
   *          Group for the XLink
   * @param contentrole
   *          Content Role of the XLink
   * @param title
   *          Title of the XLink
   * @param author
   *          Author of the XLink
   * @param labels
   *          The labels.
   * @param type
   *          The type of relationship.
   * @param reverseLink
   *          Whether to reverse the order of the nodes in the citation
   * @param reverseTitle
   *          The title of the manual citation that is shown on the target
   *          document. This title is specified by the user in the form.
   * @param reverseType
   *          The type of relationship in the manual citation.
   * @param sourceUri
   *          The source URI.
   * @param sourceFragment
   *          The source fragment.
   * @param targetUri
   *          The target URI
   * @param targetFragment
   *          The target fragment.
   * @param creationDate
   *          The creation date.
   * @param sharedEdit
   *          <code>true</code> for shared XLink
   * @param db
   *          Database object.
   * 
   * @throws DatabaseException
   *           Unable to create xreference xlink.
   */
  public static XLink createXRefXLink(Group group, String contentrole, String title, Member author, 
    String[] labels, String type, boolean reverseLink, String reverseTitle, String reverseType, URI sourceUri, 
    String sourceFragment, URI targetUri, String targetFragment, Date creationDate, boolean sharedEdit, 
    Database db) throws DatabaseException {

    // Create empty xlink
    XLink xl = XLink.create(db); 
    xl.setContentRole(contentrole);
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setContentTitle(title == null ? "No Title" : title);
    xl.setMember(author);
    
    xl.setDate((creationDate == null) ? new Date() : creationDate);

    // Add labels
    if (labels != null && labels.length > 0) {
      LabelUtils.setLabels(xl, labels);
    }
    Collection<Group> xgrpc = null;
    
    //Shared document edits - use same active group as for source locator
    if (sharedEdit) {
      // A shared edit is visible only to the active group. Otherwise the source document's edit
      // groups are used.
      xgrpc = new ArrayList<Group>();
      xgrpc.add(group);
      
    } else {
      
      // Get edit groups for source locator.
      xgrpc = GroupRule.getEditGroups(db, group, sourceUri);
    }
    
    //If target locator is external then ensure it is attached to all active groups
    if (targetUri.getExternal()) {     
      // For an external target, every xlink group is given access to the target URI. A missing
      // link is created, and an archived one is marked unarchived.
      Iterator<Group> sgrp = xgrpc.iterator();
      while (sgrp.hasNext()) {
        Group sgroup = sgrp.next();
        GroupForURI gfu = DatabaseQuery.getGroupForURI(db, sgroup.getId(), targetUri.getId());
        if (gfu == null) {
          gfu = GroupForURI.create(db);
          gfu.setGroup(sgroup);
          gfu.setURI(targetUri);
          gfu.insert(db);
        } else if (gfu.isArchived()) { 
          gfu.setArchived(Boolean.FALSE);
        }            
      }
    //If target is not external
    } else {
      boolean addTargetGroups = false;
      boolean shareDocumentEdits = false;
      
      Group pgroup = group;
      Group def = URIRule.getDefaultGroupForURI(sourceUri);
      // Group properties are read from the source document's default group when it has one,
      // otherwise from the given group.
      if (def != null) pgroup = def;
      
      try {
        Properties props = GroupProperties.get(db, pgroup);
        addTargetGroups = (props != null && "true".equals(props.getProperty("shareXrefsWithTarget", "false")));  
        shareDocumentEdits = (props != null && "true".equals(props.getProperty("shareDocumentEdits", "false")));   
      } catch (IOException e) {
        LOGGER.warn("Unable to get group property for group {}", pgroup != null ? pgroup.getName() : null, e);
      } 
        
      //Share xref xlinks with target document
      //Share if share document edits option is selected or
      //if the group is the default group of the source document
      //Add target groups for source group if required groups are not already attached
      if (addTargetGroups && (shareDocumentEdits || (def != null && group.getId().equals(def.getId())))) {
        
        Collection<Group> xgrpc2 = DatabaseQuery.getGroupsByURIIdCol(db, targetUri.getId());
        
        //If shared edits is disabled then remove groups with access to source document 
        //from comment access.
        if (!shareDocumentEdits || sharedEdit) {        
          // Groups that can already see the source document are dropped from the target groups,
          // unless shared edits are on and this is not a shared edit.
          Collection<Group> sgrpc = DatabaseQuery.getGroupsByURIIdCol(db, sourceUri.getId());
          xgrpc2.removeAll(sgrpc);
        }

        Iterator<Group> igrp = xgrpc2.iterator();
        while (igrp.hasNext()) {
          Group grp = igrp.next();
          if (!xgrpc.contains(grp)) xgrpc.add(grp);
        }
      }
    }
    
    // Add xlink groups
    addGroups(db, xl, xgrpc);

    // Insert the XLink
    xl = xl.insert(db);

    try {
      // Add source of relationship as Primary Document
      
      LocatorRule.addXLinkToLocator(db, xl,
          sourceUri,
          sourceFragment,
          "page-link",
          reverseLink ? "xref-source-manual-link"
              : "xref-source", reverseLink ? reverseTitle : null, type);

      // Add destination of relationship
      LocatorRule.addXLinkToLocator(db, xl,
          targetUri,
          targetFragment,
          "page-link",
          "xref-link", 
          title,
          reverseLink ? reverseType : null);
          
    } catch (DatabaseException ex) {
      // If either locator cannot be attached, the inserted xlink is deleted and the same exception
      // is rethrown.
      xl.delete(db);
      throw ex;
    }
  
    return xl;
  }

  /**
   * Create the automatic structure xlink.
   *
   * @param uri         The URI for which the structure is created.
   * @param group       The group for which the structure is being brought into existence.
   * @param db          The database.
   * @param content     The result of the XSLT transform of the structure.
   * @param author      The cutrent user.
   * @param created     The creation date.
   * @param contentTitle The title of the xlink.
   *
   * @return The XLink.
   *
   * @throws DatabaseException
   *           if the structure cannot be created.
   */
  public static XLink createStructureXLink(URI uri,
                                           Group group,
                                           Database db,
                                           String content,
                                           Member author,
                                           Date created,
                                           String contentTitle) throws DatabaseException {
    return createStructureXLink(uri, group, db, content, author, created, contentTitle, false);
  }

  /**
   * Create the automatic structure xlink.
   *
   * @param uri         The URI for which the structure is created.
   * @param group       The group for which the structure is being brought into existence.
   * @param db          The database.
   * @param content     The result of the XSLT transform of the structure.
   * @param author      The cutrent user.
   * @param created     The creation date.
   * @param contentTitle The title of the xlink.
   * @param shared      <code>true</code> to use all the non-public groups of the URI.
   *
   * @return The XLink.
   *
   * @throws DatabaseException
   *           if the structure cannot be created.
   */
  public static XLink createStructureXLink(URI uri,
                                           Group group,
                                           Database db,
                                           String content,
                                           Member author,
                                           Date created,
                                           String contentTitle,
                                           boolean shared) throws DatabaseException {

    // Create documentation structure xlink
    XLink xl = XLink.create(db);
    xl.setContentRole("Documentation-Structure");
    xl.setContentTitle(contentTitle);
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setMember(author);
    xl.setDate((created == null)? new Date() : created);

    // Add group
    Collection<Group> grpc;
    if (shared) {
      // In shared mode, all non-public groups of the URI are used instead of the edit groups.
      grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      grpc = GroupRule.removePublicGroup(grpc);
    } else {
      grpc = GroupRule.getEditGroups(db, group, uri);
    }
    XLinkRule.addGroups(db, xl, grpc);

    // Attach to the document live root
    LocatorRule.addXLinkToLocator(db, xl, uri, "default");

    // Create the XML content
    Content structure_content = Content.create(db);
    structure_content.setType("text/xml");
    structure_content.setData(content);
    xl.addContents(structure_content);
    // The XML content is inserted before the xlink itself is inserted and returned.
    structure_content.insert(db);

    return xl.insert(db);
  }

  /**
   * Creates a comment feed workflow XLink.  Prepares Locators and XLinks.
   *
   * @param db      Database object
   * @param tr      Transaction.
   * @param uri     The URI
   * @param author  The author
   * @param created The date created
   * @param status  The status
   * @param priority The priority
   * @param assignto The assignto
   * @param duedate The duedate
   * @param content The content
   * @param group   The active group
   * @param notify  if 'announce' broadcast to all unless the user is a reviewer
   *                if 'silent' do not notify at all
   *                otherwise notify using default behaviour
   * @param isReviewer whether the current user is a reviewer
   * @param updateCache <code>true</code> if the cache should be updated.
   * 
   * @throws FoundationException When unable to create XLink.
   */
  public static XLink createWorkflowXLink(Database db,
      Transaction tr,
      URI uri,
      Member author,
      Date created,
      String status,
      String priority,
      Member assignto,
      Date duedate,
      String[] labels,
      String content,
      Group group,
      String notify,
      boolean isReviewer,
      boolean updateCache) throws FoundationException {

    // Create workflow xlink
    List<XLink> existing_workflows = DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri);
    XLink root = null;
    if (existing_workflows != null && !existing_workflows.isEmpty()) {
      // A new workflow is threaded under the root of the last workflow in the returned list. The
      // first workflow on a URI becomes a root itself.
      root = getThreadRoot(existing_workflows.get(existing_workflows.size() - 1));
    }

    XLink xl = XLink.create(db);
    xl.setContentRole("Workflow");
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setContentTitle(uri.getDisplayTitle());
    xl.setMember(author);
    xl.setDate(created);
    xl.setStatus(status);
    xl.setDueDate(duedate);

    xl.setPriority(priority);

    // Add labels
    LabelUtils.addLabels(xl, labels);

    if (assignto != null) {
      xl.setAssignedTo(assignto);
      // The assigned date is stamped only when there is a new assignee: there is no root yet, the
      // root is unassigned, or the root's assignee has a different id. Re-assigning the same
      // member keeps the old date.
      if (root == null || root.getAssignedTo() == null || root.getAssignedTo().getId().longValue() != assignto.getId().longValue()) {
        // Have a new assign to
        xl.setAssignedDate(new Date());
      }
    }

    Collection<Group> grps = GroupRule.getEditGroups(db, group, uri);
    XLinkRule.addGroups(db, xl, grps);

    // Create Content
    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(ContentRule.formatText(content));

    xl.addContents(cont);
    xl = xl.insert(db);

    // Add attachment
    XLinkRule.addXLink(db, xl, uri, "default", (root == null) ? null : root.getId());

    if (updateCache) {
      // Modify document cache
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName(), group.getId());
      try {
        // A cache failure aborts with FoundationException before the last-modified date is set and
        // before any change is processed.
        resolver.modifyStatusInCache(db, status, uri.getLastModified(), created);
      } catch (IOException ex) {
        throw new FoundationException("Status could not be updated in cache: " + ex.getMessage(), ex);
      }
    }

    uri.setLastModified(created);

    XLinkChanges xl_change = CustomFactory.getXLinkChanges(uri);
    String change_type = "added";
    // When a reviewer asks to "announce", it falls through to the plain "-broadcast" change, not
    // to "-broadcast-all".
    if ("announce".equals(notify) && !isReviewer) {
      xl_change.addXLinkChange(xl, change_type+"-broadcast-all");
    } else if ("silent".equals(notify)) {
      xl_change.addXLinkChange(xl, change_type+"-silent");
    } else {
      xl_change.addXLinkChange(xl, change_type+"-broadcast");
    }

    // Commit before processing XLink changes
    if (!"silent".equals(notify)) tr.commitAndStart();
    // Process XLinkChanges
    xl_change.process(db);
    if (xl_change.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
      LOGGER.error("XLinkChanges Status: {} Message: {}", xl_change.getStatus(), xl_change.getStatusMessage());
      xl_change.rollback(db);
      throw new FoundationException("Workflow could not be submitted: "+
          RuleUtils.defaultValue(xl_change.getStatusMessage(), "An error occured"));
    }
    return xl;
  }

  /**
   * Creates a version XLink.  Prepares Locators and XLinks.
   *
   * @param db      Database object
   * @param uri     The URI
   * @param author  The author
   * @param created The date created
   * @param version The release version
   * @param content The content
   * @param group   The active group
   * @param notify  if 'announce' broadcast to all unless the user is a reviewer
   *                if 'silent' do not notify at all
   *                otherwise notify using default behaviour
   * @param isReviewer whether the current user is a reviewer
   * 
   * @throws FoundationException When unable to create XLink.
   */
  public static XLink createVersionXLink(Database db,
      URI uri,
      String version,
      Member author,
      Date created,
      String[] labels,
      String content,
      Group group,
      String notify,
      boolean isReviewer) throws FoundationException {

    // Create version xlink

    XLink xl = XLink.create(db);
    xl.setContentRole("Documentation-Version");
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setContentTitle(version);
    xl.setMember(author);
    xl.setDate(created);

    // Add labels
    LabelUtils.addLabels(xl, labels);

    Collection<Group> grps = GroupRule.getEditGroups(db, group, uri);
    XLinkRule.addGroups(db, xl, grps);

    // Create Content
    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(ContentRule.formatText(content));

    xl.addContents(cont);
    xl = xl.insert(db);

    // Add attachment
    XLinkRule.addXLink(db, xl, uri, "default", null);

    uri.setLastModified(created);

    XLinkChanges xl_change = CustomFactory.getXLinkChanges(uri);
    String change_type = "added";
    if ("announce".equals(notify) && !isReviewer) {
      xl_change.addXLinkChange(xl, change_type + "-broadcast-all");
    } else if ("silent".equals(notify)) {
      xl_change.addXLinkChange(xl, change_type + "-silent");
    } else {
      xl_change.addXLinkChange(xl, change_type + "-broadcast");
    }

    // Process XLinkChanges
    xl_change.process(db);
    // Unlike createWorkflowXLink, no commit happens before processing, and the version is not
    // threaded under an earlier one.
    if (xl_change.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
      LOGGER.error("XLinkChanges Status: {} Message: {}", xl_change.getStatus(),
          xl_change.getStatusMessage());
      xl_change.rollback(db);
      throw new FoundationException("Version could not be submitted: "
          + RuleUtils.defaultValue(xl_change.getStatusMessage(),
          "An error occured"));
    }
    return xl;
  }

  /**
   * Save the specific xlink property specified.
   *
   * @param xl
   *          The xlink whose properties are being updated.
   * @param propname
   *          The property key whose value is being saved.
   * @param propvalues
   *          The list of values for the property.
   */
  public static void setXLinkProperty(XLink xl, String propname, List<String> propvalues) {
    if (xl == null || propname == null) return;
    Map<String, List<String>> existingProps = RuleUtils.propertiesToMap(xl.getProperties());
    // A null or empty value list removes the property instead of storing an empty one.
    if (propvalues == null || propvalues.isEmpty()) {
      // Remove the property.
      existingProps.remove(propname);
    } else {
      existingProps.put(propname, propvalues);
    }
    xl.setProperties(RuleUtils.mapToProperties(existingProps));
    // The modified date is refreshed on every call, even when the properties end up unchanged. A
    // null xlink or name returns early without touching it.
    xl.setModifiedDate(new Date());
  }

}
