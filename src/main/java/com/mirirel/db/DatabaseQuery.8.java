package com.mirirel.db;

import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.rule.GroupRule;
import com.mirirel.rule.URIRule;
import com.mirirel.rule.XLinkRule;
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
 * Builds and runs database queries for comments, discussions and cross-references.
 */
public final class DatabaseQuery {

  /**
   * Profiling variable.
   */
  public static long profiling = 0;

  /**
   * Get the max date of all the comments on this account.
   */
  public static java.util.Date getCommentLastmodifiedDate(Database db, Long groupid)
    throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Derby stores Accepted as the character 'Y' and other databases as the number 1, so the
      // filter depends on the configured DatabaseType.
      String dbtype = Settings.get("database", "DatabaseType");
      // This shared FROM/WHERE tail is used by both MAX queries, so creation and modification
      // dates are taken over the same rows.
      String sql = new StringBuilder()
        .append(" FROM XLINK AS XL INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID WHERE GF.GroupID = ")
        .append(groupid.toString())
        .append(" AND (XL.ContentRole = 'Comment' or XL.ContentRole = 'File Attachment')")
        .append("derby".equalsIgnoreCase(dbtype)? " AND XL.Accepted='Y'" : " AND XL.Accepted=1")
        .toString();
      
      q = db.getPersistenceManager().newQuery(
        "javax.jdo.query.SQL",
        new StringBuilder()
          .append("SELECT MAX(XL.CreationDate)")
          .append(sql)
          .toString()
      );
      // A MAX query returns exactly one row, and its value is null when no comment or attachment
      // matches.
      List<Object> results = (List<Object>) q.execute();
      Object result = results.iterator().next();
      java.util.Date created = (java.util.Date)result;
      // The first query is closed here because q is reassigned below, and the finally block only
      // closes the last query.
      q.closeAll();

      q = db.getPersistenceManager().newQuery(
        "javax.jdo.query.SQL",
        new StringBuilder()
          .append("SELECT MAX(XL.ModifiedDate)")
          .append(sql)
          .toString()
      );
      results = (List<Object>) q.execute();
      result = results.iterator().next();
      java.util.Date modified = (java.util.Date)result;

      // This returns the later of the two dates, or whichever is not null. It returns null when
      // the group has no matching rows, and modified when the two dates are equal.
      if (created == null)
        return modified;
      else if ((modified == null) || created.after(modified))
        return created;
      else
        return modified;
    } catch (JDOException ex) {
      // Only the exception message is carried into QueryFailedException; the cause is logged here
      // first.
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getCommentLastmodifiedDate", before);
    }
  }

  /**
   * Get the number of accepted replies to a discussion within the given groups.
   */
  public static int getReplyCount(Database db, Long discussionid, Collection<String> groups) throws QueryFailedException {
    // An empty group list would produce "WHERE ( )", so the method returns 0 without querying.
    if (groups == null || groups.isEmpty()) return 0;
    
    Map<String,Object> params = new HashMap<String,Object>();
    StringBuilder gs = new StringBuilder();
    for (Iterator<String> i = groups.iterator(); i.hasNext(); ) {
      String gname = i.next();
      // Each group name gets its own named parameter from unique(...), so the params map holds one
      // entry per placeholder in the OR list.
      String unique = unique("groupname", gname);
      params.put(unique, gname);
      gs.append("G.GROUPNAME = :").append(unique);
      // " OR " is added only between terms. For two groups the condition reads "G.GROUPNAME = :p1
      // OR G.GROUPNAME = :p2".
      if (i.hasNext()) gs.append(" OR ");
    }
    
    String type = Settings.get("database", "DatabaseType");
    String sql = new StringBuilder()
      .append("SELECT count(DISTINCT Reply.XLinkID) FROM XLINK Reply ")
      .append(" INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Reply.XLinkID ")
      .append(" INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XFX.ReplyID ")
      .append(" INNER JOIN DGROUP G on G.GroupID = GF.GroupID ")
      .append(" WHERE ").append("(").append(gs.toString()).append(" ) ")
      .append(" AND XFX.ReplyToID = ").append(discussionid.toString())
      .append("   AND (Reply.ContentRole = 'Comment' OR Reply.ContentRole = 'File Attachment' OR ")
      .append("      Reply.ContentRole = 'Documentation-Release' OR Reply.ContentRole = 'Workflow')")
      .append("derby".equalsIgnoreCase(type)? " AND Accepted='Y'" : " AND Accepted=1")
      .toString();

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(
        "javax.jdo.query.SQL", sql
      );
      List<Object> results = (List<Object>) q.executeWithMap(params);
      Object result = results.iterator().next();
      // The count comes back as Integer or Long depending on the driver. Any other type throws
      // ClassCastException.
      return result instanceof Integer ? ((Integer)result).intValue(): ((Long)result).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getReplyCount", before);
    }
  }
  
  /**
   * Get a Discussion via its root id (or a child id)
   */
  public static Discussion getDiscussionByGroups(Database db, Long discussionid, Collection<Group> groups)
    throws QueryFailedException {
    
    // This returns null when the id is unknown, is not a comment, or has no thread root, so
    // callers can pass any reply id.
    XLink xl = getXLinkById(db, discussionid);
    if ((xl == null) || !XLinkRule.isComment(xl))
      return null;
    XLink root = XLinkRule.getThreadRoot(xl);
    if (root == null)
      return null;
    
    return new Discussion(root, GroupRule.getGroupNames(groups));
  }
  

  /**
   * Get the comments for a group after the given date.
   */
  public static Collection<XLink> getCommentsByGroupIdDateAfter(Database db, Long groupid, java.util.Date date)
    throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause = "this.group.id == gid && this.XLink.accepted && (this.XLink.contentRole == 'Comment' || this.XLink.contentRole == 'File Attachment')";
      String paramsDeclaration = "java.lang.Long gid";
      String importDeclaration = "import java.lang.Long";
      final Map<String,Object> params = new HashMap<String,Object>();
      params.put("gid", groupid);

      // The query starts with the base clause, and setFilter below replaces it. The date condition
      // must be appended before that call.
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, clause);
      // With a null date, every accepted comment and attachment is returned. Otherwise the
      // comparison is strict, so items dated exactly at date are left out.
      if (date != null) {
        clause += " && this.XLink.date > thedate";
        importDeclaration += "; import java.util.Date";
        // The parameter and import declarations must name the same keys as the params map, or
        // execution fails.
        paramsDeclaration += ", java.util.Date thedate";
        params.put("thedate", date);
      }                
      q.setFilter(clause);
      q.declareImports(importDeclaration);
      q.declareParameters(paramsDeclaration);
      q.setResult("this.XLink");
      // The results are copied into a new list because closeAll in finally closes the query's
      // result collection.
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getCommentsByGroupIdDateAfter", before);
    }
  }

  /**
   * Returns the most recent documentation edit of a URI in a group, optionally restricted
   * to a fragment, including or excluding original edits and drafts, and limited by
   * creation and status change dates.
   */
  public static XLink getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
       Database db
     , URI fromURI
     , Group toGroup
     , String toLocatorFragment
     , boolean includeOriginal
     , boolean includeAnyDraft
     , Long draftIfMemberId
     , java.util.Date creationDateEqualsOrBefore
     , java.util.Date statusChangedDateEqualsOrAfter
  ) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query query = null;
    // clause is declared outside the try so the finally block can pass the SQL text to profiling
    // even when the query fails.
    StringBuilder clause = new StringBuilder("SELECT MAX(XL.XLinkID) FROM XLINK AS XL");
    
    try {
      final Map<String,Object> params = new HashMap<String,Object>();

      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("  WHERE L.URIID = ").append(fromURI.getId());
      clause.append("  AND GF.GroupID = ").append(toGroup.getId());
      // The parenthesis opened here closes only after 'Documentation-Deleted', so the optional
      // 'Documentation-Original' term stays inside the OR group.
      clause.append("  AND (XL.ContentRole = 'Documentation'");  
      if (includeOriginal) {
        clause.append("  OR XL.ContentRole = ").append("'Documentation-Original'");  
      }
      clause.append("  OR XL.ContentRole = ").append("'Documentation-Hidden'");  
      clause.append("  OR XL.ContentRole = ").append("'Documentation-Deleted')");
      if (! includeAnyDraft) {
        // A NULL status counts as not a draft; without IS NULL, SQL's != would drop those rows.
        // With draftIfMemberId set, that member's edits pass whatever their status.
        clause.append(" AND ((XL.Status IS NULL OR XL.Status != 'Documentation-Draft')");
          if (draftIfMemberId != null) // also accept edits created by the given member
            clause.append(" OR XL.MemberID = ").append(draftIfMemberId.toString());
        clause.append(')');
      }
      if (toLocatorFragment != null) {
        params.put("thefrag", toLocatorFragment);
        clause.append(" AND L.Fragment = :thefrag");
      }

      if (creationDateEqualsOrBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBeforeDate");
        params.put("creationBeforeDate", creationDateEqualsOrBefore);
      }
      if (statusChangedDateEqualsOrAfter != null) {
        // Rows whose status never changed (NULL) always pass this bound.
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfterDate)");
        params.put("statusChangedAfterDate", statusChangedDateEqualsOrAfter);
      }
      
      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      Collection<Integer> results = (Collection<Integer>)query.executeWithMap(params);
      // MAX yields a single NULL row when nothing matches, so an empty result and a NULL value
      // both map to null. The id column is expected as Integer.
      Integer id = results.isEmpty()? null : (Integer)results.iterator().next();
      return id == null ? null : getXLinkById(db, id.longValue());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (query != null) query.closeAll();
      query = null;
      profiling("getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  /**
   * Returns the most recent document structure XLink of a URI in a group.
   */
  public static XLink getXLinkURIStructure(Database db, URI fromURI, Group toGroup, Date creationDateEquals_OR_before) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT MAX(XL.XLINKID) from XLINK XL");
      sql.append("  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      sql.append("  INNER JOIN URI U ON U.URIID = L.URIID");
      sql.append("  WHERE XL.ContentRole = 'Documentation-Structure'");
      sql.append("  AND L.Fragment = ").append("'default'");
      sql.append("  AND U.URIID = ").append(fromURI.getId());
      sql.append("  AND GF.GroupID = ").append(toGroup.getId());
      Map<String,Object> params = new HashMap<String,Object>();
      // With a date, the latest structure created on or before it is returned whatever its status.
      // Without one, 'Documentation-Old' entries are skipped.
      if (creationDateEquals_OR_before != null) {
        sql.append(" AND XL.CreationDate <= :before");
        params.put("before", creationDateEquals_OR_before);
      } else {
        sql.append(" AND (XL.Status IS NULL OR XL.Status != ").append("'Documentation-Old')");
      }
      q = db.getPersistenceManager().newQuery(
        "javax.jdo.query.SQL", sql.toString()
      );
      Collection<Integer> results = (Collection<Integer>)q.executeWithMap(params);
      if ((results == null) || results.isEmpty())
        return null;
      Integer id = (Integer)results.iterator().next();
      return id == null ? null : getXLinkById(db, id.longValue());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinkURIStructure", before);
    }
  }

  /**
   * Returns the documentation edits and outgoing XRefs of a URI in a group, together with
   * the incoming XRefs whose target path lies within the group's site path.
   */
  public static Collection<XLink> getXLinksByURIGroupEditsOutgoingXRefsAndInternalIncomingXRefs(Database db, URI fromURI, Group toGroup) 
    throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLINKID FROM XLINK X");
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX1 ON LFX1.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR L1 ON L1.LocatorID = LFX1.LocatorID");
      qs.append("  INNER JOIN URI U1 ON U1.URIID = L1.URIID");
      // A second pass over the same XLink's locators lets L1 match this URI while L2 supplies the
      // path of another end of the same link. The extra row combinations are removed by DISTINCT.
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR L2 ON L2.LocatorID = LFX2.LocatorID");
      qs.append("  INNER JOIN URI U2 ON U2.URIID = L2.URIID");
      qs.append(" WHERE G.GROUPID = ").append(toGroup.getId());
      qs.append("  AND U1.URIID = ").append(fromURI.getId());
      // Documentation items titled "Share ..." are excluded, and XRefs are kept only where this
      // URI is the source locator.
      qs.append("  AND ((X.ContentRole LIKE 'Documentation%' AND X.ContentTitle NOT LIKE 'Share %') OR ");
      qs.append("      (X.ContentRole LIKE 'XRef%' AND LFX1.Role LIKE 'xref-source%') OR");
      // Incoming XRefs are kept only when another locator's path lies under the group's site path.
      qs.append("      (X.ContentRole LIKE 'XRef%' AND LFX1.Role LIKE 'xref-link%' AND U2.Path LIKE :thepath))");

      q = db.getPersistenceManager().newQuery(
        "javax.jdo.query.SQL", qs.toString()
      );
      // The XLINKID alias lets setClass turn each id row into an XLink object.
      q.setClass(XLink.class);
      // A group name's '-' becomes '/', e.g. "dept-team" gives sitePrefix + "/dept/team/" before
      // conversion and lower-casing. The trailing '/' stops "/dept/team" from matching
      // "/dept/teamx". The '%' is added after escaping so it stays a wildcard.
      String path = escapeForLike(URIRule.URIEncodedPathToDBPath(TemplateConstants.get("sitePrefix") + '/' + toGroup.getName().replace('-', '/')).toLowerCase() + "/");
       
      return new ArrayList<XLink>( (Collection<XLink>)q.executeWithMap(Collections.singletonMap("thepath", path + "%")) );
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupEditsOutgoingXRefsAndInternalIncomingXRefs", before);
    }
  }
  
  /**
   * Returns the documentation edits and outgoing XRefs of the page identified by 'uri' in a group.
   */
  public static Collection<XLink> getXLinksByURIGroupEditsOutgoingXRefs(Database db, URI uri, Group group) 
    throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLINKID FROM XLINK X");
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX1 ON LFX1.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR L1 ON L1.LocatorID = LFX1.LocatorID");
      qs.append("  INNER JOIN URI U1 ON U1.URIID = L1.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U1.URIID = ").append(uri.getId());
      qs.append("  AND ((X.ContentRole LIKE 'Documentation%' AND X.ContentTitle NOT LIKE 'Share %') OR ");
      qs.append("      (X.ContentRole LIKE 'XRef%' AND LFX1.Role LIKE 'xref-source%'))");

      q = db.getPersistenceManager().newQuery(
        "javax.jdo.query.SQL", qs.toString()
      );
      q.setClass(XLink.class);
      // The results are copied because the finally block closes the query's results.
      return new ArrayList<XLink>( (Collection<XLink>) q.execute() );
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupEditsOutgoingXRefs", before);
    }
  }
  
  /*
   * Returns the documentation edits (other than the structure) of a fragment of a URI in a group.
   */
  public static Collection<XLink> getXLinksByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLINKID FROM XLINK X");
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND X.ContentRole LIKE 'Documentation%'");
      // The structure entry is excluded; getXLinksURIStructure returns it separately.
      qs.append("  AND X.ContentRole != 'Documentation-Structure'");
      // A null fragment matches no row, since "= NULL" is never true in SQL.
      qs.append("  AND LOC.Fragment = :thefragment");
      q = db.getPersistenceManager().newQuery(
        "javax.jdo.query.SQL", qs.toString()
      );
      q.setClass(XLink.class);
      return new ArrayList<XLink>( (Collection<XLink>)q.executeWithMap(Collections.singletonMap("thefragment", fragment)) );
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupEditsFragment", before);
    }
  }
  
  /*
   * Returns the document structure XLinks of a URI in a group, oldest first.
   */
  public static List<XLink> getXLinksURIStructure(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLINKID FROM XLINK X");
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND X.ContentRole = 'Documentation-Structure'");
      qs.append("  AND LOC.Fragment = 'default'");
      // The list is in ascending XLinkID order, so its last element has the highest id.
      qs.append(" ORDER BY X.XLinkID ASC");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      return new ArrayList<XLink>( (Collection<XLink>)q.execute() );
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksURIStructure", before);
    }
  }


  /**
   * Loads the notes of a group on a URI, grouped by fragment, optionally limited
   * by creation date.
   */
  public static Map<String,List<XLink>> getXLinksByURIGroupNotesCreationBeforeAfter(
    Database db, URI fromUri, Long toGroupId, Date creationDateEquals_OR_after, Date creationDateEquals_OR_before
  ) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT L.Fragment, X.XLinkID FROM XLINK X");
      // A note is a reply. Its group comes from the note, but its URI and fragment come from the
      // locator of the XLink it replies to (ReplyToID).
      sql.append(" INNER JOIN XLINK_FOR_XLINK   XX ON  X.XLinkID   = XX.ReplyID");
      sql.append(" INNER JOIN DGROUP_FOR_XLINK  GX ON  X.XLinkID   = GX.XLinkID");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LX ON XX.ReplyToID = LX.XLinkID");
      sql.append(" INNER JOIN LOCATOR            L ON LX.LocatorID =  L.LocatorID");
      sql.append(" INNER JOIN URI                U ON L.URIID      =  U.URIID");
      sql.append(" WHERE GX.GroupID = ").append(toGroupId);
      sql.append("   AND  U.URIID = ").append(fromUri.getId());
      sql.append("   AND  X.ContentRole = 'Documentation-Note'");
      Map<String,Object> params = new HashMap<String,Object>();
      if (creationDateEquals_OR_after != null) {
        sql.append(" AND X.CreationDate >= :creationFrom");
        params.put("creationFrom", creationDateEquals_OR_after);
      }
      if (creationDateEquals_OR_before != null) {
        sql.append(" AND X.CreationDate <= :creationTo");
        params.put("creationTo", creationDateEquals_OR_before);
      }
      q = db.getPersistenceManager().newQuery(
        "javax.jdo.query.SQL",
        sql.toString()
      );
      Collection<Object[]> result = (Collection<Object[]>)q.executeWithMap(params);
      // The map is keyed by fragment. Notes keep the database's row order, since the query has no
      // ORDER BY.
      Map<String,List<XLink>> notes = new HashMap<String,List<XLink>>();
      for (Iterator<Object[]> i = result.iterator(); i.hasNext(); ) {
        Object[] row = i.next();
        String frag = (String)row[0];
        List<XLink> alreadyThere = notes.get(frag);
        if (alreadyThere == null) {
          alreadyThere = new ArrayList<XLink>();
          notes.put(frag, alreadyThere);
        }
        // Each row triggers a separate getXLinkById lookup, and the id column is expected as
        // Integer.
        alreadyThere.add(getXLinkById(db, Long.valueOf(((Integer)row[1]).longValue())));
      }
      return notes;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupNotesCreationBeforeAfter", before);
    }
  }

}
