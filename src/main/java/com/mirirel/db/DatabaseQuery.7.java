package com.mirirel.db;
import com.mirirel.Settings;
import com.mirirel.rule.GroupURIRule;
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
 * Static helpers that each build one JDO query, run it, copy the result into a plain collection
 * and, in a finally block, close the query and report the elapsed time under the method's label.
 * Every JDOException is logged and rethrown as QueryFailedException carrying only its message.
 */
@SuppressWarnings("unchecked")
public final class DatabaseQuery
{
    public static long profiling;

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
        Query query = db.getPersistenceManager().newQuery(URI.class, qfilter.toString());
        return query;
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
                // are accepted. Columns 1 and 2 are expected as Integer and Date.
                final long id = result[0] instanceof Long? ((Long)result[0]).longValue():((Integer)result[0]).longValue();
                Discussion disc = new Discussion(Long.valueOf(id),
                        null,
                        Long.valueOf(((Integer)result[1]).longValue()),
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

}
