/*
 * Decides whether an XLink may be archived. Holders of the archive-all flag pass at once;
 * otherwise the member behind the permissions is loaded, and access needs both an archive right
 * (the archive-XLinks flag or the XLink being author-only) and ownership of the XLink, matched by
 * member or by external user ID.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;

import org.slf4j.LoggerFactory;

/**
 * Permission check for archiving XLinks.
 */
public final class ArchiveXLinkCheck extends PermissionCheck {

	public ArchiveXLinkCheck (Group grp, URI uri, XLink xl) {
        this.grp = grp;
		this.uri = uri;
		this.xl = xl;
    }

	public ArchiveXLinkCheck (URI uri, XLink xl) {
        this.uri = uri;
        this.xl = xl;
    }
	
	@Override
	public boolean hasAccess(Database db, Permissions perm){
		if(perm.getArchiveAllXLinks()) return true;
		boolean access = false;
		try{
			Long memberid = perm.getMemberId();
			Member mem = null;
			if(memberid != null){
				mem = DatabaseQuery.getMemberById(db, memberid);
				// An unknown member ID becomes a DatabaseException, which is logged below and
				// leaves access false.
				if(mem == null) throw new DatabaseException("Member not found with ID: " + memberid);
			}
			access = ((perm.getArchiveXLinks() || xl.getAuthorOnly()) &&
				((mem != null && xl.getMember() == mem) ||
				(perm.getExternalUserId() != null && perm.getExternalUserId().equals(xl.getExternalUserId()))));
		}
		catch(DatabaseException ex){
			//  log the error
			LoggerFactory.getLogger(ArchiveXLinkCheck.class).error("Unable to perform check", ex);
		}
		return access;
	}
	
}
