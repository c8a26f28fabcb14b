package com.mirirel.db;

import com.mirirel.GlobalSettings;
import com.mirirel.Settings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static JDOQL and SQL helpers. Each method logs a JDOException and rethrows it as a
 * QueryFailedException, closes its query in finally, and records its duration through profiling.
 */
public final class DatabaseQuery {

    // Static resources used in query helper functions

    private static String databaseType = null;
    private static boolean isSQLServer = false;
    /**
     * This matches the LIKE wildcards % and _ and the backslash escape character itself.
     */
    private static final Pattern ESCAPE_LIKE_PATTERN = Pattern.compile("[%_\\\\]");
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseQuery.class);

    /**
     * Profiling threshold time in milliseconds for reporting purpose.
     */
    public static final long DEFAULT_PROFILING_THRESHOLD = 5000; // milliseconds

    /**
     * Max page size for a paging query.
     */
    public static final int DEFAULT_MAX_PAGE_SIZE = 10000;

    /**
     * Profiling threshold in milliseconds, read from the global setting "profiling".
     */
    public static long profiling = DEFAULT_PROFILING_THRESHOLD;
    static {
        // A missing "profiling" setting keeps the 5000 ms default, and a non-numeric one falls
        // back to it.
        if (GlobalSettings.get("profiling") != null) {
            try {
                profiling = Long.parseLong(GlobalSettings.get("profiling"));
            } catch (NumberFormatException ex) {
                profiling = DEFAULT_PROFILING_THRESHOLD;
            }
        }
    }

    /**
     * For internal use - value of the global setting "profilingPrinter", or null if not set or invalid.
     */
    public static Long profilingPrinter = null;
    static {
        // This stays null when the setting is absent or is not a valid long.
        if (GlobalSettings.get("profilingPrinter") != null) {
            try {
                profilingPrinter = Long.parseLong(GlobalSettings.get("profilingPrinter"));
            } catch (NumberFormatException ex) {
                // ignored, stays null
            }
        }
    }

    private static final String ORDER_BY_ID = "this.id ascending";

    /**
     * Do simple profiling.
     * 
     * @param method
     *            method name
     * @param before
     *            Start time in millisecond.
     */
    private static void profiling(String method, long before) {
        profiling(method, null, before);
    }

    /**
     * Do simple profiling.
     * 
     * @param method
     *            method name
     * @param sql
     *            SQL statement string - it is also applicable for non-SQL things like "Predicate".
     * @param before
     *            Start time in millisecond.
     */
    private static void profiling(String method, String sql, long before) {
        long after = System.currentTimeMillis();
        long diff = after - before;
        // Only durations strictly above the threshold are logged. With the default 5000, a call
        // taking exactly 5000 ms stays silent.
        if (diff > profiling) {
            if (sql != null) {
                // With three placeholder values, the arguments are passed as an Object[] to
                // SLF4J's array form of warn.
                LOGGER.warn("DB-JDO: {} ---> {}ms. \nSQL:{}", new Object[] { method, diff, sql });
            } else {
                LOGGER.warn("DB-JDO: {} ---> {}ms.", method, diff);
            }
        }
    }

    /**
     * Private constructor.
     */
    private DatabaseQuery() {
    }

    /**
     * 
     * @param value The original String.
     * @return the original String with LIKE wildcards escaped with '[' and ']' to meet SQLServer requirement,
     *         <br/>
     *         or escaped with a backslash for other kinds of databases.
     */
    protected static String escapeForLike(String value) {
        // The database type is read and classified only on the first call. Later changes to the
        // "DatabaseType" setting are not seen by this method.
        if (databaseType == null) {
            databaseType = Settings.get("database", "DatabaseType");
            isSQLServer = "SQLServer".equalsIgnoreCase(databaseType) || "SQLServer2005".equalsIgnoreCase(databaseType)
                    || "SQLServer2000".equalsIgnoreCase(databaseType);
        }
        // In a regex replacement "$0" is the whole match. SQL Server wraps each wildcard in
        // brackets, while other databases get a backslash before it. For example, "5%_a\b" becomes
        // "5[%][_]a[\]b" or "5\%\_a\\b".
        final String replacement = isSQLServer ? "[$0]" : "\\\\$0";
        return ESCAPE_LIKE_PATTERN.matcher(value).replaceAll(replacement);
    }

    /**
     * 
     * @return ".toLowerCase()" for Oracle or Derby, otherwise "".
     */
    protected static String lowerCase() {
        // Unlike escapeForLike, this reads the setting on every call, so a changed DatabaseType
        // takes effect immediately.
        String type = Settings.get("database", "DatabaseType");
        return "oracle".equalsIgnoreCase(type) || "derby".equalsIgnoreCase(type) ? ".toLowerCase()" : "";
    }

    // Database Queries

    /**
     * Counting for groups based on force index version.
     * 
     * @param db
     *            The available database instance.
     * @param groupPrefix
     *            criteria to be applied - group name starts with prefix
     * @return Integer[], current version count and former version count and obsolete count.
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static Integer[] getIndexVersionNumbers(Database db, String groupPrefix) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            // This excludes the built-in groups, member- and archive- names, and any name without
            // a hyphen after its first character (indexOf('-') > 0). It also excludes groups whose
            // flags contain "f" or "d"; null flags count as neither.
            String filter = "this.name != 'public' && this.name != 'admin' && this.name != 'member' && this.name != 'archive' && "
                    + "!this.name.startsWith('member-') && !this.name.startsWith('archive-') && this.name.indexOf('-') > 0";
            filter = filter + " && "
                    + "(this.flags == null || (this.flags.indexOf(\"f\") == -1 && this.flags.indexOf(\"d\") == -1))";
            String declParams = "java.lang.Integer current,java.lang.Integer major";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("current", Settings.CURRENT_INDEX_VERSION);
            // Integer division truncates the current version to its thousand, e.g. 4012 / 1000 *
            // 1000 = 4000, so "former" means 4000 to 4011 and "obsolete" means below 4000 or null.
            // A version above the current one falls into none of the three buckets.
            params.put("major", Settings.CURRENT_INDEX_VERSION / 1000 * 1000);

            if (groupPrefix != null) {
                declParams += ",java.lang.String prefix";
                filter += " && this.name.startsWith(prefix)";
                params.put("prefix", groupPrefix);
            }

            // 1. current version count.
            q = db.getPersistenceManager().newQuery(Group.class, filter + " && this.indexVersion == current");
            q.setResult("count(this.id)");
            q.declareParameters(declParams);
            Long current = (Long) q.executeWithMap(params);

            // 2. former version count.
            q.setFilter(filter + " && this.indexVersion < current" + " && this.indexVersion >= major");
            Long old = (Long) q.executeWithMap(params);

            // 3. no version or obsolete version.
            q.setFilter(filter + " && (this.indexVersion == null || this.indexVersion < major)");
            Long obsolete = (Long) q.executeWithMap(params);

            // A null count is reported as 0. The Long counts are narrowed to int.
            return new Integer[] { current == null ? 0 : current.intValue(), old == null ? 0 : old.intValue(),
                    obsolete == null ? 0 : obsolete.intValue() };
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getIndexVersionNumbers", before);
        }
    }

    /**
     * 
     * @param db
     *            The available database instance.
     * @param groupPrefix
     *            criteria to be applied - group name starts with prefix
     * @param current
     *            Groups with current index version
     * @param former
     *            Groups with former index version
     * @param none
     *            Groups with no or obsolete index version
     * @return Collection of Groups.
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static Collection<Group> getGroupsByPrefixIndexVersion(Database db, String groupPrefix, boolean current,
            boolean former, boolean none) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {

            // If no bucket is requested, an empty list is returned without querying. The finally
            // block still runs and records the timing.
            if (!current && !former && !none) {
                return Collections.emptyList();
            }

            StringBuilder filter = new StringBuilder(
                    "this.name != 'public' && this.name != 'admin' && this.name != 'member' && this.name != 'archive' && "
                            + "!this.name.startsWith('member-') && !this.name.startsWith('archive-') && this.name.indexOf('-') > 0");
            filter.append(" && "
                    + "(this.flags == null || (this.flags.indexOf(\"f\") == -1 && this.flags.indexOf(\"d\") == -1))");

            String declParams = "java.lang.Integer current,java.lang.Integer major";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("current", Settings.CURRENT_INDEX_VERSION);
            params.put("major", Settings.CURRENT_INDEX_VERSION / 1000 * 1000);

            if (groupPrefix != null) {
                declParams += ",java.lang.String prefix";
                filter.append(" && this.name.startsWith(prefix)");
                params.put("prefix", groupPrefix);
            }

            List<String> includes = new ArrayList<String>();

            if (current) {
                // 1. current version count.
                includes.add("this.indexVersion == current");
            }
            if (former) {
                // 2. former version count.
                includes.add("this.indexVersion < current && this.indexVersion >= major");
            }
            if (none) {
                // 3. no version or obsolete version.
                includes.add("this.indexVersion == null || this.indexVersion < major");
            }
            // Selected conditions are joined with || inside one pair of parentheses so they stay
            // under the preceding &&. For example, former plus none gives " && (this.indexVersion
            // < current && this.indexVersion >= major || this.indexVersion == null ||
            // this.indexVersion < major)". This works because && binds tighter than ||.
            for (int i = 0; i < includes.size(); i++) {
                if (i == 0) {
                    filter.append(" && (");
                } else {
                    filter.append(" || ");
                }
                filter.append(includes.get(i));
                if (i == includes.size() - 1) {
                    filter.append(')');
                }
            }

            q = db.getPersistenceManager().newQuery(Group.class, filter.toString());
            q.declareParameters(declParams);

            // The results are copied into an ArrayList because closeAll in finally closes the
            // query's result collection. Returning it directly would hand the caller a closed
            // collection.
            return new ArrayList<Group>((Collection<Group>) q.executeWithMap(params));
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getIndexVersionNumbers", before);
        }
    }

    /**
     * 
     * @param db
     *            The available database instance.
     * @return String, the version of the tables.
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static String getTablesVersion(Database db) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {

            // A count of "0" means the DATABASE_METADATA table does not exist, which is reported
            // as "pre 4.04". An empty result is reported as "unknown".
            String sql = "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'DATABASE_METADATA'";
            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
            List<String> result = (List<String>) q.execute();
            if (result.isEmpty()) {
                return "unknown";
            }
            if ("0".equals(result.get(0))) {
                return "pre 4.04";
            }

            // This only runs once the metadata table is known to exist. If the table has no rows,
            // the result is "unknown".
            sql = "SELECT Version FROM DATABASE_METADATA";
            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
            List<String> result2 = (List<String>) q.execute();
            return result2.isEmpty() ? "unknown" : result2.get(0);
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getTablesVersion", before);
        }
    }

    /**
     * 
     * @param db
     *            The available database instance.
     * @param version
     *            the version of the tables.
     * @return true if exactly one row was updated.
     * @throws QueryFailedException
     */
    public static boolean updateTablesVersion(Database db, String version) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {

            String sql = "UPDATE DATABASE_METADATA SET VERSION=?";
            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
            Long updated = (Long) q.execute(version);
            // The return is true only when exactly one row was changed. Zero rows, or several rows
            // in the metadata table, both give false.
            return updated.longValue() == 1;
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("updateTablesVersion", before);
        }
    }

    /**
     * Public wrapper around a {@code PSQuery} for the given type and predicate.
     * 
     * @param db
     *            The available database instance.
     * @param type
     *            The type of objects to query.
     * @param pred
     *            conditions etc.
     * @return The collection of {@code DBObject}.
     * @throws QueryFailedException
     */
    public static Collection<? extends DBObject> getCollection(Database db, Class<? extends DBObject> type,
            Predicate pred) throws QueryFailedException {
        long before = System.currentTimeMillis();
        PSQuery<? extends DBObject> pq = null;
        try {
            // For Group, the base filter hides the built-in and member groups. For every other
            // type, "this.id != null" matches every persisted row, so only the predicate restricts
            // the result.
            pq = new PSQuery<>(type,
                    (type.equals(Group.class)
                            ? "this.name != 'admin' && this.name != 'public' && this.name != 'member' && "
                                    + "!this.name.startsWith('member-') && !this.name.startsWith('archive-member-')"
                            : "this.id != null"), pred);
            return pq.execute();
        } catch (QueryFailedException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            pq = null;
            profiling("getCollection of " + type.toString() + " with predicate " + pred.toString(), before);
        }
    }

    /*
     * Group Methods.
     */

    /**
     * The list of all groups.
     * 
     * @param db
     *            The available database instance.
     * @return a java.util.Collection
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static Collection<Group> getAllGroupsCol(Database db) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            // Only member-related names are excluded here, so admin, public and archived groups
            // are included.
            q = db.getPersistenceManager().newQuery(Group.class, "this.name != 'member'"
                    + " && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
            return new ArrayList<Group>((Collection<Group>) q.execute());
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getAllGroupsCol", before);
        }
    }

    /**
     * The list of all groups except the archived ones.
     * 
     * @param db
     *            The available database instance.
     * @return a java.util.List
     * @throws QueryFailedException
     */
    public static Collection<Group> getAllNonArchivedGroupsCol(Database db) throws QueryFailedException {
        return getAllNonArchivedGroupsCol(db, false);
    }

    /**
     * The list of all groups except the archived ones.
     * 
     * @param db
     *            The available database instance.
     * @param excludeProjects
     *            true when groups with flag 'f' are excluded
     * @return a java.util.List
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static Collection<Group> getAllNonArchivedGroupsCol(Database db, boolean excludeProjects)
            throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        // Groups flagged "d" are always excluded. Groups flagged "f" are excluded only when
        // excludeProjects is true.
        String filter = "this.name != 'admin' && this.name != 'public' && this.name != 'member' && "
                + "!this.name.startsWith('member-') && (flags == null || flags.indexOf(\"d\") == -1)";
        if (excludeProjects) {
            filter += " && (flags == null || flags.indexOf(\"f\") == -1)";
        }
        try {
            q = db.getPersistenceManager().newQuery(Group.class, filter);
            return new ArrayList<Group>((Collection<Group>) q.execute());
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getAllNonArchivedGroupsCol", before);
        }
    }

    /**
     * Get Groups starting with substring {@code nameprefix}.
     * 
     * @param db
     *            The available database instance.
     * @param page
     *            the page in which we are interested in
     * @param pagesize
     *            size of the page
     * @param nameprefix
     *            The prefix of the groups to be looked up.
     * @param excludeProjects true when group flags of 'f' are excluded
     * @return a {@code List<Group>}.
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static List<Group> getGroupsByNameprefix(Database db, int page, int pagesize, String nameprefix,
            boolean excludeProjects) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            String clause = "this.name != 'admin'"
                    + " && this.name != 'public' && this.name != 'member' && !this.name.startsWith('member-')"
                    + " && this.name != 'archive-member' && !this.name.startsWith('archive-member-')";
            // first applying the name prefix user criteria
            if (nameprefix != null) {
                clause += " && this.name.startsWith(nameprefix)";
            }
            // exclude projects if asked to do so
            if (excludeProjects) {
                clause += " && (flags == null || flags.indexOf(\"f\") == -1)";
            }
            // no archived groups should be included
            clause += " && (flags == null || flags.indexOf('d') == -1)";

            q = db.getPersistenceManager().newQuery(Group.class, clause);
            // followed by sorting of the result set
            q.setOrdering("name ascending");

            // and now paging can take place
            setPaging(q, page, pagesize);
            // The parameter is declared only when the clause references nameprefix. Declaring it
            // in the other case would leave an unused parameter with no value.
            if (nameprefix != null) {
                q.declareParameters("java.lang.String nameprefix");
                return new ArrayList<Group>((Collection<Group>) q.execute(nameprefix));
            }
            return new ArrayList<Group>((Collection<Group>) q.execute());
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getGroupsByNameprefix", before);
        }
    }

    /**
     * Get Groups starting with substring {@code nameprefix}.
     * 
     * @param db
     *            The available database instance.
     * @param page
     *            the page in which we are interested in
     * @param pagesize
     *            size of the page
     * @param nameprefix
     *            The prefix of the groups to be looked up.
     * @param archived
     *            Get only archived groups if true.
     * @param descendant
     *            Include descendant groups if true.
     * @param plusone
     *            Fetch one more result than the page size if true.
     * @return a {@code List<Group>}.
     * @throws QueryFailedException
     *
     */
    @SuppressWarnings("unchecked")
    public static List<Group> getGroupsByNameprefix(Database db, int page, int pagesize, String nameprefix,
            boolean archived, boolean descendant, boolean plusone) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            String clause = "this.name != 'admin'"
                    + " && this.name != 'public' && this.name != 'member' && !this.name.startsWith('member-')"
                    + " && this.name != 'archive-member' && !this.name.startsWith('archive-member-')";
            // first applying the descendants filter
            if (!descendant) {
                if (nameprefix != null) {
                    // Without descendants, only names with no hyphen after the prefix match. For
                    // example, with prefix "acme-", "acme-docs" is kept and "acme-docs-old" is
                    // dropped. Without a prefix, only hyphen-free names are kept.
                    clause += " && this.name.startsWith(nameprefix) && this.name.substring(nameprefix.length()).indexOf('-') == -1";
                } else {
                    clause += " && this.name.indexOf('-') == -1";
                }
            } else {
                if (nameprefix != null) {
                    clause += " && this.name.startsWith(nameprefix)";
                }
            }

            // Applying deleted group flag according to what has been asked for
            if (archived) {
                // Archived mode keeps only groups whose flags contain "d". Otherwise groups with
                // null flags or without "d" are kept.
                clause += " && flags.indexOf('d') != -1";
            } else {
                clause += " && (flags == null || flags.indexOf('d') == -1)";
            }

            q = db.getPersistenceManager().newQuery(Group.class, clause);
            // followed by sorting of the result set
            q.setOrdering("name ascending");

            // and now paging can take place
            setPaging(q, page, pagesize, plusone);
            if (nameprefix != null) {
                q.declareParameters("java.lang.String nameprefix");
                return new ArrayList<Group>((Collection<Group>) q.execute(nameprefix));
            }
            return new ArrayList<Group>((Collection<Group>) q.execute());
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getGroupsByNameprefix", before);
        }
    }

    /*
     * Host Methods.
     */

    /**
     * The list of all external (or registrable) Hosts belonging to given group.
     * 
     * @param db
     *            The available database instance.
     * @param gid
     *            the id of the Group
     * @param page
     *            the page in which we are interested in
     * @param pagesize
     *            size of the page
     * @param plusone
     *            Fetch one more result than the page size if true.
     * @return a {@code List<Host>}
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static List<Host> getExternalHostsByGroup(Database db, Long gid, int page, int pagesize, boolean plusone)
            throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query query = null;
        try {
            query = db.getPersistenceManager().newQuery(GroupForURI.class, "this.group.id == gid");
            query.declareParameters("long gid");
            // DISTINCT makes a host that several URIs of the group point to appear only once.
            query.setResult("DISTINCT this.uri.host");
            query.setOrdering("this.uri.host.name ascending");

            setPaging(query, page, pagesize, plusone);

            return new ArrayList<Host>((Collection<Host>) query.execute(gid));
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (query != null) {
                query.closeAll();
            }
            query = null;
            profiling("getExternalHostsByGroup", before);
        }
    }

    /**
     * The list of all Hosts, alphabetically.
     * 
     * @param db
     *            The available database instance.
     * @param external
     *            if the Host must be external or not
     * @param page
     *            the page in which we are interested in
     * @param pagesize
     *            size of the page
     * @return a java.util.Collection
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static Collection<Host> getAllHostsAlpha(Database db, boolean external, int page, int pagesize)
            throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            q = db.getPersistenceManager().newQuery(Host.class);
            if (external) {
                q.setFilter("this.external");
            } else {
                // A null external flag counts as not external.
                q.setFilter("this.external == null || !this.external");
            }
            q.setOrdering("name ascending");
            setPaging(q, page, pagesize);
            return new ArrayList<Host>((Collection<Host>) q.execute());
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getAllHostsAlpha", before);
        }
    }

    /**
     * The list of GroupURI that have a different scheme or port for the host provided. The scheme or port, is the one
     * before applying the new patterns.
     * 
     * @param db
     *            The available database instance.
     * @param host
     *            The host.
     * @param scheme
     *            Before replacing a pattern in the host, this is the scheme.
     * @param port
     *            Before replacing a pattern in the host, this is the port.
     * @return a java.util.Collection
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static Collection<GroupURI> getGroupURIsByHostNotSchemeOrNotPort(Database db, Host host, String scheme,
            Integer port) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            String clause = "this.host.id == hid";
            String paramsDeclaration = "java.lang.Long hid";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("hid", host.getId());
            // With both scheme and port given, a row matches if either differs. With only one
            // given, only that one is compared. With neither, every row for the host matches.
            if (scheme != null) {
                if (port != null) {
                    clause += " && (this.scheme != thescheme || this.port != theport)";
                    params.put("theport", port);
                    paramsDeclaration += ", java.lang.Long theport";
                } else {
                    clause += " && this.scheme != thescheme";
                }
                params.put("thescheme", scheme);
                paramsDeclaration += ", java.lang.String thescheme";
            } else if (port != null) {
                clause += " && this.port != theport";
                params.put("theport", port);
                paramsDeclaration += ", java.lang.Long theport";
            }

            q = db.getPersistenceManager().newQuery(GroupURI.class, clause);
            q.declareParameters(paramsDeclaration);
            return new ArrayList<GroupURI>((Collection<GroupURI>) q.executeWithMap(params));
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getGroupURIsByHostNotSchemeOrNotPort", before);
        }
    }

    /**
     * The list of URIs related to this Host.
     * 
     * @param db
     *            The available database instance.
     * @param host
     *            The Host.
     * @return a java.util.Collection which is never null, but can be empty
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static Collection<URI> getURIsByHost(Database db, Host host) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            q = db.getPersistenceManager().newQuery(URI.class, "this.host.id == hid");
            q.declareParameters("java.lang.Long hid");
            // A copy is returned so the list stays usable after closeAll. It is empty, never null,
            // when the host has no URIs.
            return new ArrayList<URI>((Collection<URI>) q.execute(host.getId()));
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getURIsByHost", before);
        }
    }

    /**
     * The list of URIs that have a different scheme or port for the host provided. The scheme or port, is the one
     * before applying the new patterns.
     * 
     * @param db
     *            The available database instance.
     * @param host
     *            The host.
     * @param scheme
     *            Old scheme - can be null.
     * @param port
     *            Old port - can be null.
     * @return a java.util.Collection which is never null, but can be empty
     * @throws QueryFailedException
     */
    @SuppressWarnings("unchecked")
    public static Collection<URI> getURIsByHostNotSchemeOrNotPort(Database db, Host host, String scheme, Integer port)
            throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {

            String clause = "this.host.id == hid";
            String paramsDeclaration = "java.lang.Long hid";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("hid", host.getId());
            // Same rules as for GroupURI: both values match on either differing, a single value
            // compares only itself, and none returns all URIs of the host.
            if (scheme != null) {
                if (port != null) {
                    clause += " && (this.scheme != thescheme || this.port != theport)";
                    params.put("theport", port);
                    paramsDeclaration += ", java.lang.Long theport";
                } else {
                    clause += " && this.scheme != thescheme";
                }
                params.put("thescheme", scheme);
                paramsDeclaration += ", java.lang.String thescheme";
            } else if (port != null) {
                clause += " && this.port != theport";
                params.put("theport", port);
                paramsDeclaration += ", java.lang.Long theport";
            }

            q = db.getPersistenceManager().newQuery(URI.class, clause);
            q.declareParameters(paramsDeclaration);
            return new ArrayList<URI>((Collection<URI>) q.executeWithMap(params));
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getURIsByHostNotSchemeOrNotPort", before);
        }
    }

    /**
     * Returns true if the host is referenced in any instance of GroupURI or GroupForURI
     * 
     * @param db
     *            The available database instance.
     * @param host
     *            the host
     * @return true of false
     * @throws QueryFailedException
     */
    public static boolean isHostReferenced(Database db, Host host) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q1 = null;
        Query q2 = null;
        try {
            q1 = db.getPersistenceManager().newQuery(GroupURI.class, "this.host.id == hid");
            q1.declareParameters("java.lang.Long hid");
            q1.setResult("COUNT(this.id)");

            Long count = (Long) q1.execute(host.getId());
            // If a GroupURI reference is found, the GroupForURI count is skipped. q2 may then
            // still be null when the finally block runs.
            if (count > 0) {
                return true;
            }

            q2 = db.getPersistenceManager().newQuery(GroupForURI.class, "this.uri.host.id == hid");
            q2.declareParameters("java.lang.Long hid");
            q2.setResult("COUNT(this)");
            count = (Long) q2.execute(host.getId());
            if (count > 0) {
                return true;
            }
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q1 != null) {
                q1.closeAll();
            }
            q1 = null;
            if (q2 != null) {
                q2.closeAll();
            }
            q2 = null;
            profiling("isHostReferenced", before);
        }
        // This is reached only when both counts are zero.
        return false;
    }

}
