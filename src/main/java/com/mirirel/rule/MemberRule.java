package com.mirirel.rule;

import com.mirirel.FoundationException;
import com.mirirel.commons.util.Base64;
import com.mirirel.commons.util.Strings;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.GetCollectionException;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForXLink;
import com.mirirel.db.GroupURI;
import com.mirirel.db.GroupURIForGroup;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.Predicates;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.security.SecurityUtils;
import com.mirirel.web.UserDetails;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A set of useful method for user management.
 *
 * <p>This class contains all management and access methods for Members as well as
 * helper method such as password encoding.
 *
 * <p>This class cannot be instantiated.
 */
public final class MemberRule {

  /** Used for members that have no email. */
  public static final String NO_EMAIL = "No Email";

  /** Source of the random values used in reset password keys. */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Prevents instantiation of this class.
   */
  private MemberRule() {
    // Nothing to do
  }

// Checkers
// ------------------------------------------------------------------------------------------

  /**
   * Checks whether the specified user has administrator access in any group.
   *
   * @param userDetails The user details for the current user.
   * @return <code>true</code> if the user has admin access; <code>false</code> otherwise.
   */
  public static boolean isAdministrator(Map<String, String> userDetails) {
    // Any non-null value under the "admin" key grants admin rights; what the value contains is
    // never checked.
    if (userDetails.get("admin") != null)
      return true;
    return false;
  }

  /**
   * Checks if the user has administrator groups.
   *
   * @param db  The reference to the database to perform any additional queries
   * @param mem The Member to check
   * @return <code>true</code> if the given member's user has admin access ;
   *         <code>false</code> otherwise.
   * @see MemberRule#isAdministrator(Map)
   */
  public static boolean isAdministrator(Database db, Member mem) {
    // Only whether at least one membership exists in a group named "admin" matters; its flags are
    // not inspected.
    return mem.getGroupsForMember(Predicates.predicateMemberForGroupByGroups(db,
        Collections.singleton("admin"))).hasNext();
  }

  /**
   * This method checks a member has their email activated. This can be used
   * to verify where ChangeMailer actions can be added, such as where
   * password reminders could be sent.
   *
   * @param member the Member object to check
   * @return <code>true</code> if the member has their email activated,
   *         <code>false</code> otherwise.
   */
  public static boolean hasEmail(Member member) {
    // A null email counts as having an email, because the constant's equals returns false for
    // null.
    return !NO_EMAIL.equals(member.getEmail());
  }

  /**
   * Determines if the member is currently on vacation.
   *
   * @param member the member to check.
   * @return <code>true</code> if the member is on vacation;
   *         <code>false</code> otherwise.
   */
  public static boolean onVacation(Member member) {
    // A null submit preference means not on vacation; a 'v' anywhere in the preference string
    // means on vacation.
    if (member.getSubmitPref() == null || member.getSubmitPref().indexOf('v') == -1)
      return false;
    return true;
  }

  /*
   * ---------------------------------------------------------------------------------------
   * GroupNameFlag
   * ---------------------------------------------------------------------------------------
   */

  /**
   * Checks whether a given user has reader access to a specific group name.
   *
   * @param userDetails the member's access details for each group to be tested.
   * @param group       the name of the group to test for.
   * @param flag        the access flag to check
   * @return <code>true</code> if the user has reader access to a group with the specified name or
   *         if the user has administrator access; <code>false</code> otherwise.
   */
  public static boolean isContributorForGroupNameFlag(Map<String, String> userDetails, String group, String flag) {
    String flags;
    // If administrator return true
    if (isAdministrator(userDetails)) {
      // Administrators pass before any group lookup, so they are granted access even for groups
      // absent from the map.
      return true;
    }

    // Get the given group flags
    flags = userDetails.get(group);
    // Finally test for the flag
    if (flags != null && flags.indexOf(flag) != -1)
      return true;
    // The flag is matched as a substring, so a multi-letter flag must appear contiguously, and an
    // empty flag matches any group the user has an entry for.
    return false;
  }

  /*
   * ---------------------------------------------------------------------------------------
   * URI
   * ---------------------------------------------------------------------------------------
   */

  /**
   * Checks whether a user is a reader of a group for a specific URI ID.
   *
   * @param db          The reference to the database to perform any additional queries
   * @param userDetails The access details for the member
   * @param guriId      The GroupURI to test for
   * @param flag        the access flag to check
   * @return <code>true</code> if the user has contributor access otherwise <code>false</code>.
   * @throws QueryFailedException Thrown if the query fails
   * @throws GetCollectionException Thrown if the groups of the GroupURI cannot be retrieved
   */
  public static boolean isContributorForGroupURIIdFlag(Database db, Map<String, String> userDetails,
      Long guriId, String flag) throws QueryFailedException, GetCollectionException {
    String flags;
    // If administrator return true
    if (isAdministrator(userDetails)) {
      return true;
    }

    // Fetch GroupURI for ID
    GroupURI guri = DatabaseQuery.getGroupURIById(db, guriId);
    // Fetch Groups for group IDs
    Collection<Group> grpc = guri.getGroupsCol();
    // Access through any one of the GroupURI's groups is enough. Groups are matched by name
    // against the keys of the user details.
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // Check Groups for access
      flags = userDetails.get(grp.getName());
      // If contributor, return true
      if (flags != null && flags.indexOf(flag) != -1)
        return true;
    }
    return false;
  }

  /**
   * Checks user is a contributor of any group for a specific URI id.
   *
   * <p>Note: This method always returns <code>true</code> for members who have administrator rights.
   *
   * @param db          The reference to the database to perform any additional queries
   * @param username    The username of the member
   * @param userDetails The access details for the member
   * @param id          The URI id
   *
   * @return <code>true</code> if the member has contributor access for at least one of the groups
   *         where this URI has been published; <code>false</code> otherwise.
   *
   * @throws QueryFailedException Thrown if the query fails
   *
   * @deprecated Please see isContributorForURIIdFlag
   */
  @Deprecated
  public static boolean isContributorForURIId(Database db, String username, Map<String, String> userDetails, Long id)
      throws QueryFailedException {

    // If administrator return true
    if (isAdministrator(userDetails))
      return true;

    // Fetch Groups for URI
    Collection<Group> grpc = DatabaseQuery.getGroupsByURIIdCol(db, id);
    // The flag is fixed to 'c'. isContributorForURIIdFlag lets callers choose the flag.
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // Reader for group?
      String flags = userDetails.get(grp.getName());
      // If contributor return true
      if (flags != null && flags.indexOf('c') != -1)
        return true;
    }
    return false;
  }

  /**
   * Checks user is a contributor of any group for a specific URI id.
   *
   * <p>Note: This method always returns <code>true</code> for members who have administrator rights.
   *
   * @param db          The reference to the database to perform any additional queries
   * @param userDetails The access details for the member
   * @param id          The URI id
   * @param flag        Flag required
   *
   * @throws DatabaseException If there was any exception thrown.
   *
   * @return <code>true</code> if the member has contributor access for at least one of the groups
   *         where this URI has been published; <code>false</code> otherwise.
   *
   */
  public static boolean isContributorForURIIdFlag(Database db, Map<String, String> userDetails, Long id, String flag)
      throws DatabaseException {
    // If administrator return true
    if (isAdministrator(userDetails))
      return true;

    URI uri = DatabaseQuery.getURIById(db, id);

    // A missing URI raises an exception rather than returning false, so callers can tell "no such
    // URI" from "no access".
    if (uri == null)
      throw new DatabaseException("URI not found: " + id);

    Collection<Group> grpc = null;

    if ("folder".equals(uri.getType())) {
      grpc = new ArrayList<>();

      Iterator<GroupURI> gurii = uri.getGroupURIs();
      while (gurii.hasNext()) {
        GroupURI guri = gurii.next();
        if (guri.getPath() != null && guri.getPath().endsWith("/*")) {
          // Get all the groups from Group URI folder links
          Iterator<Group> grpi = guri.getGroups();
          while (grpi.hasNext()) {
            Group grp = grpi.next();
            // It is a set, add only unique items
            if (!grpc.contains(grp)) {
              grpc.add(grp);
            }
          }
        }
      }

    } else {
      // Fetch Groups for ID
      grpc = DatabaseQuery.getGroupsByURIIdCol(db, id);
    }

    // Both branches end up here. An empty group collection gives false for non-administrators.
    Iterator<Group> grpi = grpc.iterator();
    String flags;
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // Reader for group?
      flags = userDetails.get(grp.getName());
      // If contributor return true
      if (flags != null && flags.indexOf(flag) != -1)
        return true;
    }

    return false;
  }

  /**
   * Check if a contributor is able to edit for the given member.
   *
   * @param db          The reference to the database
   * @param userDetails User details for the contributor
   * @param gurifgs     Collection of GroupURIForGroups
   * @param flag        editor flag (g/c/e)
   * @param groupname   Name of the group to check for
   *
   * @return Does a contributor have edit rights
   *
   * @throws DatabaseException If a Database error occurs.
   */
  public static boolean isContributorForEditableGroupURI(Database db, Map<String, String> userDetails,
      Collection<GroupURIForGroup> gurifgs, String flag, String groupname) throws DatabaseException {
    // If administrator return true
    if (isAdministrator(userDetails)) {
      return true;
    }

    // Only links with edit URIs enabled count. A null groupname accepts any group, otherwise only
    // the named group is considered.
    for (GroupURIForGroup gurifg : gurifgs) {

      // This is not the right group
      if (!gurifg.getEditURIs())
        continue;

      Group grp = gurifg.getGroup();

      // If we're trying to check for a specific group
      if (groupname != null && !groupname.equals(grp.getName()))
        continue;

      // Reader for group?
      String flags = userDetails.get(grp.getName());
      // If contributor return true
      if (flags != null && flags.indexOf(flag) != -1)
        return true;
    }

    return false;
  }

  /*
   * ---------------------------------------------------------------------------------------
   * Group name checkers
   * ---------------------------------------------------------------------------------------
   */

  /**
   * Checks if this member is a reviewer for the group identified by the specified name.
   *
   * @param userDetails The members details
   * @param group       the name of the group to test.
   * @return <code>true</code> if the member has reviewer access for the specified Group
   *         or if the user has administrator access; <code>false</code> otherwise.
   */
  public static boolean isReviewerForGroupName(Map<String, String> userDetails, String group) {

    // If administrator return true
    if (isAdministrator(userDetails))
      return true;

    // Get the given group flags
    String flags = userDetails.get(group);
    // Test
    if (flags == null || flags.indexOf('g') != -1)
      return false;
    // True when the member has an entry for the group and its flags contain no 'g', including an
    // empty flags string.
    return true;
  }

  /**
   * Checks whether the specified member is a manager.
   *
   * @param userDetails Info from the User object
   * @return <code>true</code> if manager flag is set on at least one group.
   *         or if the member has administrator access; <code>false</code> otherwise.
   */
  public static boolean isManager(Map<String, String> userDetails) {
    // if administrator return true
    if (userDetails.get("admin") != null)
      return true;

    // Every value is dereferenced, so the map must hold no null values here. Any group with 'e'
    // makes the member a manager.
    for (String flags : userDetails.values()) {
      if (flags.indexOf('e') != -1)
        return true;
    }
    return false;
  }

  /*
   * ---------------------------------------------------------------------------------------
   * Group checkers
   * ---------------------------------------------------------------------------------------
   */

  /**
   * Checks if this member has approver access for the specified Group.
   *
   * <p>The Group's name is used for testing.
   *
   * @param userdetails The current user details
   * @param group       The group to check
   * @return <code>true</code> if the member is an approver for the specified Group
   *         or if the user has administrator access; <code>false</code> otherwise.
   *
   * @see #isContributorForGroupNameFlag(Map, String, String)
   */
  public static boolean isApproverForGroup(UserDetails userdetails, String group) {
    // Approver access is the 'a' flag on the named group.
    return isContributorForGroupNameFlag(userdetails.flags(), group, "a");
  }

  /**
   * Checks if this member has contributor rights for the specified Group.
   *
   * <p>The Group's name is used for testing.
   *
   * @param userdetails The current user details
   * @param group       The group to check
   * @return <code>true</code> if the member is a contributor for the specified Group
   *         or if the user has administrator access; <code>false</code> otherwise.
   *
   * @see #isContributorForGroupNameFlag(Map, String, String)
   */
  public static boolean isContributorForGroup(UserDetails userdetails, String group) {
    // Contributor access is the 'c' flag on the named group.
    return isContributorForGroupNameFlag(userdetails.flags(), group, "c");
  }

  /**
   * Checks if this member has manager rights for the specified Group.
   *
   * <p>The Group's name is used for testing.
   *
   * @param userdetails The current user details
   * @param group       The group to check
   * @return <code>true</code> if the member is a manager for the specified Group
   *         or if the user has administrator access; <code>false</code> otherwise.
   *
   * @see #isContributorForGroupNameFlag(Map, String, String)
   */
  public static boolean isManagerForGroup(UserDetails userdetails, String group) {
    // Manager access is the 'e' flag on the named group.
    return isContributorForGroupNameFlag(userdetails.flags(), group, "e");
  }

  /**
   * Checks if this member is a contributor for any of the given groups.
   *
   * @param userdetails The current user details
   * @param groups the groups to test.
   * @return <code>true</code> if the user is a contributor for any of the given groups.
   */
  public static boolean isContributorForGroups(UserDetails userdetails, Collection<Group> groups) {
    String name;
    boolean contributor = false;
    // Stops at the first group that grants access. An empty collection returns false even for an
    // administrator, since the admin check only runs per group.
    for (Group group : groups) {
      name = group.getName();
      if (MemberRule.isContributorForGroup(userdetails, name)) {
        contributor = true;
        break;
      }
    }
    return contributor;
  }

  /**
   * Checks if this member is a manager for any of the given groups.
   *
   * @param userdetails The current user details
   * @param groups      The groups to test.
   *
   * @return <code>true</code> if the user is a manager for any of the given groups.
   */
  public static boolean isManagerForGroups(UserDetails userdetails, Collection<Group> groups) {
    String name;
    boolean manager = false;
    // Same as isContributorForGroups. An empty collection returns false even for administrators.
    for (Group group: groups) {
      name = group.getName();
      if (MemberRule.isManagerForGroup(userdetails, name)) {
        manager = true;
        break;
      }
    }
    return manager;
  }

  /**
   * Returns the names of all groups to which this member has access.
   *
   * @param userdetails The current user details
   *
   * @return The list of all group names to which this member has access,
   *         empty if the user details are <code>null</code>.
   */
  public static List<String> getGroupnames(UserDetails userdetails) {
    if (userdetails == null) return new ArrayList<String>();
    // A new list is built, so changing it never alters the user details.
    return new ArrayList<String>(userdetails.flags().keySet());
  }

  /**
   * Returns the names of all groups for which this member is a manager.
   *
   * @param userdetails The current user details
   * @return The list of group names for which this member is a manager,
   *         empty if the user details are <code>null</code>.
   */
  public static List<String> getManagerGroupnames(UserDetails userdetails) {
    ArrayList<String> groupnames = new ArrayList<String>();
    if (userdetails == null) return groupnames;
    Map<String, String> flags = userdetails.flags();
    // Values are dereferenced, so none may be null. The list follows the map's iteration order.
    for (Map.Entry<String, String> details : flags.entrySet()) {
      if (details.getValue().indexOf('e') != -1) {
        groupnames.add(details.getKey());
      }
    }
    return groupnames;
  }

  /**
   * Verifies if a given user is allowed to view/access the resource provided.
   * This method of checking is the AUTH based one, where group names are used to verify if a user
   * is allowed to see this resource.
   * Note that the groups must set the view rights as well for the XLink for permissions to be
   * valid.
   *
   * @param db          The reference to the database to perform any additional queries
   * @param userDetails The member's access details for each group to be tested.
   * @param xl          XLink which points at the resource
   *
   * @return true if the user can see this resource
   *         false otherwise
   *
   * @deprecated ? Should use Groups and all access.
   */
  @Deprecated
  public static boolean hasAccessForXLink(Database db, Map<String, String> userDetails, XLink xl) {
    // If administrator return true
    if (isAdministrator(userDetails)) {
      return true;
    }

    // Retrieve the groups associated with this xlink
    Iterator<GroupForXLink> gfxi = xl.getGroupsForXLink();

    // Loop through links to see if we have access to the resource through this link
    while (gfxi.hasNext()) {
      GroupForXLink gfx = gfxi.next();
      Group grp = gfx.getGroup();

      // Get the given group flags
      String flags = userDetails.get(grp.getName());

      // Test to see if this groupForURI is public
      if ((flags == null || flags.indexOf('d') != -1)
          && (grp.getFlags() == null || grp.getFlags().indexOf('p') == -1)) {
        continue;
      }

      // If we have only reader or higher access then this link is ok
      return true;
    }

    // No links, or no link that passed, means no access.
    return false;
  }

  /**
   * Removes any group that the user has no access to.
   *
   * @param grpc        The collection
   * @param userDetails The user details
   * @return the collection of groups .
   */
  @Deprecated
  public static Collection<Group> removeNonContributorGroups(Collection<Group> grpc, Map<String, String> userDetails) {
    // The result is a new collection; the input is never modified.
    boolean admin = isAdministrator(userDetails);
    Collection<Group> resc = new ArrayList<>();
    for (Iterator<Group> grpi = grpc.iterator(); grpi.hasNext();) {
      Group grp = grpi.next();
      // contributor for group?
      String flags = userDetails.get(grp.getName());
      // if contributor keep the group
      if ((admin && !GroupRule.isPublicGroup(grp.getName())) || (flags != null && flags.indexOf('c') != -1)) {
        resc.add(grp);
      }
    }
    // Add Groups which have member as an editor
    if (!resc.isEmpty()) {
      for (Iterator<Group> grpi = grpc.iterator(); grpi.hasNext();) {
        Group grp = grpi.next();
        // Group has member as editor
        if (grp.getFlags() != null && grp.getFlags().indexOf('a') != -1) {
          if (!resc.contains(grp)) {
            resc.add(grp);
          }
        }
      }
    }

    return resc;
  }

  /**
   * Removes all groups except those in input list.
   *
   * @param grpc        The collection
   * @param namesToKeep The name to keep
   *
   * @return the collection of groups .
   */
  public static Collection<Group> removeOtherGroups(Collection<Group> grpc, Collection<String> namesToKeep) {
    // With nothing to keep, the same input collection is returned, not a copy, so changes to the
    // result also affect the input.
    if (namesToKeep == null || namesToKeep.isEmpty()) {
      return grpc;
    }

    List<Group> resc = new ArrayList<>();
    for (Iterator<Group> grpi = grpc.iterator(); grpi.hasNext();) {
      Group grp = grpi.next();
      // group to keep?
      if ((!GroupRule.isPublicGroup(grp.getName())) && namesToKeep.contains(grp.getName())) {
        resc.add(grp);
      }
    }
    return resc;
  }

  /**
   * Removes any group that the user has no membership for pruning purposes.
   *
   * @param grpc        The collection
   * @param userDetails The user details
   * @return the collection of groups .
   */
  public static Collection<Group> removeNonMemberGroups(Collection<Group> grpc, Map<String, String> userDetails) {
    boolean admin = isAdministrator(userDetails);
    Collection<Group> resc = new ArrayList<>();
    for (Iterator<Group> grpi = grpc.iterator(); grpi.hasNext();) {
      Group grp = grpi.next();
      // A group with null flags is treated as having no flags.
      String flags = (grp.getFlags() != null) ? grp.getFlags() : "";
      // contributor for group?
      String access = userDetails.get(grp.getName());
      // if member keep the group
      if ((!GroupRule.isPublicGroup(grp.getName()))
          && ((flags.indexOf('a') != -1) // has the member as an editor
          || (admin) // or is an admin
          || (access != null && access.indexOf('g') == -1 // or has access
          && ((flags.indexOf('o') == -1) // but private or is a contributor
          || (access.indexOf('c') != -1)))) && (flags.indexOf('d') == -1)) {
        resc.add(grp);
      }
    }
    return resc;
  }

  /**
   * Removes any group that the user can has no access to.
   *
   * @param grpc The collection
   * @return the collection of groups .
   * @param userDetails The user details
   */
  public static Collection<Group> removeNonAccessibleGroups(Collection<Group> grpc, Map<String, String> userDetails) {
    boolean admin = isAdministrator(userDetails);
    Collection<Group> resc = new ArrayList<>();
    for (Iterator<Group> grpi = grpc.iterator(); grpi.hasNext();) {
      Group grp = grpi.next();
      String flags = (grp.getFlags() != null) ? grp.getFlags() : "";
      // contributor for group?
      String access = userDetails.get(grp.getName());
      // if accessible keep the group
      if ((!GroupRule.isPublicGroup(grp.getName())) && (
          (flags.indexOf('p') != -1) // The group is public
              || (admin) // or is an admin
              || (access != null) // or has access rights to the group
      )) {
        resc.add(grp);
      }
    }
    return resc;
  }

  /**
   * Finds the groups that a member belongs to and adds their names to the list .
   *
   * @param namec       The collection of the names
   * @param userDetails The user details
   */
  public static void addMemberGroupNames(Collection<String> namec, Map<String, String> userDetails) {
    // Modifies namec in place, appending only names that are not public and not already present.
    for (String name : userDetails.keySet()) {
      if (!GroupRule.isPublicGroup(name) && !namec.contains(name)) {
        namec.add(name);
      }
    }
  }

  /**
   * Gets all the contributors of the given groups.
   *
   * @param db The reference to the database to perform any additional queries
   * @param grpc The group collection
   * @return The collection of contributors
   */
  public static Collection<Member> getContributorsForGroups(Database db, Collection<Group> grpc) {
    // The HashSet merges members who contribute to several groups, so its order is unspecified and
    // it relies on Member equality.
    Collection<Member> cont_mems = new HashSet<>();
    for (Iterator<Group> grpi = grpc.iterator(); grpi.hasNext();) {
      Group grp = grpi.next();
      cont_mems.addAll(getContributorsForGroup(db, grp));
    }
    return cont_mems;
  }

  /**
   * Gets all the contributors of a group.
   *
   * @param db The reference to the database to perform any additional queries
   * @param grp The group to lookup
   * @return The collection of contributors
   */
  public static Collection<Member> getContributorsForGroup(Database db, Group grp) {
    List<Member> cont_mems = new ArrayList<>();

    // Only memberships accepted by the editor predicate are included. A member can appear more
    // than once if the group returns several such memberships.
    Collection<MemberForGroup> mfgs = grp.getMembersForGroupCol(Predicates.predicateIsEditor(db));
    Iterator<MemberForGroup> mfgi = mfgs.iterator();
    while (mfgi.hasNext()) {
      MemberForGroup mfg = mfgi.next();
      cont_mems.add(mfg.getMember());
    }
    return cont_mems;
  }

  /**
   * Checks if a member is activated.
   *
   * @param member Member to check
   * @return Is Member activated
   */
  public static boolean isMemberActivated(Member member) {
    // A null member is not activated. Otherwise the member is activated unless the submit
    // preference contains 'u'.
    if (member != null && (member.getSubmitPref() == null || member.getSubmitPref().indexOf('u') == -1))
      return true;
    else
      return false;
  }

  /**
   * Checks the vacation flag of a member.
   *
   * @param member Member to check
   * @return <code>true</code> if the member is not <code>null</code> and has no vacation flag;
   *         <code>false</code> otherwise.
   *
   * @deprecated Returns the opposite of what its name suggests, see {@link #onVacation(Member)}
   */
  @Deprecated
  public static boolean isMemberOnVacation(Member member) {
    if (member != null && (member.getSubmitPref() == null || member.getSubmitPref().indexOf('v') == -1))
      return true;
    else
      return false;
  }

  /*
   * ---------------------------------------------------------------------------------------
   * Username/Names
   * ---------------------------------------------------------------------------------------
   */

  /**
   * Checks if a member name is reasonably valid.
   *
   * <p>This method uses the following rules:
   * <ol>
   *   <li>This name has less than 20 chars.</li>
   * </ol>
   *
   * @param name Name to check
   * @return Is a name valid?
   */
  public static boolean isNameValid(String name) {
    // A null name passes. The limit is exclusive: 19 characters pass and 20 fail.
    if (name == null)
      return true;
    int maxLengthForName = 20;
    if (name.length() < maxLengthForName)
      return true;
    return false;
  }

  /**
   * Returns the full name of a member from their firstname and surname.
   *
   * @param member - Member to lookup
   * @return Combined firstname and surname
   */
  public static String getFullName(Member member) {
    if (member == null)
      return null;

    StringBuilder fullname = new StringBuilder();
    String firstname = member.getFirstName();
    String surname = member.getSurname();

    // The surname follows a non-empty first name after a space. First name "A" with surname "B"
    // gives "A B", surname only gives "B", and neither gives "".
    if (firstname != null && firstname.length() > 0)
      fullname.append(firstname);

    if (surname != null && surname.length() > 0) {
      if (fullname.length() > 0)
        fullname.append(' ');
      fullname.append(surname);
    }
    return fullname.toString();
  }

  /*
   * ---------------------------------------------------------------------------------------
   * Database API
   * ---------------------------------------------------------------------------------------
   */

  /**
   * Return a member by id if it is a digit otherwise by username.
   *
   * @param db The Database to use for the lookup
   * @param usernameOrId The username or id of the member to lookup.
   * @return The member for the given username or id.
   *
   * @throws QueryFailedException If the query to the db fails
   */
  public static Member getMember(Database db, String usernameOrId) throws QueryFailedException {
    // Null or empty input returns null without querying.
    if (usernameOrId == null || usernameOrId.length() == 0)
      return null;

    // Any all-digit string is looked up as an id, so a username made only of digits is never found
    // by username here.
    boolean isId = Strings.isDigits(usernameOrId);
    Member member = isId ? DatabaseQuery.getMemberById(db, Long.valueOf(Long.parseLong(usernameOrId)))
        : DatabaseQuery.getMemberByUsername(db, usernameOrId);
    return member;
  }

  // security methods
  // ----------------------------------------------------------------------------------------

  /**
   * The key is created from the username (or email) and the encoded password, salted with a
   * random integer. The random integer is kept on the member so that the key can be checked later.
   *
   * @param member The member requesting a password reset
   * @throws FoundationException If the key cannot be encoded
   *
   * @return The reset password key.
   */
  public static String generateResetPasswordKey(Member member) throws FoundationException {
    // nextInt(maxInt + 1) yields 0 to 10000 inclusive, which is 10001 possible values.
    int maxInt = 10000;
    // create a key
    Integer randomInt = RANDOM.nextInt(maxInt + 1);
    // keep result in db to use within encoded key to be emailed to member
    member.setBadLogins(randomInt);

    // password now contains the encoded (un-decodable) password
    String un = member.getUsername() == null ? member.getEmail() : member.getUsername();

    // The salt is the Base64 of the number's ASCII decimal digits, e.g. 42 is encoded from "42".
    // checkResetPasswordKey rebuilds this exactly, so both must change together.
    return SecurityUtils.encodePassword(un + member.getPassword(),
        new String(Base64.encode(randomInt.toString().getBytes(StandardCharsets.US_ASCII))));
  }

  /**
   * Checks the reset password key.
   *
   * @param member The member whose key is checked
   * @param key The key to check
   * @throws FoundationException If the key cannot be encoded
   *
   * @return True the actual reset password is correct
   */
  public static boolean checkResetPasswordKey(Member member, String key) throws FoundationException {

    // Null inputs are rejected before any encoding.
    if (member == null || key == null) {
      return false;
    }
    Integer randomInt = member.getBadLogins();

    // With no stored random value, no key can be reproduced, so every key fails.
    if (randomInt == null) {
      return false;
    }
    // Must mirror generateResetPasswordKey exactly: same name fallback, same concatenation and
    // same salt encoding.
    String un = member.getUsername() == null ? member.getEmail() : member.getUsername();
    String encoded =
        SecurityUtils.encodePassword(un + member.getPassword(),
            new String(Base64.encode(randomInt.toString().getBytes(StandardCharsets.US_ASCII))));

    return key.equals(encoded);

  }
}
