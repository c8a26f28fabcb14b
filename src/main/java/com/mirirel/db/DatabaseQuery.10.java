package com.mirirel.db;

import com.mirirel.Settings;
import com.mirirel.rule.URIRule;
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

/**
 * Provide access to the repository using queries as per some requirements.
 *
 */
public final class DatabaseQuery {

  public static long profiling;

  /**
   * Returns the workflow and release XLinks attached to the default locators of the specified URI.
   *
   * @param db  the database to search
   * @param uri the URI to match
   *
   * @throws QueryFailedException if the query fails for an unexpected reason
   *
   * @return the list of XLinks in that database that matches
   */
  public static List<XLink> getXLinksByURIRootWorkflowAllGroups(Database db, URI uri)
                                                                    throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // A null URI has no locators, so an empty list is returned without querying.
      if (uri == null) return new ArrayList<>();

      // Only links whose locator is one of the URI's locators with fragment "default" are kept,
      // and only in the four workflow and release roles.
      q = db.getPersistenceManager().newQuery(LocatorForXLink.class, "locators.contains(this.locator) && "
          + "this.locator.fragment == \"default\" && ("
          + "this.XLink.contentRole == \"Workflow\" || "
          + "this.XLink.contentRole == \"archive-Workflow\" || "
          + "this.XLink.contentRole == \"Documentation-Release\" || "
          + "this.XLink.contentRole == \"archive-Documentation-Release\")");
      q.declareImports("import java.lang.String; import java.util.Collection");
      q.declareParameters("java.util.Collection locators");
      // A link attached through several locators is returned once.
      q.setResult("DISTINCT this.XLink");
      q.setOrdering("this.XLink.id ascending");

      // Results are copied into a new list before closeAll runs in the finally block. Returning
      // the raw query result would leave the caller holding closed results.
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(Collections.singletonMap("locators", uri.getLocatorsCol())));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // The query is closed on both success and failure paths, and timing is always recorded.
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIRootWorkflowAllGroups", before);
    }
  }

  /* accepted 'uri-properties' XLinks of the given URI and their replies in one group */
  public static List<XLink> getXLinksByURIModificationGroup(Database db, Long uriid, String groupname)
                                                                    throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Returning inside the try still runs the finally block, so a null argument is profiled too.
      if (uriid == null || groupname == null) return new ArrayList<>();

      String dbtype = Settings.get("database", "DatabaseType");

      Map<String, String> params = new HashMap<>();
      params.put("groupname", groupname);
      String select_sql = "SELECT Comment.XLinkID as XLinkID FROM XLINK Comment "+
              "   INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID "+
              "   INNER JOIN DGROUP G on G.GroupID = GF.GroupID";
      String select_reply_sql = "SELECT Comment.XLinkID as XLinkID FROM XLINK Comment "+
              "   INNER JOIN XLINK_FOR_XLINK XFX1 ON XFX1.ReplyID = Comment.XLinkID "+
              "   INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID "+
              "   INNER JOIN DGROUP G on G.GroupID = GF.GroupID";

      StringBuilder where_qs = new StringBuilder();
      where_qs.append(" WHERE G.GROUPNAME = :groupname");
      where_qs.append(" AND U.URIID = ").append(uriid);
      where_qs.append(" AND Comment.Accepted = ").append("derby".equalsIgnoreCase(dbtype)?"'Y'":"1");

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT * FROM (");
      qs.append("(").append(select_sql)
         .append(" INNER JOIN URI U ON U.XLinkID = Comment.XLinkID")
         .append(where_qs.toString())
         .append(" AND Comment.ContentRole = 'uri-properties'").append(")");
      qs.append(" UNION "); // UNION drops duplicate rows
      qs.append("(").append(select_reply_sql)
         .append(" INNER JOIN URI U ON U.XLinkID = XFX1.ReplyToID")
         .append(where_qs.toString())
         .append(" AND Comment.ContentRole = 'uri-properties'").append(")");
      // The derived table needs an alias because MySQL rejects an unaliased subquery in FROM.
      qs.append(") x");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      // Each row is mapped to an XLink through its XLinkID column, which is the only column
      // selected.
      q.setClass(XLink.class);

      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIRootReleaseAllGroups", before);
    }
  }

  /** Returns the latest task discussions matching the given filters. */
  public static List<Discussion> getTasksByFilterParams(Database db, int page, int pagesize,
      Collection<String> groupnames,
      Collection<String> paths,
      String contenttitle, String type, Member author, Member assignedto,
      Date createdafter, Date createdbefore, Date dueafter, Date duebefore, Date assignedafter, Date assignedbefore,
      Collection<String> priorities, Collection<String> statuses, Collection<String> labels)
                                                                      throws QueryFailedException {
    // Without any group nothing can match, so an empty list is returned. This happens before
    // timing starts, so no profiling is recorded.
    if (groupnames == null || groupnames.isEmpty()) return new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();

      String dbtype = Settings.get("database", "DatabaseType");
      // On MySQL, STRAIGHT_JOIN makes the tables be joined in the order written. Other databases
      // use a plain inner join.
      String join = "mysql".equalsIgnoreCase(dbtype)?" STRAIGHT_JOIN":" INNER JOIN";

      /* the locator and uri tables are only joined when filtering by path */

      String includeURITable = "";
      if (paths != null && !paths.isEmpty()) {
        includeURITable = new StringBuilder(join)
          .append(" LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = ").append("(CASE WHEN XFX1.ReplyID is NULL THEN Latest.XLinkID ELSE XFX1.ReplyToID END)")
          .append(join)
          .append(" LOCATOR L ON L.LocatorID = LFX.LocatorID")
          .append(join)
          .append(" URI U ON U.URIID = L.URIID").toString();
      }

      // ThreadID is the parent id for a reply and the item's own id for a root. It is read back as
      // result[0], so column order must match the loop below.
      StringBuilder qs = new StringBuilder("SELECT DISTINCT "+
              "CASE WHEN XFX1.ReplyID is NULL THEN Latest.XLinkID ELSE XFX1.ReplyToID END AS ThreadID,"+
              "    Latest.XLinkID, Latest.CreationDate "+
              " FROM XLINK Latest "+
              "   LEFT OUTER JOIN XLINK_FOR_XLINK XFX1 ON XFX1.ReplyID = Latest.XLinkID "+
              "   INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Latest.XLinkID "+
              "   INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(includeURITable);
      qs.append(" WHERE (");

      StringBuilder gs = new StringBuilder();
      Iterator<String> gnames = groupnames.iterator();
      while (gnames.hasNext()) {
        String gname = gnames.next();
        String unique = unique("groupname", gname);
        params.put(unique, gname);
        // Each value gets its own named parameter, and the OR chain has no trailing separator.
        // Groups "a" and "b" give two parameters joined by OR.
        gs.append("G.GROUPNAME = :").append(unique);
        if (gnames.hasNext()) gs.append(" OR ");
      }
      qs.append(gs.toString());
      qs.append(")");

      qs.append("  AND (Latest.ContentRole = 'Comment' OR Latest.ContentRole = 'File Attachment'");
      qs.append("    OR Latest.ContentRole = 'Documentation-Release' OR Latest.ContentRole = 'Workflow')");
      // Derby stores Accepted as 'Y'. The other supported databases compare it to 1.
      qs.append("derby".equalsIgnoreCase(dbtype)?" AND Latest.Accepted='Y'":" AND Latest.Accepted=1");

      if (statuses != null && !statuses.isEmpty()) {
        Iterator<String> statusesIt = statuses.iterator();
        qs.append(" AND (");
        while (statusesIt.hasNext()) {
          String status = statusesIt.next();
          String unique = unique("status", status);
          qs.append("Latest.Status = :").append(unique);
          if (statusesIt.hasNext()) qs.append(" OR ");
          params.put(unique, status);
        }
        qs.append(")");
      } else {
        // Without a status filter, Status must still be non-null, so only items that carry a
        // status are returned.
        qs.append(" AND Latest.STATUS IS NOT NULL");
      }

      if (contenttitle != null) {
        // A doubled star marks a literal trailing star, not a wildcard. "abc**" becomes "abc*\n",
        // which no longer ends with "*", so it is matched exactly as "abc*" once the newline is
        // stripped. "abc*" becomes a prefix match on "abc".
        String ctitle = contenttitle.replace("**", "*\n");
        String unique = unique("title", ctitle);
        if (ctitle.endsWith("*")) {
          ctitle = ctitle.substring(0, ctitle.length()-1);
          qs.append(" AND Latest.ContentTitle LIKE CONCAT(:").append(unique).append(",'%')");
        } else {
          qs.append(" AND Latest.ContentTitle = :").append(unique);
        }
        ctitle = ctitle.replace("\n", "");
        params.put(unique, ctitle);
      }

      if (type != null) {
        String thetype = type.replace("**", "*\n");
        String unique = unique("type", thetype);
        if (thetype.endsWith("*")) {
          thetype = thetype.substring(0, thetype.length()-1);
          qs.append(" AND Latest.Type LIKE CONCAT(:").append(unique).append(",'%')");
        } else {
          qs.append(" AND Latest.Type = :").append(unique);
        }
        thetype = thetype.replace("\n", "");
        params.put(unique, thetype);
      }

      if (author != null)
        qs.append(" AND Latest.MemberID = ").append(author.getId());
      if (assignedto != null)
        qs.append(" AND Latest.AssignedToID = ").append(assignedto.getId());

      if (createdafter != null) {
        String unique = unique("createdafter", createdafter.toString());
        qs.append(" AND Latest.CreationDate > :").append(unique);
        params.put(unique, createdafter);
      }

      if (createdbefore != null) {
        String unique = unique("createdbefore", createdbefore.toString());
        qs.append(" AND Latest.CreationDate < :").append(unique);
        params.put(unique, createdbefore);
      }

      if (dueafter != null) {
        String unique = unique("dueafter", dueafter.toString());
        qs.append(" AND Latest.DueDate > :").append(unique);
        params.put(unique, dueafter);
      }

      if (duebefore != null) {
        String unique = unique("duebefore", duebefore.toString());
        qs.append(" AND Latest.DueDate < :").append(unique);
        params.put(unique, duebefore);
      }

      if (assignedafter != null) {
        String unique = unique("assignedafter", assignedafter.toString());
        qs.append(" AND Latest.AssignedDate > :").append(unique);
        params.put(unique, assignedafter);
      }

      if (assignedbefore != null) {
        String unique = unique("assignedbefore", assignedbefore.toString());
        qs.append(" AND Latest.AssignedDate < :").append(unique);
        params.put(unique, assignedbefore);
      }

      if (priorities != null && !priorities.isEmpty()) {
        Iterator<String> prioritiesIt = priorities.iterator();
        qs.append(" AND (");
        while (prioritiesIt.hasNext()) {
          String priority = prioritiesIt.next();
          String unique = unique("priority", priority);
          qs.append("Latest.Priority = :").append(unique);
          if (prioritiesIt.hasNext()) qs.append(" OR ");
          params.put(unique, priority);
        }
        qs.append(")");
      }

      if (labels != null && !labels.isEmpty()) {
        Iterator<String> labelsIt = labels.iterator();
        qs.append(" AND (");
        while (labelsIt.hasNext()) {
          String label = labelsIt.next();
          String unique = unique("label", label);
          qs.append("Latest.Properties LIKE :").append(unique);
          if (labelsIt.hasNext()) qs.append(" AND ");
          // Labels are combined with AND, so every label must be present. Each is matched as
          // "label=<value>|" anywhere in Properties, with LIKE wildcards in the value escaped.
          params.put(unique, "%label=".concat(escapeForLike(label)).concat("|%"));
        }
        qs.append(")");
      }

      if (paths != null && !paths.isEmpty()) {
        Iterator<String> pathsIt = paths.iterator();
        // Only locators with no role link a thread to a path.
        qs.append(" AND LFX.Role IS NULL AND (");
        while (pathsIt.hasNext()) {
          String path = URIRule.URIEncodedPathToDBPath(pathsIt.next());

          String unique = unique("path", path);
          if (path.endsWith("*")) {
            qs.append("U.Path LIKE :").append(unique);
            // A trailing star means a path prefix. "/a/b*" becomes the escaped "/a/b" followed by
            // "%", so LIKE wildcards inside the path stay literal.
            params.put(unique, escapeForLike(path.substring(0, path.length()-1)).concat("%"));
          } else {
            qs.append("U.Path = :").append(unique);
            params.put(unique, path);
          }
          if (pathsIt.hasNext()) qs.append(" OR ");
        }
        qs.append(")");
      }

      /* keep only the latest reply of each thread */

      qs.append(" AND NOT EXISTS (SELECT 1 FROM XLINK Reply2 ")
        .append("  INNER JOIN XLINK_FOR_XLINK XFX2 ON XFX2.ReplyID = Reply2.XLinkID")
        .append("   INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XFX2.ReplyID")
        .append("   INNER JOIN DGROUP G on G.GroupID = GF.GroupID")
        .append("   WHERE (");

      // The same group clause and parameter names are reused, so the subquery needs no extra
      // parameters. It must be built from the same groupnames map entries.
      qs.append(gs.toString());
      // This drops a reply when a newer accepted reply with a higher XLinkID exists in the same
      // thread. For a root item, XFX1.ReplyToID is null, so this comparison never holds and the
      // root passes.
      qs.append(") AND XFX2.ReplyToID = XFX1.ReplyToID AND XFX2.ReplyID > Latest.XLinkID");

      qs.append("  AND (Reply2.ContentRole = 'Comment' OR Reply2.ContentRole = 'File Attachment'");
      qs.append("    OR Reply2.ContentRole = 'Documentation-Release' OR Reply2.ContentRole = 'Workflow')");
      qs.append("derby".equalsIgnoreCase(dbtype)?" AND Reply2.Accepted='Y'":" AND Reply2.Accepted=1");

      qs.append(") AND NOT EXISTS (SELECT 1 FROM XLINK Reply3 ")
        .append("  INNER JOIN XLINK_FOR_XLINK XFX3 ON XFX3.ReplyID = Reply3.XLinkID")
        .append("   INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XFX3.ReplyID")
        .append("   INNER JOIN DGROUP G on G.GroupID = GF.GroupID")
        .append("   WHERE (");

      qs.append(gs.toString());
      // This drops a root item once it has any newer accepted reply. Together with the clause
      // above, each thread yields one row: its newest reply, or the root if it has no replies.
      qs.append(") AND XFX3.ReplyToID = Latest.XLinkID AND XFX3.ReplyID > Latest.XLinkID");

      qs.append("  AND (Reply3.ContentRole = 'Comment' OR Reply3.ContentRole = 'File Attachment'");
      qs.append("    OR Reply3.ContentRole = 'Documentation-Release' OR Reply3.ContentRole = 'Workflow')");
      qs.append("derby".equalsIgnoreCase(dbtype)?" AND Reply3.Accepted='Y'":" AND Reply3.Accepted=1");
      qs.append(")");
      // Higher XLinkID is treated as newer, both here and in the latest-reply checks above.
      qs.append(" ORDER BY Latest.XLinkID DESC");
      // Paging is applied after the ORDER BY is in place, so pages follow descending id order.
      setPaging(qs, page, pagesize);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      List<Discussion> discussions = new ArrayList<>();
      for (Object[] result : results) {
          // The driver may return the id columns as Long or as Integer. Any other type fails with
          // a ClassCastException.
          long id = (result[0] instanceof Long)? ((Long)result[0]).longValue() : ((Integer)result[0]).longValue();
          long lrid = (result[1] instanceof Long)? ((Long)result[1]).longValue() : ((Integer)result[1]).longValue();
          // Each discussion is built from its thread id, its latest item id and that item's
          // creation date. The requested groups are passed along as well.
          discussions.add(new Discussion(Long.valueOf(id), null, Long.valueOf(lrid), (Date)result[2], groupnames));
      }
      return discussions;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getTasksByFilterParams", before);
    }
  }

  /** Returns the comments and attachments matching the given filters. */
  public static List<XLink> getCommentsByFilterParams(Database db, int page, int pagesize,
      Collection<String> groupnames,
      Collection<String> paths,
      String contenttitle, String type, Member author, Date createdafter, Date createdbefore,
      boolean archived, boolean moderated, String labels, boolean first,
      Collection<String> statuses) throws QueryFailedException {
    if (groupnames == null || groupnames.isEmpty()) return new ArrayList<>();

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();

      String dbtype = Settings.get("database", "DatabaseType");
      String join = "mysql".equalsIgnoreCase(dbtype)?" STRAIGHT_JOIN":" INNER JOIN";

      /* the locator and uri tables are only joined when filtering by path */
      String includeURITable = "";
      if (paths != null && !paths.isEmpty())
        includeURITable = new StringBuilder(join)
                .append(" LOCATOR_FOR_XLINK LFX ON LFX.XLinkID =")
                .append(first ?" Comment.XLinkID"
                              :" (CASE WHEN XFX1.ReplyID is NULL THEN Comment.XLinkID ELSE XFX1.ReplyToID END)")
                .append(join)
                .append(" LOCATOR L ON L.LocatorID = LFX.LocatorID")
                .append(join)
                .append(" URI U ON U.URIID = L.URIID").toString();

      StringBuilder qs = new StringBuilder(new StringBuilder("SELECT DISTINCT Comment.XLinkID as XLINKID ")
              .append(" FROM XLINK Comment")
              .append((!first && !includeURITable.isEmpty()) || (first && includeURITable.isEmpty())? " LEFT OUTER JOIN XLINK_FOR_XLINK XFX1 ON XFX1.ReplyID = Comment.XLinkID"
                                                                                                    :"")
              .append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID")
              .append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID").toString());
      qs.append(includeURITable);
      qs.append(" WHERE (");
      StringBuilder gs = new StringBuilder();
      Iterator<String> gnames = groupnames.iterator();
      while (gnames.hasNext()) {
        String gname = gnames.next();
        String unique = unique("groupname", gname);
        params.put(unique, gname);
        gs.append("G.GROUPNAME = :").append(unique);
        if (gnames.hasNext()) gs.append(" OR ");
      }
      qs.append(gs.toString());
      qs.append(")");

      qs.append("  AND (Comment.ContentRole = 'Comment' OR Comment.ContentRole = 'File Attachment'");
      // Archived items are added alongside the live roles, not in place of them.
      if (archived) qs.append(" OR Comment.ContentRole = 'archive-Comment' OR Comment.ContentRole = 'archive-File Attachment'");
      qs.append(')');

      // With first and no path filter, only items that are not replies are kept.
      if (first && includeURITable.isEmpty()) {
          qs.append(" AND XFX1.ReplyID is NULL");
      }

      // Moderated listings include items not yet accepted.
      if (!moderated) {
        qs.append("derby".equalsIgnoreCase(dbtype)?" AND Comment.Accepted='Y'":" AND Comment.Accepted=1");
      }

      if (statuses != null && !statuses.isEmpty()) {
        Iterator<String> statusesIt = statuses.iterator();
        qs.append(" AND (");
        while (statusesIt.hasNext()) {
          String status = statusesIt.next();
          String unique = unique("status", status);
          qs.append("Comment.Status = :").append(unique);
          if (statusesIt.hasNext()) qs.append(" OR ");
          params.put(unique, status);
        }
        qs.append(")");
      }

      if (contenttitle != null) {
        String ctitle = contenttitle.replace("**", "*\n");
        String unique = unique("title", ctitle);
        if (ctitle.endsWith("*")) {
          ctitle = ctitle.substring(0, ctitle.length()-1);
          qs.append(" AND Comment.ContentTitle LIKE CONCAT(:").append(unique).append(",'%')");
        } else
          qs.append(" AND Comment.ContentTitle = :").append(unique);

        ctitle = ctitle.replace("\n", "");
        params.put(unique, ctitle);
      }

      if (type != null) {
        String thetype = type.replace("**", "*\n");
        String unique = unique("type", thetype);
        if (thetype.endsWith("*")) {
          thetype = thetype.substring(0, thetype.length()-1);
          qs.append(" AND Comment.Type LIKE CONCAT(:").append(unique).append(",'%')");
        } else
          qs.append(" AND Comment.Type = :").append(unique);
        thetype = thetype.replace("\n", "");
        params.put(unique, thetype);
      }

      if (author != null)
        qs.append(" AND Comment.MemberID = ").append(author.getId());

      if (createdafter != null) {
        String unique = unique("createdafter", createdafter.toString());
        qs.append(" AND Comment.CreationDate > :").append(unique);
        params.put(unique, createdafter);
      }

      if (createdbefore != null) {
        String unique = unique("createdbefore", createdbefore.toString());
        qs.append(" AND Comment.CreationDate < :").append(unique);
        params.put(unique, createdbefore);
      }

      if (labels != null && !labels.isEmpty()) {
        qs.append(" AND (");
        boolean start = true;
        // Labels arrive as one comma-separated string and each is trimmed. "a, b" requires both
        // "a" and "b".
        for (String lab : labels.split(",")) {
          String label = lab.trim();
          String unique = unique("label", label);
          if (!start) qs.append(" AND ");
          qs.append("Comment.Properties LIKE :").append(unique);
          params.put(unique, "%label=".concat(escapeForLike(label)).concat("|%"));
          start = false;
        }
        qs.append(")");
      }

      if (paths != null && !paths.isEmpty()) {
        Iterator<String> pathsIt = paths.iterator();
        qs.append(" AND LFX.Role IS NULL AND (");
        while (pathsIt.hasNext()) {
          String path = URIRule.URIEncodedPathToDBPath(pathsIt.next());
          String unique = unique("path", path);
          if (path.endsWith("*")) {
            qs.append("U.Path LIKE :").append(unique);
            params.put(unique, escapeForLike(path.substring(0, path.length()-1)).concat("%"));
          } else {
            qs.append("U.Path = :").append(unique);
            params.put(unique, path);
          }
          if (pathsIt.hasNext()) qs.append(" OR ");
        }
        qs.append(")");
      }

      qs.append(" ORDER BY Comment.XLinkID DESC");
      setPaging(qs, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getCommentsByFilterParams", before);
    }
  }

}
