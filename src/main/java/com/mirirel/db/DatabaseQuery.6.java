package com.mirirel.db;
import com.mirirel.Settings;
import com.mirirel.commons.util.Strings;
import com.mirirel.rule.GroupURIRule;
import com.mirirel.rule.URIRule;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.JDOException;
import javax.jdo.Query;

/**
 * The static database query methods for this package. 
 * 
 * <p>Contains all the querying structures for the database.
 */
public final class DatabaseQuery {

  public static long profiling;

  // Query URIs
  // --------------------------------------------------------------------------------------------

  /**
   * Returns an collection of URIs.
   * 
   * @param scheme       The protocol such as http/https
   * @param host         The host defined part of the URI
   * @param subpath      The path defined part of the URI
   * @param mediatype    The mediatype of the URI (optional)
   * @param documenttype The document type (optional)
   * 
   * @return A valid collection.
   * @throws QueryFailedException an error is encountered during the query
   */
  @SuppressWarnings("unchecked")
  public static Collection<URI> getURIsBySchemeHostPortSubpathMediaDocumentType(Database db,
      String scheme, String host, Integer port, String subpath, String mediatype, String documenttype)
      throws QueryFailedException {

    // The start time is taken before the try block so the finally block can time failed and
    // early-returning calls too.
    long before = System.currentTimeMillis();

    Query q = null;
    try {

      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U"); 
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme AND ");
      sql.append(" U.Port = :theport AND ");
      sql.append(" H.Name = :thehost AND ");
      sql.append(" U.Path LIKE :thepath");

      // ConcurrentHashMap rejects null values, so scheme, host and port must not be null. Subpath
      // must not be null either because it is lowercased. A null among these raises
      // NullPointerException, which is not a JDOException and passes through uncaught.
      Map<String, Object> params = new ConcurrentHashMap<String, Object>();
      params.put("thescheme", scheme);
      params.put("thehost", host);
      // The subpath is lowercased and converted to its stored form before escapeForLike runs, and
      // then '%' is appended, so the LIKE matches every path starting with it.
      params.put("thepath", escapeForLike(URIRule.URIEncodedPathToDBPath(subpath.toLowerCase())) + '%');
      params.put("theport", port);
      if (documenttype != null) {
        sql.append(" AND U.Behavior = :thebehavior");
        // Behavior must equal this exact string. A documenttype of "x" matches only "psml-x-".
        params.put("thebehavior", "psml-"+documenttype+"-");
      }
      if (mediatype != null) {
        sql.append(" AND U.Type = :thetype");
        params.put("thetype", mediatype);
      }
      
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      Collection<URI> uris = (Collection<URI>)q.executeWithMap(params);
      
      // The results are copied into a new list before the finally block calls closeAll, because
      // closing a JDO query also closes the result collection it returned.
      return new ArrayList<URI>(uris);

    } catch (JDOException ex) {
      logDatabaseException(ex);
      // Only the message of the JDOException goes into the QueryFailedException.
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getURIsBySchemeHostPortSubpathCol", before);
    }
  }

  /**
   * Returns all URIs that have external XRefs to this URI.
   * 
   * <p>This query returns ALL the XRefs for ALL the possible groups for the URI.
   * 
   * <p>The resulting collection will only contain objects that do NOT contain the same URIID as <code>uri</code>.
   * 
   * @param uri The URI to get the external XRefs for.
   * @return the corresponding collection of URIs
   * @throws QueryFailedException an error is encountered during the query
   */
  @SuppressWarnings("unchecked")
  public static Collection<URI> getURIsByURIXRefsAllGroups(Database db, URI uri) 
    throws QueryFailedException {

    long before = System.currentTimeMillis();

    Query locatorQuery = null;
    Query uriQuery = null;
    try {

      // Get ALL locators for XRefs for this URI...
      StringBuilder qs = new StringBuilder("locatorscol.contains(this.locator)");
            // Only XLinks whose content role starts with "XRef" and whose status is null or not
            // "Documentation-Old" are counted.
            qs.append(" && this.XLink.contentRole.startsWith('XRef')");
            qs.append(" && (this.XLink.status == null || this.XLink.status != 'Documentation-Old')");
      
      Map<String, Object> locatorParams = new HashMap<String, Object>();
      locatorParams.put("locatorscol", uri.getLocatorsCol());
      
      locatorQuery = db.getPersistenceManager().newQuery(LocatorForXLink.class, qs.toString());
      locatorQuery.declareImports("import java.lang.Long; import java.util.Collection");
      locatorQuery.declareParameters("java.util.Collection locatorscol");
      // Only distinct XLink ids are returned. They become the xlids parameter of the second query.
      locatorQuery.setResult("DISTINCT this.XLink.id");
      
      Collection<Long> xlids = (Collection<Long>)locatorQuery.executeWithMap(locatorParams);
      
      // Get the URIs for these locators...
      uriQuery = db.getPersistenceManager().newQuery(URI.class, 
          "this.id != uriid && this.locators.contains(lfx.locator) && xlids.contains(lfx.XLink.id)");
      
      Map<String, Object> uriParams = new HashMap<String, Object>();
      uriParams.put("uriid", uri.getId());
      uriParams.put("xlids", xlids);
      
      uriQuery.declareVariables("com.mirirel.db.LocatorForXLink lfx");
      uriQuery.declareImports("import java.lang.Long; import java.util.Collection; import com.mirirel.db.LocatorForXLink");
      uriQuery.declareParameters("long uriid, Collection xlids");
      uriQuery.setResult("DISTINCT this");
      
      Collection<URI> uris = (Collection<URI>)uriQuery.executeWithMap(uriParams);
      
      return new ArrayList<URI>(uris);

    } catch (JDOException ex) {
      System.out.println(locatorQuery != null?locatorQuery.toString():"null");
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Either query may still be null if the failure happened before it was created, so each is
      // closed separately.
      if (locatorQuery != null) {
        locatorQuery.closeAll();
        locatorQuery = null;
      }
      if (uriQuery != null) {
        uriQuery.closeAll();
        uriQuery = null;
      }
      profiling("getURIsByURIXRefsGroup", before);
    }
  }

  /**
   * Returns the external URIs pointed to by the group.
   * 
   * @param groupid  the group identifier
   * @param archived whether to include archives in the items returned.
   * 
   * @return The corresponding collection of URIs
   * 
   * @throws QueryFailedException an error is encountered during the query
   */
  @SuppressWarnings("unchecked")
  public static Collection<GroupForURI> getExternalURIsByGroup(Database db, Long groupid, boolean archived, int page, int pagesize) 
    throws QueryFailedException {
    
    long before = System.currentTimeMillis();
    
    Query q = null;
    try {
      
      // The emptyList result is immutable, while the other paths return a new ArrayList, so
      // callers must not rely on being able to modify it.
      if (groupid == null) return Collections.emptyList();

      Map<String, Object> p = new HashMap<String, Object>();
      StringBuilder clause = new StringBuilder("SELECT gfu FROM com.mirirel.db.GroupForURI gfu ");
      clause.append("WHERE gfu.group.id == gid");
      p.put("gid", groupid);
      String paramsDeclaration = " PARAMETERS long gid";
      
      // An archived flag of null counts as not archived, both on the group entry and on the URI.
      if (!archived) {
        clause.append(" && (gfu.archived == null || !gfu.archived)");
        clause.append(" && (gfu.uri.archived == null || !gfu.uri.archived)");
      }

      q = db.getPersistenceManager().newQuery(clause.toString() + paramsDeclaration);
      q.setClass(GroupForURI.class);
      q.setOrdering("gfu.folder desc, gfu.uri.folder desc, gfu.title asc, gfu.uri.userTitle asc, gfu.uri.path asc");
      
      // Paging is applied only when both page and pagesize are positive. Otherwise every matching
      // entry is returned.
      if (page > 0 && pagesize > 0) {
        setPaging(q, page, pagesize);
      }
      
      return new ArrayList<GroupForURI>((Collection<GroupForURI>)q.executeWithMap(p));
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getExternalURIsByGroup", before);
    }
  }

  /**
   * Returns the URIs in the group with the specified identifier and on the given host.
   * 
   * @param groupid      The identifier of the group to produce the URIs for.
   * @param host         The host name.
   * @param type         The type of the URI to look for (optional).
   * @param archived     whether to include archives in the items returned.
   * @param descendants  whether descendants items must be returned, otherwise excludes items within folders of the group.
   * 
   * @return The corresponding collection of URIs
   * 
   * @throws QueryFailedException an error is encountered during the query
   */
  @SuppressWarnings("unchecked")
  public static Collection<GroupForURI> getExternalURIsByGroupHost(Database db, Long groupid, String host,
      String type, boolean archived, boolean descendants, int page, int pagesize) throws QueryFailedException {

    long before = System.currentTimeMillis();

    Query q = null;
    try {

      // A missing group or an empty host returns an empty list without querying.
      if (groupid == null || host == null || host.isEmpty()) return Collections.emptyList();

      Map<String, Object> p = new HashMap<String, Object>();
      StringBuilder clause = new StringBuilder("SELECT gfu FROM com.mirirel.db.GroupForURI gfu ");
      clause.append("WHERE gfu.group.id == gid && gfu.uri.host.name == thehost");
      p.put("gid", groupid);
      p.put("thehost", host);
      
      String paramsDeclaration = " PARAMETERS long gid, String thehost";
      
      if (!archived) {
        clause.append(" && (gfu.archived == null || !gfu.archived)");
        clause.append(" && (gfu.uri.archived == null || !gfu.uri.archived)");
      }
      
      // Exclude items that are inside a folder which is itself in this group.
      if (!descendants) {
        // An item is kept only when no folder entry of the same group has a path that is a
        // "/"-terminated prefix of its own. The group's own folder flag is used when set;
        // otherwise the URI's folder flag applies.
        clause.append(" && (SELECT COUNT(gfu2.id) FROM com.mirirel.db.GroupForURI gfu2");
        // The group id goes into the subquery as a literal because the subquery does not declare
        // gid.
        clause.append("     WHERE gfu.uri.path.startsWith(gfu2.uri.path + '/') && gfu2.group.id == ").append(groupid);
        clause.append("     && ((gfu2.folder == null && gfu2.uri.folder) || gfu2.folder)");
        if (!archived) {
          clause.append(" && (gfu2.archived == null     || !gfu2.archived)");
          clause.append(" && (gfu2.uri.archived == null || !gfu2.uri.archived)");
        }
        clause.append(") == 0");
      }
      
      // When the type is specified, filter URIs than match.
      if (type != null) {
        clause.append(" && gfu.uri.type == thetype");
        p.put("thetype", type);
        paramsDeclaration = paramsDeclaration + ", String thetype";
      }
      
      q = db.getPersistenceManager().newQuery(clause.toString() + paramsDeclaration);
      q.setClass(GroupForURI.class);
      q.setOrdering("gfu.folder desc, gfu.uri.folder desc, gfu.title asc, gfu.uri.userTitle asc, gfu.uri.path asc");

      setPaging(q, page, pagesize);

      return new ArrayList<GroupForURI>((Collection<GroupForURI>)q.executeWithMap(p));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getExternalURIsByGroupHost", before);
    }
  }

  /**
   * Returns the URIs in the group with the specified identifier under the given location.
   * 
   * @param groupid         The identifier of the group to produce the URIs for.
   * @param scheme          The scheme of the URI location.
   * @param host            The host name.
   * @param port            The port number.
   * @param directory       The directory to start from.  The directory might contain a trailing slash <code>/</code>
   * @param type            The type of the URI to look for (optional).
   * @param includearchived Whether to include archived items.
   * @param descendants     Whether only descendants items must be returned, otherwise returns items at the same level.
   * @param ancestors       Whether only ancestors items must be returned, otherwise returns items at the same level.
   * 
   * @return The corresponding collection of {@link URI}
   * 
   * @throws QueryFailedException an error is encountered during the query
   */
  @SuppressWarnings("unchecked")
  public static Collection<GroupForURI> getExternalURIsByGroupSchemeHostPortDirectoryType(Database db, 
      Long groupid, String scheme, String host, Integer port, String directory, String type,
      boolean includearchived, boolean descendants, boolean ancestors, int page, int pagesize)
      throws QueryFailedException {

    long before = System.currentTimeMillis();

    // lowerCase() is read before the query. Its text is inserted between a path field name and the
    // next operator or method call, so it must be empty or a valid chained call on that field.
    String tolowercase = lowerCase();
    
    Query q = null;
    try {

      // A null or empty directory returns an empty list without querying.
      if (directory == null || directory.isEmpty()) 
        return Collections.emptyList();

      Map<String, Object> p = new HashMap<String, Object>();

      // Ensure trailing slash
      String dir = (directory.endsWith("/"))? directory : directory + '/';

      // Find all URIs belonging to the group and prefixed with the path.
      String thepath = URIRule.URIEncodedPathToDBPath(dir.toLowerCase());
      StringBuilder clause = new StringBuilder("SELECT gfu FROM com.mirirel.db.GroupForURI gfu ");
      clause.append("WHERE gfu.group.id == gid && ");
      clause.append("gfu.uri.scheme == thescheme && ");
      clause.append("gfu.uri.host.name == thehost && ");
      clause.append("gfu.uri.port == theport && ");
      if (ancestors) {
        // The directory always ends with "/", so a stored path followed by "/" is its prefix only
        // for ancestors or the directory itself. For thepath "/a/b/" this matches "/a" and "/a/b".
        clause.append("thepath.startsWith(gfu.uri.path").append(tolowercase).append(" + '/')");
      } else if (descendants) {
        clause.append("gfu.uri.path").append(tolowercase).append(".startsWith(thepath)");
      } else {
        // This mode keeps only the top level under the directory. Prefix matches are dropped when
        // some folder of the same group, itself under thepath, contains them. The subquery
        // declares its own thepath parameter.
        clause.append("gfu.uri.path").append(tolowercase).append(".startsWith(thepath) && ");
        clause.append("(SELECT COUNT(gfu2.id) FROM com.mirirel.db.GroupForURI gfu2 WHERE gfu2.group.id == ");
        clause.append(groupid);
        clause.append(" && gfu.uri.path.startsWith(gfu2.uri.path + '/')");
        clause.append(" && gfu2.uri.path.startsWith(thepath)");
        clause.append(" && ((gfu2.folder == null && gfu2.uri.folder) || gfu2.folder) ");
        
        // Note: the 2 sub-queries should match in parameters
        if (!includearchived) {
          clause.append("&& (gfu2.uri.archived == null || !gfu2.uri.archived)");
          clause.append("&& (gfu2.archived == null     || !gfu2.archived) ");
        }
        clause.append("PARAMETERS String thepath) == 0");
      }
      p.put("gid", groupid);
      p.put("thescheme", scheme);
      p.put("thehost", host);
      p.put("theport", port);
      p.put("thepath", thepath);

      // executeWithMap binds by name, so each declared parameter needs a key in p with the same
      // name, whatever the order.
      String paramsDeclaration = " PARAMETERS long gid, String thescheme, Integer theport, String thepath, String thehost";

      if (!includearchived) {
        clause.append(" && (gfu.archived == null || !gfu.archived)");
        clause.append(" && (gfu.uri.archived == null || !gfu.uri.archived)");
      }
      
      // When the type is specified, filter URIs than match.
      if (type != null) {
        clause.append(" && gfu.uri.type == thetype");
        p.put("thetype", type);
        paramsDeclaration = paramsDeclaration + ", String thetype";
      }
      
      q = db.getPersistenceManager().newQuery(clause.toString() + paramsDeclaration);
      q.setClass(GroupForURI.class);
      // The folder-first, title-based ordering is used only for the same-level listing. Ancestor
      // and descendant listings are ordered by path alone.
      if (!descendants && !ancestors) {
        q.setOrdering("gfu.folder desc, gfu.uri.folder desc, gfu.title asc, gfu.uri.userTitle asc, gfu.uri.path asc");
      } else {
        q.setOrdering("gfu.uri.path asc");
      }
      setPaging(q, page, pagesize);

      return new ArrayList<GroupForURI>((Collection<GroupForURI>)q.executeWithMap(p));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getExternalURIsByGroupSchemeHostPortDirectoryCol", before);
    }
  }
  
  // Query GroupForURI
  // --------------------------------------------------------------------------------------------

  /**
   * Retrieves a specific group for URI.
   * 
   * @param db      The database
   * @param groupid The identifier of the group
   * @param uriid   the identifier of the URI
   * 
   * @return The corresponding GroupForURI.
   * 
   * @throws QueryFailedException an error is encountered during the query
   */
  public static GroupForURI getGroupForURI(Database db, Long groupid, Long uriid) throws QueryFailedException {

    long before = System.currentTimeMillis();

    Query q = null;
    try {
      
      // A missing group id or URI id returns null without querying.
      if (groupid == null || uriid == null) return null;
      
      // Search for the GroupForURI matching the group and URI
      q = db.getPersistenceManager().newQuery(GroupForURI.class); 
      q.setFilter("this.group.id == gid && this.uri.id == uid");
      q.declareParameters("long gid, long uid");
      // With unique set, the result is a single object or null when nothing matches. More than one
      // match raises a JDOException, which is rethrown as QueryFailedException.
      q.setUnique(true);
      
      // Positional arguments must follow the order of the declaration: group id first, then URI
      // id.
      return (GroupForURI)q.execute(groupid, uriid);
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getGroupForURI", before);
    }

  }
  
  /**
   * Retrieves a specific group for URI.
   * 
   * @param db        The database
   * @param groupname The name of the group
   * @param uriid     the identifier of the URI
   * 
   * @return The corresponding GroupForURI or <code>null</code> if not found.
   * 
   * @throws QueryFailedException an error is encountered during the query
   */
  public static GroupForURI getGroupForURI(Database db, String groupname, Long uriid) throws QueryFailedException {

    long before = System.currentTimeMillis();

    Query q = null;
    try {
      
      if (groupname == null || uriid == null) return null;
      
      // Search for the GroupForURI matching the group name and URI
      q = db.getPersistenceManager().newQuery(GroupForURI.class); 
      q.setFilter("this.group.name == groupname && this.uri.id == uid");
      q.declareParameters("String groupname, long uid");
      q.setUnique(true);
      
      // Arguments follow the declared order: group name, then URI id.
      return (GroupForURI)q.execute(groupname, uriid);
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getGroupForURI", before);
    }

  }
  
  /**
   * Returns an array of GroupForURI corresponding to the specified URI.
   * 
   * @param db The database
   * @param uriid The identifier of the URI
   * 
   * @return The corresponding list of GroupForURI.
   * 
   * @throws QueryFailedException an error is encountered during the query
   */
  public static List<GroupForURI> getGroupForURIs(Database db, Long uriid) 
    throws QueryFailedException {
    return getGroupForURIs(db, uriid, null);
  }
  
  /**
   * <p>Returns an array of GroupForURI corresponding to the specified URI.
   * 
   * <p>This method can also limit the resulting array to groups with particular names. When the collection of group
   * names is <code>null</code> or empty, then all groups for the URI are returned.
   * 
   * @param db      The database.
   * @param uriid   The identifier of the URI.
   * @param groups  A collection of group names to filter by. 
   * 
   * @return The corresponding list of GroupForURI or an empty list.
   * 
   * @throws QueryFailedException an error is encountered during the query
   */
  @SuppressWarnings("unchecked")
  public static List<GroupForURI> getGroupForURIs(Database db, Long uriid, Collection<String> groups) 
    throws QueryFailedException {
    
    long before = System.currentTimeMillis();
    
    Query q = null;
    try {
      
      // A null URI id gives an empty list without querying.
      if (uriid == null) return Collections.emptyList();
      
      // Search for the GroupForURI of the specified URI
      q = db.getPersistenceManager().newQuery(GroupForURI.class); 
      
      String params  = "long uid";
      String filter  = "this.uri.id == uid";
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("uid", uriid);

      // A null or empty collection of names applies no group filter, so every group of the URI is
      // returned.
      if (groups != null && !groups.isEmpty()) {
        filter = filter + " && groups.contains(this.group.name)";
        params = params + ", java.util.Collection groups";
        parameters.put("groups", groups);
      }
      
      q.setFilter(filter);
      q.declareParameters(params);
      
      return new ArrayList<GroupForURI>((Collection<GroupForURI>)q.executeWithMap(parameters));
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getGroupForURIs", before);
    }

  }

  // Query URI directories
  // --------------------------------------------------------------------------------------------

  /**
   * Returns the URIs that are "represented" by the directory.
   * 
   * <p>If the <code>directory</code> has a trailing slash <code>/</code> it will be ignored.
   * 
   * @param scheme          The scheme of the URI location.
   * @param host            The host name.
   * @param port            The port number.
   * @param directory       The directory to start from.  The directory might contain a trailing slash <code>/</code>
   * @param includefiles    Whether to include files (i.e. non-folders).
   * @param includefolders  Whether to include folders.
   * @param ancestorsonly   Whether only ancestors items must be returned, exclude items at the same level.
   * @param descendantsonly Whether only descendants items must be returned, exclude items at the same level.
   * @param plusone         Whether the query should return the specified number of items plus one more if possible.
   * 
   * @return a corresponding collection of URIs or an empty list if none matches.
   * 
   * @throws QueryFailedException an error is encountered during the query
   */
  public static List<URI> getURIsBySchemeHostPortDirectoryType(Database db, String scheme, String host, Integer port,
      String directory, boolean includefiles, boolean includefolders, boolean ancestorsonly, 
      boolean descendantsonly, int page, int pagesize, boolean plusone) throws QueryFailedException {

    long before = System.currentTimeMillis();

    // The database type is read on every call and decides whether paths are compared through
    // LCASE.
    String dbtype = Settings.get("database","DatabaseType");
 
    Query q = null;
    try {

      // A null or empty directory yields an empty list before any query is built.
      if (directory == null || directory.isEmpty()) return Collections.emptyList();
      // Here the trailing slash is removed instead, because the path is compared for equality with
      // ParentPath or split into segments. For example, "/a/b/" becomes "/a/b".
      String dir = (directory.endsWith("/"))? directory.substring(0, directory.length()-1) : directory;
      String thepath = URIRule.URIEncodedPathToDBPath(dir.toLowerCase());
      
      Map<String, Object> params = new HashMap<String, Object>();
      
      StringBuilder sql = new StringBuilder("SELECT ARCHIVED, BEHAVIOR, DATEARCHIVED, DATECREATED, DESCRIPTION, "
              + "DOCID, FOLDER, URIID, LABELS, LASTMODIFIED, PARENTPATH, PATH, PORT, SCHEME, SIZE, STATUS, TYPE, "
              + "USERTITLE FROM URI U"); 
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme");
      sql.append(" AND U.Port = :theport");
      sql.append(" AND H.Name = :thehost");
      
      if (ancestorsonly) {
        // Each non-empty segment adds one equality test on a path that grows step by step. For
        // "/a/b/c" the parameters are thepath1="/a", thepath2="/a/b" and thepath3="/a/b/c", so the
        // directory itself is matched along with its ancestors. Parameter names take the split
        // index, so skipped empty segments leave gaps in the numbering.
        String[] folders = Strings.split(thepath, '/');
        String thefolder = "";
        for (int i = 0; i<folders.length; i++) {
          if (!folders[i].isEmpty()) {
            if ("".equals(thefolder)) {
              sql.append(" AND (");
            } else {
              sql.append(" OR ");
            }
            thefolder += "/"+folders[i];
            // The parameter values come from the lowercased path, so on Derby the column is
            // wrapped in LCASE to match it regardless of case.
            if ("derby".equalsIgnoreCase(dbtype)) {
              sql.append("LCASE(U.Path) = :thepath").append(i);
            } else {
              sql.append("U.Path = :thepath").append(i);
            }
            params.put("thepath"+i, thefolder);
          }
        }
        sql.append(")");
      } else if (descendantsonly) {
        sql.append(" AND U.Path LIKE :thepath");
        params.put("thepath",escapeForLike(URIRule.URIEncodedPathToDBPath(thepath))+"/%");
      } else {
        if ("derby".equalsIgnoreCase(dbtype)) {
          sql.append(" AND LCASE(U.ParentPath) = :theparentpath");
        } else {
          sql.append(" AND U.ParentPath = :theparentpath");
        }
        params.put("theparentpath",thepath);
      }
     
      params.put("thescheme", scheme);
      params.put("thehost", host);
      params.put("theport", port);
      
      // If both includefiles and includefolders are false, the two type conditions contradict each
      // other and nothing is returned.
      if (!includefolders)
        sql.append(" AND U.Type != 'folder'");
      if (!includefiles)
        sql.append(" AND U.Type = 'folder'");
      
      // Same-level listings put folders first and then sort by title. Ancestor and descendant
      // listings sort by path only.
      if (!descendantsonly && !ancestorsonly) {
        sql.append(" ORDER BY U.Folder DESC, U.UserTitle ASC, U.Path ASC");
      } else {
        sql.append(" ORDER BY U.Path ASC");
      }

      // Paging is added to the SQL text itself, so it must come after ORDER BY.
      setPaging(sql, page, pagesize, plusone);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      
      @SuppressWarnings("unchecked")
      Collection<URI> uris = (Collection<URI>)q.executeWithMap(params);
      
      return new ArrayList<URI>(uris);

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getURIsBySchemeHostPortDirectoryType", before);
    }

  }

  /**
   * Returns the URIs that are "represented" by the directory.
   * 
   * <p>If the <code>directory</code> has a trailing slash <code>/</code> it will be ignored.
   * 
   * @param scheme       The scheme of the URI location.
   * @param host         The host name.
   * @param port         The port number.
   * @param directory    The directory to start from. The directory might contain a trailing slash <code>/</code>
   * @param mediatype    The mediatype of the URI (optional)
   * @param documenttype The document type (optional)
   * 
   * @return a corresponding collection of URIs or an empty list if none matches.
   * 
   * @throws QueryFailedException an error is encountered during the query
   */
  @SuppressWarnings("unchecked")
  public static Collection<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db,
      String scheme, String host, Integer port, String directory, String mediatype, String documenttype)
      throws QueryFailedException {

    
    long before = System.currentTimeMillis();
    
    String tolowercase = lowerCase();
    
    Query q = null;
    try {

      // An empty directory returns an empty list instead of matching every parent path.
      if (directory == null || directory.isEmpty()) 
        return Collections.emptyList();
      
      // After this point the parameter itself holds the trimmed directory.
      if (directory.endsWith("/")) 
          directory = directory.substring(0, directory.length() - 1);
      
      String thepath = URIRule.URIEncodedPathToDBPath(directory.toLowerCase());

      // The parameter declaration grows together with the parameters map. Every name added to one
      // must also be added to the other.
      StringBuilder params = new StringBuilder("java.lang.String thescheme, java.lang.Integer theport, "
          + "java.lang.String thepath, java.lang.String thehost");
      
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("thescheme", scheme);
      parameters.put("theport", port);
      parameters.put("thepath", thepath);
      parameters.put("thehost", host);
      
      StringBuilder clause = new StringBuilder("scheme == thescheme && port == theport");
      // The tolowercase fragment is placed between parentPath and ".equals", so it must form a
      // valid expression on that field.
      clause.append(" && parentPath").append(tolowercase).append(".equals(thepath)");
      clause.append(" && host.name == thehost");
      
      // Filter the type
      if (mediatype != null) {
        clause.append(" && type == thetype");
        params.append(", java.lang.String thetype");
        parameters.put("thetype", mediatype);
      }
      
      // Filter the document type
      if (documenttype != null) {
        clause.append(" && behavior == thebehavior");
        params.append(", java.lang.String thebehavior");
        // The behavior is compared for equality, so documenttype "x" matches only "psml-x-" and
        // not longer values.
        parameters.put("thebehavior", "psml-"+documenttype+"-");
      }
      
      q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
      q.declareParameters(params.toString());
      q.declareImports("import java.lang.String; import java.lang.Integer");
      
      Collection<URI> uris = (Collection<URI>)q.executeWithMap(parameters);
      
      return new ArrayList<URI>(uris);

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getURIsBySchemeHostPortDirectoryCol", before);
    }

  }

  // Generic Query Internals
  // ----------------------------------------------------------------------------------------------
  
  /**
   * Returns a query object to get a collection of URIs belonging to a group, excluding those in its archive
   * folder, based on path and format parameters.
   * 
   * @param guri       The GroupURI (for which the URIs belong to)
   * @param subpath    The start of the path (optional).
   * @param formats    The collection of formats (optional).
   * 
   * @param parameters The parameters of the query which will get filled appropriatly.
   * 
   * @return The corresponding query which is modified to reflect the original arguments.
   */
  @SuppressWarnings("unused")
  private static Query getQueryURIsByGroupURIIgnoreArchiveFormatsCol(Database db, 
      GroupURI guri, String subpath, String[] formats, Map<String, Object> parameters) {
  
    subpath = URIRule.URIEncodedPathToDBPath(subpath);
    
    StringBuilder clause = new StringBuilder("this.groupURIs.contains(guri) && !this.path.startsWith(archivepath)");
    parameters.put("guri", guri);
    // URIs under the group's archive folder are excluded: the truncated group path followed by
    // "/archive/".
    parameters.put("archivepath", GroupURIRule.truncatePath(guri.getPath()) + "/archive/");
    StringBuilder params = new StringBuilder("com.mirirel.db.GroupURI guri, String archivepath");
    
    // Add conditional filters
    if (subpath != null) {
      clause.append(" && this.path.startsWith(subpath)");
      parameters.put("subpath", subpath);
      params.append(", String subpath");
    }
    if (formats != null && formats.length > 0) {
      clause.append(" && (");
      for (int i = 0; i < formats.length; i++) {
        String unique = unique("format", formats[i]);
        if (i != 0) clause.append(" || ");
        clause.append("this.behavior.startsWith(").append(unique).append(')');
        // Each format becomes a prefix on behavior: "psml" matches behaviors starting with
        // "psml-". The names returned by unique keep parameters distinct when there are several
        // formats.
        parameters.put(unique, formats[i]+'-');
        params.append(", String ").append(unique);
      }
      clause.append(')');
    }

    // Prepare the query
    Query q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
    // The caller executes and closes the returned query. The parameters map is filled in place to
    // match the declared parameters.
    q.declareParameters(params.toString());
    return q;
  }

}
