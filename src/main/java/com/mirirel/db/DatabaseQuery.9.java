package com.mirirel.db;
import com.mirirel.TemplateConstants;
import com.mirirel.document.ReverseXRefs;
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
 * Static query helpers. Each one times itself into profiling, closes its queries in finally and
 * rethrows JDOException as QueryFailedException after logging it.
 */
public final class DatabaseQuery {

  /** Total time taken to do stuff with the DB */
  public static long profiling;

  // Crosslinks Queries //////////////////////////////////////////////////////

  /**
   * Returns the fragments of the given URI mapped to the IDs of the XRef crosslinks
   * in the given group that go out from them.
   */
  public static Map<String, Collection<Long>> getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter(
    Database db,
    URI uri,
    Group group,
    Date creationBefore,
    Date statusChangedAfter) throws QueryFailedException {
    // Taken before the query is built, so profiling covers building, running and reading the
    // results.
    long before = System.currentTimeMillis();
    Query q = null;
    // Declared outside the try so the finally block can pass the SQL text to profiling, even when
    // the query fails.
    StringBuilder clause = new StringBuilder("SELECT XL.XLINKID AS XLINKID, L.Fragment FROM XLINK AS XL");
    try {
      // Make parameters for the query
      Map<String, Object> params = new HashMap<String, Object>();
      // set up the SQL query
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      // L is the given URI's locator on the non-target side, so fragments are those of the sources
      // in this URI.
      clause.append("  WHERE L.URIID = " + uri.getId());
      clause.append("  AND GF.GroupID = " + group.getId());
      clause.append("  AND XL.ContentRole LIKE 'XRef%'");
      clause.append(" AND LFX.Role NOT LIKE 'xref-link%'");

      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", creationBefore);
      }
      if (statusChangedAfter != null) {
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", statusChangedAfter);
      }
      // With no dates this method keeps only crosslinks with a null Status. The other XRef queries
      // here also keep any status other than 'Documentation-Old'.
      if (creationBefore == null && statusChangedAfter == null) {
        // default to current crosslinks
        clause.append(" AND XL.Status IS NULL");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());

      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);

      Map<String, Collection<Long>> reverseXrefs = new HashMap<String, Collection<Long>>();

      // Crosslinks are grouped by fragment. A fragment reached by several crosslinks collects all
      // their IDs in result order, and duplicates are kept.
      for (Object[] result : results) {
        String frag = (String) result[1];
        Collection<Long> ids = reverseXrefs.get(frag);
        if (ids == null) {
          ids = new ArrayList<Long>();
          reverseXrefs.put(frag, ids);
        }
        // The ID column is cast to Integer, so a driver returning another numeric type throws
        // ClassCastException here. The key may be null, since HashMap accepts a null fragment.
        ids.add(((Integer) result[0]).longValue());
      }

      return reverseXrefs;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter",
                clause.toString(),
                before);
    }

  }

  /**
   * Returns the manual XRef crosslinks in the given group that link to the given URI,
   * as fragments and crosslink IDs.
   */
  public static ReverseXRefs getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter(
    Database db,
    URI uri,
    Group group,
    Date creationBefore,
    Date statusChangedAfter,
    int page,
    int pagesize) throws QueryFailedException {
    long before = System.currentTimeMillis();
    // DISTINCT is needed because the second locator join (LFX2) can return the same crosslink and
    // fragment more than once.
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLINKID AS XLINKID, L.Fragment FROM XLINK AS XL");
    Query q = null;
    try {
      // Make parameters for the query
      Map<String, Object> params = new HashMap<String, Object>();
      // set up the SQL query
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      // The second join on the same crosslink requires it to also have a manual source locator. L
      // stays on the link-target side, so the fragment returned belongs to the given URI.
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      clause.append("  AND GF.GroupID = " + group.getId());
      clause.append("  AND XL.ContentRole LIKE 'XRef%'");
      clause.append("  AND LFX.Role = 'xref-link'");
      clause.append("  AND LFX2.Role = 'xref-source-manual-link'");

      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", creationBefore);
      }
      if (statusChangedAfter != null) {
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", statusChangedAfter);
      }
      if (creationBefore == null && statusChangedAfter == null) {
        // default to current crosslinks
        clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      }

      // setPaging appends to the end of the SQL, so it must come after every WHERE condition and,
      // where present, after ORDER BY.
      setPaging(clause, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());

      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);

      ReverseXRefs xrefs = new ReverseXRefs(results.size());
      for (Object[] result : results) {
        xrefs.addReverseXRef((String) result[1], ((Integer) result[0]).longValue());
      }
      return xrefs;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter",
                clause.toString(),
                before);
    }
  }

  /**
   * Returns the XRef crosslinks in the given group for the given URI: the forward
   * links from it and/or the manual links to it, ordered by the title and path of
   * the other end.
   */
  public static List<XLink> getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(
    Database db,
    URI uri,
    Group group,
    Date creationBefore,
    Date statusChangedAfter,
    boolean forward,
    boolean reverse,
    int page,
    int pagesize
    ) throws QueryFailedException
  {
    // Returning early when neither direction is asked for also keeps the SQL from getting an empty
    // "AND ()" group, which would not parse.
    if (!forward && !reverse) return new ArrayList<XLink>();
    long before = System.currentTimeMillis();
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLINKID AS XLINKID FROM XLINK AS XL");
    Query q = null;

    try {
      // Make parameters for the query
      Map<String, Object> params = new HashMap<String, Object>();

      // set up the SQL query

      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      clause.append("    INNER JOIN URI U2 ON L2.URIID = U2.URIID");
      clause.append("  WHERE GF.GroupID = " + group.getId());
      clause.append("  AND XL.ContentRole LIKE 'XRef%'");
      clause.append("  AND L.URIID = " + uri.getId());

      // Forward keeps crosslinks whose other locator is the link target, so the given URI is a
      // source. Reverse keeps ones where the given URI is the target and the other end is a manual
      // source. With both, the SQL reads "LFX2.Role = 'xref-link' OR (LFX.Role = 'xref-link' AND
      // LFX2.Role = 'xref-source-manual-link')".
      clause.append("  AND (");
      if (forward) {
        clause.append("  LFX2.Role = 'xref-link'");
      }
      if (reverse) {
        if (forward) clause.append(" OR");
        clause.append("  (LFX.Role = 'xref-link'");
        clause.append("  AND LFX2.Role = 'xref-source-manual-link')");
      }
      clause.append(")");

      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", creationBefore);
      }
      if (statusChangedAfter != null) {
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", statusChangedAfter);
      }
      if (creationBefore == null && statusChangedAfter == null) {
        // default to current crosslinks
        clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      }

      // Rows are sorted by the other end of the link, with the locator title breaking ties between
      // links to the same URI.
      clause.append(" ORDER BY U2.UserTitle, U2.Path, LFX2.Title");

      // Paging is applied after ORDER BY, so pages follow the title and path order.
      setPaging(clause, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());

      // setClass maps the XLINKID column alias onto XLink instances, so the alias must stay in the
      // SELECT.
      q.setClass(XLink.class);

      @SuppressWarnings("unchecked")
      Collection<XLink> xlinkIter = (Collection<XLink>) q.executeWithMap(params);
      // The results are copied because they are only usable until closeAll runs in the finally
      // block.
      return new ArrayList<XLink>(xlinkIter);
    }
    catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter",
                clause.toString(),
                before);
    }
  }

  /**
   * Like {@link #getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter} but
   * only for XLinks linked to a single given Locator.
   */
  public static List<XLink> getXLinksByLocatorGroupXRefsCreationBeforeStatusChangedAfter(
    Database db,
    Locator loc,
    Group group,
    Date creationBefore,
    Date statusChangedAfter,
    boolean forward,
    boolean reverse,
    int page,
    int pagesize
    ) throws QueryFailedException
  {
    if (!forward && !reverse) return new ArrayList<XLink>();
    long before = System.currentTimeMillis();
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLINKID AS XLINKID FROM XLINK AS XL");
    Query q = null;

    try {
      // Make parameters for the query
      Map<String, Object> params = new HashMap<String, Object>();

      // set up the SQL query

      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      clause.append("    INNER JOIN URI U2 ON L2.URIID = U2.URIID");
      clause.append("  WHERE GF.GroupID = " + group.getId());
      clause.append("  AND XL.ContentRole LIKE 'XRef%'");
      // Filters on the locator ID through LFX directly, so no LOCATOR join is needed for the given
      // side.
      clause.append("  AND LFX.LocatorID = " + loc.getId());

      clause.append("  AND (");
      if (forward) {
        clause.append("  LFX2.Role = 'xref-link'");
      }
      if (reverse) {
        if (forward) clause.append(" OR");
        clause.append("  (LFX.Role = 'xref-link'");
        clause.append("  AND LFX2.Role = 'xref-source-manual-link')");
      }
      clause.append(")");

      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", creationBefore);
      }
      if (statusChangedAfter != null) {
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", statusChangedAfter);
      }
      if (creationBefore == null && statusChangedAfter == null) {
        // default to current crosslinks
        clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      }

      clause.append(" ORDER BY U2.UserTitle, U2.Path, LFX2.Title");

      setPaging(clause, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());

      q.setClass(XLink.class);

      @SuppressWarnings("unchecked")
      Collection<XLink> xlinkIter = (Collection<XLink>) q.executeWithMap(params);
      return new ArrayList<XLink>(xlinkIter);
    }
    catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByLocatorGroupXRefsCreationBeforeStatusChangedAfter",
                clause.toString(),
                before);
    }
  }

  /**
   * Find the XRef crosslinks whose source lies within the given group's path
   * and whose link target lies outside it.
   *
   * @throws QueryFailedException if the database-related work fails
   */
  @SuppressWarnings("deprecation")
  public static Collection<XLink> getXLinksByGroupSharedXRefs(
    Database db,
    Group group)
    throws QueryFailedException
  {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLINKID FROM XLINK X");
      // left side
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX1 ON LFX1.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR L1 ON L1.LocatorID = LFX1.LocatorID");
      qs.append("  INNER JOIN URI U1 ON U1.URIID = L1.URIID");
      // right side
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR L2 ON L2.LocatorID = LFX2.LocatorID");
      qs.append("  INNER JOIN URI U2 ON U2.URIID = L2.URIID");
      // filters
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX1.Role LIKE 'xref-source%' AND U1.Path LIKE :thepath");
      // The same :thepath value is used on both sides. The source must start with the group path
      // and the link target must not.
      qs.append("  AND LFX2.Role LIKE 'xref-link%'   AND U2.Path NOT LIKE :thepath"); // must be outside the group

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);

      // Builds the group's path prefix, lowercased, with each '-' in the group name turned into a
      // folder. For example, group "docs-api" gives sitePrefix + "/docs/api". The '/' appended
      // next keeps "/docs/apiv2/..." from matching "/docs/api".
      String path = URIRule.URIEncodedPathToDBPath(TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-','/')).toLowerCase();
      // The '%' wildcard is added only after this call, so it is not passed through escapeForLike
      // and still acts as a prefix match.
      path = escapeForLike(path + "/");

      @SuppressWarnings("unchecked")
      Collection<XLink> xlinks = (Collection<XLink>)q.executeWithMap(Collections.singletonMap("thepath", path + '%'));
      // need to construct a new collection because the iterator is only valid while the PM is open
      return new ArrayList<XLink>(xlinks);
    }
    catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByGroupSharedXRefs", before);
    }
  }

  /** Get the crosslink with the highest ID linked to the given locator and
   * matching the given content roles */
  public static XLink getXLinkByContentRoleLocatorLastChange(Database db,
                                                             String[] crolesEquals,
                                                             String[] crolesStartsWith,
                                                             Long locId)
    throws QueryFailedException
  {
    long before = System.currentTimeMillis();
    Query q1 = null;
    Query q2 = null;

    try {
      StringBuilder clause = new StringBuilder("this.locator.id == " + locId);

      // Equal roles are ORed together, and so are prefix roles. When both arrays are given, a
      // crosslink must match one of each: equals {"A"} with startsWith {"B"} gives locator &&
      // (role == 'A') && (role.startsWith('B')).
      if (crolesEquals != null && crolesEquals.length > 0) {
        StringBuilder sclause = new StringBuilder();
        for (int i = 0; i < crolesEquals.length; i++) {
          if (i != 0) {
            sclause.append(" || ");
          }
          sclause.append("this.XLink.contentRole == ")
            .append("'").append(crolesEquals[i]).append("'");
        }
        if (sclause.length() > 0) {
          if (clause.length() > 0) {
            clause.append(" && ");
          }
          clause.append('(').append(sclause.toString()).append(')');
        }
      }

      if (crolesStartsWith != null && crolesStartsWith.length > 0) {
        StringBuilder sclause = new StringBuilder();
        for (int i = 0; i < crolesStartsWith.length; i++) {
          if (i != 0) {
            sclause.append(" || ");
          }
          sclause.append("this.XLink.contentRole.startsWith(")
            .append("'").append(crolesStartsWith[i]).append("')");
        }
        if (sclause.length() > 0) {
          if (clause.length() > 0) {
            clause.append(" && ");
          }
          clause.append('(').append(sclause.toString()).append(')');
        }
      }

      // query for the max crosslink id that matches the locator and content roles
      q1 = db.getPersistenceManager()
             .newQuery(LocatorForXLink.class, clause.toString());
      q1.declareImports("import java.lang.Long");
      q1.declareParameters("java.lang.Long locid");
      // Selects the highest crosslink ID among the LocatorForXLink rows that pass the filter.
      q1.setResult("MAX(this.XLink.id)");

      // this method queries for a crosslink based on the max crosslink id
      q2 = db.getPersistenceManager().
             newQuery(XLink.class, "this.id == maxid");
      q2.declareVariables("java.lang.Long maxid");
      // call subquery
      q2.addSubquery(q1, "java.lang.Long maxid", null);
      q2.setUnique(true);

      return (XLink) q2.execute();
    }
    catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
    finally {
      // Both queries are closed, the subquery included.
      if (q1 != null) q1.closeAll();
      q1 = null;
      if (q2 != null) q2.closeAll();
      q2 = null;
      profiling("getXLinkByContentRoleLocatorLastChange", before);
    }
  }

  /** Get the latest reply to xl with an ID lower than beforeId.  If beforeId is
   * null, get the latest reply to xl that is not old.  Returns xl if there is no such reply. */
  public static XLink getXLinkByLastReplyBefore(Database db, XLink xl, Long beforeId)
    throws QueryFailedException
  {
    long before = System.currentTimeMillis();
    Query q = null;

    try {
      // MAX returns a single row even when there are no replies. A null result falls through to
      // returning xl.
      String sql = "SELECT MAX(X.XLinkID) AS XLinkID FROM XLINK X ";
      sql += "INNER JOIN XLINK_FOR_XLINK XX ON X.XLinkID = XX.ReplyID ";
      // With beforeId, only replies with a lower ID count, whatever their status. Without it, any
      // reply that is not 'Documentation-Old' counts.
      sql += "WHERE XX.ReplyToID = " + xl.getId() + " AND ";
      if (beforeId != null)
        sql += "X.XLinkID < " + beforeId;
      else
        sql += "(X.Status IS NULL OR X.Status != 'Documentation-Old')";

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      q.setClass(XLink.class);
      q.setUnique(true);

      XLink reply = (XLink) q.execute();
      if (reply != null) return reply;
    }
    catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinkByLastReplyBefore", before);
    }
    // Reached only when no reply was found. Failures are rethrown as QueryFailedException above.
    return xl;
  }

  /**
   * Return the accepted XLinks for the given group matching the given content roles and content title.
   * The returned collection is guaranteed to be non-null, but empty if no such XLinks exist.
   *
   * @throws QueryFailedException if the database query fails
   */
  public static Collection<XLink> getXLinksByGroupContentRolesContentTitle(
    Database db,
    Long groupid,
    String[] croles,
    String ctitle)
    throws QueryFailedException
  {
    long before = System.currentTimeMillis();
    Query q = null;

    try {
      // set up the JDOQL query options
      String clause = "this.group.id == gid && this.XLink.accepted";
      String paramsDeclaration = "java.lang.Long gid";
      String importDeclaration = "import java.lang.Long";
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("gid", groupid);
      // The filter here is only provisional. setFilter below replaces it once the role and title
      // conditions are appended.
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, clause);
      if (croles != null && croles.length > 0) {
        clause += " && (";
        for (int i = 0; i < croles.length; i++) {
          if (i != 0) clause += " || ";
          // Each value gets its own parameter name. The same name is used in the filter, the
          // declaration and the map, so the three stay in step.
          String cr = unique("cr", croles[i]);
          clause += "this.XLink.contentRole == " + cr;
          paramsDeclaration += ", java.lang.String " + cr;
          params.put(cr, croles[i]);
        }
        clause += ')';
      }
      if (ctitle != null) {
        String ct = unique("ct", ctitle);
        clause += " && this.XLink.contentTitle == " + ct;
        paramsDeclaration += ", java.lang.String " + ct;
        params.put(ct, ctitle);
      }
      q.setFilter(clause);
      q.declareImports(importDeclaration);
      q.declareParameters(paramsDeclaration);
      // Projects each GroupForXLink row to its crosslink.
      q.setResult("this.XLink");
      @SuppressWarnings("unchecked")
      Collection<XLink> xlinkIter = (Collection<XLink>)q.executeWithMap(params);
      return new ArrayList<XLink>(xlinkIter);
    }
    catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByGroupContentRolesContentTitle", before);
    }
  }

  /**
   * Given a URI, return the version and release crosslinks of all groups
   * linked to its default locator, ordered by ID.
   */
  public static List<XLink> getXLinksByURIRootReleaseAllGroups(
    Database db,
    URI uri)
    throws QueryFailedException
  {

    long before = System.currentTimeMillis();
    Query q = null;

    try {
      // A null URI gives an empty list. The finally block still runs and records profiling with no
      // query to close.
      if (uri == null) return new ArrayList<XLink>();
      Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, "default"));
      // Only the first default locator is used. A URI without one gives an empty list.
      if (!loci.hasNext()) return new ArrayList<XLink>();
      q = db.getPersistenceManager().newQuery(LocatorForXLink.class,
                                              "this.locator.id == locid" +
                                              " && (this.XLink.contentRole == \"Documentation-Version\"" +
                                              " || this.XLink.contentRole == \"archive-Documentation-Version\"" +
                                              " || this.XLink.contentRole == \"Documentation-Release\"" +
                                              " || this.XLink.contentRole == \"archive-Documentation-Release\")");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long locid");
      // DISTINCT keeps a crosslink once even if several link rows join it to the locator.
      q.setResult("DISTINCT this.XLink");
      q.setOrdering("this.XLink.id ascending");
      // need to construct a new collection because the iterator is only valid while the PM is open
      return new ArrayList<XLink>((Collection<XLink>)q.execute(loci.next().getId()));
    }
    catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIRootReleaseAllGroups", before);
    }
  }

}
