package com.mirirel.db;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This contains the queries to be sent to the database.
 *
 */
public final class DatabaseQuery {
  
  private final static Logger LOGGER = LoggerFactory.getLogger(DatabaseQuery.class);
  
  /**
   * This counter is public and mutable, so any class can read or reset it.
   */
  public static long profiling = 0;

  // Members
  // ------------------------------------------------------------------------------------------------------------

  /**
   * @return the number of members.
   * @throws QueryFailedException If a database exception occurs.
   */
  public static long getTotalNumberOfMembers(Database db) throws QueryFailedException {
    // The start time is taken before the try block, so the finally block records elapsed time for
    // failed queries too.
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      // COUNT(this) yields a Long, which the cast below relies on.
      q.setResult("COUNT(this)");
      return ((Long)q.execute()).longValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      // Only the message is carried over. The full exception and its cause go to the log on the
      // line above.
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getTotalNumberOfMembers", before);
    }
  }

  public static Collection<Member> getAllMembersCol(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      // Copied into a new list because the query's result collection is closed in the finally
      // block.
      return new ArrayList<Member>((Collection<Member>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getAllMembersCol", before);    
    }
  }

  public static void executeSQLQuery(Database db, String thesql, PrintWriter out) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // thesql is run verbatim as native SQL, and the query text is also used as the profiling
      // label.
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", thesql);
      Collection<Object> result = (Collection<Object>)q.execute();

      // Prints "1 result" for one row and "N results" for any other count, including zero.
      out.println("Found " + result.size() + " result" + (result.size() == 1 ? "" : "s") + ":");
      for (Object object : result) {
        // Multi-column rows come back as Object[] and are printed comma-separated on one line.
        // Single-column String or Long values are printed as they are.
        if (object instanceof Object[]) {
          Object[] objs = (Object[])object;
          for (int i = 0; i < objs.length; i++) {
            if (i != 0) out.print(",");
            out.print(objs[i]);
          }
        } else if (object instanceof String || object instanceof Long) {
          out.print(object);
        } else {
          out.print("Unknown class for result: " + object.getClass());
        }
        out.println();
      }
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("executeSQLQuery " + thesql, before);
    }
  }

  public static Collection<Member> getAllMembersListAlpha(Database db, int pageindex, int nbperpage) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      // Paging is applied to the surname order, so pages follow that order. Members with equal
      // surnames have no defined order relative to each other.
      q.setOrdering("surname ascending");
      setPaging(q, pageindex, nbperpage);
      return new ArrayList<Member>((Collection<Member>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getAllMembersListAlpha", before);    
    }
  }

// Groups
// ------------------------------------------------------------------------------------------------------------

  public static Group getGroupById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // query the persistence manager
      q = db.getPersistenceManager().newQuery(Group.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      // With setUnique the result is the single match, or null when none. More than one match
      // raises a JDOException, which is reported as QueryFailedException.
      q.setUnique(true);
      return (Group)q.execute(id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupById", before);    
    }
  }

  public static Collection<Group> getAllNonArchivedProjects(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // A project must have an "f" flag and no "d" flag. The group named 'member' and groups
      // starting 'member-' or 'archive-member-' are excluded.
      q = db.getPersistenceManager().newQuery(Group.class, "flags.indexOf(\"f\") != -1 && flags.indexOf(\"d\") == -1 && this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      return new ArrayList<Group>((Collection<Group>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getAllNonArchivedProjects", before);
    }
  }

  public static Collection<Group> getAllProjects(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Same as the non-archived query, but groups with a "d" flag are kept.
      q = db.getPersistenceManager().newQuery(Group.class, "flags.indexOf(\"f\") != -1 && this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      return new ArrayList<Group>((Collection<Group>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getAllProjects", before);    
    }
  }

  public static Group getGroupByName(Database db, String name) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // query the persistence manager
      q = db.getPersistenceManager().newQuery(Group.class, "this.name == thename");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      q.setUnique(true);
      return (Group)q.execute(name);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupByName", before);
    }
  }

  public static Collection<Group> getGroupsByNameStartsWith(Database db, String start_name) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // query the persistence manager
      q = db.getPersistenceManager().newQuery(Group.class, "name.startsWith(thename)");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      return new ArrayList<Group>((Collection<Group>)q.execute(start_name));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByNameStartsWith", before);
    }
  }

  public static Collection<Group> getGroupsByControlGroupNameCol(Database db, String controlgroupname, boolean isincarchive) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // query the persistence manager
      String extracond = (isincarchive ? "" : " && (flags == null || flags.indexOf('d') == -1)");
      q = db.getPersistenceManager().newQuery(Group.class, "controlGroupName == thename" + extracond);
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      return new ArrayList<Group>((Collection<Group>)q.execute(controlgroupname));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByControlGroupNameCol", before);    
    }
  }

  public static Collection<Group> getGroupsByOwnerColAlpha(Database db, String owner) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Excludes the member groups and sorts by name, so callers get an alphabetical list of this
      // owner's groups.
      q = db.getPersistenceManager().newQuery(Group.class, "owner == thename && this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      q.setOrdering("name ascending");
      return new ArrayList<Group>((Collection<Group>)q.execute(owner));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByOwnerColAlpha", before);    
    }
  }

  public static Collection<Group> getGroupsByOwnerDirectoryNonArchivedCol(Database db, String ownerdir) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Keeps groups with null flags or no "d" flag. Only 'member' and 'member-' names are
      // excluded here, so 'archive-member-' groups can appear.
      q = db.getPersistenceManager().newQuery(Group.class, "this.ownerDirectory == thename && this.name != 'member' && !this.name.startsWith('member-') && (flags == null || flags.indexOf(\"d\") == -1)");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      return new ArrayList<Group>((Collection<Group>)q.execute(ownerdir));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByOwnerDirectoryCol", before);    
    }
  }
  
// Group URIs
// ------------------------------------------------------------------------------------------------------------

  public static Collection<GroupURIForGroup> getGroupURIForGroupsByURI(Database db, URI infouri) throws QueryFailedException {
    PSQuery<GroupURIForGroup> pq = new PSQuery<GroupURIForGroup>(GroupURIForGroup.class, db);
    pq.addClause("guris.contains(this.groupURI)");
    pq.addParameter("java.util.Collection guris", infouri.getGroupURIsCol());
    // DISTINCT keeps each link row once, even if it matches several group URIs in the collection.
    pq.setResult("DISTINCT this");
    return pq.execute();
  }

  public static Collection<GroupURI> getGroupURIsByURIGroup(Database db, URI infouri, Group group) throws QueryFailedException {
    // The type argument is the result type (GroupURI), while the candidate class is
    // GroupURIForGroup. They are tied together only by the setResult projection below.
    PSQuery<GroupURI> pq = new PSQuery<GroupURI>(GroupURIForGroup.class, db);
    pq.addClause("guris.contains(this.groupURI) && this.group.id == groupid");
    pq.addParameter("java.util.Collection guris", infouri.getGroupURIsCol());
    pq.addParameter("Long groupid", group.getId());
    pq.setResult("DISTINCT this.groupURI");
    return pq.execute();
  }

  public static Collection<Group> getGroupsByURIIdCol(Database db, Long uriid) throws QueryFailedException {
    // getURIById may return null for an unknown id, and queryGroupsByURIIdCol dereferences the URI
    // it is given.
    return queryGroupsByURIIdCol(db, getURIById(db, uriid)).execute();
  }

  public static Collection<Group> getGroupsByGroupURIIdCol(Database db, Long guriid) throws QueryFailedException {
    return queryGroupsByGroupURIIdCol(db, guriid).execute();
  }

  public static Collection<Group> getGroupsByURIIdColNameNotEquals(Database db, Long uriid, String[] in_names) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q1 = null;
    Query q2 = null;
    try {
      // get the uri
      URI uri = getURIById(db, uriid);
      
      // get the URIs collection
      Collection<GroupURI> guris = (uri == null ? null : uri.getGroupURIsCol());
  
      // no groups
      if (guris == null || guris.isEmpty()) return Collections.emptyList();
      
      // build
      StringBuilder clause = new StringBuilder();
      StringBuilder param_declaration = new StringBuilder();
      Map<String, Object> params = new HashMap<String, Object>();
      
      clause.append("guris.contains(this.groupURI)");
      param_declaration.append("java.util.Collection guris");
      params.put("guris", guris);
      
      if (in_names != null) {
      // exclude each named group through its own query parameter
      for (String name : in_names) {
        // Each excluded name is bound through its own parameter, so the value is never spliced
        // into the query text. A null array means no names are excluded, and an empty array has
        // the same effect.
        String pname = unique("name", name);
        clause.append("&& this.group.name != ").append(pname);
        param_declaration.append(", java.lang.String ").append(pname);
        params.put(pname, name);
       }
      }
      
      q1 = db.getPersistenceManager().newQuery(GroupURIForGroup.class, clause.toString());
  
      q1.declareParameters(param_declaration.toString());
      // DISTINCT collapses a group linked through several of the URI's group URIs into one result.
      q1.setResult("DISTINCT this.group");
      q1.setOrdering("this.id ascending");

      // Results are copied before closeAll runs in the finally block, because closing the query
      // also closes its result collection.
      return new ArrayList<Group>((Collection<Group>)q1.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q1 != null) q1.closeAll();
      if (q2 != null) q2.closeAll();
      q1 = null;
      q2 = null;
      profiling("getGroupsByURIIdCol", before);    
    }
  }

  /**
   * uri must not be null, since it is dereferenced straight away. The query is returned
   * unexecuted, so the caller decides when to run it.
   */
  public static PSQuery<Group> queryGroupsByURIIdCol(Database db, URI uri) {
    PSQuery<Group> pq = new PSQuery<Group>(GroupURIForGroup.class, db);
    pq.addClause("guris.contains(this.groupURI)");
    pq.addParameter("java.util.Collection guris", uri.getGroupURIsCol());
    pq.setResult("DISTINCT this.group");
    pq.setOrdering("this.group.id ascending");
    return pq;
  }

  public static PSQuery<Group> queryGroupsByGroupURIIdCol(Database db, Long guriid) {
    PSQuery<Group> pq = new PSQuery<Group>(GroupURIForGroup.class, db) ;
    pq.addClause("this.groupURI.id == guid");
    pq.addParameter("Long guid", guriid);
    // A group URI may be linked to a group more than once, and DISTINCT returns each group once,
    // ordered by id.
    pq.setResult("DISTINCT this.group");
    pq.setOrdering("this.group.id ascending");
    return pq;
  }

  public static Collection<GroupForXLink> getGroupForXLinksByGroup(Database db, Group gp) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, "this.group.id == gid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long gid");
      // gp must not be null; its id is read to bind the parameter.
      return new ArrayList<GroupForXLink>((Collection<GroupForXLink>)q.execute(gp.getId()));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupForXLinksByGroup", before);    
    }
  }

  public static GroupURI getGroupURIById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // query the persistence manager
      q = db.getPersistenceManager().newQuery(GroupURI.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      q.setUnique(true);
      return (GroupURI)q.execute(id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupURIById", before);
    }
  }

  public static GroupURI getGroupURIBySchemeHostPortPath(Database db, String scheme, String host, Integer port, String path) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // query the persistence manager
      q = db.getPersistenceManager().newQuery(GroupURI.class, "scheme == thescheme && port == theport && path == thepath && host.name == thehost" );
      q.declareImports("import java.lang.String; import java.lang.Integer");
      q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
      q.setUnique(true);
      // Only the path is lower-cased before comparing, so stored paths must be lower case to
      // match; scheme and host are compared as given. A null path throws NullPointerException
      // here, which is not turned into QueryFailedException.
      return (GroupURI)q.executeWithArray(new Object[]{scheme, port, path.toLowerCase(), host});
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupURIBySchemeHostPortPath", before);    
    }
  }

  public static GroupURI getGeneralDiscussionGroupURI(Database db, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // The match must start after position 1 of the stored path. The value searched for is
      // "/com.obvavik.general/" followed by the group id, so group 42 looks for
      // "/com.obvavik.general/42". The id test picks out the link for this group.
      q = db.getPersistenceManager().newQuery(GroupURIForGroup.class, "this.groupURI.path.indexOf(path) > 1 && this.group.id == groupid");
      // Without declared imports, these parameter types are resolved as java.lang classes.
      q.declareParameters("String path, Long groupid");
      q.setResult("this.groupURI");
      q.setUnique(true);
      // group must not be null; its id is used both in the path and as the id parameter.
      GroupURI gu = (GroupURI)q.executeWithArray(new Object[]{"/com.obvavik.general/" + group.getId(), group.getId()});
      return gu;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupURIBySchemeHostPortPath", before);    
    }
  }

  public static GroupURIForGroup getGroupURIForGroupByGroupURI(Database db, GroupURI guri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupURIForGroup.class, "this.groupURI.id == guriid && this.group.id == groupid");
      q.declareParameters("Long guriid, Long groupid");
      q.setUnique(true);
      // guri and group must not be null; their ids are read before the query runs.
      GroupURIForGroup gug = (GroupURIForGroup)q.executeWithArray(new Object[]{guri.getId(), group.getId()});
      return gug;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupURIForGroupByGroupURI", before);    
    }
  }

  public static void logDatabaseException(Throwable ex) {
    // Appends the cause's message when there is one, so wrapped datastore errors show their real
    // reason on one line. The exception itself is passed for the stack trace.
    LOGGER.error(ex.getMessage() + (ex.getCause() != null ? ": " + ex.getCause().getMessage() : ""), ex);
  }

  public static Collection<GroupURI> getGroupURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host, Integer port, String subpath) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT GURI.GroupURIID AS GROUPURIID FROM DGROUPURI GURI INNER JOIN HOST H ON GURI.HostID = H.HostID WHERE H.Name = :thehost AND GURI.Port = :theport AND GURI.Scheme = :thescheme AND GURI.path like :thepath");
      // Only paths below subpath match, never subpath itself: "/a/b" and "/a/b/" both become
      // "/a/b/%". Any '%' or '_' inside subpath also acts as a LIKE wildcard.
      String pathsubpath = (!subpath.endsWith("/") ? subpath + "/%" : subpath + "%");
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("thescheme", scheme);
      params.put("theport", port);
      params.put("thepath", pathsubpath);
      params.put("thehost", host);
      // The SELECT returns only the GroupURIID column, and GroupURI instances are built from it.
      // Changing the select list or alias changes what can be mapped.
      q.setClass(GroupURI.class);
      return new ArrayList<GroupURI>((Collection<GroupURI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupURIsBySchemeHostPortSubpathCol", before);    
    }
  }

// Hosts + Host aliases
// ------------------------------------------------------------------------------------------------------------

  public static Host getHostByName(Database db, String name) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Host.class, "name == thename");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      Collection<Host> coll = (Collection<Host>)q.execute(name);
      // The query is not unique, so if several hosts share a name the first one found is returned,
      // with no ordering. Returns null when none is found.
      return (coll == null || coll.isEmpty() ? null : coll.iterator().next());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getHostByName", before);
    }
  }

  public static HostAlias getHostAliasByName(Database db, String name) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(HostAlias.class, "name == thename");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      q.setUnique(true);
      return (HostAlias)q.execute(name);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getHostAliasByName", before);
    }
  }

// Members
// ------------------------------------------------------------------------------------------------------------

  public static Member getMemberByEmail(Database db, String email) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // query the persistence manager
      q = db.getPersistenceManager().newQuery(Member.class, "email == theemail");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String theemail");
      q.setUnique(true);
      return (Member)q.execute(email);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberByEmail", before);    
    }
  }

  public static Member getMemberByFullNameEmail(Database db, String fullname, String email) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // query the persistence manager
      Member mem = null;
      // Splits at the first space only, so "Mary Ann Smith" gives first name "Mary" and surname
      // "Ann Smith". A null name or one without a space returns null without querying.
      if (fullname != null && fullname.indexOf(" ") != -1) {
        int i = fullname.indexOf(" ");
        String firstname = fullname.substring(0, i);
        String surname   = fullname.substring(i + 1);
        q = db.getPersistenceManager().newQuery(Member.class, "firstName == thefirstname && surname == thesurname && email == theemail");
        q.declareImports("import java.lang.String");
        q.declareParameters("java.lang.String thefirstname, java.lang.String thesurname, java.lang.String theemail");
        q.setUnique(true);
        mem = (Member)q.execute(firstname, surname, email);
      }
      return mem;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberByFullNameEmail", before);    
    }
  }

}
