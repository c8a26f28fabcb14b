package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.rule.FactoryException;
import com.mirirel.rule.GroupRule;

import org.slf4j.LoggerFactory;

/**
 * Checks to see if a user has access to new reviews.
 */
public final class NewReviewCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    boolean res = false;
    try {
      // the user needs either a folder group or a new review group
      res = !GroupRule.getFolderGroupsForUser(db, perm).isEmpty() || !GroupRule.getNewReviewGroupsForUser(db, perm.getRequest(), perm).isEmpty();
    } catch (DatabaseException de) {
      LoggerFactory.getLogger(NewReviewCheck.class).error("Unable to perform check", de);
    } catch (FactoryException fe) {
      LoggerFactory.getLogger(NewReviewCheck.class).error("Unable to perform check", fe);
    }
    // When the check fails, the error is logged and access is denied.
    return res;
  }

}
