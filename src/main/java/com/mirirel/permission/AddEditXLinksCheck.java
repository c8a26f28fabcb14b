package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.URI;

/**
 * A permission check for adding and editing XLinks
 */
public final class AddEditXLinksCheck extends PermissionCheck {

  /** Whether this check is to see if the approve flag is set. */
  private boolean approver = false;

  /**
   * Constructor for an edit XLinks check for a particular URI.
   *
   * @param uri The URI
   */
  @Deprecated
  public AddEditXLinksCheck(URI uri) {
    this.uri = uri;
  }

  /**
   * Constructor add/edit check for various things related to a group.
   *
   * @param group The group
   * @param uri   The uri
   */
  public AddEditXLinksCheck(Group group, URI uri) {
    this.grp = group;
    this.uri = uri;
  }

  /**
   * Constructor add/edit check for various things related to a group.
   *
   * @param group    The group.
   * @param uri      The uri.
   * @param approver Whether this check is to see if the approve flag is present.
   */
  public AddEditXLinksCheck(Group group, URI uri, boolean approver) {
    // Setting approver to true adds a second requirement: the approve-all permission.
    this.grp = group;
    this.uri = uri;
    this.approver = approver;
  }

  /**
   * Does the user have access to edit their own/any XLinks.
   * @param db   database object.
   * @param perm Permissions object.
   * @return whether the user has permissions
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // A non-approver check needs only add/edit permission. An approver check also needs the
    // approve-all permission.
    if (perm.getAddEditXLinks() && (this.approver == false || perm.getApproveAllXLinks())) {
      return true;
    }
    return false;
  }

}
