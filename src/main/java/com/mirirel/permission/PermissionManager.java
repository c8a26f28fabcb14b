package com.mirirel.permission;

import com.mirirel.GlobalSettings;
import com.mirirel.TemplateConstants;
import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.rule.AdminRule;
import com.mirirel.web.UserDetails;
import com.mirirel.web.WebRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles performing all permission checks.
 */
public final class PermissionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionManager.class);

  private PermissionManager() {}

  public static boolean check(Long memberid, UserDetails userdetails, Database db,
      Permissions perm, PermissionCheck check) {
    boolean access = false;
    // Member and user details are set before getPermissions so the load sees this user.
    perm.setMemberId(memberid);
    perm.setUserDetails(userdetails);

    try {
      // Authentication is never requested on this path, so an anonymous user only gets false.
      perm.setAuthenticate(false);
      check.getPermissions(db, perm);
      if(perm.getStatus() != Permissions.Status.SUCCESS) {
        return false;
      }
      access = check.hasAccess(db, perm);
    } catch(PermissionException ex) {
      LOGGER.error("Unable to perform check", ex);
    }

    return access;
  }

  public static boolean check(HttpServletRequest req, Database db, Permissions perm,
      PermissionCheck check) {
    boolean access = false;
    perm.setRequest(req);

    try {
      perm.setAuthenticate(false);
      check.getPermissions(db, perm);
      if(perm.getStatus() != Permissions.Status.SUCCESS) {
        return false;
      }
      access = check.hasAccess(db, perm);
      // check that the product key matches
      if(access && req != null) access = checkProductKey(req.getServerName());
    } catch(PermissionException ex) {
      LOGGER.error("Unable to perform check", ex);
    }

    return access;
  }


  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db,
      Permissions perm, PermissionCheck check, boolean authenticate) {
    if(authenticate) {
      // With authenticate set, the variant that retries with authentication and shows
      // access-denied pages is used. Otherwise the response is stored but no denial page is
      // written.
      return check(req, res, db, perm, check);
    }
    perm.setResponse(res);
    return check(req, db, perm, check);
  }


  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db,
      Permissions perm, PermissionCheck check) {

    boolean access = false;

    perm.setRequest(req);
    perm.setResponse(res);

    try {

      perm.setAuthenticate(false);
      check.getPermissions(db, perm);

      if(perm.getStatus() != Permissions.Status.SUCCESS) {
        // Any failure status other than RESPONSE_RETURNED is logged and answered with an
        // access-denied page; either way the result is false.
        if(perm.getStatus() != Permissions.Status.RESPONSE_RETURNED) {
          LOGGER.warn("Permissions Status: {} Message: {}", perm.getStatus(), perm.getStatusMessage());
          perm.displayAccessDenied(perm.getStatusMessage(), null);
        }
        return false;
      }

      access = check.hasAccess(db, perm);

      // Only a user with neither a member ID nor an external user ID gets a second pass.
      // Requesting authentication forces getPermissions to reload.
      if (!access && (perm.getMemberId()==null) && (perm.getExternalUserId()==null)) {

        perm.setAuthenticate(true);
        check.getPermissions(db, perm);

        if(perm.getStatus() != Permissions.Status.SUCCESS) {
          if(perm.getStatus() != Permissions.Status.RESPONSE_RETURNED) {
            LOGGER.warn("Permissions Status: {} Message: {}", perm.getStatus(), perm.getStatusMessage());
            perm.displayAccessDenied(perm.getStatusMessage(), null);
          }
          return false;
        }

        access = check.hasAccess(db, perm);
      }

      if (access) {
        // Access also requires the product key check against the configured site address.
        access = AdminRule.checkProductKey(db, TemplateConstants.get("webSiteAddress"));
      }

      // if access then check that the product key matches
      if(access && req != null) {
        access = checkProductKey(req.getServerName());
      }

      if(!access) {
        // A denial shows the check's own message and registration link.
        perm.displayAccessDenied(check.getMessage(), check.getRegisterURL());
      }

    } catch (Exception ex) {
      // report the error to the client
      try {
        // Any exception here, not only PermissionException, is reported to the client instead of
        // being rethrown.
        WebRequest.sendError(req, res, ex);
      } catch (IOException io) {
        io.printStackTrace();
      }
    }

    return access;
  }

  /**
   * Check the product key which helps ensure that a development site doesn't end up accidentally
   * being released in production.
   *
   * <p>If the product key is set to "dev" then the only domains that will be allowed the check is
   * "localhost" and names ending with ".localhost".
   *
   * @param serverName  the server name to check (e.g. localhost)
   *
   * @return true if the product key server combination is ok.
   */
  private static boolean checkProductKey(String serverName) {

    // the setting name is assembled from parts
    final String part1 = "pr";
    final String part2 = "oductK";
    final String part3 = "ey";
    // part1 is appended to both sides of each comparison, so a null setting or server name becomes
    // "nullpr" and cannot throw. For example, server "a.localhost" gives "a.localhostpr", which
    // ends with ".localhostpr".
    final String keyName = new StringBuilder(part1).append(part2).append(part3).toString();
    final String keyValue = GlobalSettings.get(keyName);
    final String localHost = new StringBuilder("localhost").append(part1).toString();

    // This denies only when the setting is exactly "dev" and the server is neither localhost nor a
    // name under it. Any other setting passes.
    if((keyValue + part1).equals("dev" + part1) && !(serverName + part1).equals(localHost) && !(serverName + part1).endsWith("."+localHost)) {
      LOGGER.warn("{}: {}", keyName, serverName);
      return false;
    }

    return true;

  }

}
