package com.mirirel.db;

import com.mirirel.GlobalSettings;
import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.commons.util.Strings;
import com.mirirel.document.ReverseXRefs;
import com.mirirel.rule.GroupRule;
import com.mirirel.rule.GroupURIRule;
import com.mirirel.rule.Role;
import com.mirirel.rule.URIRule;
import com.mirirel.rule.XLinkRule;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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

    private static volatile String databaseType = null;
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
            String type = Settings.get("database", "DatabaseType");
            isSQLServer = "SQLServer".equalsIgnoreCase(type) || "SQLServer2005".equalsIgnoreCase(type)
                    || "SQLServer2000".equalsIgnoreCase(type);
            databaseType = type;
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
            List<?> result = (List<?>) q.execute();
            if (result.isEmpty()) {
                return "unknown";
            }
            if ("0".equals(String.valueOf(result.get(0)))) {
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
        } else if (object == null || object instanceof String || object instanceof Long) {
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
    URI uri = getURIById(db, uriid);
    if (uri == null) return Collections.emptyList();
    return queryGroupsByURIIdCol(db, uri).execute();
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

// Virtual directories
// ------------------------------------------------------------------------------------------------------------

  /**
   * Returns the virtual directory defined for the given path.
   *
   * @param db   The database to search.
   * @param path The virtual path, lowercase and ending with '/'.
   *
   * @return the virtual directory or <code>null</code> if none is defined for that path.
   *
   * @throws QueryFailedException If a database exception occurs.
   */
  public static VirtualDirectory getVirtualDirectoryByPath(Database db, String path) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(VirtualDirectory.class, "path == thepath");
      q.declareParameters("java.lang.String thepath");
      q.setUnique(true);
      return (VirtualDirectory)q.execute(path);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getVirtualDirectoryByPath", before);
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

	/**
	 * Search for a member using the given member id.
	 *
	 * @param db           the database object
	 * @param memberid     the member id
	 * @return the member object found, else null.
     * @throws QueryFailedException If queries can not be executed.
	 */
	public static Member getMemberById(Database db, Long memberid) throws QueryFailedException {
        // The start time is taken before the try so that failed queries are timed too.
        long before = System.currentTimeMillis();
        Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(Member.class, "id == theid");
			q.declareImports("import java.lang.Long");
			q.declareParameters("java.lang.Long theid");
            q.setUnique(true);

			// With setUnique(true), no match returns null. More than one match raises a
			// JDOException, which is reported as QueryFailedException.
			return (Member) q.execute(memberid);

        }catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q!=null) q.closeAll();
            q = null;
            profiling("getMemberById", before);
		}
	}

    /**
	 * Search for a member using the given username.
	 *
	 * @param db          the database object
	 * @param username    the member username
     *
	 * @return the member object found, else null
     *
     * @throws QueryFailedException If queries can not be executed.
	 */
	public static Member getMemberByUsername(Database db, String username) throws QueryFailedException {
        // A null username returns null without running a query or recording a time.
        if (username==null) return null;

        long before = System.currentTimeMillis();
        Query q = null;

        try {
			q = db.getPersistenceManager().newQuery(Member.class, "username == theusername");
			q.declareImports("import java.lang.String");
			q.declareParameters("java.lang.String theusername");
            q.setUnique(true);

			return (Member) q.execute(username);

        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q!=null) q.closeAll();
            q = null;
            profiling("getMemberByUsername", before);
		}
	}

    /**
     * Search for a MemberForGroup using the given member id and group id,
     * there should only be one.
     *
     * @param db        the database object
     * @param groupid   the group id
     * @param memberid  the member id
     * @return the member object found, else null
     *
     * @throws QueryFailedException If queries can not be executed.
     */
    public static MemberForGroup getMemberForGroupByGroupIdMemberId(Database db,
                                                                    Long groupid,
                                                                    Long memberid) throws QueryFailedException {

        long before = System.currentTimeMillis();
        Query q = null;
        try {
            String clause = "(this.member.id == mid && this.group.id == gid)";

            q = db.getPersistenceManager().newQuery(MemberForGroup.class, clause);
            // Parameters bind by declaration order, so execute must pass groupid before memberid
            // even though the clause names mid first.
            q.declareParameters("Long gid, Long mid");
            q.setUnique(true);

            return (MemberForGroup) q.execute(groupid,memberid);

        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q!=null) q.closeAll();
            q = null;
            profiling("getMemberForGroupByGroupIdMemberId", before);
        }
    }

    /**
     * Search for a group MemberForGroups using the given member id and group id,
     * there can be more than one as the member could be listed as a member
     * of a subgroup of the main group.
     *
     * @param db        the database object
     * @param groupid   the group id
     * @param memberid  the member id
     * @param subgroups include subgroup members
     *
     * @return the member for group objects found
     *
     * @throws QueryFailedException If queries can not be executed.
     */
    public static Collection<MemberForGroup> getMemberForGroupsByGroupIdMemberId(Database db,
                                                                    Long groupid,
                                                                    Long memberid,
                                                                    boolean subgroups) throws QueryFailedException {

        long before = System.currentTimeMillis();
        Query q = null;
        StringBuilder clause = new StringBuilder();
        try {
            // DISTINCT is needed because a member's group can be linked as a subgroup under
            // several groups. The LEFT OUTER JOIN then yields one row per link for the same
            // MemberForGroupID.
            clause.append("SELECT DISTINCT MFG.MemberForGroupID AS MemberForGroupID FROM MEMBER_FOR_DGROUP MFG");
            if (subgroups) {
                clause.append(" LEFT OUTER JOIN DGROUP_FOR_DGROUP GFG ON MFG.GroupID = GFG.MemberGroupID");
            }
            // The ids are written into the SQL as text. A null id becomes "= null", which matches
            // no row in SQL. The GFG condition is appended only when the GFG join was added above.
            clause.append("  WHERE MFG.MemberID = ").append(memberid).append(" AND (MFG.GroupID = ").append(groupid);
            if (subgroups) {
                clause.append(" OR GFG.GroupID = ").append(groupid);
            }
            clause.append(")");

            // This is a native SQL query. Its single selected column keeps the MemberForGroupID
            // name so each row can be mapped to a MemberForGroup.
            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
            q.setClass(MemberForGroup.class);

            // The results are copied into a new list before the finally block calls closeAll().
            // closeAll() closes the query's result collections, so the raw result would be
            // unusable by the caller.
            return new ArrayList<MemberForGroup>((Collection<MemberForGroup>)q.execute());

        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q!=null) q.closeAll();
            q = null;
            profiling("getMemberForGroupsByGroupIdMemberId", before);
        }
    }

    /**
     * Generates a paging search query for MemberForGroup.
     *
     * @param db            the current database instance
     * @param groupid       id of group to return members from
     * @param username      username to search for
     * @param firstname     firstname to search for
     * @param surname       surname to search for
     * @param email         email to search for
     * @param role          role to search for
     * @param status        status to search for
     * @param fields        fields to search for
     * @param page          page number to use for paging
     * @param pagesize      results per page
     *
     * @return the paging query
     */
    public static PSQuery<MemberForGroup> queryMemberForGroupByGroupIDDetails(Database db,
                                                                    Long groupid,
                                                                    String username,
                                                                    String firstname,
                                                                    String surname,
                                                                    String email,
                                                                    Role role,
                                                                    String status,
                                                                    Map<String, String> fields,
                                                                    int page,
                                                                    int pagesize) {


        PSQuery<MemberForGroup> q = new PSQuery<MemberForGroup>(MemberForGroup.class, db);
        String clause = "this.group.id == agroupid";
        q.addParameter("java.lang.Long agroupid", groupid);

        // Null criteria are left out. An empty string still has to match exactly.
        if (username != null) {
            clause += " && this.member.username == theusername";
            q.addParameter("java.lang.String theusername", username);
        }

        if (firstname != null) {
            clause += " && this.member.firstName == thefirstname";
            q.addParameter("java.lang.String thefirstname", firstname);
        }

        if (surname != null) {
            clause += " && this.member.surname == thesurname";
            q.addParameter("java.lang.String thesurname", surname);
        }

        if (email != null) {
            clause += " && this.member.email == theemail";
            q.addParameter("java.lang.String theemail", email);
        }

        // For APPROVER the moderator column is not constrained, and for MODERATOR the 'a' flag is
        // not constrained. Every other flag test is always added once a role is given.
        if (role != null) {
            if (role.isEditor()) {
                clause += " && this.editor";
            } else {
                clause += " && !this.editor";
            }

            if (!role.equals(Role.APPROVER)) {
                if (role.isModerator()) {
                    clause += " && this.moderator != null";
                } else {
                    clause += " && this.moderator == null";
                }
            }

            if (role.hasFlag('g')) {
                clause += " && this.editorFlags.indexOf('g') != -1";
            } else {
                // When a flag must be absent, a null editorFlags also counts as absent. The
                // positive tests have no null check, so they require editorFlags to be set.
                clause += " && (this.editorFlags == null || this.editorFlags.indexOf('g') == -1)";
            }

            if (role.hasFlag('e')) {
                clause += " && this.editorFlags.indexOf('e') != -1";
            } else {
                clause += " && (this.editorFlags == null || this.editorFlags.indexOf('e') == -1)";
            }

            if (!role.equals(Role.MODERATOR)) {
                if (role.hasFlag('a')) {
                    clause += " && this.editorFlags.indexOf('a') != -1";
                } else {
                    clause += " && (this.editorFlags == null || this.editorFlags.indexOf('a') == -1)";
                }
            }
        }

        if (status != null) {
            // An unrecognised status adds no condition.
            if (status.equals("normal")) {
                clause += " && (this.editorFlags == null || this.editorFlags.indexOf('d') == -1)";
            }
            else if (status.equals("disabled")) {
                clause += " && this.editorFlags.indexOf('d') != -1";
            } else if (status.equals("invited")) {
                clause += " && this.editorFlags.indexOf('n') != -1";
            } else if (status.equals("self-invited")) {
                clause += " && this.editorFlags.indexOf('s') != -1";
            } else if (status.equals("moderated")) {
                clause += " && this.editorFlags.indexOf('m') != -1";
            }
        }

        if (fields != null && !fields.isEmpty()) {
            // Only the keys field1 to field15 are read, and other keys are ignored. An empty value
            // matches a null field, while any other value must match exactly.
            for (int i=1;i<=15;i++) {
                String value = fields.get("field" + i);
                if (value != null) {
                    if (value.isEmpty()) {
                        clause += " && this.memberGroupDetails.field" + i + " == null";
                    } else {
                        clause += " && this.memberGroupDetails.field" + i + " == thefield" + i;
                        q.addParameter("java.lang.String thefield" + i, value);
                    }
                }
            }
        }

        q.addClause(clause);
        q.setPaging(page, pagesize, true);
        return q;
    }

    /**
     * Each named placeholder appended here must match the key put into params, because the query
     * runs with executeWithMap.
     */
    private static void sqlMemberDetails(String username, String firstname, String surname, String email,
                                        StringBuilder sql, Map<String, Object> params) {
        if (username != null) {
            sql.append(" AND M.Username = :theusername");
            params.put("theusername", username);
        }

        if (firstname != null) {
            sql.append(" AND M.FirstName = :thefirstname");
            params.put("thefirstname", firstname);
        }

        if (surname != null) {
            sql.append(" AND M.Surname = :thesurname");
            params.put("thesurname", surname);
        }

        if (email != null) {
            sql.append(" AND M.Email = :theemail");
            params.put("theemail", email);
        }
    }

    private static void sqlMemberGroupDetails(String status, Map<String, String> fields,
                                              StringBuilder sql, Map<String, Object> params) {
        // The status values map to the same flag letters as the JDOQL search. An unknown status
        // adds nothing.
        if (status != null) {
            if (status.equals("normal")) {
                sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
            }
            else if (status.equals("disabled")) {
                sql.append(" AND MFG.EditorFlags LIKE '%d%'");
            } else if (status.equals("invited")) {
                sql.append(" AND MFG.EditorFlags LIKE '%n%'");
            } else if (status.equals("self-invited")) {
                sql.append(" AND MFG.EditorFlags LIKE '%s%'");
            } else if (status.equals("moderated")) {
                sql.append(" AND MFG.EditorFlags LIKE '%m%'");
            }
        }

        // Same field1 to field15 rule as the JDOQL search: an empty value matches IS NULL, and
        // other values are bound as named parameters.
        if (fields != null && !fields.isEmpty()) {
            for (int i=1;i<=15;i++) {
                String value = fields.get("field" + i);
                if (value != null) {
                    if (value.isEmpty()) {
                        sql.append(" AND D.Field" + i + " IS NULL");
                    } else {
                        sql.append(" AND D.Field" + i + " = :thefield" + i);
                        params.put("thefield" + i, value);
                    }
                }
            }
        }
    }

    /**
     * Searches MemberForGroup, including subgroup members.
     *
     * @param db            the current database instance
     * @param groupid       id of group to return members from
     * @param username      username to search for
     * @param firstname     firstname to search for
     * @param surname       surname to search for
     * @param email         email to search for
     * @param role          role to search for
     * @param status        status to search for
     * @param fields        fields to search for
     * @param pagesize      results per page
     *
     * @return the list of member for group objects found
     *
     * @throws QueryFailedException If queries can not be executed.
     */
    public static List<MemberForGroup> getMemberForGroupByGroupIDDetailsSubgroups(Database db,
                                                                    Long groupid,
                                                                    String username,
                                                                    String firstname,
                                                                    String surname,
                                                                    String email,
                                                                    Role role,
                                                                    String status,
                                                                    Map<String, String> fields,
                                                                    int pagesize) throws QueryFailedException {

        long before = System.currentTimeMillis();
        Query q = null;
        StringBuilder sql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        // The aliases sname, fname and mid exist so the ORDER BY after the UNION can name the
        // columns of the combined rows. UNION also collapses a MemberForGroup that matches in more
        // than one branch.
        String mfg_member_join = "SELECT MFG.MemberForGroupID, M.Surname sname, M.FirstName fname, M.MemberID mid" +
                " FROM MEMBER_FOR_DGROUP MFG" +
                " INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";

        // The details table is joined only when a field filter is present, because only the field
        // conditions refer to D.
        String mgd_join = " LEFT OUTER JOIN MEMBER_GROUP_DETAILS D ON D.MemberGroupDetailsID = MFG.MemberGroupDetailsID";

        String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID";

        try {
            // The outer SELECT wraps the whole UNION so that ORDER BY and the row limit apply to
            // the combined rows and not only to the last branch; the ") x" at the end closes it
            // and names the derived table. Every "(" opened for a branch must be closed by exactly
            // one of the ")" appended on each role path below.
            sql.append("SELECT * FROM (");
            sql.append("(")
            .append(mfg_member_join);

            if (fields != null && !fields.isEmpty()) {
                sql.append(mgd_join);
            }

            sql.append(" WHERE MFG.GroupID = ").append(groupid);

            sqlMemberDetails(username, firstname, surname, email, sql, params);

            sqlMemberGroupDetails(status, fields, sql, params);

            // Moderator roles return only direct members. The subgroup UNION is added only when
            // there is no field filter and the status is null or "normal", because inherited
            // members are always filtered as "normal" and are never joined to
            // MEMBER_GROUP_DETAILS.
            if (role == Role.MODERATOR_AND_APPROVER) {
                sql.append(" AND MFG.ModeratorID IS NOT NULL");
                sql.append(" AND MFG.EditorFlags like '%a%')");
            } else if (role == Role.MODERATOR) {
                sql.append(" AND MFG.ModeratorID IS NOT NULL)");
            } else if ((fields == null || fields.isEmpty())
                    && (status == null || status.equals("normal"))) {
                sql.append(") UNION (")
                   .append(mfg_member_join)
                   .append(gfg_join);

                sql.append(" WHERE GFG.GroupID = ").append(groupid);

                sqlMemberDetails(username, firstname, surname, email, sql, params);
                // Inherited members are always limited to the normal status, whatever status was
                // requested.
                sqlMemberGroupDetails("normal", null, sql, params);

                if (role == null) {
                    sql.append(")");
                } else {
                    // The accepted subgroup role flags widen as the role goes down. APPROVER
                    // accepts 'a'; MANAGER accepts 'a' or 'e'; CONTRIBUTOR accepts 'a', 'e' or
                    // 'c'; REVIEWER adds 'r'; any other role also adds 'g'. Roles are compared by
                    // reference here.
                    sql.append("AND (GFG.RoleFlags like '%a%'");

                    if (role != Role.APPROVER) {
                        sql.append("OR GFG.RoleFlags like '%e%'");
                        if (role != Role.MANAGER) {
                            sql.append("OR GFG.RoleFlags like '%c%'");
                            if (role != Role.CONTRIBUTOR) {
                                sql.append("OR GFG.RoleFlags like '%r%'");
                                if (role != Role.REVIEWER) {
                                    sql.append("OR GFG.RoleFlags like '%g%'");
                                }
                            }
                        }
                    }

                    sql.append(")");


                    // This second UNION branch covers subgroup links with no RoleFlags, where the
                    // member's own flags in the subgroup decide whether the role matches.
                    sql.append(") UNION (")
                       .append(mfg_member_join)
                       .append(gfg_join);

                    sql.append(" WHERE GFG.GroupID = ").append(groupid);

                    sqlMemberDetails(username, firstname, surname, email, sql, params);
                    sqlMemberGroupDetails("normal", null, sql, params);

                    // Rows that matched the RoleFlags branch above have non-null RoleFlags, so the
                    // two subgroup branches do not overlap on the link.
                    sql.append(" AND GFG.RoleFlags IS NULL");

                    //below are members that ONLY inherite Role
                    if (role == Role.REVIEWER) {
                        // For REVIEWER, a member counts if the 'g' flag is absent, and a null
                        // EditorFlags counts as absent. For roles not listed below, no own-flag
                        // condition is added.
                        sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%g%')");

                    } else if (role == Role.CONTRIBUTOR) {
                        sql.append(" AND MFG.Editor = 1");

                    } else if (role == Role.MANAGER) {
                        sql.append(" AND MFG.Editor = 1")
                        .append(" AND MFG.EditorFlags LIKE '%e%'");

                    } else if (role == Role.APPROVER) {
                        sql.append(" AND MFG.Editor = 1")
                        .append(" AND MFG.EditorFlags LIKE '%e%'")
                        .append(" AND MFG.EditorFlags LIKE '%a%'");
                    }
                    sql.append(")"); //end of the 2nd union in here
                }
            } else {
                sql.append(")");
            }

            // mid breaks ties between members with the same surname and first name, so equal names
            // always come back in the same order.
            sql.append(" ORDER BY sname, fname, mid");

            // Only a "mysql" setting, compared case-insensitively, uses LIMIT. Any other value,
            // including a missing one, uses FETCH FIRST ... ROWS ONLY.
            String dbtype = Settings.get("database", "DatabaseType");
            // One row more than the page size is read. If getMaxPageSize returns 20, up to 21 rows
            // come back.
            int pagesize1 = getMaxPageSize(pagesize) +1;

            if ("mysql".equalsIgnoreCase(dbtype)) {
                sql.append(" LIMIT ").append(pagesize1);
            } else {
                sql.append(" FETCH FIRST ").append(pagesize1).append(" ROWS ONLY");
            }

            sql.append(") x");

            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
            q.setClass(MemberForGroup.class);

            return new ArrayList<MemberForGroup>((Collection<MemberForGroup>)q.executeWithMap(params));

        } catch (JDOException ex) {
			logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q!=null) q.closeAll();
            q = null;
			profiling("getMemberForGroupByGroupIDDetailsSubgroups", before);
		}
	}


    /**
	 * Gets member to group reference object using the given member group ID.
	 *
	 * @param db              the database object
	 * @param id              the member-group Id
	 * @return a member found, else null.
	 *
     * @throws QueryFailedException If queries can not be executed.
     *
     */
	public static MemberForGroup getMemberForGroupById(Database db, Long id) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
			q = db.getPersistenceManager().newQuery(MemberForGroup.class, "id == theid");
			q.declareParameters("java.lang.Long theid");
			q.declareImports("import java.lang.Long");
            q.setUnique(true);

            return (MemberForGroup) q.execute(id);

        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q!=null) q.closeAll();
            q = null;
            profiling("getMemberForGroupById", before);
        }
	}

	/**
	 * Gets list of members for a group in alphabetical order. Results depend
     * on the number to display per page and which page to read from.
	 *
	 * @param db        the database object
	 * @param page      the page number to read from group members
	 * @param pagesize  number of group members to display per page
     * @param groupid   the group id
	 *
     * @return Iterator of the group members list.
     *
	 * @throws QueryFailedException If query can not be executed.
	 *
	 */
	public static Iterator<MemberForGroup> getMembersForGroupByGroupIdAlpha(Database db,
                                                                            int page,
                                                                            int pagesize,
                                                                            Long groupid) throws QueryFailedException {
		return getMembersForGroupByGroupIdAlphaCol(db, page, pagesize, groupid).iterator();
	}

	/**
	 * Gets list of members for a group in alphabetical order. Results depend
     * on the number to display per page and which page to read from.
	 *
	 * @param db          the database object
	 * @param page        the page number to read from group members
     * @param pagesize    number of group members to display per page
	 * @param groupid     the group id
	 *
     * @return collection of the group members list.
	 *
     * @throws QueryFailedException If queries can not be executed.
     *
	 */
	@SuppressWarnings("unchecked")
	public static Collection<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db,
                                                                                int page,
                                                                                int pagesize,
                                                                                Long groupid) throws QueryFailedException {
		return getMembersForGroupByGroupIdAlphaCol(db, page, pagesize, groupid, false, null, null);

	}

	/**
	 * Gets list of members for a group in alphabetical order. Results depend
     * on the number to display per page and which page to read from and the
     * list can optionally be filtered by various parameters.
	 *
	 * @param db            the database object
	 * @param page          the page number to read from group members
     * @param pagesize      number of group members to display per page
	 * @param groupid       the group id
     * @param showAll       If set then members that are soft deleted will also be included
     * @param membernames   If set then the result will be filtered by these member user names
     * @param memberids     If set then the result will be filtered by these member ids
	 *
     * @return List of the group members.
     *
     * @throws QueryFailedException If queries can not be executed.
     *
	 */
	@SuppressWarnings("unchecked")
	public static List<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db,
            int page,
            int pagesize,
            Long groupid,
            boolean showAll,
            Collection<String> membernames,
            Collection<Long> memberids) throws QueryFailedException {

        long before = System.currentTimeMillis();
        Query q = null;
		try {
            String clause = "this.group.id == gid";
            // Soft-deleted members are those whose editorFlags contain 'd'. A null editorFlags
            // counts as not deleted.
            if (!showAll) clause += " && (this.editorFlags == null || this.editorFlags.indexOf(\"d\") == -1)";

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("gid", groupid);
            String paramsDeclaration = "Long gid";

            // An empty collection is treated like null, so it adds no filter rather than matching
            // nothing.
            if (membernames != null && !membernames.isEmpty()) {
                clause += " && membernames.contains(this.member.username)";
                paramsDeclaration += ", Collection membernames";
                params.put("membernames", membernames);
            }

            if (memberids != null && !memberids.isEmpty()) {
                clause += " && memberids.contains(this.member.id)";
                paramsDeclaration += ", Collection memberids";
                params.put("memberids", memberids);
            }

			q = db.getPersistenceManager().newQuery(MemberForGroup.class, clause);
            q.declareParameters(paramsDeclaration);
            // Collection must be imported because it is used in the parameter declarations built
            // above.
            q.declareImports("import java.lang.Long; import java.util.Collection");
			q.setOrdering("this.member.surname ascending, this.member.firstName ascending");

			setPaging(q, page, pagesize);

			return new ArrayList<MemberForGroup>((Collection<MemberForGroup>)q.executeWithMap(params));

        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q!=null) q.closeAll();
            q = null;
            profiling("getMembersForGroupByGroupIdAlpha", before);
        }
	}

    /**
     * Search for a GroupForGroup using the given main group id and sub group id
     * , there should only be one group for group.
     *
     * @param db    the database object
     * @param maingroupid  the main group id
     * @param subgroupid   the sub group id
     * @return the group for group object found, else null
     *
     * @throws QueryFailedException If queries can not be executed.
     */
    public static GroupForGroup getGroupForGroupByMainGroupSubGroup(Database db,
                                                                    Long maingroupid,
                                                                    Long subgroupid) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            q = db.getPersistenceManager().newQuery(GroupForGroup.class,
                    "this.group.id == maingroupid && this.memberGroup.id == subgroupid");
            q.declareParameters("Long maingroupid, Long subgroupid");
            q.setUnique(true);

            return (GroupForGroup) q.execute(maingroupid, subgroupid);

        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q!=null) q.closeAll();
            q = null;
            profiling("getGroupForGroupByMainGroupSubGroup", before);
        }
    }


    /**
     * Returns every link in which the given group is the subgroup. The list is empty when there
     * are none, and it is copied before the query is closed.
     */
    public static Collection<GroupForGroup> getGroupForGroupsBySubGroup(Database db,
                                                                    Long subgroupid) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            q = db.getPersistenceManager().newQuery(GroupForGroup.class,
                    "this.memberGroup.id == subgroupid");
            q.declareParameters("Long subgroupid");

            return new ArrayList<GroupForGroup>((Collection<GroupForGroup>)q.execute(subgroupid));

        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q!=null) q.closeAll();
            q = null;
            profiling("getGroupForGroupByMainGroupSubGroup", before);
        }
    }


    /**
     * Gets members in alphabetical order, including subgroup members.
     *
     * @param  db          The database object.
     * @param  pagesize    number of group members to display per page
     * @param  groupid     the group id
     * @param  includeDeleted if true then include direct members that have been soft deleted
     *
     * @return Collection of unique members for this group
     *
     * @throws QueryFailedException If queries can not be executed.
     *
     */
    @SuppressWarnings("unchecked")
    public static List<MemberForGroup> getMembersForGroupByGroupIdSubgroups(Database db,
                                                                    int pagesize,
                                                                    Long groupid,
                                                                    boolean includeDeleted) throws QueryFailedException {


        long before = System.currentTimeMillis();
        Query q = null;
        StringBuilder sql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        String mfg_member_join = "SELECT MFG.MemberForGroupID, M.Surname sname, M.FirstName fname, M.MemberID mid" +
                " FROM MEMBER_FOR_DGROUP MFG" +
                " INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";

        String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID";

        try {
            sql.append("SELECT * FROM (");
            sql.append("(")
            .append(mfg_member_join);

            sql.append(" WHERE MFG.GroupID = ").append(groupid);

            // includeDeleted affects direct members only. Inherited members below always exclude
            // the 'd' flag.
            if (!includeDeleted) {
                sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
            }

            sql.append(") UNION (")
            .append(mfg_member_join)
            .append(gfg_join);

            sql.append(" WHERE GFG.GroupID = ").append(groupid);

            // Soft-deleted members of subgroups are always excluded.
            sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");

            sql.append(")");

            sql.append(" ORDER BY sname, fname, mid");

            String dbtype = Settings.get("database", "DatabaseType");
            int pagesize1 = getMaxPageSize(pagesize) +1;

            if ("mysql".equalsIgnoreCase(dbtype)) {
                sql.append(" LIMIT ").append(pagesize1);
            } else {
                 sql.append(" FETCH FIRST ").append(pagesize1).append(" ROWS ONLY");
            }

            sql.append(") x");

            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
            q.setClass(MemberForGroup.class);

            // params stays empty here and is passed only to run the native query.
            return new ArrayList<MemberForGroup>((Collection<MemberForGroup>)q.executeWithMap(params));


		} catch (JDOException ex) {
			logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q!=null) q.closeAll();
            q = null;
            profiling("getMembersForGroupByGroupIdSubgroups", before);
        }
    }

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
      clause.append("  gfg.memberGroup.id == mfg.group.id && (SELECT COUNT(x.id) FROM com.mirirel.db.GroupForXLink x WHERE x.XLink.id == :xlid && x.group.id == gfg.group.id) > 0");
      clause.append(") > 0 && (mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)))");
      clause.append(" VARIABLES com.mirirel.db.GroupForXLink gfx");

      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      @SuppressWarnings("unchecked")
      Collection<Member> result =  new ArrayList<Member>((Collection<Member>) q.execute(xlid));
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
      clause.append("  gfg.memberGroup.id == mfg.group.id && (SELECT COUNT(x.id) FROM com.mirirel.db.GroupForXLink x WHERE x.XLink.id == :xlid && x.group.id == gfg.group.id) > 0 && gfg.notification == null");
      clause.append(") > 0 && (mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)) || ");
      // parent group with the right notification
      clause.append("((SELECT COUNT(gfg.id) FROM com.mirirel.db.GroupForGroup gfg WHERE ");
      clause.append("  gfg.memberGroup.id == mfg.group.id && (SELECT COUNT(x.id) FROM com.mirirel.db.GroupForXLink x WHERE x.XLink.id == :xlid && x.group.id == gfg.group.id) > 0");
      clause.append("  && gfg.notification == :notify");
      clause.append(") > 0 && (mfg.editorFlags == null" +
          " || mfg.editorFlags.indexOf('d') == -1)))");
      clause.append(" VARIABLES com.mirirel.db.GroupForXLink gfx");

      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      @SuppressWarnings("unchecked")
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("notify", notification);
      params.put("xlid", xlid);
      Collection<Member> result =  new ArrayList<Member>((Collection<Member>) q.executeWithMap(params));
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
   * @param archived whether to include archives or only non-archives
   * @param acceptedOnly only return Replies that have the accepted flag set
   * @return the collection of excisting child Reply XLink objects linked with this parent
   * @throws QueryFailedException if database access error
   */
  public static Collection<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groups, boolean archived, boolean acceptedOnly)
  throws QueryFailedException {
    // Defaults to page 1 with 1000 results per page, so replies beyond the first 1000 are not
    // returned.
    return getRepliesByGroupsArchivedAccepted(db, xl, groups, archived, acceptedOnly, 1, 1000);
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

    private static Query getQueryURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats,
            Map<String, Object> params)
    {
        StringBuilder qfilter = new StringBuilder();
        qfilter.append("this.groupURIs.contains(guri) && this.path.startsWith(archivepath)");
        params.put("guri", guri);
        // Only URIs whose path starts with the group's archive folder are matched, that is, the
        // truncated group path followed by "/archive/".
        params.put("archivepath", GroupURIRule.truncatePath(guri.getPath()) + "/archive/");
        StringBuilder dparams = new StringBuilder(); // parameters used by JDO
        dparams.append("com.mirirel.db.GroupURI guri, String archivepath");
        // A null or empty formats array adds no behavior filter, so every archived URI of the
        // group matches.
        if (formats != null && formats.length > 0)
        {
            // The format alternatives are wrapped in parentheses so the whole OR group is joined
            // by && to the earlier conditions as a single term.
            qfilter.append(" && (");
            String pf, paramName;
            for (int i = 0; i < formats.length; i++)
            {
                paramName = "format";
                paramName = unique(paramName, formats[i]);
                pf = paramName;
                // " || " goes only between alternatives, never before the first one.
                if (i != 0) qfilter.append(" || ");
                qfilter.append("this.behavior.startsWith(").append(pf).append(')');
                // The trailing '-' makes format "pdf" match behaviors starting with "pdf-" but not
                // "pdfx". Each format gets its own parameter, declared in dparams with the same
                // name.
                params.put(paramName, formats[i]+'-');
                dparams.append(", String ").append(paramName);
            }
            qfilter.append(')');
        }
        Query query = db.getPersistenceManager().newQuery(URI.class, qfilter.toString());
        query.declareParameters(dparams.toString());
        return query;
    }

    private static Query getQueryURIsStandardFormat(Database db)
    {
        StringBuilder qfilter = new StringBuilder();
        // The literal prefix includes the '-', so only behaviors of the form "standard-..." match.
        qfilter.append("this.behavior.startsWith('standard-')");
        return db.getPersistenceManager().newQuery(URI.class, qfilter.toString());
    }

    public static Collection<Long> getURIsByGroupURIIgnoreArchiveFormatsCol(Database db, GroupURI guri, String subpath,
            String[] formats) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            Map<String,Object> params = new HashMap<String,Object>();
            query = getQueryURIsByGroupURIIgnoreArchiveFormatsCol(db, guri, subpath, formats, params);
            query.setResult("this.id");
            Collection<Long> r = (Collection<Long>) query.executeWithMap(params);
            // Results are copied before closeAll() in the finally block, because closing the query
            // invalidates the collection it returned.
            return new ArrayList<Long>(r);
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            // Runs on both success and failure, so the query is always released and the time is
            // always recorded.
            if (query != null) query.closeAll();
            query = null;
            profiling("getURIsByGroupURIIgnoreArchiveFormatsCol", before);
        }
    }

    public static Collection<Long> getURIsStandardFormat(Database db) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            query = getQueryURIsStandardFormat(db);
            query.setResult("this.id");
            Collection<Long> r = (Collection<Long>) query.execute();
            return new ArrayList<Long>(r);
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getURIsStandardFormat", before);
        }
    }

    public static Collection<Long> getURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats)
            throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            Map<String,Object> params = new HashMap<String,Object>();
            query = getQueryURIsByGroupURIArchivedFormatsCol(db, guri, formats, params);
            query.setResult("this.id");
            Collection<Long> r = (Collection<Long>) query.executeWithMap(params);
            return new ArrayList<Long>(r);
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getURIsByGroupURIArchivedFormatsCol", before);
        }
    }

    public static Long getNumberURIsByGroupURIIgnoreArchiveFormatsCol(Database db, GroupURI guri, String subpath,
            String[] formats) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            Map<String,Object> params = new HashMap<String,Object>();
            query = getQueryURIsByGroupURIIgnoreArchiveFormatsCol(db, guri, subpath, formats, params);
            query.setResult("COUNT(this)");
            // With a COUNT result and no grouping, the query returns one Long instead of a
            // collection.
            Long count = (Long) query.executeWithMap(params);
            return count;
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getNumberURIsByGroupURIIgnoreArchiveFormatsCol", before);
        }
    }

    public static Long getNumberURIsStandardFormat(Database db) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            // The map stays empty because the standard-format filter has no parameters.
            Map<String,Object> params = new HashMap<String,Object>();
            query = getQueryURIsStandardFormat(db);
            query.setResult("COUNT(this)");
            Long count = (Long) query.executeWithMap(params);
            return count;
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getNumberURIsStandardFormat", before);
        }
    }

    public static Long getNumberURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats)
            throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            Map<String,Object> params = new HashMap<String,Object>();
            query = getQueryURIsByGroupURIArchivedFormatsCol(db, guri, formats, params);
            query.setResult("COUNT(this)");
            Long count = (Long) query.executeWithMap(params);
            return count;
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getNumberURIsByGroupURIArchivedFormatsCol", before);
        }
    }

    public static XLink getXLinkById(Database db, Long id) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            query = db.getPersistenceManager().newQuery(
                XLink.class,
                "id == theid"
            );
            query.declareParameters("java.lang.Long theid");
            query.declareImports("import java.lang.Long");
            // With setUnique the query returns a single XLink, or null when no row matches,
            // instead of a collection.
            query.setUnique(true);
            return (XLink) query.execute(id);
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getXLinkById", before);
        }
    }

    public static Collection<XLink> getXLinksByMember(Database db, Long memberid) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            query = db.getPersistenceManager().newQuery(
                XLink.class,
                "this.member.id == memberid"
            );
            query.declareParameters("java.lang.Long memberid");
            Collection<XLink> r = (Collection<XLink>) query.execute(memberid);
            return new ArrayList<XLink>(r);
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getXLinksByMember", before);
        }
    }
    
    public static List<XLink> getCommentDraftsByMember(Database db, int page, int pagesize,Long memberid) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            query = db.getPersistenceManager().newQuery(
                XLink.class,
                "this.member.id == memberid && this.authorOnly && (this.contentRole == 'Comment' || this.contentRole == 'File Attachment' || this.contentRole == 'Workflow')"
            );
            query.declareParameters("java.lang.Long memberid");
            // Newest drafts come first, and paging is applied to that order.
            query.setOrdering("this.id descending");
            setPaging(query, page, pagesize);
            Collection<XLink> r = (Collection<XLink>) query.execute(memberid);
            return new ArrayList<XLink>(r);
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getCommentDraftsByMember", before);
        }
    }
    
    public static List<XLink> getCommentDraftsByMemberReplyTo(Database db, Long memberid,Long replytoid) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        String dbtype = Settings.get("database", "DatabaseType");              
        try
        {
            StringBuilder qfilter = new StringBuilder();
            // The query selects only XLinkID and lets setClass turn each id into an XLink. Roles
            // starting with "Archive-" are left out.
            qfilter.append("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX"); 
            qfilter.append(" INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
            qfilter.append(" WHERE X.ContentRole NOT LIKE 'Archive-%' AND XX.ReplyToID = ").append(replytoid);
            qfilter.append(" AND X.MemberID = ").append(memberid);           
            //Note:boolean as number!
            qfilter.append("derby".equalsIgnoreCase(dbtype)?" AND X.AuthorOnly='Y'":" AND X.AuthorOnly=1");
            query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qfilter.toString());                        
            query.setClass(XLink.class);           
            Collection<XLink> r = (Collection<XLink>) query.execute();
            
            return new ArrayList<XLink>(r);
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getCommentDraftsByMemberReplyTo", before);
        }
    }

    public static Collection<XLink> getXLinksByModifiedBy(Database db, Long memberid) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            query = db.getPersistenceManager().newQuery(
                XLink.class,
                "this.modifiedBy.id == memberid"
            );
            query.declareParameters("java.lang.Long memberid");
            Collection<XLink> r = (Collection<XLink>) query.execute(memberid);
            return new ArrayList<XLink>(r);
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getXLinksByModifiedBy", before);
        }
    }

    public static Collection<XLink> getXLinksByStatusChangedBy(Database db, Long memberid) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            query = db.getPersistenceManager().newQuery(
                XLink.class,
                "this.statusChangedBy.id == memberid"
            );
            query.declareParameters("java.lang.Long memberid");
            Collection<XLink> r = (Collection<XLink>) query.execute(memberid);
            return new ArrayList<XLink>(r);
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getXLinksByStatusChangedBy", before);
        }
    }

    public static Collection<XLink> getXLinksByAssignedTo(Database db, Long memberid) throws QueryFailedException
    {
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            query = db.getPersistenceManager().newQuery(
                XLink.class,
                "this.assignedTo.id == memberid"
            );
            query.declareParameters("java.lang.Long memberid");
            Collection<XLink> r = (Collection<XLink>) query.execute(memberid);
            return new ArrayList<XLink>(r);
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getXLinksByAssignedTo", before);
        }
    }

    //Get a list of different Release Titles for a group
    public static Collection<String> getUniqueReleaseTitlesByGroup(Database db, Group group) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query query = null;
        try {
            query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT DISTINCT X.ContentTitle FROM XLINK X "
                  + "  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID "
                  + " WHERE GF.GroupID = :groupid AND (X.ContentRole = \"Documentation-Version\" OR X.ContentRole = \"Documentation-Release\") "
                  + " ORDER BY X.ContentTitle");
            // The group id is bound to the :groupid named parameter of the SQL text.
            Collection<String> r = (Collection<String>) query.executeWithMap(Collections.singletonMap("groupid", group.getId()));
           
            return new ArrayList<String>(r);
            
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (query != null) {
                query.closeAll();            
            }
            query = null;
            profiling("getUniqueReleaseTitlesByGroup", before);
        }
    }

   // Get XLink Release documentation for a uri/date of any group
    public static Collection<XLink> getReleaseXLinksByDateAllGroups(Database db, URI uri, Date date) throws QueryFailedException {

        long before = System.currentTimeMillis();
        Query query = null;
        try {
            // A null uri, or a uri with no "default" locator, gives an empty list without running
            // a query.
            if (uri == null) {
                return new ArrayList<>();
            }
            Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, "default"));
            if (!loci.hasNext()) {
                return new ArrayList<>();
            }

            query = db.getPersistenceManager().newQuery(
                    LocatorForXLink.class,
                    "this.locator.id == locid && this.XLink.contentRole == \"Documentation-Version\" && this.XLink.date == date");
            query.declareImports("import java.lang.Long; import java.util.Date");
            query.declareParameters("java.lang.Long locid, java.util.Date date");
            // DISTINCT makes each XLink appear once, even if several matching LocatorForXLink rows
            // point to it.
            query.setResult("DISTINCT this.XLink");
            query.setOrdering("this.XLink.id ascending");
            // Only the first "default" locator is used, even if there are more.
            Collection<XLink> r = (Collection<XLink>) query.execute(loci.next().getId(), date);
            return new ArrayList<>(r);
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (query != null) {
                query.closeAll();
            }
            query = null;
            profiling("getReleaseXLinksByDateAllGroups", before);
        }
    }

    /**
     * Return draft documentation XLinks for a particular group and locator that are newer than
     * the last accepted, non-draft documentation XLink.
     * @param groupid The id of the Group entity
     * @param locid Internal id for a Locator (uri/section/paragraph)
     * @param memberid Optional id of a member to filter on
     * @param memberEquals Whether to keep only (true) or exclude (false) the member's XLinks
     * @return Iterator over the {@link XLink} matching the criteria            
     */              
    public static Iterator<XLink> getXLinksByDraftGroupLocatorMember(Database db, Long groupid, Long locid, Long memberid,boolean memberEquals) throws QueryFailedException
    {
        
        long before = System.currentTimeMillis();
        Query query0 = null;
        Query query1 = null;

        try
        {            
           //Find the id of the last accepted, non-draft edit
            Map<String,Object> params0 = new HashMap<>();
            params0.put("groupid", groupid);            
            params0.put("locid", locid);
            StringBuilder qfilter0 = new StringBuilder();
            qfilter0.append("this.locator.id == locid && ");
            // The explicit null test keeps XLinks that have no status at all. A bare inequality
            // would not match rows whose status is null.
            qfilter0.append("(this.XLink.status == null || this.XLink.status != \"Documentation-Draft\") && ");
            qfilter0.append("this.XLink.accepted && ");
            qfilter0.append("this.XLink.contentRole.startsWith(\"Documentation\") && ");
            // gfx is a query variable bound by contains(), and the next clause restricts it to the
            // requested group. Both lines must stay together, and gfx must be declared in
            // declareVariables.
            qfilter0.append("this.XLink.groupsForXLink.contains(gfx) && ");
            qfilter0.append("gfx.group.id == groupid");      
            query0 = db.getPersistenceManager().newQuery(LocatorForXLink.class, qfilter0.toString());
            query0.declareImports("import java.lang.Long; import com.mirirel.db.GroupForXLink");       
            query0.declareParameters("java.lang.Long locid, java.lang.Long groupid");       
            query0.declareVariables("com.mirirel.db.GroupForXLink gfx");
            query0.setResult("MAX(this.XLink.id)");
            // This is the id of the newest accepted, non-draft Documentation XLink for this
            // locator within the group. Only drafts with a higher id are returned by the second
            // query.
            Long lastedit = (Long) query0.executeWithMap(params0);   
            
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("groupid", groupid);
            params.put("locid", locid);        
            // MAX over no rows gives null, for example when no accepted edit exists yet. Since
            // lastid is declared as a primitive long it needs a value, and with -1 any draft with
            // a non-negative id counts as newer than the last accepted edit.
            params.put("lastid", lastedit == null ? -1L : lastedit);
            StringBuilder qfilter = new StringBuilder();
            qfilter.append("this.locator.id == locid && "); 
            qfilter.append("this.XLink.status == \"Documentation-Draft\" && "); 
            qfilter.append("this.XLink.contentRole.startsWith(\"Documentation\") && "); 
            qfilter.append("(this.XLink.id > lastid) && ");
            qfilter.append("this.XLink.groupsForXLink.contains(gfx2) && ");                  
            qfilter.append("gfx2.group.id == groupid");
            //Include or Exclude current user            
            //memberEquals==true: Only Return this.XLink if it is for this member            
            //memberEquals==false: Only Return this.XLink if it is not for this member
            StringBuilder paramClause = new StringBuilder("java.lang.Long locid, java.lang.Long groupid, long lastid");           
            // With a null memberid no member filter is added, so drafts from all members are
            // returned whatever memberEquals says.
            if(memberid!=null){
               qfilter.append(memberEquals?"&& this.XLink.member.id == thememid":"&& this.XLink.member.id != thememid");
               params.put("thememid", memberid);
               paramClause.append(", java.lang.Long thememid");
            }
            
            query1 = db.getPersistenceManager().newQuery(LocatorForXLink.class, qfilter.toString());
            query1.declareImports("import java.lang.Long; import com.mirirel.db.GroupForXLink");       
            query1.declareParameters(paramClause.toString());       
            query1.declareVariables("com.mirirel.db.GroupForXLink gfx2");
            query1.setResult("this.XLink");
            Collection<XLink> r = (Collection<XLink>) query1.executeWithMap(params);
            return new ArrayList<>(r).iterator();
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            // Both queries are closed even when the first one failed. The null checks cover a
            // failure before either query was created.
            if (query1 != null) query1.closeAll();
            query1 = null;
            if (query0 != null) query0.closeAll();
            query0 = null;
            
            // The label recorded here is not the method name.
            profiling("getXLinksByDraftLocatorMemberAllGroups", before);
        }
    }

    public static Collection<Discussion> getDiscussionsByGroup(Database db, String group, int page, int pagesize)
            throws QueryFailedException
    {
        // The single group is wrapped and delegated with no date filter.
        Collection<String> groups = Collections.singleton(group);
        return getDiscussionsByGroups(db, groups, page, pagesize, null);
    }

    /**
     * @param createdafter if not null, only threads whose latest comment was created after this date are considered.
     */
    public static Collection<Discussion> getDiscussionsByGroups(Database db, Collection<String> groups, int page, int pagesize,
            Date createdafter) throws QueryFailedException
    {
        // Without this return, an empty group list would produce "WHERE ()", which is not valid
        // SQL. Returning early also skips the database call.
        if (groups == null || groups.isEmpty()) return Collections.emptyList();
        Map<String,Object> params = new HashMap<String,Object>();
        StringBuilder gs = new StringBuilder();
        Iterator<String> gnames = groups.iterator();
        while (gnames.hasNext())
        {
            final String gname = gnames.next();
            final String paramName = unique("groupname", gname);
            params.put(paramName, gname);
            // The same group clause text is inserted three times in the SQL. Its named parameters
            // are put in the map once and serve every occurrence.
            gs.append("G.GROUPNAME = :").append(paramName);
            if (gnames.hasNext()) gs.append(" OR ");
        }
        String type = Settings.get("database", "DatabaseType");
        // ThreadID is the XLink itself when it is not a reply, otherwise the XLink it replies to.
        // For example, reply 10 to comment 5 gives ThreadID 5, while top-level comment 7 gives
        // ThreadID 7.
        StringBuilder  qs = new StringBuilder("SELECT DISTINCT CASE WHEN XFX1.ReplyID is NULL THEN Latest.XLinkID ELSE XFX1.ReplyToID END AS ThreadID," //1
              + "    Latest.XLinkID, Latest.CreationDate FROM XLINK Latest " //2,3(date)
              + " LEFT OUTER JOIN XLINK_FOR_XLINK XFX1 ON XFX1.ReplyID = Latest.XLinkID "
              + " INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Latest.XLinkID "
              + " INNER JOIN DGROUP G on G.GroupID = GF.GroupID "
              + "WHERE (").append(gs).append(") AND (Latest.ContentRole = 'Comment' OR Latest.ContentRole = 'File Attachment')")
              .append("derby".equalsIgnoreCase(type)?" AND Latest.Accepted='Y'":" AND Latest.Accepted=1");
        if (createdafter!=null)
        {
          // The parameter name is derived from the date's string form. The value bound to it is
          // the Date itself, not that string.
          String paramName = unique("createdafter", createdafter.toString());
          qs.append(" AND Latest.CreationDate > :").append(paramName);
          params.put(paramName, createdafter);
        }
        // This drops Latest when an accepted reply in the same thread with a higher id exists in
        // the same groups, so only the newest reply of each thread survives. When Latest is not a
        // reply, XFX1.ReplyToID is NULL, the equality never holds, and nothing is excluded here.
        qs.append(" AND NOT EXISTS (SELECT 1 FROM XLINK Reply2")
          .append("     INNER JOIN XLINK_FOR_XLINK XFX2 ON XFX2.ReplyID = Reply2.XLinkID")
          .append("     INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XFX2.ReplyID")
          .append("     INNER JOIN DGROUP G on G.GroupID = GF.GroupID")
          .append("     WHERE (").append(gs).append(") AND XFX2.ReplyToID = XFX1.ReplyToID AND XFX2.ReplyID > Latest.XLinkID")
          .append("     AND (Reply2.ContentRole = 'Comment' OR Reply2.ContentRole = 'File Attachment')")
          .append("derby".equalsIgnoreCase(type)?" AND Reply2.Accepted='Y')":" AND Reply2.Accepted=1)");
        // This drops a top-level Latest when one of its own accepted replies in these groups is
        // newer, so the thread appears once, under its newest entry.
        qs.append(" AND NOT EXISTS (SELECT 1 FROM XLINK Reply3")
          .append("     INNER JOIN XLINK_FOR_XLINK XFX3 ON XFX3.ReplyID = Reply3.XLinkID")
          .append("     INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XFX3.ReplyID")
          .append("     INNER JOIN DGROUP G on G.GroupID = GF.GroupID")
          .append("     WHERE (").append(gs).append(") AND XFX3.ReplyToID = Latest.XLinkID AND XFX3.ReplyID > Latest.XLinkID")
          .append("     AND (Reply3.ContentRole = 'Comment' OR Reply3.ContentRole = 'File Attachment')")
          .append("derby".equalsIgnoreCase(type)?" AND Reply3.Accepted='Y')":" AND Reply3.Accepted=1)");
        qs.append(" ORDER BY Latest.XLinkID DESC");
        
        // Paging is added to the SQL text itself, so it must come after ORDER BY and after every
        // other clause.
        setPaging(qs, page, pagesize);
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            // Each result row is an Object[] holding ThreadID, XLinkID and CreationDate, in that
            // order.
            query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());        
            Collection<Discussion> discussions = new ArrayList<Discussion>();   
            Collection<Object[]> results = (Collection<Object[]>)query.executeWithMap(params);
            for (Object[] result : results)
            {
                // The type of the CASE column depends on the database, so both Long and Integer
                // are accepted. Columns 1 and 2 are a number and a Date.
                final long id = result[0] instanceof Long? ((Long)result[0]).longValue():((Integer)result[0]).longValue();
                Discussion disc = new Discussion(Long.valueOf(id),
                        null,
                        Long.valueOf(((Number)result[1]).longValue()),
                        (Date)result[2],
                        groups);
                discussions.add(disc);            
            }
            return discussions;
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getDiscussionsByGroup", before);
        }
    }

    public static long getGroupForURICount(Database db, Long uriid) throws QueryFailedException
    {
        String sql = new StringBuilder("SELECT ")
                .append("count(*)")
                .append(" FROM DGROUP_FOR_URI WHERE URIID = ")
                .append(uriid.toString())
                .toString();
        long before = System.currentTimeMillis();
        Query query = null;
        try
        {
            query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL",sql);
            List<Object> results = (List<Object>)query.execute();
            // count(*) always returns exactly one row, so next() is not guarded.
            Object result = results.iterator().next();  
            // The count arrives as Integer or Long depending on the database.
            return result instanceof Integer?((Integer)result).longValue():((Long)result).longValue();
        }
        catch (JDOException ex)
        {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        }
        finally
        {
            if (query != null) query.closeAll();
            query = null;
            profiling("getGroupForURICount", before);
        }
    }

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
      Collection<Number> results = (Collection<Number>)query.executeWithMap(params);
      // MAX yields a single NULL row when nothing matches, so an empty result and a NULL value
      // both map to null. The id column may come as Integer or Long.
      Number id = results.isEmpty()? null : results.iterator().next();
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
      Collection<Number> results = (Collection<Number>)q.executeWithMap(params);
      if ((results == null) || results.isEmpty())
        return null;
      Number id = results.iterator().next();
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
        // Each row triggers a separate getXLinkById lookup; the id column may come as Integer or
        // Long.
        alreadyThere.add(getXLinkById(db, Long.valueOf(((Number)row[1]).longValue())));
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
        // The key may be null, since HashMap accepts a null fragment.
        ids.add(((Number) result[0]).longValue());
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
        xrefs.addReverseXRef((String) result[1], ((Number) result[0]).longValue());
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
      Collection<XLink> xlinks = (Collection<XLink>) q.executeWithMap(params);
      // The results are copied because they are only usable until closeAll runs in the finally
      // block.
      return new ArrayList<XLink>(xlinks);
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
      Collection<XLink> xlinks = (Collection<XLink>) q.executeWithMap(params);
      return new ArrayList<XLink>(xlinks);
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
      Collection<XLink> xlinks = (Collection<XLink>)q.executeWithMap(params);
      return new ArrayList<XLink>(xlinks);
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
    sql.append("WHERE X.Accepted = TRUE AND LOCATE('/com.obvavik.general/', U.Path) = 0 ");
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

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);

      return new ArrayList<>((List<XLink>) q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getLatestXLinksByCriteria", before);
    }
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
    int max = DEFAULT_MAX_PAGE_SIZE;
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
