package com.mirirel.db;

import com.mirirel.GlobalSettings;
import com.mirirel.Settings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build JDOQL and native SQL queries for XLinks. The native SQL adapts to the
 * "DatabaseType" setting, for example "derby" or "mysql".
 */
public final class DatabaseQuery {

  /**
   * Just log like a normal class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseQuery.class);


  public static long profiling = 0L;


  // ----------------------------------------------------------------------------------------------
  // Query methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Get the accepted XLinks in a group attached to the specified URI (directly or through the XLink
   * they reply to) matching the given event types.
   *
   * @param db The database.
   * @param page The 1 based page number.
   * @param pagesize The results per page otherwise -1.
   * @param groupname The group name.
   * @param uriid The URI id.
   * @param eventTypes The event types to include.
   * @param createdafter Only XLinks created after this date (optional).
   * @param createdbefore Only XLinks created before this date (optional).
   * @return The matching XLinks.
   * @throws QueryFailedException If the query fails.
   */
  public static List<XLink> getXLinksByURIHistory(Database db, int page, int pagesize, String groupname,
      Long uriid, List<String> eventTypes, Date createdafter, Date createdbefore)
      throws QueryFailedException {
    // Without a group or any event types, an empty list is returned and no query is run.
    if (groupname == null || eventTypes == null || eventTypes.isEmpty()) return new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String dbtype = Settings.get("database", "DatabaseType");
      Map<String, Object> params = new HashMap<>();
      params.put("groupname", groupname);
      String select_sql = "SELECT Comment.XLinkID as XLinkID FROM XLINK Comment"
          + "    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID"
          + "    INNER JOIN DGROUP G on G.GroupID = GF.GroupID";
      String select_reply_sql = "SELECT Comment.XLinkID as XLinkID FROM XLINK Comment"
          + "    INNER JOIN XLINK_FOR_XLINK XFX1 ON XFX1.ReplyID = Comment.XLinkID"
          + "    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID"
          + "    INNER JOIN DGROUP G on G.GroupID = GF.GroupID";

      // Where clause shared by all sub selects
      StringBuilder where_qs = new StringBuilder();
      where_qs.append(" WHERE G.GROUPNAME = :groupname");
      // Every sub-select must join URI as alias U before this clause is appended, because the
      // clause refers to U.URIID.
      where_qs.append(" AND U.URIID = ").append(uriid);
      // On Derby the Accepted column is compared with 'Y'; on other databases it is compared with
      // 1.
      where_qs.append(" AND Comment.Accepted = ").append("derby".equalsIgnoreCase(dbtype) ? "'Y'" : "1");
      if (createdafter != null) {
        // The parameter name is derived from the value so that it cannot clash with "groupname".
        // The Date object itself is bound, not its text.
        String unique = unique("createdafter", createdafter.toString());
        where_qs.append(" AND Comment.CreationDate > :").append(unique);
        params.put(unique, createdafter);
      }
      if (createdbefore != null) {
        String unique = unique("createdbefore", createdbefore.toString());
        where_qs.append(" AND Comment.CreationDate < :").append(unique);
        params.put(unique, createdbefore);
      }

      // Conditions for each event type
      List<String> clauses = new ArrayList<>();
      if (eventTypes.contains("upload")) {
        clauses.add("Comment.ContentRole = 'File Upload'");
      }
      if (eventTypes.contains("creation")) {
        clauses.add("Comment.ContentRole = 'File Creation'");
      }
      if (eventTypes.contains("structure")) {
        // The parentheses keep the OR on the title inside this clause's AND.
        clauses.add("Comment.ContentRole = 'Documentation-Structure' AND (Comment.ContentTitle = 'Fragment Move' OR Comment.ContentTitle = 'Share Document Structure')");
      }
      if (eventTypes.contains("workflow")) {
        clauses.add("Comment.ContentRole = 'Workflow'");
        // "Documentation-Release" is also added unconditionally under "version". A repeated OR
        // term does not change the result.
        clauses.add("Comment.ContentRole = 'Documentation-Release' AND Comment.Status IS NOT NULL");
      }
      if (eventTypes.contains("version")) {
        clauses.add("Comment.ContentRole = 'Documentation-Version'");
        clauses.add("Comment.ContentRole = 'Documentation-Release'");
      }
      if (eventTypes.contains("edit")) {
        clauses.add("Comment.ContentRole = 'Documentation'");
        clauses.add("Comment.ContentRole = 'Documentation-Original'");
        clauses.add("Comment.ContentRole = 'Documentation-Hidden'");
      }
      if (eventTypes.contains("draft")) {
        clauses.add("Comment.Status = 'Documentation-Draft' AND Comment.ContentRole = 'Documentation'");
      }
      if (eventTypes.contains("note")) {
        clauses.add("Comment.ContentRole = 'Documentation-Note'");
      }
      if (eventTypes.contains("attachedto")) {
        // Clauses that use LFX are only valid in the locator sub-selects below. The "modification"
        // sub-selects do not join LOCATOR_FOR_XLINK.
        clauses.add("LFX.Role IS NOT NULL AND Comment.ContentRole = 'Comment'");
        clauses.add("LFX.Role IS NOT NULL AND Comment.ContentRole = 'File Attachment'");
      }
      if (eventTypes.contains("xref")) {
        // The IS NULL case is kept separate because in SQL "LFX.Label != 'image'" is not true when
        // Label is NULL. Without it, unlabelled xrefs would be dropped.
        clauses.add("Comment.ContentRole LIKE 'XRef%' AND LFX.Role LIKE 'xref-source%' AND LFX.Label IS NULL");
        clauses.add("Comment.ContentRole LIKE 'XRef%' AND LFX.Role LIKE 'xref-source%' AND LFX.Label != 'image'");
      }
      if (eventTypes.contains("image")) {
        clauses.add("Comment.ContentRole LIKE 'XRef%' AND LFX.Role LIKE 'xref-source%' AND LFX.Label = 'image'");
      }
      if (eventTypes.contains("comment")) {
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NULL AND Comment.ContentRole = 'Comment'");
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NULL AND Comment.ContentRole = 'File Attachment'");
      }
      if (eventTypes.contains("task")) {
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NOT NULL AND Comment.ContentRole = 'Comment'");
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NOT NULL AND Comment.ContentRole = 'File Attachment'");
      }

      StringBuilder qs = new StringBuilder();
      // The unions, ordering and paging are wrapped in one derived table, aliased x, so that
      // paging applies to the combined result.
      qs.append("SELECT * FROM (");
      // "modification" matches uri-properties XLinks attached to the URI directly through
      // URI.XLinkID, not through locators. For this reason it is built as its own pair of
      // sub-selects.
      boolean hasModification = eventTypes.contains("modification");
      if (hasModification) {
        qs.append("(");
        qs.append(select_sql);
        qs.append(" INNER JOIN URI U ON U.XLinkID = Comment.XLinkID");
        qs.append(where_qs.toString());
        qs.append(" AND Comment.ContentRole = 'uri-properties'");
        qs.append(") UNION (");
        qs.append(select_reply_sql);
        // For the reply variant, the URI is the one attached to the XLink being replied to
        // (ReplyToID), not the reply itself.
        qs.append(" INNER JOIN URI U ON U.XLinkID = XFX1.ReplyToID");
        qs.append(where_qs.toString());
        qs.append(" AND Comment.ContentRole = 'uri-properties'");
        qs.append(")");
      }
      if (hasModification && !clauses.isEmpty()) {
        qs.append(" UNION ");
      }
      if (!clauses.isEmpty()) {
        qs.append("(");
        qs.append(select_sql);
        qs.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = Comment.XLinkID");
        qs.append(" INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
        qs.append(" INNER JOIN URI U ON U.URIID = L.URIID");
        qs.append(where_qs.toString());
        qs.append(" AND (");
        for (int i = 0; i < clauses.size(); i++) {
          if (i > 0) {
            qs.append(" OR ");
          }
          // Each clause is wrapped in parentheses because several contain AND, which binds tighter
          // than the OR joining them.
          qs.append('(').append(clauses.get(i)).append(')');
        }
        qs.append(')');
        qs.append(") UNION (");
        qs.append(select_reply_sql);
        qs.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XFX1.ReplyToID");
        qs.append(" INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
        qs.append(" INNER JOIN URI U ON U.URIID = L.URIID");
        qs.append(where_qs.toString());
        qs.append(" AND (");
        for (int i = 0; i < clauses.size(); i++) {
          if (i > 0) {
            qs.append(" OR ");
          }
          qs.append('(').append(clauses.get(i)).append(')');
        }
        qs.append(')');
        // In the reply branch, a reply that is a Comment or File Attachment only counts when the
        // replied-to locator has no role. This means the "attachedto" clauses can only match in
        // the direct branch.
        qs.append(" AND (LFX.Role IS NULL OR (Comment.ContentRole != 'Comment' AND Comment.ContentRole != 'File Attachment'))");
        qs.append(")");
      }
      qs.append(" ORDER BY XLinkID DESC");
      setPaging(qs, page, pagesize);
      qs.append(") x");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      // The results are copied because closeAll in the finally block closes the query's result
      // collection.
      return new ArrayList<>((Collection<XLink>) q.executeWithMap(params));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getXLinksByURIHistory", before);
    }
  }

  /**
   * Get the XRefs in specified groups in which the specified URI is the destination with optional
   * matches on the source roles (to include or to exclude) and optional exclusion based on status.
   *
   * @param db
   * @param grpc
   * @param uri
   * @param forward Forward or back. This is true if we want XRefs that going out of the URI.
   * @param includeTypes Filter criteria
   * @param excludeTypes Filter criteria
   * @param statusNotEquals Filter criteria
   * @param creationBefore Filter criteria
   * @param statusChangedAfter   Filter criteria
   * @param page The 1 based page number (0 means no paging)
   * @param pagesize The resutls per page otherwise -1.
   * @return
   * @throws com.mirirel.db.QueryFailedException
   */
  public static List<XLink> getXRefsByGroupsURIContentRoleStatusCreatedStatusChanged(Database db,
      Collection<String> grpc, URI uri, boolean forward,
      Collection<String> includeTypes, Collection<String> excludeTypes, String statusNotEquals,
      Date creationBefore, Date statusChangedAfter, int page, int pagesize)
      throws QueryFailedException {
    // Without groups, an empty list is returned and no query is run.
    if (grpc == null || grpc.isEmpty()) return new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    Query q2 = null;
    try {
      // This check sits inside the try so that the finally block still records profiling. Note
      // that it returns an immutable empty list.
      if (uri == null) return Collections.emptyList();

      // The From is  LocatorForXLink
      // The Where is "locators.contains(this.locator) && this.xlink.ContentRole.startsWith("XRef")
      StringBuilder qs = new StringBuilder();
      qs.append("locators.contains(this.locator) && this.XLink.contentRole.startsWith(\"XRef\")");
      StringBuilder paramString = new StringBuilder();
      paramString.append("java.util.Collection locators");
      Map<String, Object> params = new HashMap<>();
      params.put("locators", uri.getLocatorsCol());

      // Must start with "xref-source"
      qs.append(forward ? " && " : " && !").append("this.role.startsWith(\"xref-source\")");

      // Label include and exclude filters only apply to forward XRefs.
      if (forward) {

        if (includeTypes != null && !includeTypes.isEmpty()) {
          qs.append(" && (");
          boolean first = true;
          for (String type : includeTypes) {
            if (!first) {
              qs.append(" || ");
            }
            String name = unique("ifl", type);
            qs.append("this.label == ").append(name);
            params.put(name, type);
            paramString.append(", java.lang.String ").append(name);
            first = false;
          }
          qs.append(")");
        }

        if (excludeTypes != null && !excludeTypes.isEmpty()) {
          for (String type : excludeTypes) {
            String name = unique("efl", type);
            qs.append(" && this.label != ").append(name);
            params.put(name, type);
            paramString.append(", java.lang.String ").append(name);
          }
        }
      }

      if (statusNotEquals != null) {
        String name = unique("statusNotEquals", statusNotEquals);
        // An XLink with no status always passes this filter.
        qs.append(" && (this.XLink.status == null || this.XLink.status != ").append(name).append(")");
        params.put(name, statusNotEquals);
        paramString.append(", java.lang.String ").append(name);
      }

      if (creationBefore != null) {
        String name = unique("creationBefore", creationBefore.hashCode());
        qs.append(" && this.XLink.date <= ").append(name);
        params.put(name, creationBefore);
        paramString.append(", java.util.Date ").append(name);
      }

      if (statusChangedAfter != null) {
        String name = unique("statusChangedAfter", statusChangedAfter.hashCode());
        qs.append(" && (this.XLink.statusChangedDate == null || this.XLink.statusChangedDate >= ")
            .append(name).append(')');
        params.put(name, statusChangedAfter);
        paramString.append(", java.util.Date ").append(name);
      }

      q = db.getPersistenceManager().newQuery(LocatorForXLink.class, qs.toString());
      q.setFilter(qs.toString());
      q.declareImports("import java.lang.String; import java.util.Collection");
      q.declareParameters(paramString.toString());
      q.setResult("DISTINCT this.XLink");
      q.setOrdering("this.XLink.id ascending");

      // Subquery
      StringBuilder querystring = new StringBuilder();
      querystring.append('(');
      Iterator<String> gnames = grpc.iterator();
      List<String> q2paramsString = new ArrayList<>();
      Map<String, Object> q2params = new HashMap<>();
      // Group parameters are named by position (gname1, gname2, ...) and bound both in the
      // subquery map and in the outer map.
      int i = 1;
      while (gnames.hasNext()) {
        String gn = gnames.next();
        querystring.append("this.group.name == gname").append(i);
        q2paramsString.add("java.lang.String gname".concat("" + i));
        q2params.put("gname".concat("" + i), gn);
        params.put("gname".concat("" + i), gn);
        if (gnames.hasNext()) {
          querystring.append(" || ");
        }
        i++;
      }
      querystring.append(')');
      q2 = db.getPersistenceManager().newQuery(GroupForXLink.class, querystring.toString());
      q2.declareImports("import java.lang.String");
      StringBuilder q2ParamString = new StringBuilder();
      while (!q2paramsString.isEmpty()) {
        q2ParamString.append(q2paramsString.remove(0));
        if (!q2paramsString.isEmpty()) {
          q2ParamString.append(", ");
        }
      }
      q2.declareParameters(q2ParamString.toString());
      q2.setResult("this.XLink.id");

      // qs is never empty at this point, so " && " is always appended.
      if (qs.length() > 0) {
        qs.append(" && ");
      }
      qs.append("xgids.contains(this.XLink.id)");
      q.declareVariables("java.util.Collection xgids");
      // The subquery yields the ids of XLinks in any of the given groups, and the outer filter
      // keeps only those. The filter is set again so it includes this condition.
      q.addSubquery(q2, "java.util.Collection xgids", null, q2params);
      q.setFilter(qs.toString());

      // A page of 0 or less skips paging entirely, whereas setPaging itself would treat it as page
      // 1.
      if (page > 0) {
        setPaging(q, page, pagesize);
      }

      return new ArrayList<>((Collection<XLink>) q.executeWithMap(params));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      if (q2 != null) {
        q2.closeAll();
      }
      q2 = null;
      profiling("getXLinksByGroupsAndURI", before);
    }
  }

  /**
   * Get the n most recent XLinks ordered by modification date of the XLink or, if it has none, by
   * its creation date. The XLinks can be filtered in these ways:
   * <ul>
   * <li>Only with modification dates (or creation dates when not modified) after
   * a specified date and/or time.</li>
   * <li>Only with modification dates (or creation dates when not modified)
   * before a specified date and/or time.</li>
   * <li>Only with an XLink ID lower than a given one.</li>
   * <li>Only in certain groups.</li>
   * <li>Only with ContentRole matching one of the specified roles.</li>
   * <li>Only with ContentRole not equal to one of the specified strings.</li>
   * <li>Whether to include "archive-" and "Archive" roles (the prefix "archive-" will
   *     automatically be prepended to the included roles as well).</li>
   * <li>Only with author.</li>
   * </ul>
   * Excludes XLinks of type "com.obvavik.general/*"
   * A group that never gets any new content will probably appear near the bottom of the list of
   * groups because XLinks that belong to it get further down the list when other groups are
   * updated.
   *
   * @param db            The database.
   * @param grpc          The group names, filter.
   * @param from          Only consider the XLinks after this date (filter).
   * @param to            Only consider the XLinks before this date (filter).
   * @param includeRoles  What roles to return or null for all.
   * @param excludeRoles  What roles to not return or null for none.
   * @param archived      Whether to include "archive-" and "Archive" roles.
   * @param authorid      The id of the author of this entity.
   * @param maxXLinkID    The id of last fetched XLink (or any number greater than the XLinkIDs you want).
   * @param maxresults    The maximum number of XLinks to return.
   * @return              The n most recent XLinks.
   * @throws QueryFailedException If the query fails.
   */
  public static List<XLink> getLatestXLinksByCriteria(final Database db,
      final Collection<String> grpc, final Date from, final Date to,
      final List<String> includeRoles, final List<String> excludeRoles,
      final boolean archived, final Long authorid,
      final Long maxXLinkID, final int maxresults)
      throws QueryFailedException {

    // Without groups, an empty list is returned, so the group joins and group clause below are
    // always added.
    if (grpc == null || grpc.isEmpty()) return new ArrayList<>();

    // "Ordering" is the modified date, falling back to the creation date, and is used for the sort
    // below.
    StringBuilder sql = new StringBuilder("SELECT X.XLinkID as XLinkID, "
        + "(CASE WHEN X.ModifiedDate IS NULL THEN X.CreationDate ELSE X.ModifiedDate END) as Ordering "
        + "FROM XLINK X ");
    // MySQL or other database differences
    String dbtype = Settings.get("database", "DatabaseType");
    // On MySQL, STRAIGHT_JOIN makes the optimiser join tables in the order they are written.
    String join = "mysql".equalsIgnoreCase(dbtype) ? "STRAIGHT_JOIN" : "INNER JOIN";
    // Joins
    sql.append("LEFT OUTER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = X.XLinkID ");
    // A reply takes its locator from the XLink it replies to. The left outer join keeps
    // non-replies, which then use their own id.
    sql.append(join).append(" LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = (CASE WHEN XFX.ReplyID IS NULL THEN X.XLinkID ELSE XFX.ReplyToID END) ");
    sql.append(join).append(" LOCATOR L ON L.LocatorID = LFX.LocatorID ");
    sql.append(join).append(" URI U ON U.URIID = L.URIID ");
    if (grpc != null && !grpc.isEmpty()) {
      sql.append("INNER JOIN DGROUP_FOR_XLINK GX ON X.XLinkID = GX.XLinkID ");
      sql.append("INNER JOIN DGROUP G ON GX.GroupID = G.GroupID ");
    }
    if (authorid != null && authorid > 0) {
      sql.append("INNER JOIN MEMBER M ON X.MemberID = M.MemberID ");
    }
    // Where
    sql.append("WHERE X.Accepted = TRUE AND LOCATE(U.Path,  '/com.obvavik.general/') = 0 ");
    Map<String, Object> params = new HashMap<>();
    // Results are restricted to XLinks older than the last one fetched, so the next batch
    // continues from there.
    if (maxXLinkID != null && maxXLinkID > 0) {
      sql.append("AND X.XLinkID < ").append(maxXLinkID).append(' ');
    }
    // Group: G.GroupName = 'A' OR G.GroupName = 'B' ...
    if (grpc != null && !grpc.isEmpty()) {
      StringBuilder grpClause = new StringBuilder();
      for (String name : grpc) {
        if (grpClause.length() == 0) {
          grpClause.append("AND (");
        } else {
          grpClause.append(" OR ");
        }
        String unique = unique("gname", name);
        grpClause.append("G.GroupName = :").append(unique);
        params.put(unique, name);
      }
      sql.append(grpClause.toString()).append(") ");
    }
    if (from != null) {
      params.put("fromdate", from);
      sql.append("AND (X.ModifiedDate > :fromdate OR (X.ModifiedDate IS NULL AND X.CreationDate > :fromdate)) ");
    }
    if (to != null) {
      params.put("todate", to);
      sql.append("AND (X.ModifiedDate < :todate OR (X.ModifiedDate IS null AND X.CreationDate < :todate)) ");
    }
    if (includeRoles != null) {
      StringBuilder orClause = new StringBuilder("AND (");
      for (int i = 0; i < includeRoles.size(); i++) {
        String inc = includeRoles.get(i);
        if (i != 0) {
          orClause.append(" OR ");
        }
        String unique = unique("include", inc);
        orClause.append("X.ContentRole");
        // A role ending in '%' is matched as a LIKE pattern, for example "XRef%". Any other role
        // is matched exactly.
        orClause.append(inc.endsWith("%") ? " LIKE :" : " = :").append(unique);
        params.put(unique, inc);
        if (archived) {
          orClause.append(" OR X.ContentRole");
          // The archived variant binds "archive-" plus the role, for example "archive-XRef%",
          // under the name "arc" plus the include parameter name.
          orClause.append(inc.endsWith("%") ? " LIKE :arc" : " = :arc").append(unique);
          params.put("arc".concat(unique), "archive-".concat(inc));
        }
      }
      sql.append(orClause.toString()).append(") ");
    }
    if (excludeRoles != null) {
      for (int i = 0; i < excludeRoles.size(); i++) {
        String exc = excludeRoles.get(i);
        String unique = unique("exclude", exc);
        sql.append("AND X.ContentRole != :").append(unique).append(' ');
        params.put(unique, exc);
      }
    }
    if (!archived) {
      // "archive-" is exactly 8 characters, so this comparison excludes every role with that
      // prefix.
      sql.append("AND SUBSTRING(X.ContentRole, 1, 8) != 'archive-' ");
      sql.append("AND X.ContentRole != 'Archive' ");
    }
    if (authorid != null && authorid > 0) {
      sql.append("AND M.MemberID = ").append(authorid).append(' ');
    }

    // Sort
    sql.append(" ORDER BY Ordering DESC");
    // This always fetches the first page. A negative maxresults means the configured maximum page
    // size.
    setPaging(sql, 1, maxresults);

    Query q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
    q.setClass(XLink.class);

    return new ArrayList<>((List<XLink>) q.executeWithMap(params));
  }

  // ----------------------------------------------------------------------------------------------
  // Paging methods
  // ----------------------------------------------------------------------------------------------


  /**
   * Set page by page count.
   *
   * @param query
   * @param page 1 for first
   * @param pagesize
   */
  public static void setPaging(Query query, int page, int pagesize) {
    setPaging(query, page, pagesize, false);
  }

  /**
   * Set page in the query.
   *
   * @param query
   * @param page 1 for first
   * @param pagesize
   * @param plusone
   */
  public static void setPaging(Query query, int page, int pagesize, boolean plusone) {
    pagesize = getMaxPageSize(pagesize);
    if (page < 1) {
      page = 1;
    }
    int skip = pagesize * (page - 1);
    // setRange takes an exclusive end index, not a count. For page 3 and size 20 the range is 40
    // to 60. With plusone it becomes 40 to 61, and the extra row shows whether another page
    // exists.
    int limit = pagesize * page + (plusone ? 1 : 0);
    query.setRange(skip, limit);
  }

  /**
   * Add the paging statement to a native query
   * @param sql
   * @param page
   * @param pagesize
   */
  private static void setPaging(StringBuilder sql, int page, int pagesize) {
    setPaging(sql, page, pagesize, false);
  }

  /**
   * Add the paging statement to a native query
   * @param sql
   * @param page
   * @param pagesize
   * @param plusone
   */
  private static void setPaging(StringBuilder sql, int page, int pagesize, boolean plusone) {
    // MySQL or other database differences
    String dbtype = Settings.get("database", "DatabaseType");
    // Check page size
    pagesize = getMaxPageSize(pagesize);
    if (page < 1) {
      page = 1;
    }
    int skip = pagesize * (page - 1);
    // Native SQL takes a row count, not an end index. For page 3 and size 20, MySQL gets " LIMIT
    // 20 OFFSET 40" and other databases get " OFFSET 40 ROWS FETCH FIRST 20 ROWS ONLY". The clause
    // order differs because each syntax requires its own order.
    pagesize += (plusone ? 1 : 0);
    // Apply paging
    if ("mysql".equalsIgnoreCase(dbtype)) {
      if (pagesize >= 0) {
        sql.append(new StringBuilder(" LIMIT ").append(pagesize).toString());
      }
      if (skip > 0) {
        sql.append(new StringBuilder(" OFFSET ").append(skip).toString());
      }
    } else {
      if (skip > 0) {
        sql.append(new StringBuilder(" OFFSET ").append(skip).append(" ROWS").toString());
      }
      if (pagesize >= 0) {
        sql.append(new StringBuilder(" FETCH FIRST ").append(pagesize).append(" ROWS ONLY").toString());
      }
    }
  }

  /**
   * Invoked to ensure that the user does not ask for too many results per page.
   *
   * @param pagesize The requested page size
   * @return The page size to use as per the user request or the global settings.
   */
  public static int getMaxPageSize(int pagesize) {
    int max = 10000; // Default is 10000
    String m = GlobalSettings.get("maxPageSize");
    try {
      if (m != null) {
        max = Integer.parseInt(m);
      }
    } catch (NumberFormatException ex) {
      LOGGER.error("Global.properties maxPageSize invalid:{}", m);
    }
    // A negative size means no size was requested and falls back to the maximum. If the setting
    // cannot be parsed, the error is logged and the 10000 default is kept.
    if (pagesize < 0 || pagesize > max) {
      pagesize = max;
    }
    return pagesize;
  }

  // ----------------------------------------------------------------------------------------------
  // Utility methods
  // ----------------------------------------------------------------------------------------------

  private static String unique(String prefix, long i) {
    // Math.abs(Long.MIN_VALUE) stays negative and would put a '-' into the parameter name, so that
    // one value is mapped to 0. For example, a hash of -5 gives "creationBefore5".
    return prefix + Math.abs(i == Long.MIN_VALUE ? 0 : i);
  }

  private static String unique(String prefix, String s) {
    if (s == null) {
      return prefix + '0';
    }
    int hash = s.hashCode();
    // Same guard for Integer.MIN_VALUE. Equal strings always give the same name, so a value
    // repeated in a list reuses one parameter bound to that same value. A null value gives prefix
    // + "0".
    return prefix + Math.abs(hash == Integer.MIN_VALUE ? 0 : hash);
  }


}
