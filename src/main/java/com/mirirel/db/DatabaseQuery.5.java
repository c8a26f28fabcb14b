package com.mirirel.db;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.rule.URIRule;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.JDOException;
import javax.jdo.Query;

/**
 * Provides the DATABASE QUERIES.
 */
public final class DatabaseQuery {

  /** Used for profiling. */
  public static long profiling;


  // Replies
  // =========================================================================================

  public static XLink getLastReplyByGroupsArchivedAccepted(Database db, XLink originPost, Collection<String> groups, boolean archived, boolean onlyApproved) throws QueryFailedException {
    Query query = null;
    long start = System.currentTimeMillis();
    try {
      // The highest XLinkID among the matching replies is taken as the last reply. With setUnique
      // the query yields a single XLink.
      StringBuilder sbSql = new StringBuilder("SELECT MAX(X.XLinkID) as XLinkID FROM XLINK_FOR_XLINK XX ");
      sbSql.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");

      // This condition must stay identical to the one guarding the G.Flags clause below. The alias
      // G exists only when these joins are added.
      if (groups != null && !groups.isEmpty()) {
        sbSql.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
        sbSql.append("INNER JOIN DGROUP  G ON G.GroupID = GFX.GroupID ");
      }

      // originPost must be non-null. Its id is written into the SQL directly, while group names
      // are bound as parameters.
      sbSql.append("WHERE XX.ReplyToID = ").append(originPost.getId()).append(' ');

      if (onlyApproved) sbSql.append("AND X.Accepted != 0 "); // Limit to approved posts

      // When archived is true, no ContentRole filter is applied and archived replies are included.
      if (archived == false) {
        // Limit to non-archived posts
        sbSql.append("AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive' ");
      }

      Map<String, String> params = new HashMap<String, String>();
      if (groups != null && !groups.isEmpty()) {
        // The OR groups are enclosed by a bracket pair
        sbSql.append("AND (G.Flags LIKE '%p%'");
        for (String gname : groups) {
          // The generated name is used both in the SQL text and as the map key, so the two must
          // match for the value to bind.
          String a_param = unique("groupname", gname);
          sbSql.append(" OR G.GroupName = :" + a_param);
          params.put(a_param, gname);
        }
        sbSql.append(')');
      }

      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sbSql.toString());
      query.setClass(XLink.class);
      query.setUnique(true);
      return (XLink)query.executeWithMap(params);

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      // query is null when newQuery itself threw. Otherwise closeAll releases the results even
      // after a failure.
      if (query != null) query.closeAll();
      query = null;
      profiling("getLastReplyByGroupsArchivedAccepted", start);
    }
  }

  public static List<XLink> getRepliesByStatusNotNull(Database db, XLink originPost) throws QueryFailedException {

    Query query = null;
    long start = System.currentTimeMillis();
    try {
      StringBuilder sbSql = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX ");
      sbSql.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
      sbSql.append("WHERE XX.ReplyToID = ").append(originPost.getId());

      // Only those with a status
      sbSql.append(" AND X.Status IS NOT NULL");

      // Limit to approved posts
      sbSql.append(" AND X.Accepted != 0");

      // Limit to non-archived posts
      sbSql.append(" AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive'");

      // Ordering on lowest id
      sbSql.append(" ORDER BY X.XLinkID ASC");

      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sbSql.toString());
      query.setClass(XLink.class);

      // The results are copied into an ArrayList before the finally block runs, because closeAll
      // closes every result the query returned. Returning the raw collection would hand back a
      // closed result.
      return new ArrayList<XLink>((Collection)query.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) query.closeAll();
      query = null;
      profiling("getRepliesByGroups", start);
    }
  }

  public static Collection<XLink> getRepliesByAuthorEmailDateAfter(Database db, XLink originPost, String authemail, Date date) throws QueryFailedException {

    Query query = null;
    long start = System.currentTimeMillis();
    try {

      StringBuilder sbSql = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX ");

      sbSql.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
      if (authemail != null && !authemail.isEmpty())
        sbSql.append("INNER JOIN MEMBER M ON X.MemberID = M.MemberID ");

      sbSql.append("WHERE XX.ReplyToID = ").append(originPost.getId()).append(' ');

      Map<String, String> params = new HashMap<String, String>();
      if (authemail != null && !authemail.isEmpty()) {
        // The single :email parameter is tested against both the post's own author email and the
        // joined member's email. The MEMBER join is added only under the same condition.
        sbSql.append("AND (X.AuthorEmail = :email OR M.Email = :email)");
        params.put("email", authemail);
      }

      // The date is written as an ISO 8601 datetime literal, and the comparison is strict, so a
      // reply created exactly at that instant is excluded.
      if (date != null) sbSql.append("AND X.CreationDate > '").append(ISO8601.DATETIME.format(date.getTime())).append("'");

      // Ordering on lowest id
      sbSql.append(" ORDER BY X.XLinkID ASC");

      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sbSql.toString());
      query.setClass(XLink.class);
      return new ArrayList<XLink>((Collection)query.executeWithMap(params));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) query.closeAll();
      query = null;
      profiling("getRepliesByAuthorEmailDateAfter", start);
    }
  }

  public static Collection<XLink> getRepliesByContentRole(Database db,
                                  XLink originPost,
                                  String[] contentRoles,
                                  String[] excludeContentRoles) throws QueryFailedException {
    // No group and no date bounds are applied, only the include and exclude role lists.
    return getRepliesByGroupContentRoleDates(db, originPost, null, contentRoles, excludeContentRoles, null, null);
  }

  public static Collection<XLink> getRepliesByGroupContentRoleDates(Database db,
                                  XLink originPost,
                                  Long groupid,
                                  String[] contentRoles,
                                  String[] excludeContentRoles,
                                  Date dateBefore,
                                  Date dateAfter) throws QueryFailedException {

    Query query = null;
    long start = System.currentTimeMillis();
    try {
      StringBuilder sbSql = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX ");
      sbSql.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
      if (groupid != null) {
        sbSql.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
      }
      sbSql.append("WHERE XX.ReplyToID = ").append(originPost.getId()).append(' ');
      if (groupid != null) {
        sbSql.append("AND GFX.GroupID = ").append(groupid).append(' ');
      }

      Map<String, String> params = new HashMap<String, String>();

      // Limit to the content roles
      if (contentRoles != null && contentRoles.length > 0) {
        // Included roles are ORed inside one bracket pair. Each excluded role below adds its own
        // AND, so an exclusion overrides an inclusion of the same role.
        sbSql.append("AND (");
        for (int i = 0; i < contentRoles.length; i++) {
          if (i != 0) {
            sbSql.append(" OR ");
          }
          String a_param = unique("include", contentRoles[i]);
          sbSql.append("X.ContentRole = :" + a_param);
          params.put(a_param, contentRoles[i]);
        }
        sbSql.append(") ");
      }

      // Limit to any excluded content roles
      if (excludeContentRoles != null && excludeContentRoles.length > 0) {
        for (String excludeRole : excludeContentRoles) {
          String a_param = unique("exclude", excludeRole);
          sbSql.append("AND X.ContentRole != :").append(a_param).append(" ");
          params.put(a_param, excludeRole);
        }
      }

      // Date before
      if (dateBefore != null) {
        // Both bounds are strict and may be combined to form a window. If dateBefore is not after
        // dateAfter, nothing is returned.
        sbSql.append("AND X.CreationDate < '").append(ISO8601.DATETIME.format(dateBefore.getTime())).append("' ");
      }

      // Date after
      if (dateAfter != null) {
        sbSql.append("AND X.CreationDate > '").append(ISO8601.DATETIME.format(dateAfter.getTime())).append("' ");
      }

      // Ordering on lowest id
      sbSql.append(" ORDER BY X.XLinkID ASC");

      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sbSql.toString());
      query.setClass(XLink.class);

      return new ArrayList<XLink>((Collection)query.executeWithMap(params));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) query.closeAll();
      query = null;
      profiling("getRepliesByContentRoleDates", start);
    }
  }

  // URI
  // =========================================================================================

  /**
   * Returns an URI identified by its primary key.
   * @param db The DB to use.
   * @param uriid The URI id.
   * @return The URI.
   * @throws QueryFailedException When there is problem with the DB query.
   */
  public static URI getURIById(Database db, Long uriid) throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query query = null;
    try {
      query = db.getPersistenceManager().newQuery(URI.class, "id == theid");
      query.declareParameters("java.lang.Long theid");
      query.declareImports("import java.lang.Long");
      query.setUnique(true);
      URI uri = (URI)query.execute(uriid);
      return uri;

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
      }
      query = null;
      profiling("getURIById", start);
    }
  }

  public static URI getUriByHostDocumentID(Database db, String hostName, String docId) throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query query = null;
    try {
      //create query
      String filter = "this.docID == thedocid && this.host.name == thehost && this.path"+lowerCase()+".indexOf('/archive/') == -1";
      query = db.getPersistenceManager().newQuery(URI.class, filter);

      //declare parameters
      query.declareParameters("java.lang.String thedocid, java.lang.String thehost");
      query.declareImports("import java.lang.String");

      // Execute the query with our parameters
      query.setUnique(true);
      // setUnique makes this return a single URI, or null when nothing matches.
      return (URI) query.executeWithArray(new Object[]{docId, hostName});

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());

    } finally {
      if (query != null) query.closeAll();
      query = null;
      profiling("getUriByHostDateTime", start);
    }
  }

  /**
   * Returns an URI by Scheme, Host, Port and Path.
   * @param db The DB to use
   * @param scheme The scheme
   * @param host The host
   * @param port The port
   * @param path The path
   * @return The URI
   * @throws QueryFailedException When there is problem with the DB query.
   */
  public static URI getURIBySchemeHostPortPath(Database db,
                            String scheme,
                            String host,
                            Integer port,
                            String path) throws QueryFailedException {

    long start = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query query = null;
    try {
      String filter = new StringBuilder("scheme == thescheme && port == theport && path").append(tolowercase).append(" == thepath && host.name == thehost").toString();
      query = db.getPersistenceManager().newQuery(URI.class, filter);
      query.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
      query.declareImports("import java.lang.String; import java.lang.Integer");
      query.setUnique(true);
      // The path is lowercased before conversion to the database form. A null path is passed on as
      // null rather than failing.
      URI uri = (URI)query.executeWithArray(new Object[]{scheme, port, URIRule.URIEncodedPathToDBPath(path == null? null : path.toLowerCase()), host});
      return uri;

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
      }
      query = null;
      profiling("getURIBySchemeHostPortPath", start);
    }
  }

  public static int getURICountBySchemeHostPortPathLike(Database db,
                            String scheme,
                            String host,
                            Integer port,
                            String path,
                            String behavior) throws QueryFailedException {
    long start = System.currentTimeMillis();
    // The path is converted but neither lowercased nor escaped, so any '%' or '_' in it act as
    // LIKE wildcards chosen by the caller.
    path = URIRule.URIEncodedPathToDBPath(path);
    Query query = null;
    try {
      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT COUNT(U.URIID) FROM URI U "+
                        "WHERE U.Scheme = :ascheme "+
                        "AND U.Port = :aport "+
                        "AND U.Path LIKE :apath "+
                        "AND U.HostID IN (SELECT H.HostID FROM HOST H WHERE H.Name = :ahost) "+
                        "AND U.Behavior = :abehavior");
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("ascheme", scheme);
      params.put("aport", port);
      params.put("apath", path);
      params.put("ahost", host);
      params.put("abehavior", behavior);

      Collection<Object[]> result = (Collection<Object[]>)query.executeWithMap(params);
      // COUNT returns one row, so the first element is the count. The Long is narrowed to int.
      return ((Long)result.toArray()[0]).intValue();

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
      }
      query = null;
      profiling("getURICountBySchemeHostPortPathLike", start);
    }
  }

  public static URI getURIBySchemePortPath(Database db,
                            String scheme,
                            Integer port,
                            String path) throws QueryFailedException {

    long start = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query query = null;
    try {
      String filter = new StringBuilder("scheme == thescheme && port == theport && path").append(tolowercase).append(" == thepath").toString();
      query = db.getPersistenceManager().newQuery(URI.class, filter);
      query.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath");
      query.declareImports("import java.lang.String; import java.lang.Integer");

      // Execute query
      @SuppressWarnings("unchecked")
      Collection<URI> col = (Collection<URI>)query.executeWithArray(new Object[]{scheme, port, URIRule.URIEncodedPathToDBPath(path == null? null : path.toLowerCase())});
      // The query is not unique, so when several URIs match, the first one returned is used, and
      // no order is imposed. An empty result gives null.
      return col.isEmpty()? null : col.iterator().next();

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
      }
      query = null;
      profiling("getURIBySchemePortPath", start);
    }
  }

  public static Collection<URI> getURIsByGroupURISharedPSML(Database db, GroupURI defaultGuri, Group group) throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query query = null;
    try {
      // Missing inputs give an empty list instead of a query, so callers never receive null here.
      if (defaultGuri == null || defaultGuri.getId() == null || group == null) return new ArrayList<URI>();

      StringBuilder clause = new StringBuilder();
      clause.append("SELECT U.URIID AS URIID FROM URI U");
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = U.URIID");
      // URI_FOR_DGROUPURI is joined twice. UFG requires membership in the default GroupURI. UFG2
      // finds any GroupURI of the same URI that belongs to a group other than the given one.
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG2 ON UFG2.URIID = U.URIID");
      clause.append(" INNER JOIN DGROUPURI_FOR_DGROUP GURIFG ON GURIFG.GroupURIID = UFG2.GroupURIID");
      clause.append(" WHERE UFG.GroupURIID = ").append(defaultGuri.getId());
      clause.append(" AND GURIFG.GroupID != ").append(group.getId());
      clause.append(" AND U.Behavior LIKE 'psml-%'"); // only PSML
      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      query.setClass(URI.class);

      // Execute query
      @SuppressWarnings("unchecked")
      Collection<? extends URI> col = (Collection<? extends URI>)query.execute();

      return new ArrayList<URI>(col);

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
      }
      query = null;
      profiling("getURIsByGroupURISharedPSML", start);
    }
  }

  public static Collection<URI> getURIsByGroupURI(Database db, GroupURI guri) throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query query = null;
    try {
      if (guri == null || guri.getId() == null) return new ArrayList<URI>();
      query = db.getPersistenceManager().newQuery(URI.class, "this.groupURIs.contains(guri)");
      query.declareParameters("com.mirirel.db.GroupURI guri");
      @SuppressWarnings("unchecked")
      Collection<? extends URI> col = (Collection<? extends URI>)query.execute(guri);

      return new ArrayList<URI>(col);

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());

    } finally {
      if (query != null) {
        query.closeAll();
      }
      query = null;
      profiling("getURIsByGroupURI", start);
    }
  }

  public static Collection<URI> getURIsByGroupURIPSML(Database db, GroupURI guri) throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query query = null;
    try {
      if (guri == null || guri.getId() == null) return new ArrayList<URI>();
      // startsWith('psml-') selects the same behaviors as the SQL LIKE 'psml-%' used elsewhere.
      query = db.getPersistenceManager().newQuery(URI.class, "this.groupURIs.contains(guri) && this.behavior.startsWith('psml-')");
      query.declareParameters("com.mirirel.db.GroupURI guri");

      @SuppressWarnings("unchecked")
      Collection<? extends URI> col = (Collection<? extends URI>)query.execute(guri);

      return new ArrayList<URI>(col);

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
      }
      query = null;
      profiling("getURIsByGroupURIPSML", start);
    }
  }

  public static List<URI> getURIsByGroupURIInFolder(Database db, GroupURI guri, String folderpath, boolean folders, int page, int pageSize) throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query query = null;
    // The clause is declared outside the try so the finally block can pass the SQL built so far to
    // profiling, even when the query fails.
    StringBuilder clause = new StringBuilder();

    try {

      // no deeper than the current folder
      clause.append("SELECT U.URIID AS URIID FROM URI U");
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = U.URIID");
      // guri is dereferenced without a check, so callers must pass a non-null GroupURI with an id.
      clause.append(" WHERE UFG.GroupURIID = ").append(guri.getId());

      // Take into account the path ensuring that we exclude the folder itself
      clause.append(" AND U.Path != :thepath0");     // Exclude the folder itself
      clause.append(" AND U.Path LIKE :thepath1");   // Include the content of this folder
      clause.append(" AND U.Path NOT LIKE :thepath2"); // Exclude sub-folders

      // Only folders if requested
      if (folders) clause.append(" AND U.Type = 'folder'");

      // Order by type = folders first
      clause.append(" ORDER BY U.Type!='folder', U.Path");

      // Prepare the parameter values
      Map<String, Object> params = new HashMap<String, Object>();

      String path = URIRule.URIEncodedPathToDBPath(folderpath);

      // For folder "/a/b", the three values are "/a/b/", "/a/b/%" and "/a/b/%/%". The first is
      // used for an equality test, not LIKE, so it is not escaped. The other two escape the folder
      // path so that only the appended '%' acts as a wildcard.
      params.put("thepath0", path + '/');
      params.put("thepath1", escapeForLike(path)+ "/%");
      params.put("thepath2", escapeForLike(path)+"/%/%");

      // Limit to pagination if applicable
      int ps = getMaxPageSize(pageSize);
      if (page > 0 && ps > 0) {
        int start_record = (page - 1) * ps;
        // One row more than the page size is fetched so the caller can tell whether a further page
        // exists. For example, page 3 with ps 20 gives LIMIT 40,21. Page 0 or a non-positive ps
        // leaves the query unlimited.
        clause.append(" LIMIT ").append(start_record).append(',').append(ps + 1);
      }

      // Prepare the query
      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      query.setClass(URI.class);

      // Execute the query and return the result list
      return new ArrayList<URI>((Collection)query.executeWithMap(params));

    } catch (javax.jdo.JDOException ex) {
      System.out.println((query != null? query.toString() : "null"));
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
      }
      query = null;
      profiling("getURIsByGroupURIInFolder", clause.toString(), start);
    }
  }

  public static Collection<URI> getURIsBySchemeHostPortPathCol(Database db,
                            String scheme,
                            String host,
                            Integer port,
                            String path) throws QueryFailedException {

    long start = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query query = null;
    try {
      String filter = new StringBuilder("scheme == thescheme && port == theport && path").append(tolowercase).append(" == thepath && host.name == thehost").toString();
      query = db.getPersistenceManager().newQuery(URI.class, filter);
      query.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
      query.declareImports("import java.lang.String; import java.lang.Integer");
      // Execute the query and return the result in an ArrayList
      return new ArrayList<URI>((Collection)query.executeWithArray(new Object[]{scheme, port, URIRule.URIEncodedPathToDBPath(path == null? null : path.toLowerCase()), host}));

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
      }
      query = null;
      profiling("getURIsBySchemeHostPortPathCol", start);
    }
  }

  public static Collection<URI> getURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host, Integer port, String subpath) throws QueryFailedException {
    // This variant does not restrict results to PSML behaviors.
    return getURIsBySchemeHostPortSubpath(db, scheme, host, port, subpath, false);
  }

  public static Collection<URI> getURIsBySchemeHostPortSubpath(Database db, String scheme, String host, Integer port, String subpath, boolean onlyPsml) throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query query = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U");
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme AND ");
      sql.append(" U.Port = :theport AND ");
      sql.append(" H.Name = :thehost AND ");
      sql.append(" U.Path LIKE :thepath");

      // Prepare the parameter values
      Map<String, Object> params = new ConcurrentHashMap<String, Object>();
      params.put("thescheme", scheme);
      params.put("thehost", host);
      // The lowercased subpath is escaped and then given a trailing '%', so this is a prefix
      // match. For example, "/docs" matches "/docs", "/docs/" and "/docs/x".
      params.put("thepath", escapeForLike(URIRule.URIEncodedPathToDBPath(subpath.toLowerCase()))+'%');
      params.put("theport", port);

      if (onlyPsml) sql.append(" AND U.Behavior IS NOT NULL AND U.Behavior LIKE 'psml-%'");

      // Prepare the query
      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      query.setClass(URI.class);

      // Execute the query and return the result list
      return new ArrayList<URI>((Collection)query.executeWithMap(params));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException (ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
      }
      query = null;
      profiling("getURIsBySchemeHostPortSubpathCol", start);
    }

  }

}
