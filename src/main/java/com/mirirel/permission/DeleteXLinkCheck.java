/*
 * Decides whether an XLink may be deleted. Only a logged-in member (non-null member ID) can pass;
 * delete-all grants access outright, otherwise the delete-XLinks flag plus ownership, matched by
 * member or by external user ID, is required.
 */
package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Member;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;

import org.slf4j.LoggerFactory;

/**
 * A permission check for deleting xlinks (not URIs).
 */
public final class DeleteXLinkCheck extends PermissionCheck {

  public DeleteXLinkCheck (URI u, XLink x) {
    this.uri = u;
    this.xl = x;
  }

  @Override
  public boolean hasAccess (Database db, Permissions perm) {
		boolean access = false;
		try{
			Long memberid = perm.getMemberId();
			Member mem = null;
			if(memberid != null){
				mem = DatabaseQuery.getMemberById(db, memberid);
				// A member ID with no matching member throws, gets logged in the catch, and the
				// method returns false.
				if(mem == null) throw new DatabaseException("Member not found with ID: " + memberid);
			}
			// With a null member ID this first test fails, so a matching external user ID alone
			// never grants access here.
			access = (perm.getMemberId() != null) &&
							  ( perm.getDeleteAllXLinks() ||
							    (	perm.getDeleteXLinks() && (
							      (mem != null && xl.getMember() == mem ) ||
							      ( perm.getExternalUserId() != null &&
							        perm.getExternalUserId().equals(xl.getExternalUserId())
							      )
										)
                 )
              );
		}
		catch(DatabaseException ex){
			//  log the error
			LoggerFactory.getLogger(DeleteXLinkCheck.class).error("Unable to perform check", ex);
		}
		return access;
	}

}
