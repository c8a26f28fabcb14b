package com.mirirel.rule;

import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForGroup;
import com.mirirel.db.Locator;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.MemberGroupDetails;
import com.mirirel.db.Moderator;
import com.mirirel.db.Predicates;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;
import com.mirirel.mail.EmailException;
import com.mirirel.permission.EditGroupCheck;
import com.mirirel.permission.PermissionManager;
import com.mirirel.security.SecurityUtils;
import com.mirirel.utils.EmailUtilities;
import com.mirirel.utils.RuleUtils;
import com.mirirel.web.WebTransaction;
import com.mirirel.web.XTemplate;
import com.mirirel.web.XTemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Performs actions on the {@link com.mirirel.db.MemberForGroup} class that manages members,
 * sub groups and their roles within a group. 
 */
public final class MemberForGroupRule {

  /**
   * The default port for the HTTP protocol.
   */
  private static final Integer DEFAULT_HTTP_PORT = 80;

  /**
   * Normal status means a standard member of a particular group.
   */
  public static final String STATUS_NORMAL = "normal";

  /**
   * Member has been invited to join the group but has not accepted.
   */
  public static final String STATUS_INVITED = "invited";

  /**
   * Member requires group administrator or moderator acceptance to join the group.
   */
  public static final String STATUS_SELF_INVITED = "self-invited";

  /**
   * Member has been banned from a moderated group -- essentially unsubscribed.
   */
  public static final String STATUS_MODERATED = "moderated";

  /**
   * Member has been disabled from group -- group administrator has unsubscribed them or they have.
   */
  public static final String STATUS_DISABLED = "disabled";

  /**
   * Make sure nothing can be instantiated.
   */
  private MemberForGroupRule() {};

  /**
   * Retrieves a collection of Membership objects containing all the users that belongs
   * to the current group.
   * 
   * @param subgroups A collection of associated subgroups.
   * @param mfgs      A collection of associated members and their roles within the group.
   * 
   * @return A collection of members and their roles within the given group.
   */
  public static List<Membership> getGroupMemberships(
      Collection<GroupForGroup> subgroups, Collection<MemberForGroup> mfgs) {
    // Map subgroups by group.
    Group mainGroup = null; 
    Map<Group, GroupForGroup> subgroupsByGroup = new HashMap<Group, GroupForGroup>();

    if (subgroups != null) {
      for (GroupForGroup subgroup : subgroups) {
        // A later subgroup with the same member group replaces an earlier one.
        subgroupsByGroup.put(subgroup.getMemberGroup(), subgroup);
        // If we assume they are all for the same main group,
        // we can get the main group from the first GroupForGroup
        mainGroup = subgroup.getGroup();
      }
    }

    // Map memberships... possibly some might be deleted
    Map<Member, Membership> memberships = new HashMap<Member, Membership>();
    List<MemberForGroup> deleted = new ArrayList<MemberForGroup>();

    // Loop memberships and parse them
    if (mfgs != null) {
      for (MemberForGroup mfg : mfgs) {
        Member m = mfg.getMember();
        Group g = mfg.getGroup();

        // When no subgroups are given, mainGroup stays null and every row is treated as a
        // membership of the main group. Otherwise mainGroup is the parent of the last subgroup
        // read, so all subgroups should share one parent.
        if ((mainGroup == null) || (mainGroup.getId().longValue() == g.getId().longValue())) {
          // Membership of main group

          // Delay parsing deleted member stubs to last
          if (isDeletedMember(mfg)) {
            // Deleted stubs are held back so that a live direct or subgroup membership of the same
            // member takes precedence over them.
            deleted.add(mfg);
            continue;
          }

          // Add new membership if real member
          memberships.put(m, new Membership(mfg));

        } else {
          GroupForGroup subgroup = subgroupsByGroup.get(g);

          if ((subgroup != null) &&
              (g.getId().longValue() == subgroup.getMemberGroup().getId().longValue())) {

            // Create new membership for member if necessary
            Membership membership = memberships.get(m);
            // A direct membership put later in the main-group branch replaces this derived one.
            // Once a direct membership exists, subgroup rows are ignored for that member.
            if (membership == null) {
              membership = new Membership(subgroup.getGroup(), m);
              memberships.put(m, membership);

              membership.addSubGroup(subgroup, mfg);

            } else if (membership.isSubGroupMember()) {
              membership.addSubGroup(subgroup, mfg);
            }
          }
        }
      }
    }

    // Add the deleted stubs if necessary
    for (MemberForGroup mfg : deleted) {
      Member m = mfg.getMember();
      // A deleted stub is kept only when the member has no other membership.
      if (memberships.get(m) == null) {
        memberships.put(m, new Membership(mfg));
      }
    }

    // Values come from a HashMap, so the order is unspecified. Sort with
    // SORT_MEMBERSHIP_BY_MEMBER_NAME when order matters.
    return new ArrayList<Membership>(memberships.values());
  }

  /**
   * Retrieves the groups that the specified member belongs to.
   * 
   * @param mfgs             The member group memberships to filter.
   * @param includeSubgroups Whether sub groups should be included.
   * @param db               The database to query.
   * 
   * @return A collection of groups that the specified member belongs to.
   * 
   * @throws QueryFailedException If the query to retrieve the sub groups fails.
   */
  public static List<Membership> getMemberMemberships(
      Collection<MemberForGroup> mfgs, boolean includeSubgroups, Database db)
        throws QueryFailedException {

    // Keyed by group: a direct membership replaces any subgroup-derived one for that group, and a
    // later row for the same group replaces an earlier one.
    Map<Group, Membership> memberships = new HashMap<Group, Membership>();

    if (mfgs != null) {
      for (MemberForGroup mfg : mfgs) {
        Member m = mfg.getMember();
        Group  g = mfg.getGroup();

        // Membership of current group
        memberships.put(g, new Membership(mfg));

        // Check if mfg is not full member -- no sub group checking then
        if (includeSubgroups && STATUS_NORMAL.equals(getStatus(mfg))) {

          // Parse if group contains sub groups
          Collection<GroupForGroup> subgroups = DatabaseQuery.getGroupForGroupsBySubGroup(db, g.getId());
          // Only normal-status memberships (no d, n, s or m flag) reach this point, so invited,
          // disabled or pending members gain nothing through parent groups.
          if ((subgroups != null) && !subgroups.isEmpty()) {
            for (GroupForGroup subgroup : subgroups) {

              // Create new membership for sub group if necessary
              Membership membership = memberships.get(subgroup.getGroup());
              // A direct membership of the parent group is left as it is. Only a missing or
              // subgroup-only membership gets this subgroup added.
              if ((membership == null) || membership.isSubGroupMember()) {
                if (membership == null) {
                  membership = new Membership(subgroup.getGroup(), m);
                  memberships.put(subgroup.getGroup(), membership);
                }

                membership.addSubGroup(subgroup, mfg);
              }
            }
          } // end sub groups
        }
      }
    }

    return new ArrayList<Membership>(memberships.values());
  }

  /**
   * Retrieves the membership information for the specified group and user.
   * 
   * <p>If the member is not in the group, return <code>null</code>.
   * 
   * @param group            The group to check.
   * @param member           The member to check against.
   * @param includeSubgroups Whether sub groups should be included in the search ? 
   * @param db               The database where to get the information.
   * 
   * @return The membership list for the specified user.
   * 
   * @throws QueryFailedException If the query to retrieve the membership fails.
   */
  public static Membership getMembership(Group group, Member member, boolean includeSubgroups, Database db)
      throws QueryFailedException {

    // Grab memberships for the current member
    if ((member == null) || (group == null)) return null;

    Membership membership = null;

    Collection<MemberForGroup> mfgs = DatabaseQuery.getMemberForGroupsByGroupIdMemberId(
        db, group.getId(), member.getId(), includeSubgroups);

    // Select/generate the proper membership
    for (MemberForGroup mfg : mfgs) {
      // Membership of main group
      if (mfg.getGroup().getId().longValue() == group.getId().longValue()) {
        // An exact match replaces any partial subgroup membership built from earlier rows and ends
        // the search.
        membership = new Membership(mfg);
        break;
      }

      // Deleted (d flag) subgroup rows do not count towards membership.
      if (includeSubgroups && !isDeletedMember(mfg)) {
        GroupForGroup subgroup = DatabaseQuery.getGroupForGroupByMainGroupSubGroup
            (db, group.getId(), mfg.getGroup().getId());

        // Memorise partial match if no precise match found (to minimise iterations)
        if (membership == null) {
          // The membership is created even if no parent-subgroup link is found below, so a
          // non-null membership with no subgroups can be returned.
          membership = new Membership(group, member);
        }
        if (subgroup != null) {
          membership.addSubGroup(subgroup, mfg);
        }
      }
    }
    // return membership or null
    return membership;
  }

  /**
   * Sort comparator for sorting member membership by member name.
   * 
   * <p>The format of the member name is "SURNAME FIRSTNAME"
   */
  public static final Comparator<Membership> SORT_MEMBERSHIP_BY_MEMBER_NAME = new Comparator<Membership>() {
    // Compares "SURNAME FIRSTNAME" with case-sensitive String.compareTo. The space sorts before
    // letters, so "Smith John" comes before "Smithers Ann". A null name part is concatenated as
    // the text "null".
    public int compare(Membership m1, Membership m2) {
      String f1 = m1.getMember().getSurname()+' '+m1.getMember().getFirstName();
      String f2 = m2.getMember().getSurname()+' '+m2.getMember().getFirstName();
      return f1.compareTo(f2);
    }
  };

  /**
   * Deletes the specified member-group instance along with the details, locators and all that
   * make it complete.
   * 
   * @param db  Where to delete the member-group information.
   * @param mfg What to delete.
   * 
   * @throws DatabaseException If any error occurs while executing the database query.
   */
  public static void deleteMemberForGroup(Database db, MemberForGroup mfg)
      throws DatabaseException {

    Member mem = mfg.getMember();
    Group  grp = mfg.getGroup();

    // The list URI is http on port 80 with path servletPrefix + "/com.obvavik.list/" + group
    // id. With prefix "/ps" and group 42, the path is "/ps/com.obvavik.list/42".
    URI uri = DatabaseQuery.getURIBySchemePortPath
      (db, "http", DEFAULT_HTTP_PORT,
       TemplateConstants.get("servletPrefix")+"/com.obvavik.list/" + grp.getId());

    // Locate member locator details
    Locator loc = null;
    if (uri != null) {
      // Locators of that URI are matched by a fragment equal to the member id, and only the first
      // match is deleted.
      Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, mem.getId().toString()));
      if (loci.hasNext()) {
        loc = loci.next();
      }
    }

    // Delete if found
    if (loc != null) {
      LocatorRule.deleteLocator(db, uri, loc);
    }

    // The membership is deleted whether or not a locator was found.
    mfg.delete(db);
  }

  /**
   * Process the X-Form for the membership details, e.g. roles, publications, options.
   * 
   * @param db  The database where the information is to be stored.
   * @param tr  The current transaction.
   * @param req The current request.
   * @param mem The member to update.
   * @param grp The group to update.
   * 
   * @return The updated membership between the user and the group.
   * 
   * @throws FactoryException    If the factory fails to get an instance of the member-group membership.
   * @throws DatabaseException   If the database cannot be updated.
   * @throws IOException         If an I/O error occurs.
   * @throws EmailException      If sending the confirmation by email fails.
   */
  public static MemberForGroup handleDetailsForm(Database db, Transaction tr, HttpServletRequest req,
      Member mem, Group grp) throws FactoryException, DatabaseException, IOException, EmailException {

    // Only "modify", "sub" and "accept" change the membership; any other action applies only the
    // details update. Parameter checks are case-sensitive: details expects "yes", while listed and
    // confirm expect "Yes".
    String  action = req.getParameter("action");

    // Parse form parameters
    String  details  = req.getParameter("details");
    String  notify   = req.getParameter("notify");
    boolean listed   = "Yes".equals(req.getParameter("listed"));
    boolean confirm  = "Yes".equals(req.getParameter("confirm"));

    // Find member-group instance
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId
      (db, grp.getId(), mem.getId());

    // Parse member options
    MemberGroupDetails mgd = null;

    // Check whether to force registration
    Permissions perm = CustomFactory.getPermissions();
    // Users who can edit the group always force registration and are passed to the details update
    // as editors.
    boolean editor = PermissionManager.check(req, db, perm, new EditGroupCheck(grp));

    // Update details if specified
    if ("yes".equals(details)) {
      mgd = MemberGroupDetailsRule.updateDetails(db, tr, req, mem, grp, mfg, editor);
    }

    // Add group subscriptions
    if ("modify".equals(action) && mfg != null) {
      mfg.setNotification(notify);
      mfg.setListed(listed);
      if (mgd != null) {
        mfg.setMemberGroupDetails(mgd);
      }

    } else if ("sub".equals(action) || "accept".equals(action)) {

      boolean force_register = (editor);
      // Non-editors are forced when the group flags hold "c" or the existing membership carries
      // the invited flag 'n'.
      if (!force_register && mfg != null) {
  
        // Force for registration by invitation -- Support for Legacy data flags
        force_register = (grp.getFlags() != null) && (grp.getFlags().indexOf("c") != -1);
        if (!force_register) {
          force_register = (mfg.getEditorFlags() != null) && (mfg.getEditorFlags().indexOf('n') != -1);
        }
      }
      // Register member for group
      mfg = register(db, tr, mem, grp, notify, listed, mgd, force_register);
    }

    // Send email if specified
    if (confirm && mfg != null && !isDeletedMember(mfg)) {
      // No completion email goes out for memberships still flagged 'd', such as pending
      // registrations.
      EmailUtilities.sendMembershipComplete(db, mfg, null);
    }
    return mfg;
  }

  /**
   * Updates and saves the info describing the membership(s).
   * 
   * @param db            The database where the information is to be stored.
   * @param tr            The current transaction.
   * @param mem           The member who will be registered for the group.
   * @param grp           The group the member will belong to.
   * @param notify        The details of the notification.
   * @param listed        Whether the member is public to other members of the group.
   * @param mgd           Details of the member-group membership.
   * @param forceRegister Whether to force registration (e.g. already moderated for group).
   * 
   * @return The resulting membership instance.
   * 
   * @throws DatabaseException If the database cannot be updated
   */
  public static MemberForGroup register(Database db, Transaction tr, Member mem, Group grp,
      String notify, boolean listed, MemberGroupDetails mgd, boolean forceRegister)
      throws DatabaseException {

    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, grp.getId(), mem.getId());
    if (mfg != null) {
      mfg.setNotification(notify);
      mfg.setListed(listed);

      // Members with the invited flag 'n' keep their editor setting. Others have it reset from the
      // group's "t" flag.
      if ((mfg.getEditorFlags() == null) || (mfg.getEditorFlags().indexOf('n') == -1)) {
        // Force editor flag (if group templates contain 't')
        mfg.setEditor((grp.getFlags() != null) && grp.getFlags().indexOf("t") != -1);
      }

      // Clear the status flags if registration does not need confirmation
      if ((forceRegister)
          || (grp.getFlags() == null 
          || grp.getFlags().indexOf("r") == -1 && grp.getFlags().indexOf("c") == -1)) {
        // Reached when registration is forced or the group flags hold neither "r" nor "c". The
        // regex drops every d, n, s and m, so "sdx" becomes "x" and "sd" becomes an empty string,
        // which getStatus reads as normal.
        if (mfg.getEditorFlags() != null) {
          mfg.setEditorFlags(mfg.getEditorFlags().replaceAll("(d|n|s|m)", ""));
        }
      }

      if (mgd != null) {
        mfg.setMemberGroupDetails(mgd);
      }

    } else {
      mfg = MemberForGroup.create(db);
      mfg.setNotification(notify);
      mfg.setListed(listed);
      mfg.setMember(mem);
      mfg.setEditor((grp.getFlags() != null) && grp.getFlags().indexOf("t") != -1);
      // Set editor flag to S and D if necessary
      if (!forceRegister && grp.getFlags() != null
          && (grp.getFlags().indexOf("r") != -1 || grp.getFlags().indexOf("c") != -1)) {
        // Flags "sd" make getStatus report self-invited, so the membership stays pending until it
        // is approved or confirmed.
        mfg.setEditorFlags("sd");
      }
      grp.addMembersForGroup(mfg);
      
      if (mgd != null) {
        mfg.setMemberGroupDetails(mgd);
      }

      mfg.insert(db);

      // Only the new-membership branch commits. Changes to an existing membership are not
      // committed here.
      tr.commit(true);
    }
    return mfg;
  }

  /**
   * Adds the specified member to the group by giving them a specified role within the group
   * 
   * @param db       The database where the information is to be stored.
   * @param tr       The current transaction.
   * @param req      The current request.
   * @param username The user name
   * @param wtr      The web transaction
   * @param gwtr     The group web transaction
   * 
   * @throws DatabaseException If the database cannot be updated
   * @throws EmailException    If sending the confirmation by email fails.
   */
  public static void addMemberToGroup(Database db, Transaction tr,
      HttpServletRequest req, String username, WebTransaction wtr, WebTransaction gwtr)
      throws DatabaseException, EmailException {

    Member mem = DatabaseQuery.getMemberByUsername(db, username);

    // Check member is indeed found
    if (mem == null) {
      throw new DatabaseException("Member not found with username: "+username);
    }

    // Get the group
    Group grp = DatabaseQuery.getGroupByName(db, (String)wtr.get("group"));
    if (grp == null) {
      throw new DatabaseException("Group not found with name: "+(String)wtr.get("group"));
    }

    // updates the member group roles (creates a new one if there isn't already one for that member)
    Iterator<MemberForGroup> mfgi = mem.getGroupsForMember();
    boolean found = false;
    MemberForGroup mfg = null;
    while (mfgi.hasNext()) {
      mfg = mfgi.next();
      // Group references are compared by identity, so a row matches only when it holds the same
      // Group instance as the one found by name.
      if (mfg.getGroup() != grp) continue;
      // Update roles as necessary
      if ((Boolean)wtr.get("moderator") && mfg.getModerator() == null) {
        // The moderator record is inserted and committed with zero quotas before it is attached to
        // the membership.
        Moderator mod = Moderator.create(db);
        mod.setQuota(0);
        mod.setQuotaReceived(0);
        mod = mod.insert(db);
        tr.commit(true);
        mfg.setModerator(mod);
      }
      mfg.setListed((Boolean)wtr.get("listed"));
      mfg.setNotification((String)wtr.get("notification"));

      String flags = (String)wtr.get("editorFlags");
      // Exactly "d" disables the membership: the moderator is detached and deleted, editor rights
      // are cleared and the flags become "d". Any other value is stored with 'd' removed.
      if ("d".equals(flags)) {
        if (mfg.getModerator() != null) {
          Moderator mod = mfg.getModerator();
          mfg.setModerator(null);
          mod.delete(db);
          mod = null;
          tr.commit(true);
        }
        mfg.setEditor(Boolean.FALSE);
        mfg.setEditorFlags("d");
      } else {
        mfg.setEditorFlags(RuleUtils.removeFlag(flags, 'd'));
      }

      // This only grants editor rights; a false value leaves the existing setting unchanged.
      if ((Boolean)wtr.get("editor")) {
        mfg.setEditor(true);
      }

      found = true;
      break;
    }

    // if there wasn't one already, creates a new membership (with a moderator if requested)
    if (!found) {
      Moderator mod = null;
      if ((Boolean)wtr.get("moderator")) {
        mod = Moderator.create(db);
        mod.setQuota(0);
        mod.setQuotaReceived(0);
        mod = mod.insert(db);
        tr.commit(true);
      }

      mfg = MemberForGroup.create(db);
      mfg.setListed((Boolean)wtr.get("listed"));
      mfg.setNotification((String)wtr.get("notification"));
      // For a new membership the flags are stored as given, including any 'd'.
      mfg.setEditorFlags((String)wtr.get("editorFlags"));
      mfg.setMember(mem);
      mfg.setEditor((Boolean)wtr.get("editor"));
      mfg.setModerator(mod);
      grp.addMembersForGroup(mfg);
      mfg.insert(db);
    }

    // The completion email needs confirm "Yes", a non-deleted membership and a member email
    // address.
    if ("Yes".equals(wtr.get("confirm")) && !isDeletedMember(mfg) && MemberRule.hasEmail(mem)) {
      EmailUtilities.sendMembershipComplete(db, mfg, null);
    }

    // Set changes saved flag
    wtr.remove("group");
    wtr.add("changesSaved", true);
  }

  /**
   * Used to generate a message to the user that sent the membership requests that lets them know
   * that this request has been sent to the moderator for the group.
   * 
   * @param req         The current request.
   * @param res         The response object.
   * @param db          The database.
   * @param tr          The transaction instance.
   * @param mfg         The membership between the user and the group.
   * @param redirect    The redirection URL.
   * 
   * @throws DatabaseException If a database error occured.
   * @throws EmailException    If a problem occured sending the confirmation email.
   * @throws IOException       If an I/O error occurs.
   * @throws XTemplateException If we cannot generate the properties to send with the message 
   */
  public static void sendModeratorOrConfirmMessage(HttpServletRequest req,
      HttpServletResponse res, Database db, Transaction tr,
      MemberForGroup mfg, String redirect)
    throws DatabaseException, EmailException, XTemplateException, IOException  {

    Group grp = mfg.getGroup();

    // Send email message
    if (grp.getFlags() != null && grp.getFlags().indexOf("c") != -1) {

      // Groups flagged "c" need the member to confirm by email, and the logged-in member, if any,
      // is passed along with it. Without "c", the request goes to the moderator instead.
      Long from_memberid = SecurityUtils.getAuthenticatedMemberId(req);
      Member log_mem = from_memberid == null? null: DatabaseQuery.getMemberById(db, from_memberid);

      EmailUtilities.sendMembershipConfirm(db, mfg, log_mem);

      // Redirect to message
      XTemplate mtmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      mtmpl.addObject("title", "Confirmation Required");
      mtmpl.addObject("message", "An email has been sent to you so that your address can be confirmed. \n\n"+
                                 "PLEASE CHECK YOUR EMAIL FOR A MESSAGE WITH THE TITLE BELOW.\n\n"+
                                 "\" ["+grp.getName()+"] Confirm Group Registration \"\n\n"+
                                 "THEN FOLLOW THE INSTRUCTIONS IN THIS EMAIL "+
                                 "TO COMPLETE YOUR REGISTRATION.");
      mtmpl.addObject("status", "success-message");
      mtmpl.addObject("link", "javascript:psClose()");
      mtmpl.addObject("linkLabel", "Close");
      mtmpl.resolve(Settings.messagePage);

    } else {
      EmailUtilities.sendMembershipAccept(db, mfg);

      // Redirect to message
      XTemplate mtmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      mtmpl.addObject("title", "Registration Submitted");
      mtmpl.addObject("message", "Your registration has been submitted to the moderator of this group. " +
                                 "When it is accepted by the moderator you will receive confirmation by email.");
      mtmpl.addObject("status", "success-message");
      mtmpl.addObject("link", "javascript:psClose()");
      mtmpl.addObject("linkLabel", "Close");
      mtmpl.resolve(Settings.messagePage);
    }
  }

  /**
   * Check whether the MemberForGroup is deleted.
   * 
   * @param mfg The member for group instance to check.
   * 
   * @return <code>true</code> if the member is deleted ('d') or <code>false</code> otherwise.
   */
  public static boolean isDeletedMember(MemberForGroup mfg) {
    // A null membership or null flags count as not deleted.
    if ((mfg != null) && (mfg.getEditorFlags() != null) && (mfg.getEditorFlags().indexOf('d') != -1)) return true;
    return false;
  }

  /**
   * Determines the Role for the given membership.
   * 
   * @param mfg The member group relationship
   * 
   * @return The role for this member
   */
  public static Role getRole(MemberForGroup mfg) {
    String flags = mfg.getEditorFlags();
    // A null editor value counts as false, and any attached moderator record is passed as
    // moderator true.
    boolean editor = mfg.getEditor() == null? false:mfg.getEditor().booleanValue();
    boolean moderator = mfg.getModerator() != null;
    return Role.forFlagsEditorModerator(flags, editor, moderator);
  }

  /**
   * Determines the Status for the given membership.
   * 
   * @param mfg The member group relationship
   * 
   * @return The status for this member-group
   */
  public static String getStatus(MemberForGroup mfg) {
    // No flags means full membership
    String flags = mfg.getEditorFlags();
    // A null flag string means full membership. Otherwise only d, n, s and m count and other
    // characters are ignored: "dn" is invited, "sd" self-invited, "dm" moderated, "d" disabled and
    // "x" normal, while "n" or "dns" match no rule and give null.
    if (flags == null) return STATUS_NORMAL;

    boolean disabled     = (flags.indexOf('d') != -1);
    boolean invited      = (flags.indexOf('n') != -1);
    boolean self_invited = (flags.indexOf('s') != -1);
    boolean moderated    = (flags.indexOf('m') != -1);

    // Full membership
    if (!disabled && !invited && !self_invited && !moderated) return STATUS_NORMAL;

    // Invited, not accepted
    if ((disabled && invited && !self_invited && !moderated)) return STATUS_INVITED;

    // Self-invited, not approved by moderator
    if (disabled && !invited && self_invited && !moderated) return STATUS_SELF_INVITED;

    // Banned/moderated to move to different group
    if (disabled && !invited && !self_invited && moderated) return STATUS_MODERATED;

    // Disabled from group
    if (disabled && !invited && !self_invited && !moderated) return STATUS_DISABLED;

    // Any other combination cannot be resolved
    return null;
  }

}
