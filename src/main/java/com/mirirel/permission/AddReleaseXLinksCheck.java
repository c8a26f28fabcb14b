package com.mirirel.permission;

import com.mirirel.GroupProperties;
import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * <p>A permission to check if a user has access to add/update release an xLink.
 */
public final class AddReleaseXLinksCheck extends PermissionCheck {

  /**
   * The statuses being checked.
   * If the user is to have add/release access to an XLink, all the statuses specified in this class
   * must be included in the accepted statuses.
   */
  private final List<String> statuses = new ArrayList<String>();

  /**
   * Constructor add/edit and release check for various things related to a group.
   *
   * @param uri The uri.
   */
  @Deprecated
  public AddReleaseXLinksCheck(URI uri) {
    this.uri = uri;
  }

  /**
   * Constructor add/edit and release check for various things related to a group.
   *
   * @param group The group.
   * @param uri   The uri.
   */
  public AddReleaseXLinksCheck(Group group, URI uri) {
    this.grp = group;
    this.uri = uri;
  }

  /**
   * Constructor add/edit and release check for various things related to a group.
   *
   * @param group       The group.
   * @param uri         The uri.
   * @param thestatuses The xlink statuses for the update.
   */
  public AddReleaseXLinksCheck(Group group, URI uri, List<String> thestatuses) {
    this.grp = group;
    this.uri = uri;
    // The statuses are copied into this check's own list, so later changes to the caller's list
    // have no effect. A null list counts as empty.
    if (thestatuses != null) {
      this.statuses.addAll(thestatuses);
    }
  }

  /**
   * Has the user got access.
   *
   * @param db   The database.
   * @param perm The permissions. Cannot be null.
   *
   * @return Whether the user has access.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Basic impossible issues
    if (!perm.getAddReleaseXLinks()) {
      // Without add/release permission access is refused before the group properties are loaded.
      return false;
    } else if (this.statuses.isEmpty()) {
      // With no statuses requested, add/release permission alone is enough and the database is not
      // queried.
      return true;
    }

    // Load in the properties
    Properties groupProperties;

    // If the group properties cannot be loaded, access is refused.
    try {
      groupProperties = GroupProperties.get(db, this.grp);
    } catch (QueryFailedException e) {
      return false;
    } catch (IOException e) {
      return false;
    }

    // Get the group properties in
    String propertyName = perm.getApproveAllXLinks() // approver
        ? "documentStatusApprover"
        : perm.getEditAllXLinks()                    // manager
        ? "documentStatusManager"
        : perm.getSetGroups()                        // contributor
        ? "documentStatusContributor"
         // everything else is a reviewer
        : "documentStatusReviewer";

    // A missing property gives "". Splitting that yields [""], so no named status is allowed.
    String propertyValue = groupProperties.getProperty(propertyName, "");
    // Values are not trimmed: "Draft, Approved" yields " Approved", which does not match
    // "Approved".
    List<String> allowedStatuses = Arrays.asList(propertyValue.split(","));

    // Every requested status must be allowed. One miss denies access.
    for (String s : this.statuses) {
      if (!allowedStatuses.contains(s)) { return false; }
    }

    return true;
  }

}
