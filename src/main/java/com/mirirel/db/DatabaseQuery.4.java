package com.mirirel.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

/**
 * Query helpers that look up members, member groups and replies through JDO queries.
 */
public final class DatabaseQuery {

  public static long profiling;

  /**
   * Returns deleted members for a group, in alphabetical order by surname.
   */
  public static Collection<MemberForGroup> getMembersForGroupByGroupIdDeletedAlphaCol(Database db, Long groupid)
  throws QueryFailedException {
    // The start time is taken before the try so the profiling call in finally covers failed
    // queries too.
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // run the query
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, "this.group.id == gid && this.editorFlags.indexOf(\"d\") != -1");
      q.declareParameters("java.lang.Long gid");
      q.declareImports("import java.lang.Long");
      q.setOrdering("this.member.surname ascending");
      @SuppressWarnings("unchecked")
      Collection<MemberForGroup> result =  new ArrayList<MemberForGroup>((Collection<MemberForGroup>) q.execute(groupid));
      return result;
    } catch (JDOException ex) {
      // The exception is logged here because the wrapper keeps only its message.
      logDatabaseException(ex);

      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMembersForGroupByGroupIdDeletedAlpha", before);
    }
  }

  /**
   * Returns Members belonging to or parents of a group.
   * Member links flagged as deleted are ignored.
   *
   * @param db a Database object
   * @param groupid the requested Group's id
   * @return a collection of Member objects belonging to the Group
   * @throws QueryFailedException if database access error
   */
  public static Collection<Member> getMembersByGroupId(Database db, Long groupid)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // DISTINCT is needed because a member can match through both a direct link and a parent
      // link.
      final StringBuilder clause = new StringBuilder("SELECT DISTINCT mfg.member FROM com.mirirel.db.MemberForGroup mfg");
      clause.append(" WHERE ");
      // group or parent
      clause.append(new StringBuilder("((mfg.group.id == ").append(groupid).append(" && ").toString());
      // A null editorFlags value counts as not deleted.
      clause.append("(mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)) || ");
      // The second branch admits members of a group that is linked directly under groupid through
      // GroupForGroup. Only one level of nesting is checked, so members of a grandchild group do
      // not match.
      clause.append("(SELECT COUNT(gfg1.id) FROM com.mirirel.db.GroupForGroup gfg1 WHERE");
      clause.append("  gfg1.memberGroup.id == mfg.group.id && gfg1.group.id == ").append(groupid);
      clause.append(") > 0 && (mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1))");

      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      @SuppressWarnings("unchecked")
      Collection<Member> result =  new ArrayList<Member>((Collection<Member>) q.execute());
      return result;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMembersByGroupId", before);
    }
  }

  /**
   * Returns Members belonging to or parents of a group that match a notification option.
   * Member links flagged as deleted are ignored.
   *
   * @param db a Database object
   * @param groupid the requested Group's id
   * @param notify the notification type to match
   * @return a collection of Member objects belonging to the Group
   * @throws QueryFailedException if database access error
   */
  public static Collection<Member> getMembersByGroupIdNotification(Database db, Long groupid, String notify)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      final StringBuilder clause = new StringBuilder("SELECT DISTINCT mfg.member FROM com.mirirel.db.MemberForGroup mfg");
      clause.append(" WHERE ");
      // direct member with the same notification
      clause.append(new StringBuilder("((mfg.group.id == ").append(groupid).append(" && mfg.notification == :notify && ").toString());
      clause.append("(mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)) || ");
      // parent group without a notification setting
      clause.append("(mfg.notification == :notify && ");
      clause.append("(SELECT COUNT(gfg1.id) FROM com.mirirel.db.GroupForGroup gfg1 WHERE");
      clause.append("  gfg1.memberGroup.id == mfg.group.id && gfg1.group.id == ").append(groupid);
      clause.append("  && gfg1.notification == null");
      clause.append(") > 0 && (mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)) || ");
      // parent group with the right notification
      clause.append("((SELECT COUNT(gfg2.id) FROM com.mirirel.db.GroupForGroup gfg2 WHERE ");
      clause.append("  gfg2.memberGroup.id == mfg.group.id && gfg2.group.id == ").append(groupid);
      clause.append("  && gfg2.notification == :notify");
      clause.append(") > 0 && (mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)))");

      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      @SuppressWarnings("unchecked")
      Collection<Member> result =  new ArrayList<Member>((Collection<Member>) q.execute(notify));
      return result;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMembersByGroupIdNotification", before);
    }
  }

  /**
   * Returns Members belonging to or parents of a group that have approve status.
   * Member links flagged as deleted are ignored.
   * Members with a direct non-deleted link to the group only count through that direct link.
   *
   * @param db a Database object
   * @param groupid the requested Group's id
   * @return a collection of Member objects belonging to the Group
   * @throws QueryFailedException if database access error
   */
  public static Collection<Member> getMembersByGroupIdApprover(Database db, Long groupid)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      final StringBuilder clause = new StringBuilder("SELECT DISTINCT mfg.member FROM com.mirirel.db.MemberForGroup mfg");
      clause.append(" WHERE ");
      // direct member with approve status
      clause.append(new StringBuilder("((mfg.group.id == ").append(groupid).append(" && mfg.editorFlags.indexOf('a') != -1 && mfg.editorFlags.indexOf('d') == -1) || ").toString());
      // no direct non-deleted link for the same member
      clause.append("((SELECT COUNT(mfg2.id) FROM com.mirirel.db.MemberForGroup mfg2 WHERE");
      clause.append(new StringBuilder("  mfg2.group.id == ").append(groupid).append(" && (mfg2.editorFlags == null || mfg2.editorFlags.indexOf('d') == -1)").toString());
      clause.append("  && mfg.member.id == mfg2.member.id");
      clause.append(") == 0 && ");
      // member with approve status in a child group without role flags
      clause.append("((mfg.editorFlags.indexOf('a') != -1 && ");
      clause.append("(SELECT COUNT(gfg1.id) FROM com.mirirel.db.GroupForGroup gfg1 WHERE");
      clause.append("  gfg1.memberGroup.id == mfg.group.id && gfg1.group.id == ").append(groupid);
      clause.append("  && gfg1.roleFlags == null");
      clause.append(") > 0 && mfg.editorFlags.indexOf('d') == -1) || ");
      // child group with approver role (no need to check for missing approve status here)
      clause.append("((SELECT COUNT(gfg2.id) FROM com.mirirel.db.GroupForGroup gfg2 WHERE ");
      clause.append("  gfg2.memberGroup.id == mfg.group.id && gfg2.group.id == ").append(groupid);
      clause.append("  && gfg2.roleFlags.indexOf('a') != -1");
      clause.append(") > 0 && (mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)))))");

      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      @SuppressWarnings("unchecked")
      Collection<Member> result =  new ArrayList<Member>((Collection<Member>) q.execute());
      return result;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMembersByGroupIdApprover", before);
    }
  }

  /**
   * Returns a MemberGroupDetails that matches the groupOwner, groupForm and member id specified.
   * @param db a Database object
   * @param memid the Member's id
   * @param owner the owner of the group
   * @param form the details form of the group
   * @return a MemberGroupDetails object matching the query
   * @throws QueryFailedException if database access error
   */
  public static MemberGroupDetails getMemberGroupDetailsByMemberIdOwnerForm(Database db, Long memid, String owner, String form)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, "this.group.owner == theowner && this.group.detailsForm == theform && member.id == mid && this.memberGroupDetails != null");
      q.declareParameters("java.lang.String theowner, java.lang.String theform, java.lang.Long mid");
      q.declareImports("import java.lang.Long; import java.lang.String");
      q.setResult("this.memberGroupDetails"); // only return the memberGroupDetails
      // The range, the id ordering and unique together return the lowest-id MemberGroupDetails
      // when several links match. Without the range, setUnique would fail on more than one result.
      // No match returns null.
      q.setRange(0, 1);
      q.setOrdering("this.id ascending");
      q.setUnique(true);  // only one result
      return (MemberGroupDetails) q.execute(owner, form, memid);
    } catch (JDOException ex) {
      logDatabaseException(ex);

      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberGroupDetailsByMemberIdOwnerForm", before);
    }
  }

  /**
   * Returns Members belonging to or parents of a group that is linked to an xlink.
   * Member links flagged as deleted and the admin group are ignored.
   *
   * @param db a Database object
   * @param xlid the requested XLink's id
   * @return a collection of Member objects belonging to the Group
   * @throws QueryFailedException if database access error
   */
  public static Collection<Member> getMembersByXLinkIdCol(Database db, Long xlid)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      final StringBuilder clause = new StringBuilder("SELECT DISTINCT mfg.member FROM com.mirirel.db.MemberForGroup mfg");
      // need a variable on the groupforxlink
      clause.append(new StringBuilder(" WHERE gfx.XLink.id == ").append(xlid).append(" && mfg.group.name != \"admin\"").toString());  // no catching of admin users
      clause.append(" && ((gfx.group.id == mfg.group.id && ");
      // group
      clause.append("(mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)) || ");
      // parent group
      clause.append("((SELECT COUNT(gfg.id) FROM com.mirirel.db.GroupForGroup gfg WHERE ");
      clause.append("  gfg.memberGroup.id == mfg.group.id && gfg.group.id == gfx.group.id");
      clause.append(") > 0 && (mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)))");
      clause.append(" VARIABLES com.mirirel.db.GroupForXLink gfx");

      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      @SuppressWarnings("unchecked")
      Collection<Member> result =  new ArrayList<Member>((Collection<Member>) q.execute());
      return result;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMembersByXLinkIdCol", before);
    }
  }

  /**
   * Returns Members belonging to or parents of a group that is linked to an xlink which match a notification option.
   * Member links flagged as deleted and the admin group are ignored.
   *
   * @param db a Database object
   * @param xlid the requested XLink's id
   * @param notification the notification type to match
   * @return a collection of Member objects belonging to the Group
   * @throws QueryFailedException if database access error
   */
  public static Collection<Member> getMembersByXLinkIdNotificationCol(Database db, Long xlid, String notification)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      final StringBuilder clause = new StringBuilder("SELECT DISTINCT mfg.member FROM com.mirirel.db.MemberForGroup mfg");
      // need a variable on the groupforxlink
      clause.append(new StringBuilder(" WHERE gfx.XLink.id == ").append(xlid).append(" && mfg.group.name != \"admin\"").toString()); // no catching of admin users
      clause.append(" && ((gfx.group.id == mfg.group.id && mfg.notification == :notify && ");
      // direct member with the same notification
      clause.append("(mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)) || ");
      // parent group without a notification setting
      clause.append("(mfg.notification == :notify && ");
      clause.append("(SELECT COUNT(gfg.id) FROM com.mirirel.db.GroupForGroup gfg WHERE");
      clause.append("  gfg.memberGroup.id == mfg.group.id && gfg.group.id == gfx.group.id && gfg.notification == null");
      clause.append(") > 0 && (mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)) || ");
      // parent group with the right notification
      clause.append("((SELECT COUNT(gfg.id) FROM com.mirirel.db.GroupForGroup gfg WHERE ");
      clause.append("  gfg.memberGroup.id == mfg.group.id && gfg.group.id == gfx.group.id");
      clause.append("  && gfg.notification == :notify");
      clause.append(") > 0 && (mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)))");
      clause.append(" VARIABLES com.mirirel.db.GroupForXLink gfx");

      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      @SuppressWarnings("unchecked")
      Collection<Member> result =  new ArrayList<Member>((Collection<Member>) q.execute(notification));
      return result;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMembersByXLinkIdNotificationCol", before);
    }
  }

  /**
   * Returns list of members where username, first name, surname or email contain the specified text.
   * If project is not null then it checks also if the member belongs to the project.
   * @param db a Database object
   * @param page the page to return
   * @param pagesize the number of results per page
   * @param username the informed case insensitive string for username
   * @param email the informed case insensitive string for email
   * @param firstname the informed case insensitive string for first name
   * @param surname the informed case insensitive string for surname
   * @param projectname the informed string for project name
   * @return the list of matched Objects
   * @throws QueryFailedException if database access error
   */
  public static Collection<Member> getMembersByUsernameEmailNameContainsProjectNameList(
      Database db, int page, int pagesize, String username, String email,
      String firstname, String surname, String projectname) throws QueryFailedException {

    long before = System.currentTimeMillis();
    // Only exact empty strings short-circuit here. A null argument is not "", so with every
    // argument null the filter stays empty and the member search runs with no name conditions.
    if ( ("").equals(username) && ("").equals(email) && ("").equals(firstname)
        && ("").equals(surname) && ("").equals(projectname)) {
      return Collections.emptyList();
    }

    final String tolowercase = lowerCase();
    String queryString = "";
    if ( !("").equals(username) && (username != null) ) {
      queryString = new StringBuilder("this.username").append(tolowercase).append(".indexOf(theusername) != -1").toString();
    }
    if ( !("").equals(email) && (email != null) ) {
      if (queryString.length() == 0) {
        queryString = new StringBuilder("this.email").append(tolowercase).append(".indexOf(theemail) != -1").toString();
      } else {
        queryString = queryString + " && this.email" + tolowercase + ".indexOf(theemail) != -1";
      }
    }
    if ( !("").equals(firstname) && (firstname != null) ) {
      if (queryString.length() == 0) {
        queryString = new StringBuilder("this.firstName").append(tolowercase).append(".indexOf(thefirstname) != -1").toString();
      } else {
        queryString = queryString + " && this.firstName" + tolowercase + ".indexOf(thefirstname) != -1";
      }
    }
    if ( !("").equals(surname) && (surname != null) ) {
      if (queryString.length() == 0) {
        queryString = new StringBuilder("this.surname").append(tolowercase).append(".indexOf(thesurname) != -1").toString();
      } else {
        queryString = queryString + " && this.surname" + tolowercase + ".indexOf(thesurname) != -1";
      }
    }

    Query q = null, subq = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class, queryString);
      q.declareImports("import java.lang.String");
      // All four parameters are declared even when the filter uses none of them. The execute call
      // must always pass four values, in this order.
      q.declareParameters("java.lang.String theusername, java.lang.String theemail, java.lang.String thefirstname, java.lang.String thesurname");

      // if project not null we should use subquery
      if (projectname != null) {
        // A link flagged 'n' does not count toward the project. Both parameters receive the same
        // value, so "proj" matches groups named "proj" and any group whose name starts with
        // "proj". An empty projectname is not null, so it passes every named group through the
        // prefix test.
        subq = db.getPersistenceManager().newQuery(MemberForGroup.class, "(this.editorFlags == null || this.editorFlags.indexOf('n') == -1) && (this.group.name.startsWith(projectnameesc) || this.group.name == projectname)");
        subq.declareImports("import java.lang.String");
        subq.declareParameters("java.lang.String projectname, java.lang.String projectnameesc");
        subq.setResult("this.member.id");
        final Map<String,String> params = new HashMap<String,String>();
        params.put("projectname", projectname);
        params.put("projectnameesc", projectname);
        // The subquery returns member ids, which are bound to the memids variable used in the
        // filter.
        q.addSubquery(subq, "java.util.Collection memids", null, params);
        q.declareVariables("java.util.Collection memids");
        if (queryString.length() == 0) {
          q.setFilter("memids.contains(this.id)");
        } else {
          // setFilter replaces the filter given to newQuery, so the name conditions have to be
          // repeated alongside the subquery test.
          q.setFilter(queryString+" && memids.contains(this.id)");
        }
      }

      setPaging(q, page, pagesize);
      @SuppressWarnings("unchecked")
      Collection<Member> members = new ArrayList<Member>((Collection<Member>)
        q.executeWithArray(username==null?"":username.toLowerCase() ,email==null?"":email.toLowerCase() ,firstname==null?"":firstname.toLowerCase() ,surname==null?"":surname.toLowerCase()));
      return members;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // The subquery is closed before the outer query that used it.
      if (subq != null) subq.closeAll();
      subq = null;
      if (q != null) q.closeAll();
      q = null;
      profiling("getMembersByUsernameEmailNameContainsProjectNameList", before);
    }

  }

  /**
   * Returns list of members where username, first name, surname or email match the specified text.
   * @param db a Database object
   * @param page the page to return
   * @param pagesize the number of results per page
   * @param username the informed string for username
   * @param email the informed string for email
   * @param firstname the informed string for first name
   * @param surname the informed string for surname
   * @return the list of matched Objects
   * @throws QueryFailedException if database access error
   */
  public static Collection<Member> getMembersByUsernameEmailNameList(
      Database db, int page, int pagesize, String username, String email,
      String firstname, String surname) throws QueryFailedException {

    long before = System.currentTimeMillis();
    // Unlike the contains search, this one returns empty unless at least one of the four values is
    // non-null and non-empty.
    if ( !(!("").equals(username) && (username != null) || !("").equals(email) && (email != null)
        || !("").equals(firstname) && (firstname != null) || !("").equals(surname) && (surname != null)) ) {
      return Collections.emptyList();
    }
    String queryString = "";
    if ( !("").equals(username) && (username != null) ) {
      queryString = "this.username == theusername";
    }
    if ( !("").equals(email) && (email != null) ) {
      if (queryString.length() == 0) {
        queryString = "this.email == theemail";
      } else {
        queryString = queryString + " && this.email == theemail";
      }
    }
    if ( !("").equals(firstname) && (firstname != null) ) {
      if (queryString.length() == 0) {
        queryString = "this.firstName == thefirstname";
      } else {
        queryString = queryString + " && this.firstName == thefirstname";
      }
    }
    if ( !("").equals(surname) && (surname != null) ) {
      if (queryString.length() == 0) {
        queryString = "this.surname == thesurname";
      } else {
        queryString = queryString + " && this.surname == thesurname";
      }
    }

    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class, queryString);
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String theusername, java.lang.String theemail, java.lang.String thefirstname, java.lang.String thesurname");
      setPaging(q, page, pagesize);
      @SuppressWarnings("unchecked")
      Collection<Member> members = new ArrayList<Member>((Collection<Member>)q.executeWithArray(username,email,firstname,surname));

      return members;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMembersByUsernameEmailNameList", before);
    }

  }

  /**
   * Return moderator by group id
   * @param db a Database object
   * @param id the requested Group's id
   * @return the moderator MemberForGroup object
   * @throws QueryFailedException if database access error
   */
  public static MemberForGroup getModeratorByGroupId(Database db, Long id)
  throws QueryFailedException {
    return getModeratorByGroupId(db, id, false);
  }

  /**
   * Return moderator by group id
   * @param db a Database object
   * @param id the requested Group's id
   * @param includedeleted include deleted moderator
   * @return the moderator MemberForGroup object
   * @throws QueryFailedException if database access error
   */
  public static MemberForGroup getModeratorByGroupId(Database db, Long id, boolean includedeleted)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // run search
      String query = "this.moderator != null && this.group.id == gid";
      if (!includedeleted) {
        // A null editorFlags value counts as not deleted.
        query += " && (this.editorFlags == null || this.editorFlags.indexOf('d') == -1)";
      }
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, query);
      q.declareParameters("java.lang.Long gid");
      q.declareImports("import java.lang.Long");
      @SuppressWarnings("unchecked")
      Collection<MemberForGroup> c = (Collection<MemberForGroup>) q.execute(id);
      // No ordering is set, so with several moderators which one is returned is not fixed. The
      // element is read before the finally block closes the result.
      return (c != null && !c.isEmpty()?c.iterator().next():null);  // assumes there is only one moderator, or pick the first
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getModeratorByGroupId", before);
    }
  }


  /**
   * Get the Descendants of an XLink.
   * Same as getRepliesByGroups for xl and no group filter.
   *
   * @param db a Database object
   * @param xl the parent XLink
   * @return the collection of excisting child XLink objects linked with this parent
   * @throws QueryFailedException if database access error
   */
  public static Collection<XLink> getReplies(Database db, XLink xl)
  throws QueryFailedException {
    return getRepliesByGroups(db, xl, null);
  }

  /**
   * Find and get the Descendants of an XLink.
   * Same as getRepliesByGroupsArchivedAccepted excluding archives and including non-accepted replies.
   *
   * @param db a Database object
   * @param xl the parent XLink
   * @param groups a list of group codes to match
   * @return the collection of excisting child XLink objects linked with this parent
   * @throws QueryFailedException if database access error
   */
  public static Collection<XLink> getRepliesByGroups(Database db, XLink xl, Collection<String> groups)
  throws QueryFailedException {
    // The fourth argument is the archived flag of the paging overload: false excludes archives and
    // acceptedOnly false keeps non-accepted replies.
    return getRepliesByGroupsArchivedAccepted(db, xl, groups, false, false);
  }

  /**
   * Find and get the Replies of an XLink.
   * Same as getRepliesByGroupsArchivedAccepted over page 1 with a page size of 1000.
   * @param db a Database object
   * @param xl the parent Reply XLink
   * @param groups a collection of group codes to match
   * @param notArchivedOnly whether to include archives or only non-archives
   * @param acceptedOnly only return Replies that have the accepted flag set
   * @return the collection of excisting child Reply XLink objects linked with this parent
   * @throws QueryFailedException if database access error
   */
  public static Collection<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groups, boolean notArchivedOnly, boolean acceptedOnly)
  throws QueryFailedException {
    // Defaults to page 1 with 1000 results per page, so replies beyond the first 1000 are not
    // returned.
    return getRepliesByGroupsArchivedAccepted(db, xl, groups, notArchivedOnly, acceptedOnly, 1, 1000);
  }

  /**
   * Find and get the Replies of an XLink.
   * Does a minimal SQL query which returns Reply XLinks.
   *
   * If archived is set to false, the Replies which have a contentrole of type Archive* (Archive or any beginning with archive-) are excluded.
   * If accepted is set to true, the Replies that don't have the accepted flag set are excluded.
   * If groups not null, only the Replies linked to at least one group in the collection are returned.
   *
   * @param db a Database object
   * @param xl the parent Reply XLink
   * @param groups a collection of group codes to match
   * @param archived whether to include archives or only non-archives
   * @param acceptedOnly only return Replies that have the accepted flag set
   * @param page the page of results to return
   * @param pagesize the amount of results per page
   * @return the collection of excisting child Reply XLink objects linked with this parent
   * @throws QueryFailedException if database access error
   */
  public static Collection<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groups, boolean archived, boolean acceptedOnly, int page, int pagesize)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // This is raw SQL. DISTINCT is needed because the group joins yield one row per matching
      // group of a reply.
      final StringBuilder clause = new StringBuilder("SELECT DISTINCT(X.XLinkID) as XLinkID FROM XLINK_FOR_XLINK XX ");
      clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
      if (groups!=null && !groups.isEmpty()) {
        clause.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
        clause.append("INNER JOIN DGROUP  G ON G.GroupID = GFX.GroupID ");
      }
      // The id is written into the SQL text. A null xl throws NullPointerException, which is not a
      // JDOException and so is not wrapped.
      clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');

      if (acceptedOnly) {
        clause.append("AND X.Accepted != 0 ");
      }
      if (!archived) {
        clause.append("AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive' ");
      }

      // groups flagged 'p' or named in the collection
      final Map<String,String> parameters = new HashMap<String,String>();
      if (groups!=null && !groups.isEmpty()) {
        // When groups are given, groups whose Flags contain 'p' always pass, in addition to the
        // named groups.
        clause.append("AND (G.Flags LIKE '%p%'");
        for (String gname : groups) {
          final String unique = unique("groupname", gname); // executeWithMap has an internal collection of values, so duplicate parameter names would be a problem
          // Each group name is bound through its own placeholder and is never written into the SQL
          // text.
          clause.append(" OR G.GroupName = :").append(unique);
          parameters.put(unique, gname);
        }
        clause.append(')');
      }
      // A fixed order keeps pages consistent between calls.
      clause.append(" ORDER BY X.XLinkID ASC");
      // This is called last so that whatever it appends follows ORDER BY.
      setPaging(clause, page, pagesize);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Each returned XLinkID is mapped to an XLink instance.
      q.setClass(XLink.class);
      @SuppressWarnings("unchecked")
      final
      Collection<XLink> result = new ArrayList<XLink>((Collection<XLink>) q.executeWithMap(parameters));
      return result;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getRepliesByGroupsArchivedAccepted", before);
    }
  }

}
