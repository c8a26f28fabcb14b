package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.GroupRule;
import com.mirirel.rule.GroupURIRule;
import com.mirirel.rule.URIRule;
import com.mirirel.rule.XLinkRule;

import java.util.HashSet;
import java.util.Set;

/**
 * A check for permission to access a page.
 *
 * <p>Calling getPermissions loads up the Permission object with the appropriate
 * settings. Then calling hasAccess will return the result of the actual check
 * that the user has permission to access the resource.
 */
public abstract class PermissionCheck {

  // ------------------------------------------------------------------------------------------
  // instance variables ...
  // ------------------------------------------------------------------------------------------

  protected Group grp = null;
  /**
   * These scope fields are set by subclass constructors. getPermissions compares them with the
   * values the permissions were last loaded for, to decide whether to reload.
   */
  protected URI uri = null;
  protected GroupURI guri = null;
  protected String uriString = null;
  protected Boolean isFolder = null;
  protected XLink xl = null;


  // ------------------------------------------------------------------------------------------
  // private methods ...
  // ------------------------------------------------------------------------------------------

  /**
   * Determine if two null or equivalent objects.
   *
   * @param o1    one object
   * @param o2    another object
   *
   * @return  true if they are equal (or both null)
   */
  private static boolean equivalent(Object o1, Object o2) {
    // Null-safe equality: two nulls match, and null never matches a value.
    if((o1 == null && o2 == null) ||
      (o1 != null && o1.equals(o2))) {
      return true;
    } else {
      return false;
    }
  }


  // ------------------------------------------------------------------------------------------
  // public methods ...
  // ------------------------------------------------------------------------------------------

  /**
   * Get the permissions for this check.
   *
   * <p>This method is final and always needs to be called because it sets up
   * the permission check.
   * Then the hasAccess method will return whether or not the check is ok.
   *
   * @param db    the database connection to use for the check
   * @param perm  the permissions object to use in the check
   *
   * @throws PermissionException if the permission could not be retrieved for the check
   */
  public final void getPermissions(Database db, Permissions perm) throws PermissionException {

    // figure out proper permissions calculation, storing previous values
    String   grp_name   = null;                 if(grp != null)  grp_name   = grp.getName();
    Long     uri_id     = null;
    Long     guri_id    = null;
    Long     xlink_id   = null;
    Set<String> xlink_grp_names = null;

    // uri/guri/isFolder
    if(uri != null) {
      uri_id = uri.getId();
      // A URI wins over a group URI, and a group URI is ignored when both are set. The string
      // derived here overwrites any uriString a subclass set.
      uriString = URIRule.getURIString(uri);
      isFolder = "folder".equals(uri.getType());

    } else if(guri != null) {
      guri_id = guri.getId();
      uriString = GroupURIRule.getURIString(guri);
      // Group URI paths are truncated before comparison, and a group URI always counts as a
      // folder.
      uriString = GroupURIRule.truncatePath(uriString);
      isFolder = Boolean.TRUE;
    }

    // xlink/xlink groups
    if(xl != null) {
      xlink_id = xl.getId();
      // A set makes the comparison ignore group order and duplicate names.
      xlink_grp_names = new HashSet<String>(GroupRule.getGroupNames(XLinkRule.getGroups(xl)));
    }

    // determine if new permission check needs to be done
    if(!equivalent(grp_name, perm.getGroupName()) ||
        !equivalent(uri_id, perm.getUriId()) ||
        !equivalent(guri_id, perm.getGroupUriId()) ||
        !equivalent(uriString, perm.getUriString()) ||
        !equivalent(isFolder, perm.getIsFolder()) ||
        !equivalent(xlink_id, perm.getXLinkId()) ||
        !equivalent(xlink_grp_names, perm.getXLinkGroupNames()) ||
        perm.getStatus() != Permissions.Status.SUCCESS ||
        perm.getAuthenticate()) {

      // Reload when any scope value differs from the last load, when the last load failed, or when
      // authentication is requested. The new scope is stored on perm before loading.
      perm.reset();
      perm.setGroupName(grp_name);
      perm.setUriId(uri_id);
      perm.setGroupUriId(guri_id);
      perm.setUriString(uriString);
      perm.setIsFolder(isFolder);
      perm.setXLinkId(xlink_id);
      perm.setXLinkGroupNames(xlink_grp_names);

      perm.loadPermissions(db);
    }
  }

  /**
   * @param db    the database connection to use for the check
   * @param perm  the permissions object to use in the check
   *
   * @return  true if hasAccess, false otherwise
   */
  public abstract boolean hasAccess(Database db, Permissions perm);

  /**
   * Message shown on the access-denied page; null unless a subclass overrides it.
   */
  public String getMessage() {
    return null;
  }

  /**
   * Registration link offered on the access-denied page; null by default.
   */
  public String getRegisterURL() {
    return null;
  }
}
