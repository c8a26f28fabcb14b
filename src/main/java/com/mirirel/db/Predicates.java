package com.mirirel.db;

import com.mirirel.rule.URIRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Utility for creating predicates.
 */
@SuppressWarnings("deprecation")
public final class Predicates {

  /**
   * Only static factory methods are used, so no instance is created.
   */
  private Predicates() {
  }

  /**
   * Shared ascending id order used by several list predicates.
   */
  private static final String ORDER_BY_ID = "this.id ascending";

  // Predicates on groups ----------------------------------------------------


  /**
   * Creates a predicate:
   * <ul>
   *   <li>for the URIs</li>
   *   <li>where the URIs is associated to a group that is:
   *       <ul>
   *         <li>public (this group always matches)</li>
   *         <li>or found in list of group names</li>
   *       </ul>
   *   </li>
   * </ul>
   *
   * @param db     The database configuration object.
   * @param groups A list of groups.
   *
   * @return The corresponding predicate.
   */
  public static Predicate predicateURIsByGroups(Database db, Collection<String> groups) {
    // Find group URIs in public groups or in the listed groups
    PSQuery<DBObject> subq = new PSQuery<DBObject>(GroupURI.class,
        "this.groups.contains(grp) && " +
        "(grp.name == 'public' || groupnames.contains(grp.name))", new Predicate(db));
    // Group names are bound as a collection so the subquery checks membership with contains.
    subq.addParameter("java.util.Collection groupnames", groups);
    subq.addVariable("com.mirirel.db.Group grp");
    // The subquery returns GroupURI ids, and the outer clause tests those ids against aguri.id.
    subq.setResult("this.id");
    // Find all URIs
    Predicate pred = new Predicate(db);
    pred.setClause("guriids.contains(aguri.id) && this.groupURIs.contains(aguri)");
    // "guriids" must match the name used in the clause set above.
    pred.addSubQuery(subq, "java.util.Collection guriids");
    pred.addVariable("com.mirirel.db.GroupURI aguri");
    pred.addParam("java.util.Collection groupnames", groups);
    // aguri can bind to several matching GroupURIs per URI, so DISTINCT keeps each URI once.
    pred.setResult("DISTINCT this");
    return pred;
  }


  /**
   * Creates a predicate to find all groups by their names.
   *
   * @param db     The database configuration object.
   * @param groups A list of groups.
   *
   * @return The corresponding predicate.
   */
  public static Predicate predicateGroupsByGroups(Database db, Collection<String> groups) {
    // A null list becomes empty, so the parameter is bound and the name is built from a real
    // collection.
    if (groups == null) {
      groups = Collections.emptyList();
    }
    Predicate p = new Predicate(db);
    // The parameter name comes from the collection hash, so equal lists produce the same name.
    String unique = unique("groups", groups);
    p.setClause(unique + ".contains(this.name)");
    p.addParam("java.util.Collection " + unique, groups);
    return p;
  }

  @Deprecated
  public static Predicate predicateGroupsByNameContains(Database db, String contains, boolean doesContain) {
    Predicate p = new Predicate(db);
    String unique = unique("namecontains", contains);
    // doesContain=true gives "indexOf(x) != -1" and false gives "indexOf(x) == -1".
    p.setClause("this.name.indexOf(" + unique + ") " + (doesContain? "!" : "=") + "= -1");
    p.addParam("java.lang.String " + unique, contains);
    return p;
  }

  @Deprecated
  public static Predicate predicateGroupsByFlagContains(Database db, String contains, boolean doesContain) {
    Predicate p = new Predicate(db);
    String unique = unique("flag", contains);
    if (doesContain) {
      p.setClause("this.flags.indexOf(" + unique + ") != -1");
    } else {
      // A null flags field counts as not containing the value.
      p.setClause("this.flags == null || this.flags.indexOf(" + unique + ") == -1");
    }
    p.addParam("java.lang.String " + unique, contains);
    return p;
  }

  /**
   * Create predicate find groups by name starts with attribute
   * @param db
   * @param start String to test for
   * @return
   */
  @Deprecated
  public static Predicate predicateGroupsByNameStartsWith(Database db, String start) {
    Predicate p = new Predicate(db);
    String unique = unique("start", start);
    p.setClause("this.name.startsWith(" + unique + ')');
    p.addParam("java.lang.String " + unique, start);
    return p;
  }


  // Predicates on member ----------------------------------------------------

  /**
   * Get predicate for member from username
   *
   * @param db
   * @param username
   * @return
   */
  @Deprecated
  public static Predicate predicateMemberByUsername(Database db, String username) {
    Predicate p = new Predicate(db);
    String unique = unique("username", username);
    p.setClause("this.username == " + unique);
    p.addParam("java.lang.String " + unique, username);
    return p;
  }


  /**
   * Util method to create a predicate to retrieve MemberForGroup for list of group names.
   *
   * @param db     The database configuration object.
   * @param groups A list of group names.
   *
   * @return The corresponding predicate object.
   */
  public static Predicate predicateMemberForGroupByGroups(Database db, Collection<String> groups) {
    Predicate p = new Predicate(db);
    // A null or empty list returns a predicate with no clause and no parameters.
    if (groups == null || groups.isEmpty()) {
      // No groups, then no MemberForGroup...
      return p;
    }
    StringBuilder clause = new StringBuilder();
    boolean first = true;
    for (String gn : groups) {
      // Equal group names hash to the same name, so a repeated name adds the same parameter name
      // again.
      String unique = unique("gns", gn);
      p.addParam("String " + unique, gn);
      if (!first) {
        clause.append(" || ");
      }
      // Each group gets its own parameter, and the terms are ORed. Two groups give "gnsA ==
      // this.group.name || gnsB == this.group.name".
      clause.append(unique + " == this.group.name");
      first = false;
    }
    p.setClause(clause.toString());
    return p;
  }


  // Predicates on group for xlink -------------------------------------------

  public static Predicate predicateGroupsForXLinkByGroups(Database db, Collection<String> groups) {
    // A null list becomes empty, so only groups with the 'p' flag can match.
    if (groups == null) {
      groups = Collections.emptyList();
    }
    Predicate p = new Predicate(db);
    String unique = unique("gns", groups);
    // The 'p' flag on the group matches no matter which names are listed.
    p.setClause(unique + ".contains(this.group.name) || this.group.flags.indexOf('p') != -1");
    p.addParam("java.util.Collection " + unique, groups);
    return p;
  }


  // Predicates on xlinks ----------------------------------------------------

  /**
   * Get predicate for XLinks after history (i.e. days before now)
   * @param db
   * @param history
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksByHistory(Database db, int history) {
    Predicate p = new Predicate(db);

    // A history of zero or less adds no clause and no parameter.
    if (history <= 0) { // special case
      return p;
    }

    Date after = new Date();
    long dayInMillis = 1000L * 60 * 60 * 24;
    // 1000L makes the product a long. One day is 86,400,000 ms, so 7 days is 604,800,000 ms. In
    // int arithmetic, 25 days (2,160,000,000) would overflow past Integer.MAX_VALUE.
    after.setTime(System.currentTimeMillis() - (dayInMillis * history));

    // The name comes from the cutoff in milliseconds, which is positive here, so it reads "after"
    // followed by the millisecond value.
    String unique = unique("after", after.getTime());
    p.addParam("java.util.Date " + unique, after);
    // only modifications or xlinks that never been modified after this time
    p.setClause("(this.modifiedDate > " + unique +
                " || (this.modifiedDate == null && this.date > " + unique + "))" );
    return p;

  }


  /**
   * Get predicate for XLinks with labels
   * @param db
   * @param mustBeLabelled
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksLabelled(Database db, boolean mustBeLabelled) {
    Predicate p = new Predicate(db);

    // With mustBeLabelled false no clause is added.
    if (!mustBeLabelled) {
      return p;
    }

    // label=Example
    // label=|label=Example
    p.setClause("(this.properties.startsWith('label=') || this.properties.indexOf('|label=') != -1)" );
    return p;

  }


  /**
   * get predicate for xlinks by created/modified by member id
   * @param db
   * @param memberid
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksByCreatedByOrModifiedBy(Database db, Long memberid) {
    Predicate p = new Predicate(db);

    // A null, zero or negative member id adds no clause.
    if (memberid != null && memberid > 0) {
      String unique = unique("mid", memberid);
      p.setClause("(this.member.id == "+ unique + " || this.modifiedBy.id == "+ unique +')');
      p.addParam("java.lang.Long " + unique, memberid);
    }

    return p;
  }


  /**
   * get predicate for xlinks by xlink id
   * @param db
   * @param biggerThan true bigger than id false less than id
   * @param xlinkid
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksByCompareId(Database db, boolean biggerThan, Long xlinkid) {
    Predicate p = new Predicate(db);

    // A null, zero or negative id adds no clause.
    if (xlinkid != null && xlinkid > 0) {
      String unique = unique("mid", xlinkid);
      p.setClause("this.id " + (biggerThan ? "> " : "< ") + unique);
      p.addParam("java.lang.Long " + unique, xlinkid);
    }

    return p;
  }


  /**
   * Get predicateObj to order by field.
   * @param db
   * @param orderBy
   * @return
   */
  public static Predicate predicateOrderBy(Database db, String orderBy) {
    Predicate p = new Predicate(db);
    // orderBy is added verbatim after "this.", so it may carry a direction: "date descending"
    // becomes "this.date descending".
    p.setOrdering("this." + orderBy);
    return p;
  }


  /**
   * Get predicate for locator which has xlinks which have title
   * @param db
   * @param title
   * @param equals test contentTitle equal or not equal title
   * @return
   */
  @Deprecated
  public static Predicate predicateLocatorForXLinksByContentTitle(Database db, String title,
                                                                  boolean equals) {
    Predicate pred = new Predicate(db);
    // A null title adds no clause, so this predicate places no limit on the title.
    if (title == null) {
      return pred;
    }

    String unique = unique("title", title);
    pred.setClause("this.XLink.contentTitle" + (equals? " == " : " != ") + unique);
    pred.addParam("java.lang.String " + unique, title);
    return pred;
  }


  /**
   * Get predicate for xlink which has content title
   * @param db
   * @param title
   * @param equals test contentTitle equals or not equals title
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksByContentTitle(Database db, String title,
                                                        boolean equals) {
    Predicate pred = new Predicate(db);
    if (title == null) {
      return pred;
    }

    String unique = unique("title", title);
    pred.setClause("this.contentTitle" + (equals? " == " : " != ") + unique);
    pred.addParam("java.lang.String " + unique, title);
    return pred;
  }


  /**
   * Get predicate for xlink assigned to member
   * @param db
   * @param memberid
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksByAssignedTo(Database db, Long memberid) {
    Predicate pred = new Predicate(db);
    // A null member id adds no clause.
    if (memberid == null) {
      return pred;
    }

    String unique = unique("memberid", memberid);
    pred.setClause("this.assignedTo.id == " + unique);
    pred.addParam("java.lang.Long " + unique, memberid);
    return pred;
  }


  /**
   * Get predicate for xlinks by content role
   * @param db
   * @param includeRoles include these roles or null
   * @param excludeRoles exclude these roles or null
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksByContentRole(Database db, String[] includeRoles,
                                                       String[] excludeRoles) {
    // No date bounds are given, so only role filters apply.
    return predicateXLinksByContentRoleDates(db, includeRoles, excludeRoles, null, null);
  }


  /**
   * Get predicate for xlinks by content role
   * @param db
   * @param includeRoles include these roles or null
   * @param excludeRoles exclude these roles or null
   * @param before content date before before date or null
   * @param after content date after after date or null
   * @return
   */
  public static Predicate predicateXLinksByContentRoleDates(Database db, String[] includeRoles,
                                                            String[] excludeRoles,
                                                            Date before, Date after) {
    Predicate pred = new Predicate(db);

    String clause = "";
    if (includeRoles != null) {
      clause += "(";
      for (int i =0; i < includeRoles.length; i++) {
        if (i != 0) {
          clause += " || ";
        }
        String unique = unique("inc", includeRoles, i);
        // A trailing '%' turns an exact match into a prefix match. "Doc%" becomes startsWith with
        // "Doc" bound. The same rule applies to the exclude and status loops below.
        if (includeRoles[i].endsWith("%")) {
          clause += "this.contentRole.startsWith(" + unique + ')';
        } else {
          clause += "this.contentRole == " + unique;
        }
        // The bound value has the trailing '%' removed, so it matches the startsWith form built
        // just above.
        pred.addParam("java.lang.String " + unique, includeRoles[i].replaceFirst("%$", ""));
      }
      clause += ")";
    }
    if (excludeRoles != null) {
      // " && " is added only when an earlier part exists, so the clause never starts with an
      // operator.
      if (clause.length() > 0) {
        clause += " && ";
      }
      // Null roles are let through explicitly. Without this term the != and !startsWith tests
      // would drop xlinks that have no content role.
      clause += "(this.contentRole == null || (";
      for (int i =0; i < excludeRoles.length; i++) {
        if (i > 0) {
          clause += " && ";
        }
        String unique = unique("exc", excludeRoles, i);
        if (excludeRoles[i].endsWith("%")) {
          clause += "!this.contentRole.startsWith(" + unique + ')';
        } else {
          clause += "this.contentRole != " + unique;
        }
        pred.addParam("java.lang.String " + unique, excludeRoles[i].replaceFirst("%$", ""));
      }
      clause += "))";
    }
    if (before != null) {
      String unique = unique("before", before.getTime());
      if (clause.length() > 0) {
        clause += " && ";
      }
      clause += "this.date < " + unique;
      pred.addParam("java.util.Date " + unique, before);
    }
    if (after != null) {
      String unique = unique("after", after.getTime());
      if (clause.length() > 0) {
        clause += " && ";
      }
      clause += "this.date > " + unique;
      pred.addParam("java.util.Date " + unique, after);
    }
    // With no roles and no dates no clause is set, and the predicate carries no parameters.
    if (clause.length() == 0) {
      return pred;
    }

    pred.setClause(clause);
    return pred;
  }


  /**
   * Get predicate for xlinks by content role and dates for group
   * @param db
   * @param groupid in groups for xlink
   * @param includeRoles include these roles or null
   * @param excludeRoles exclude these roles or null
   * @param before content date before before date or null
   * @param after content date after after date or null
   * @see #predicateXLinksByContentRoleDates
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksByGroupContentRoleDates(Database db, Long groupid,
                                                                 String[] includeRoles,
                                                                 String[] excludeRoles,
                                                                 Date before, Date after) {
    Predicate pred = new Predicate(db);
    // groupid is a Long passed to unique(String, long), so it is unboxed, and a null groupid
    // throws NullPointerException here.
    String unique = unique("groupid", groupid);
    // gfx joins the xlink to its group links, so the id test applies to any one of its groups.
    String clause = "this.groupsForXLink.contains(gfx) && gfx.group.id == " + unique;
    pred.addVariable("com.mirirel.db.GroupForXLink gfx");
    pred.addParam("java.lang.Long " + unique, groupid);

    if (includeRoles != null) {
      // The group term always comes first, so each later part starts with " && ".
      clause += " && (";
      for (int i =0; i < includeRoles.length; i++) {
        if (i != 0) {
          clause += " || ";
        }
        unique = unique("inc", includeRoles, i);
        if (includeRoles[i].endsWith("%")) {
          clause += "this.contentRole.startsWith(" + unique + ')';
        } else {
          clause += "this.contentRole == " + unique;
        }
        pred.addParam("java.lang.String " + unique, includeRoles[i].replaceFirst("%$", ""));
      }
      clause += ")";
    }
    if (excludeRoles != null) {
      // Null roles pass the exclusion, as in predicateXLinksByContentRoleDates.
      clause += " && (this.contentRole == null || (";
      for (int i =0; i < excludeRoles.length; i++) {
        if (i > 0) {
          clause += " && ";
        }
        unique = unique("exc", excludeRoles, i);
        if (excludeRoles[i].endsWith("%")) {
          clause += "!this.contentRole.startsWith(" + unique + ')';
        } else {
          clause += "this.contentRole != " + unique;
        }
        pred.addParam("java.lang.String " + unique, excludeRoles[i].replaceFirst("%$", ""));
      }
      clause += "))";
    }
    if (before != null) {
      unique = unique("before", before.getTime());
      clause += " && this.date < " + unique;
      pred.addParam("java.util.Date " + unique, before);
    }
    if (after != null) {
      unique = unique("after", after.getTime());
      clause += " && this.date > " + unique;
      pred.addParam("java.util.Date " + unique, after);
    }

    pred.setClause(clause);
    return pred;
  }


  /**
   * Get predicate for xlinks that are accepted, have roles that aren't "archive-" and content role
   * isn't "Archive", ordered by id
   * @param db
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksAcceptedNotArchivedOrdered(Database db) {
    Predicate pred = new Predicate(db);

    pred.setClause("this.accepted && !this.contentRole.startsWith('archive-')" +
                   " && this.contentRole != 'Archive'");
    pred.setOrdering(ORDER_BY_ID);
    return pred;
  }


  /**
   * Get predicate for xlinks by status
   * @param db
   * @param includeStatuses include these statuses or null
   * @param excludeStatuses exclude these statuses or null
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksByStatus(Database db, String[] includeStatuses,
                                                  String[] excludeStatuses) {
    Predicate pred = new Predicate(db);

    String clause = "";
    // This check is true only for an array of exactly one empty string. {""} adds nothing, while
    // {"", "x"} still builds both terms.
    if (includeStatuses != null && (includeStatuses.length != 1 || includeStatuses[0].length() != 0)) {// blank value means null
      clause += "(";
      for (int i =0; i < includeStatuses.length; i++) {
        if (i != 0) {
          clause += " || ";
        }
        String unique = unique("inc", includeStatuses, i);
        if (includeStatuses[i].endsWith("%")) {
          clause += "this.status.startsWith(" + unique + ')';
        } else {
          clause += "this.status == " + unique;
        }
        pred.addParam("java.lang.String " + unique, includeStatuses[i].replaceFirst("%$", ""));
      }
      clause += ")";
    }
    // The same single-blank-value rule as for includeStatuses applies here.
    if (excludeStatuses != null && (excludeStatuses.length != 1 || excludeStatuses[0].length() != 0)) {// blank value means null
      if (clause.length() > 0) {
        clause += " && ";
      }
      // Null statuses are let through so they are not dropped by the != tests.
      clause += "(this.status == null || (";
      for (int i =0; i < excludeStatuses.length; i++) {
        String unique = unique("exc", excludeStatuses, i);
        if (i > 0) {
          clause += " && ";
        }
        if (excludeStatuses[i].endsWith("%")) {
          clause += "!this.status.startsWith(" + unique + ')';
        } else {
          clause += "this.status != " + unique;
        }
        pred.addParam("java.lang.String " + unique, excludeStatuses[i].replaceFirst("%$", ""));
      }
      clause += "))";
    }

    if (clause.length() == 0) {
      return pred;
    }

    pred.setClause(clause);
    return pred;
  }


  /**
   * Get predicate for all XLinks for Locator by groups. Unless they have a correct content role.
   * Ordered by xlink id
   * @param db
   * @param groups
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinksForLocatorByGroups(Database db,
                                                            Collection<String> groups) {
    // Archived xlinks are excluded by default.
    return predicateXLinksForLocatorByGroupsArchived(db, groups, false);
  }


  /**
   * Get predicate for all XLinks for Locator by groups. Unless they have a correct content role.
   * Ordered by xlink id
   * @param db
   * @param groups
   * @param archived include archived items
   * @return
   */
  public static Predicate predicateXLinksForLocatorByGroupsArchived(Database db,
                                                                    Collection<String> groups,
                                                                    boolean archived) {
    return predicateXLinkForLocatorByGroups(db, groups, archived);
  }

  /**
   * Get predicate for all registered members of the supplied group names.
   * @param db
   * @param groups
   * @return
   */
  public static Predicate predicateRegisteredMembersByGroups(Database db,
                                                             Collection<String> groups) {
    Predicate pred = new Predicate(db);

    // An empty or null list sets a clause that only matches a null id.
    // predicateMemberForGroupByGroups instead returns with no clause.
    if (groups == null || groups.isEmpty()) {
      pred.setClause("this.id == null");
      return pred;
    }

    // groups subquery
    PSQuery<? extends DBObject> sq;
    // The subquery is limited by predicateMemberForGroupRegistered, so memberships whose editor
    // flags contain 'd' are not counted.
    sq = new PSQuery<MemberForGroup>(MemberForGroup.class, "groupnamesc.contains(this.group.name)",
                                     predicateMemberForGroupRegistered(db));
    sq.addParameter("java.util.Collection groupnamesc", groups);
    // DISTINCT member ids let one member in several groups appear once in the collection.
    sq.setResult("DISTINCT this.member.id");

    // main where clause
    String unique = unique("mids", groups);
    // The collection name comes from the groups hash with the prefix "mids" and is bound by the
    // subquery added below.
    pred.setClause(unique + ".contains(this.id)");
    pred.addParam("java.util.Collection groupnamesc", groups);
    // The subquery result is bound under the same name the clause reads, so the two must stay in
    // step.
    pred.addSubQuery(sq, "java.util.Collection " + unique);

    return pred;
  }


  /**
   * Predicate to match members who are editors
   * @param db
   * @return
   */
  public static Predicate predicateIsEditor(Database db) {
    Predicate pred = new Predicate(db);

    // Null editor flags count as a plain editor. A 'd' flag excludes the member.
    pred.setClause("this.editor " +
                   "&& (this.editorFlags == null || this.editorFlags.indexOf('d') == -1)");
    return pred;
  }


  /**
   * Predicate to match members who are approvers
   * @param db
   * @return
   */
  @Deprecated
  public static Predicate predicateIsApprover(Database db) {
    Predicate pred = new Predicate(db);

    pred.setClause("this.editor " +
                   "&& this.editorFlags.indexOf('a') != -1 " +
                   "&& this.editorFlags.indexOf('d') == -1");
    return pred;
  }


  /**
   * Predicate to match members who are editor managers
   * @param db
   * @return
   */
  @Deprecated
  public static Predicate predicateIsManager(Database db) {
    Predicate pred = new Predicate(db);

    pred.setClause("this.editor " +
                   "&& this.editorFlags.indexOf('e') != -1 " +
                   "&& this.editorFlags.indexOf('d') == -1");
    return pred;
  }


  // Predicates on locators --------------------------------------------------


  /**
   * Get predicate for all locators whose fragment starts with the given value
   *
   * @param db
   * @param locfrag
   *
   * @return
   */
  public static Predicate predicateLocatorFragmentStartsWith(Database db, String locfrag) {
    Predicate p = new Predicate(db);
    String unique = unique("frag", locfrag);
    p.setClause("this.fragment.startsWith(" + unique + ')');
    p.addParam("java.lang.String " + unique, locfrag);
    return p;
  }


  /**
   * Get predicate for all locators which have the fragment
   *
   * @param db
   * @param locfrag
   *
   * @return
   */
  public static Predicate predicateLocatorFragment(Database db, String locfrag) {
    Predicate p = new Predicate(db);
    String unique = unique("frag", locfrag);
    p.setClause("this.fragment == " + unique);
    p.addParam("java.lang.String " + unique, locfrag);
    return p;
  }



  /**
   * Get predicate for all locators which have the fragment or its discussion fragment
   *
   * @param db
   * @param locfrag
   *
   * @return
   */
  public static Predicate predicateLocatorFragmentDiscussion(Database db, String locfrag) {
    Predicate p = new Predicate(db);
    String unique = unique("frag", locfrag);
    // The discussion fragment is the base fragment followed by "//Discussion". Its name uses a
    // separate prefix so the two parameters stay distinct.
    String unique2 = unique("frag2", locfrag + "//Discussion");
    p.setClause("this.fragment == " + unique + " || this.fragment == " + unique2);
    p.addParam("java.lang.String " + unique, locfrag);
    p.addParam("java.lang.String " + unique2, locfrag + "//Discussion");
    // make sure primary doco always comes first
    p.setOrdering("this.fragment ascending");
    return p;
  }


  /**
   * Get predicate for ContentObj for content type
   * @param db
   * @param ctype content type
   * @return
   */
  public static Predicate predicateContentByContentType(Database db, String ctype) {
    Predicate p = new Predicate(db);
    String unique = unique("ctype", ctype);
    p.setClause("this.type == " + unique);
    p.addParam("java.lang.String " + unique, ctype);
    return p;
  }



  /**
   * Get predicate for all locators which have the exact fragment,
   * or one of the exact fragments in fragments[].
   * Or contain a fragment which starts with any of the fragstart[]
   *
   * @param db
   * @param frag The exact fragment
   * @param frags A list of exact fragments
   * @param fragstart A list of strings of which at least one has to match the beginning of
   * the fragment.
   *
   * @return
   */
  public static Predicate predicateLocatorFragmentFragmentStart(Database db,
                                                                String frag,
                                                                String[] frags,
                                                                String[] fragstart) {
    Predicate p = new Predicate(db);
    List<String> ors = new ArrayList<String>();
    // A null or empty frag adds no term.
    if (frag != null && !frag.isEmpty()) {
      String unique = unique("frag", frag);
      p.addParam("java.lang.String " + unique, frag);
      ors.add("this.fragment == " + unique);
    }
    if (frags != null) {
      for (int i = 0; i < frags.length; i++) {
        String unique = unique("frags", frags, i);
        p.addParam("java.lang.String " + unique, frags[i]);
        ors.add("this.fragment == " + unique);
      }
    }
    if (fragstart != null) {
      for (int i = 0; i < fragstart.length; i++) {
        String unique = unique("fragstart", fragstart, i);
        // Only the fragstart values are trimmed. frag and frags are bound as given.
        p.addParam("java.lang.String " + unique, fragstart[i].trim());
        ors.add("this.fragment.startsWith("+unique+")");
      }
    }
    StringBuilder clause = new StringBuilder();
    // The terms are taken from the front so they join in the order they were added: frag, then
    // frags, then fragstart.
    while (!ors.isEmpty()) {
      clause.append(ors.remove(0));
      if (!ors.isEmpty()) {
        clause.append(" || ");
      }
    }
    if (clause.length() > 0) {
      // Only set a clause when there is something to match
      clause.insert(0, '(').append(')');
      p.setClause(clause.toString());
    }
    return p;
  }


  // Predicates on xlinks for locators ---------------------------------------

  /**
   * Get predicate for all locators which don't have the fragment
   * @param db
   * @param locfrag
   * @return
   */
  @Deprecated
  public static Predicate predicateNotLocatorFragment(Database db, String locfrag) {
    Predicate p = new Predicate(db);
    String unique = unique("frag", locfrag);
    p.setClause("this.fragment != " + unique);
    p.addParam("java.lang.String " + unique, locfrag);
    return p;
  }


  /**
   * get predicateObj for alpha order by surname
   *
   * @param db
   * @return
   */
  @Deprecated
  public static Predicate predicateMFGAlphaSurname(Database db) {
    Predicate pred = new Predicate(db);

    pred.setOrdering("this.member.surname ascending");
    return pred;
  }


  // Predicates on member for group ------------------------------------------

  /**
   * Get predicate for registered members for a group
   * @param db
   * @return
   */
  public static Predicate predicateMemberForGroupRegistered(Database db) {
    Predicate pred = new Predicate(db);
    // Null editor flags count as registered. Only the 'd' flag excludes a row.
    pred.setClause("(this.editorFlags == null || this.editorFlags.indexOf('d') == -1)");
    return pred;
  }


  /**
   * Get predicate for members for a group whose editor flags contain or don't contain a value
   * @param db
   * @param containValue value to test for
   * @param contain test contains or not contains
   * @return
   */
  public static Predicate predicateMemberForGroupEditorFlagsContain(Database db,
                                                                    String containValue,
                                                                    boolean contain) {
    Predicate pred = new Predicate(db);
    String unique = unique("contains", containValue);
    if (contain) {
      // Flags must be non-null before indexOf is called in the contain case. In the other case,
      // null counts as not containing.
      pred.setClause("(this.editorFlags != null && this.editorFlags.indexOf("+unique+") != -1)");
    } else {
      pred.setClause("(this.editorFlags == null || this.editorFlags.indexOf("+unique+") == -1)");
    }
    pred.addParam("java.lang.String " + unique, containValue);
    return pred;
  }


  /**
   * Get predicate for registered members for a group with project group
   * @param db
   * @return
   */
  @Deprecated
  public static Predicate predicateMemberForGroupRegisteredProject(Database db) {
    Predicate pred = new Predicate(db);
    pred.setClause("(this.editorFlags == null || this.editorFlags.indexOf('d') == -1) " +
                   "&& (this.group.flags != null && this.group.flags.indexOf('f') != -1)");
    return pred;
  }


  /**
   * Get predicate for member for group which have group name starting with
   * @param db
   * @param prefix
   * @return
   */
  @Deprecated
  public static Predicate predicateMemberForGroupNameStartsWith(Database db, String prefix) {
    Predicate pred = new Predicate(db);
    String unique = unique("gname", prefix);
    pred.setClause("this.group.name.startsWith(" + unique + ')');
    pred.addParam("java.lang.String " + unique, prefix);
    return pred;
  }


  /**
   * Get predicate for member for group not new to project which have group name starting with
   * @param db
   * @param prefix
   * @return
   */
  public static Predicate predicateMemberForGroupNotNewToProjectGroupNameStartsWith(Database db,
                                                                                    String prefix) {
    Predicate pred = new Predicate(db);
    String unique = unique("gname", prefix);
    pred.setClause("this.editorFlags.indexOf('n') == -1 && " +
                   "this.group.name.startsWith(" + unique + ')');
    pred.addParam("java.lang.String " + unique, prefix);
    return pred;
  }


  // Predicates on URIs ------------------------------------------------------

  /**
   * Return the predicate to select URI by path contains.
   *
   * @param db
   * @param path URI encoded path to look for
   * @return
   */
  public static Predicate predicateURIByPathContains(Database db, String path) {
    Predicate pred = new Predicate(db);
    String unique = unique("thepath", path);
    pred.setClause("this.path.indexOf(" + unique + ") != -1");
    // The name is hashed from the raw path, but the bound value is the path converted by
    // URIRule.URIEncodedPathToDBPath.
    pred.addParam("java.lang.String " + unique, URIRule.URIEncodedPathToDBPath(path));
    pred.setResult("DISTINCT this");
    return pred;
  }


  // Predicates on XLink for Locator (and Archivist) -------------------------

  /**
   * Get predicate for all XLinks and their Locators for XLink by content role,
   * and status equals or not equals status param
   * @param db
   * @param status status to compare with
   * @param statusEquals when used status equals else not equals
   * @param cRoles must be one of content roles or ignored if null
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinkForLocatorByStatusContentRole(Database db, String status,
                                                                      boolean statusEquals,
                                                                      String[] cRoles) {
    Predicate p = new Predicate(db);
    String clause;
    // A null status gives the name "status0", and null is bound.
    String unique = unique("status", status);
    if (statusEquals) {
      clause = "(this.XLink.status == " + unique + ")";
    } else {
      // A null status passes the not-equal test, because a plain != would drop it.
      clause = "(this.XLink.status == null || this.XLink.status != " + unique + ")";
    }
    p.addParam("java.lang.String " + unique, status);

    if (cRoles != null) {
      clause += " && (";
      for (int i = 0; i < cRoles.length; i++) {
        if (i != 0) {
          clause += " || ";
        }
        unique = unique("role", cRoles, i);
        clause += "this.XLink.contentRole == " + unique;
        p.addParam("java.lang.String " + unique, cRoles[i]);
      }
      clause += ")";
    }
    p.setClause(clause);
    return p;
  }

  @Deprecated
  public static Predicate predicateXLinkAuthorEmailDateAfter(Database db,
                                                             String authemail, Date date) {
    Predicate p = new Predicate(db);
    String unique = unique("email", authemail);
    // The date parameter has the fixed name "date", not a unique one. The email parameter is used
    // for both the author email and the member email.
    p.setClause("this.date > date &&" +
                " (this.authorEmail == " + unique + " || this.member.email == " + unique + ")");
    p.addParam("java.lang.String " + unique, authemail);
    // A null date is replaced with epoch zero, so the "this.date > date" test accepts any later
    // date.
    if (date == null) {
      // this will return all at the moment
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(0);
      date = c.getTime();
    }
    p.addParam("java.util.Date date", date);
    return p;
  }

  @Deprecated
  public static Predicate predicateXLinkArchived(Database db,
                                                 boolean archived) {
    Predicate p = new Predicate(db);
    p.setClause("this.accepted" +
                (!archived? " && !this.contentRole.startsWith('archive-') && this.contentRole != 'Archive'" : ""));
    return p;
  }


  public static Predicate predicateXLinkForLocatorAuthorEmailDateAfter(Database db, String authemail,
                                                                       Date date) {
    Predicate p = new Predicate(db);
    // The fixed names theemail and thedate are used. The date test and its parameter are added
    // only when a date is given, so they always appear together.
    p.setClause("(this.XLink.authorEmail == theemail || this.XLink.member.email == theemail)" +
                (date == null ? "" : " && this.XLink.date > thedate"));
    p.addParam("java.lang.String theemail", authemail);
    if (date != null) {
      p.addParam("java.util.Date thedate", date);
    }
    return p;
  }

  @Deprecated
  public static Predicate predicateXLinkByGroups(Database db, Collection<String> grpc) {
    // Defaults to including archived xlinks.
    return predicateXLinkByGroups(db, grpc, true);

  }


  /**
   * Get predicate for all XLinks for Locator by groups. Unless they have a correct content role.
   * Ordered by xlink id
   * @param db
   * @param grpc
   * @param archived get all including archived
   * @return
   */
  public static Predicate predicateXLinkByGroups(Database db, Collection<String> grpc,
                                                 boolean archived) {
    Predicate p = new Predicate(db, "predicateXLinkByGroups");

    StringBuilder clause = new StringBuilder("this.accepted && this.groupsForXLink.contains(gfx)");
    clause.append(" && (gfx.group.flags.indexOf('p') != -1 || groups.contains(gfx.group.name))");
    // Archived means a content role starting with "archive-" or equal to "Archive". Both are
    // excluded only when archived is false.
    if (!archived) {
      clause.append(" && !this.contentRole.startsWith('archive-') && this.contentRole != 'Archive'");
    }

    p.addParam("java.util.Collection groups", grpc);
    p.addParam("java.lang.Boolean archived", archived);

    // groups
    p.addVariable("com.mirirel.db.GroupForXLink gfx");

    p.setClause(clause.toString());
    // gfx can match several groups per xlink, so DISTINCT keeps each xlink once.
    p.setResult("DISTINCT this");
    p.setOrdering(ORDER_BY_ID);
    return p;
  }


  /**
   * Get predicate for all XLinks for Locator by groups. Unless they have a correct content role.
   * Ordered by xlink id
   * @param db
   * @param grpc
   * @param archived include or not include archived
   * @return
   */

  public static Predicate predicateXLinkForLocatorByGroups(Database db,
                                                           Collection<String> grpc,
                                                           boolean archived) {
    // Documentation changes are included by default.
    return predicateXLinkForLocatorByGroups(db, grpc, archived, true);
  }



  /**
   * Get predicate for all XLinks for Locator by groups. Unless they have a correct content role.
   * Ordered by xlink id
   * @param db
   * @param grpc
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinkForLocatorByGroups(Database db,
                                                           Collection<String> grpc) {
    // Archived xlinks are included by default.
    return predicateXLinkForLocatorByGroups(db, grpc, true);
  }


  /**
   * Get predicate for all XLinks for Locator by groups. Unless they have a correct content role.
   * Ordered by xlink id
   * @param db
   * @param grpc
   * @param archived include or not include archived
   * @param docchange include documentation changes
   * @return
   */
  public static Predicate predicateXLinkForLocatorByGroups(Database db,
                                                           Collection<String> grpc,
                                                           boolean archived,
                                                           boolean docchange) {
     // Old documentation is included by default.
     return predicateXLinkForLocatorByGroups(db, grpc, archived, docchange, true);
  }

  /**
   * Get predicate for all XLinks for Locator by groups. Unless they have a correct content role.
   * Ordered by xlink id
   * @param db
   * @param grpc
   * @param archived include or not include archived
   * @param docchange include documentation changes
   * @param olddoc include documentation old
   * @return
   */
  public static Predicate predicateXLinkForLocatorByGroups(Database db,
                                                           Collection<String> grpc,
                                                           boolean archived,
                                                           boolean docchange,
                                                           boolean olddoc) {
    // This passes docrelease as false and fileupload as true. By position the arguments are
    // archived, docchange, docrelease, olddoc, fileupload.
    return predicateXLinkForLocatorByGroups(db, grpc, archived, docchange, false, olddoc, true);
  }

  /**
   * Get predicate for all XLinks for Locator by groups. Unless they have a correct content role.
   * Ordered by xlink id
   * @param db
   * @param grpc
   * @param archived include or not include archived
   * @param docchange include documentation changes
   * @param docrelease include documentation for release and specific versions
   * @param olddoc include documentation old
   * @param fileupload include file uploads
   * @return
   */
  public static Predicate predicateXLinkForLocatorByGroups(Database db,
                                                           Collection<String> grpc,
                                                           boolean archived,
                                                           boolean docchange,
                                                           boolean docrelease,
                                                           boolean olddoc,
                                                           boolean fileupload) {
    Predicate pred = new Predicate(db);
    // Each matching gfx binding can yield the same row, so the result is DISTINCT. A group counts
    // if it has the 'p' flag or its name is in groupnames.
    String qs = "this.XLink.groupsForXLink.contains(gfx) " +
                "&& (gfx.group.flags.indexOf('p') != -1 " +
                "|| groupnames.contains(gfx.group.name)) " +
                "&& this.XLink.accepted";
    if (!archived) {
      qs += " && this.XLink.contentRole != 'Archive' && !this.XLink.contentRole.startsWith('archive-')";
    }
    if (!docchange) {
      // This line ends with " && ", so the next line must always add a term to finish the
      // expression.
      qs += " && this.XLink.contentRole.indexOf('Xref') == -1 && ";
      // If docrelease is set, Documentation-Release and Documentation-Version are kept while other
      // roles starting with Documentation are dropped. Otherwise every role starting with
      // Documentation is dropped.
      qs += docrelease ? "(!this.XLink.contentRole.startsWith('Documentation') || this.XLink.contentRole == 'Documentation-Release' || this.XLink.contentRole == 'Documentation-Version')" : "!this.XLink.contentRole.startsWith('Documentation')";
    }
    if (!fileupload) {
      qs += " && this.XLink.contentRole != 'File Upload'";
    }
    if (!olddoc) {
      // A null status is kept explicitly, so xlinks without a status are not dropped by the !=
      // comparison.
      qs += " && (this.XLink.status == null || this.XLink.status != 'Documentation-Old')";
    }

    pred.setClause(qs);

    pred.addParam("java.util.Collection groupnames", grpc);

    // groups
    pred.addVariable("com.mirirel.db.GroupForXLink gfx");

    pred.setResult("DISTINCT this");
    pred.setOrdering(ORDER_BY_ID);
    return pred;
  }


  /**
   * Get predicate to allow the return of comments and attachments
   * @param db
   * @param grpc
   * @param archived
   * @return
   */
  public static Predicate predicateXLinkForLocatorCommentsByGroups(Database db,
                                                                   Collection<String> grpc,
                                                                   boolean archived) {
    Predicate p = new Predicate(db);
    String  qs = "this.XLink.groupsForXLink.contains(gfx) " +
                 "&& (gfx.group.flags.indexOf('p') != -1 " +
                 "|| groupnames.contains(gfx.group.name)) && this.XLink.accepted && " +
                 "(this.XLink.contentRole == 'Comment' || " +
                 "this.XLink.contentRole == 'File Attachment'";
    // When archived is set, the archived forms of comments and attachments are also matched.
    if (archived) {
      qs += " || this.XLink.contentRole == 'archive-Comment' || " +
            "this.XLink.contentRole == 'archive-File Attachment'";
    }
    // This closes the role group opened in the string above. It must stay after the optional
    // archived terms.
    qs += ")";

    p.addVariable("com.mirirel.db.GroupForXLink gfx");
    p.addParam("java.util.Collection groupnames", grpc);
    p.setClause(qs);
    p.setResult("DISTINCT this");
    p.setOrdering(ORDER_BY_ID);
    return p;
  }


  /**
   * Get predicate for locators which has xlinks with croles and not status values
   * @param db
   * @param croles (may be null)
   * @param notstatuses must not contain (may be null)
   * @return
   * @throws QueryFailedException
   */
  public static Predicate predicateLocatorForXLinkByContentrolesAndNotStatuses(Database db,
                                                                               String[] croles,
                                                                               String[] notstatuses)
                                                               throws QueryFailedException {
    Predicate p = new Predicate(db);

    String clause = "";
    // A null or empty croles array adds no role term.
    if (croles != null && croles.length > 0) {
      clause += "(";
      for (int i = 0; i < croles.length; i++) {
        // Equal role strings give the same parameter name, so a repeated role adds that name
        // again.
        String unique = unique("crole", croles[i]);
        if (i > 0) {
          clause += " || ";
        }
        clause += "this.XLink.contentRole == " + unique;
        p.addParam("java.lang.String " + unique, croles[i]);
      }
      clause += ")";
    }
    if (notstatuses != null && notstatuses.length > 0) {
      // " && " is added only when a role term exists.
      clause += (clause.isEmpty()? "" : " && ") + "(this.XLink.status == null || (";
      for (int i = 0; i < notstatuses.length; i++) {
        String unique = unique("notstatuses", notstatuses[i]);
        if (i > 0) {
          clause += " && ";
        }
        clause += "this.XLink.status != " + unique;
        p.addParam("java.lang.String " + unique, notstatuses[i]);
      }
      clause += "))";
    }
    // With both arrays null or empty, the clause set here is an empty string.
    p.setClause(clause);
    return p;
  }


  /**
   * Get predicate for locators which has xlinks with croles and not status values
   * @param db
   * @param groupid
   * @param croles (may be null)
   * @param notstatuses must not contain (may be null)
   * @return
   * @throws QueryFailedException
   */

  public static Predicate predicateLocatorForXLinkByGroupContentrolesAndNotStatuses(Database db,
                                                                                    Long groupid,
                                                                                    String[] croles,
                                                                                    String[] notstatuses)
                                                               throws QueryFailedException {
    Predicate p = new Predicate(db);

    // groupid is unboxed for unique(String, long), so it must not be null.
    String unique = unique("groupid", groupid);
    String clause = "this.XLink.groupsForXLink.contains(gfx) && " +
                    "gfx.group.id == " + unique +
                    " && !this.XLink.contentTitle.startsWith('Share')";
    p.addVariable("com.mirirel.db.GroupForXLink gfx");
    p.addParam("java.lang.Long " + unique, groupid);

    if (croles != null && croles.length > 0) {
      clause += " && (";
      for (int i = 0; i < croles.length; i++) {
        unique = unique("crole", croles[i]);
        if (i > 0) {
          clause += " || ";
        }
        clause += "this.XLink.contentRole == " + unique;
        p.addParam("java.lang.String " + unique, croles[i]);
      }
      clause += ")";
    }

    if (notstatuses != null && notstatuses.length > 0) {
      clause += " && (this.XLink.status == null || (";
      for (int i = 0; i < notstatuses.length; i++) {
        unique = unique("notstatuses", notstatuses[i]);
        if (i > 0) {
          clause += " && ";
        }
        clause += "this.XLink.status != " + unique;
        p.addParam("java.lang.String " + unique, notstatuses[i]);
      }
      clause += "))";
    }
    p.setClause(clause);
    return p;
  }


  /**
   * Get predicate for locators which has xlinks with username
   * @param db
   * @param username
   * @return
   */
  @Deprecated
  public static Predicate predicateLocatorForXLinkAuthorUsername(Database db, String username) {
    Predicate p = new Predicate(db);

    p.setClause("this.XLink.member.username == theusername");
    p.addParam("java.lang.String theusername", username);
    return p;
  }


  /**
   * Get predicate for all XLinks and their Locators for XLink by content roles.
   * Ordered newest first.
   * @param db
   * @param croles must be one of content roles
   * @return
   * @throws QueryFailedException
   */
  public static Predicate predicateLocatorForXLinkByContentrolesDescending(Database db,
                                                                           String[] croles)
                                                               throws QueryFailedException {
    Predicate p = new Predicate(db);

    String clause = "";
    if (croles != null && croles.length > 0) {
      for (int i = 0; i < croles.length; i++) {
        String unique = unique("crole", croles[i]);
        if (i > 0) {
          clause += " || ";
        }
        clause += "this.XLink.contentRole == " + unique;
        p.addParam("java.lang.String " + unique, croles[i]);
      }
    }
    // The role terms are ORed without enclosing parentheses.
    p.setClause(clause);

    p.setOrdering("this.id descending");
    return p;
  }


  /**
   * Get predicate for all XLinks and their Locators by content role, sorted by id descending
   * @param db
   * @param contentRole
   * @return
   */
  public static Predicate predicateLocatorForXLinkByContentRole(Database db, String contentRole) {
    // Delegates with eq=true, so the role must match exactly.
    return predicateLocatorForXLinkByContentRoleEquals(db, contentRole, true);
  }


  /**
   * Get predicate for all XLinks and their Locators for content role,
   * and contents 'equal/not equals' content role param, sorted by id descending
   * @param db
   * @param contentRole content role must equal or not equal contentRole
   * @param eq test is eq to contentRole (if false, test is !eq)
   * @return
   */
  public static Predicate predicateLocatorForXLinkByContentRoleEquals(Database db,
                                                                      String contentRole,
                                                                      boolean eq) {
    Predicate p = new Predicate(db);
    String unique1 = unique("role", contentRole);
    // The char and the following "=" form the operator. eq=true gives "== role…" and eq=false
    // gives "!= role…".
    p.setClause("this.XLink.contentRole " + (eq? '=' : '!') + "= " + unique1 +
                " && (this.XLink.properties == null || this.XLink.properties.indexOf('version=') == -1)");
    p.addParam("java.lang.String " + unique1, contentRole);
    p.setOrdering("this.id descending");
    return p;
  }


  /**
   * Get predicate for all XLinks and their Locators by content role, sorted by id descending
   * @param db
   * @param contentrole
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinkForLocatorByContentRole(Database db, String contentrole) {
    // Same result as predicateLocatorForXLinkByContentRole.
    return predicateLocatorForXLinkByContentRole(db, contentrole);
  }

  // Predicates on xlinks ----------------------------------------------------

  /**
   * Get predicate for xlinks by content role
   * @param db
   * @param contentrole
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinkByContentRole(Database db,
                                                      String contentrole) {
    Predicate p = new Predicate(db);
    String unique1 = unique("role", contentrole);
    p.setClause("this.contentRole == " +
                unique1 + " && (this.properties == null || this.properties.indexOf('version=') == -1)");
    p.addParam("java.lang.String " + unique1, contentrole);
    return p;
  }


  /**
   * Get predicate for all XLinks and their Locators for the XLinks by properties containing
   * parameter
   * @param db
   * @param properties
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinkForLocatorByPropertiesContains(Database db, String properties) {
    Predicate p = new Predicate(db);
    String unique = unique("prop", properties);
    p.setClause("this.XLink.properties.indexOf("+unique+") != -1");
    p.addParam("java.lang.String " + unique, properties);
    p.setOrdering("this.id descending");
    return p;
  }


  /**
   * Get predicate for all XLinks and their Locators for ContentRole like.
   * @param db
   * @param contentrole array of contentroles, using a % for like wildcards.
   * @return
   */
  public static Predicate predicateXLinkForLocatorContentRoleLike(Database db,
                                                                  String[] contentrole) {
    // A null status is skipped in the delegate, so statusEquals has no effect here.
    return predicateXLinkForLocatorStatusContentRoleLike(db, null, false, contentrole);
  }


  /**
   * Get predicate for all XLinks and their Locators for the document history by group
   * @param db
   * @param groupname
   * @param olddoc include documentation old
   *
   * @return
   */
  public static Predicate predicateXLinkForLocatorEdits(Database db, String groupname,
                                                        boolean olddoc) {
    Predicate p = new Predicate(db);
    // Group match works as in predicateXLinkForLocatorByGroups but for a single group name. Only
    // Documentation, Workflow and Xref roles are kept.
    String qs = "this.XLink.groupsForXLink.contains(gfx) " +
                 "&& (gfx.group.flags.indexOf('p') != -1 " +
                 "|| gfx.group.name == gname) " +
                 "&& this.XLink.accepted " +
                 "&& (this.XLink.contentRole.startsWith('Documentation') || " +
                 "this.XLink.contentRole == 'Workflow' || " +
                 "this.XLink.contentRole.indexOf('Xref') != -1)";
    if (!olddoc) {
      qs += " && (this.XLink.status == null || this.XLink.status != 'Documentation-Old')";
    }
    p.setClause(qs);
    p.addVariable("com.mirirel.db.GroupForXLink gfx");
    p.addParam("java.lang.String gname", groupname);
    p.setResult("DISTINCT this");
    p.setOrdering(ORDER_BY_ID);
    return p;
  }


  /**
   * Get predicate for all XLinks and their Locators for XLink status equals or not equals statuses
   * and contents like content role.
   * @param db
   * @param status if null ignored
   * @param statusEquals (is/is not), when used status equals else not equals
   * @param contentrole array of contentroles, using a % for like wildcards
   * @return
   */
  public static Predicate predicateXLinkForLocatorStatusContentRoleLike(Database db, String status,
                                                                        boolean statusEquals,
                                                                        String[] contentrole) {
    // Both date bounds are null, so only status and role filters apply.
    return predicateXLinkForLocatorStatusContentRoleLikeDates(db, status, statusEquals,
                                                              contentrole, null, null);

  }


  /**
   * Get predicate for all XLinks and their Locators for XLink status equals or not equals statuses
   * and contents like content role, and has content date between before and after dates
   * @param db
   * @param status if null ignored
   * @param statusEquals (is/is not), when used status equals else not equals
   * @param contentrole array of contentroles, using a % for like wildcards
   * @param before content date before before date or null to ignore
   * @param after content date after after date or null to ignore
   * @return
   */
  public static Predicate predicateXLinkForLocatorStatusContentRoleLikeDates(Database db,
                                                                             String status,
                                                                             boolean statusEquals,
                                                                             String[] contentrole,
                                                                             Date before, Date after) {
    Predicate p = new Predicate(db);

    String clause = "";
    if (status != null) {
      String unique = unique("status", status);
      p.addParam("java.lang.String " + unique, status);
      // The not-equal form also accepts a null status, because a plain != would drop it.
      clause += "(" + (statusEquals?
                       "this.XLink.status == " + unique :
                       "this.XLink.status == null || this.XLink.status != " + unique) + ")";
    }

    if (contentrole != null && contentrole.length > 0) {
      String sclause = "";

      for (int i = 0; i < contentrole.length; i++) {
        if (i != 0) {
          sclause += " || ";
        }
        String unique = unique("role", contentrole, i);
        if (!contentrole[i].endsWith("%")) {
          sclause += "this.XLink.contentRole == " + unique;
          p.addParam("java.lang.String " + unique, contentrole[i]);
        } else {
          // Only one trailing '%' is removed. "Doc%%" binds "Doc%".
          String value = contentrole[i].replaceFirst("%$", "");
          p.addParam("java.lang.String " + unique, value);
          // The prefix length is built into the clause text. "Documentation%" binds
          // "Documentation" and produces substring(0, 13).
          sclause += "this.XLink.contentRole.substring(0, " + value.length() + ") == " + unique;
        }
      }
      if (sclause.length() > 0) {
        if (clause.length() > 0) {
          clause += " && ";
        }
        clause += "(" + sclause + ')';
      }
    }

    if (before != null) {
      String unique = unique("before", before.getTime());
      if (clause.length() > 0) {
        clause += " && ";
      }
      clause += "this.XLink.date < " + unique;
      p.addParam("java.util.Date " + unique, before);
    }
    if (after != null) {
      String unique = unique("after", after.getTime());
      if (clause.length() > 0) {
        clause += " && ";
      }
      clause += "this.XLink.date > " + unique;
      p.addParam("java.util.Date " + unique, after);
    }
    // The clause is set only when some filter was given. With all inputs null the predicate has no
    // clause.
    if (clause.length() > 0) {
      p.setClause(clause);
    }
    return p;
  }


   /**
    * Get predicate for all XLinks and their Locators for a group
    * for XLink status equals or not equals statuses, and contents like content role.
    * @param db
    * @param groupid
    * @param status if null ignored
    * @param statusEquals (is/is not), when used status equals else not equals
    * @param contentrole must be one of array using a % for like wildcards
    * @return
    */
   public static Predicate predicateXLinkForLocatorByGroupStatusContentRoleLike(Database db,
                                                                                Long groupid,
                                                                                String status,
                                                                                boolean statusEquals,
                                                                                String[] contentrole) {
     // Both date bounds are null, so only group, status and role filters apply.
     return predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(db, groupid, status,
                                                                      statusEquals, contentrole,
                                                                      null, null);

   }


  /**
    * Get predicate for all XLinks and their Locators for a group
    * for XLink status equals or not equals statuses, and contents like content role,
    * and has content date between before and after dates
    * @param db
    * @param groupid
    * @param status if null ignored
    * @param statusEquals (is/is not), when used status equals else not equals
    * @param contentrole must be one of array using a % for like wildcards
    * @param before content date before before date or null to ignore
    * @param after content date after after date or null to ignore
   * @return
   */
  public static Predicate predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(Database db,
                                                                                    Long groupid,
                                                                                    String status,
                                                                                    boolean statusEquals,
                                                                                    String[] contentrole,
                                                                                    Date before,
                                                                                    Date after) {
    Predicate p = new Predicate(db);
    // groupid is unboxed for unique(String, long), so it must not be null.
    String unique = unique("groupid", groupid);
    String clause = "this.XLink.groupsForXLink.contains(gfx) && " +
                    "gfx.group.id == " + unique;
    p.addVariable("com.mirirel.db.GroupForXLink gfx");
    p.addParam("java.lang.Long " + unique, groupid);

    if (status != null) {
      unique = unique("status", status);
      p.addParam("java.lang.String " + unique, status);
      // The group term always comes first, so each later part can start with " && " without a
      // check.
      clause += " && (" + (statusEquals?
                           "this.XLink.status == " + unique :
                           "this.XLink.status == null || this.XLink.status != " + unique) + ")";
    }

    if (contentrole != null && contentrole.length > 0) {
      String sclause = "";

      for (int i = 0; i < contentrole.length; i++) {
        if (i != 0) {
          sclause += " || ";
        }
        unique = unique("role", contentrole, i);

        if (!contentrole[i].endsWith("%")) {
          sclause += "this.XLink.contentRole == " + unique;
          p.addParam("java.lang.String " + unique, contentrole[i]);
        } else {
          String value = contentrole[i].replaceFirst("%$", "");
          p.addParam("java.lang.String " + unique, value);
          sclause += "this.XLink.contentRole.substring(0, " + value.length() + ") == " + unique;
        }
      }
      if (sclause.length() > 0) {
        // sclause is never empty here, because the loop runs at least once when the array is
        // non-empty.
        clause += " && (" + sclause + ')';
      }
    }

    if (before != null) {
      unique = unique("before", before.getTime());
      clause += " && this.XLink.date < " + unique;
      p.addParam("java.util.Date " + unique, before);
    }
    if (after != null) {
      unique = unique("after", after.getTime());
      clause += " && this.XLink.date > " + unique;
      p.addParam("java.util.Date " + unique, after);
    }

    p.setClause(clause);
    return p;
  }


  /**
   * Get predicate for all XLinks and their Locators for ContentRole not like.
   * @param db
   * @param contentrole array of contentroles not to start with
   * @return
   */
  public static Predicate predicateXLinkForLocatorNotContentRoleStartsWith(Database db,
                                                                           String[] contentrole) {
    Predicate p = new Predicate(db);
    // A null or empty array adds no clause.
    if (contentrole == null || contentrole.length <= 0) {
      return p;
    }

    String clause = "";

    for (int i = 0; i < contentrole.length; i++) {
      if (i != 0) {
        clause += " && ";
      }
      String unique = unique("role", contentrole, i);
      clause += "!this.XLink.contentRole.startsWith(" + unique + ')';
      p.addParam("java.lang.String " + unique, contentrole[i]);
    }
    p.setClause("(" + clause + ')');
    return p;
  }


  /**
   * Get predicate for Locator by role
   * @param db
   * @param role
   * @return
   */
  public static Predicate predicateXLinkForLocatorRoleContains(Database db, String role) {
    Predicate p = new Predicate(db);
    String unique = unique("role", role);
    // This is a substring test, so "edit" also matches a longer role that contains it.
    p.setClause("this.role.indexOf(" + unique + ") != -1" );
    p.addParam("java.lang.String " + unique, role);
    return p;
  }

  /**
   * Get predicate for Locator by roles
   * @param db
   * @param roles
   * @return
   */
  public static Predicate predicateXLinkForLocatorRoleContains(Database db, String[] roles) {
    Predicate p = new Predicate(db);

    String clause = "";
    // roles is read without a null check, so it must not be null.
    for (int i =0; i < roles.length; i++) {
      if (i != 0) {
        clause += " || ";
      }
      String unique = unique("role", roles, i);
      clause += "this.role.indexOf(" + unique + ") != -1";
      p.addParam("java.lang.String " + unique, roles[i]);
    }
    p.setClause("(" + clause + ')');
    return p;
  }


   /**
   * Get predicate for Locator by roles.
   * @param db
   * @param roles roles to search for
   * @return
   */
  public static Predicate predicateXLinkForLocatorRoleContainsNoFileUpload(Database db, String[] roles) {
    Predicate p = new Predicate(db);

    String clause = "(";
    // roles is read without a null check, so it must not be null.
    for (int i =0; i < roles.length; i++) {
      if (i != 0) {
        clause += " || ";
      }
      String unique = unique("role", roles, i);
      clause += "this.role.indexOf(" + unique + ") != -1";
      p.addParam("java.lang.String " + unique, roles[i]);
    }
    p.setClause(clause + ")");
    return p;
  }

  /**
   * Get predicate for Locator not having any of the roles
   * @param db
   * @param roles
   * @return
   */
  @Deprecated
  public static Predicate predicateXLinkForLocatorNotRoleContains(Database db,
                                                                  String[] roles) {
    Predicate p = new Predicate(db);

    // Locators with a null role pass. Each role that is present must not appear anywhere in the
    // role string.
    String clause = "(this.role == null || (";
    for (int i =0; i < roles.length; i++) {
      if (i != 0) {
        clause += " && ";
      }
      String unique = unique("role", roles, i);
      clause += "this.role.indexOf(" + unique + ") == -1";
      p.addParam("java.lang.String " + unique, roles[i]);
    }
    p.setClause(clause + "))");
    return p;
  }


  // Utilities ---------------------------------------------------------------

  /**
   * Returns a unique name based on a long.
   *
   * @param prefix A string to use as a prefix.
   * @param i      A long to find a hash code for.
   *
   * @return The corresponding name.
   */
  private static String unique(String prefix, long i) {
    // Long.MIN_VALUE is mapped to 0 first because Math.abs(Long.MIN_VALUE) stays negative and
    // would put a minus sign in the parameter name. A value and its negation give the same name: 5
    // and -5 both give "after5".
    return prefix + Math.abs(i == Long.MIN_VALUE? 0L : i);
  }

  /**
   * Returns a unique name based on a string.
   *
   * @param prefix A string to use as a prefix.
   * @param s      A string to find a hash code for.
   *
   * @return The corresponding name.
   */
  private static String unique(String prefix, String s) {
    // A null string gives prefix + "0", the same name that a string whose hash is 0 would give.
    if (s == null) {
      return prefix + '0';
    }
    int hash = s.hashCode();
    // Integer.MIN_VALUE is mapped to 0 because Math.abs cannot make it positive. Equal hashes give
    // equal names: "Aa" and "BB" both hash to 2112, so unique("gns", "Aa") and unique("gns", "BB")
    // both return "gns2112".
    return prefix + Math.abs(hash == Integer.MIN_VALUE? 0 : hash);
  }


  /**
   * Returns a unique name based on a collection of strings.
   *
   * @param prefix The prefix to use.
   * @param c      A collection of strings to find a hash code for.
   *
   * @return The corresponding name.
   */
  private static String unique(String prefix, Collection<String> c) {
    // A null collection gives prefix + "0", so callers that bind the collection still get a valid
    // name.
    if (c == null) {
      return prefix + '0';
    }
    int hash = c.hashCode();
    return prefix + Math.abs(hash == Integer.MIN_VALUE? 0 : hash);
  }


  /**
   * Returns a unique name based on an array of strings.
   *
   * @param prefix a prefix to use.
   * @param s      an array of strings to find a hash code for.
   * @param i      a position for the string in the array to find a code for.
   *
   * @return The corresponding name.
   */
  private static String unique(String prefix, String[] s, int i) {
    // The hash covers the whole array, so every call for the same array shares it and only the
    // index tells the names apart.
    int hash = Arrays.hashCode(s);
    // The index keeps names for elements of the same array apart, since they share one array hash.
    // The index and the hash digits are joined with no separator: index 1 with hash 23 gives
    // "inc_123".
    return prefix + '_' + i + Math.abs(hash == Integer.MIN_VALUE? 0 : hash);
  }

}
