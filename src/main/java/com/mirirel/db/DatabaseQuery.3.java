package com.mirirel.db;

import com.mirirel.Settings;
import com.mirirel.rule.Role;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

/**
 * Static lookups over JDO queries. Each one logs a JDOException and rethrows it as
 * QueryFailedException, closes its query and records the elapsed time in a finally block.
 */
public final class DatabaseQuery {

    public static long profiling;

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

}
