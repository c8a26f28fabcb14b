package com.mirirel.customizable;

import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.commons.util.Base64;
import com.mirirel.commons.util.Strings;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.GroupURIForGroup;
import com.mirirel.db.Member;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.oauth.model.AccessToken;
import com.mirirel.oauth.model.AccessTokenManager;
import com.mirirel.oauth.util.HTTP;
import com.mirirel.permission.PermissionException;
import com.mirirel.rule.GroupRule;
import com.mirirel.rule.GroupURIData;
import com.mirirel.rule.GroupURIForGroupRule;
import com.mirirel.rule.GroupURIRule;
import com.mirirel.rule.MemberRule;
import com.mirirel.rule.SiteXTemplateLoader;
import com.mirirel.rule.URIRule;
import com.mirirel.security.LockedAccountException;
import com.mirirel.security.SecurityUtils;
import com.mirirel.web.UserDetails;
import com.mirirel.web.UserDetailsManager;
import com.mirirel.web.WebTransaction;
import com.mirirel.web.XTemplate;
import com.mirirel.web.XTemplateException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The logged in users permissions to a resource (URI).
 * The groups can be configured to be only accessible to logged in members.
 * 
 */
public class Permissions {

  /**
   * The statuses of a the permission set.
   */
  public enum Status {
    /**
     * UNDEFINED until loadPermissions runs. SUCCESS is set only as its last step. ERROR and OTHER
     * come from the session login and carry a statusMessage. RESPONSE_RETURNED means a login
     * redirect has already been written, so the caller must not write to the response.
     */
    UNDEFINED, SUCCESS, ERROR, OTHER, RESPONSE_RETURNED
  }

  // Fields
  // ------------------------------------------------------------------------------------
  protected Status status = Status.UNDEFINED;
  protected String statusMessage = null;
  protected String uriString = null;
  protected Boolean isFolder = null;
  protected Long uriId = null;
  protected Long guriId = null;
  protected Long xLinkId = null;
  protected Set<String> xLinkGroupNames = null;
  protected String groupName = null;
  protected boolean authenticate = false;
  protected Long memberid = null;
  protected UserDetails userDetails = null;
  protected String externalUserEmail = null;
  protected String externalUserFullName = null;
  protected String externalUserId = null;
  protected boolean adminSystem = false;
  protected boolean adminDatabase = false;
  protected boolean viewGroup = false;
  protected boolean editGroup = false;
  protected boolean archiveGroup = false;
  protected boolean deleteGroup = false;
  protected boolean configProject = false;
  protected boolean viewMembers = false;
  protected boolean viewURI = false;
  protected boolean editURI = false;
  protected boolean archiveURI = false;
  protected boolean deleteURI = false;
  protected boolean addXLinks = false;
  protected boolean addSiteXLinks = false;
  protected boolean addEditXLinks = false;
  protected boolean addReleaseXLinks = false;
  protected boolean setGroups = false;
  protected boolean editXLinks = false;
  protected boolean archiveXLinks = false;
  protected boolean deleteXLinks = false;
  protected boolean editAllXLinks = false;
  protected boolean approveAllXLinks = false;
  protected boolean archiveAllXLinks = false;
  protected boolean assignAllXLinks = false;
  protected boolean deleteAllXLinks = false;
  protected Collection<String> addGroups = new ArrayList<String>();
  protected Collection<String> displayGroups = new ArrayList<String>();
  protected HttpServletRequest req;
  protected HttpServletResponse res;

  /**
   * Adds the list of group URIs associated with the given group and URI to the cache.
   * This set of group URIs is usually the resource location of the PermanentURL, but could be a list
   * of links to the same resource.
   *
   * @param db the database
   * @param grp the group to which the URIs must be associated.
   * @param uri the URI to which the group URIs must be associated.
   *
   * @throws DatabaseException when an error occurs while querying the database.
   */
  private void cacheGroupURIs(Database db, Group grp, URI uri) throws DatabaseException {
    // Check we have all the params we expect
    if (grp == null || uri == null || this.req == null) return;

    // Check we have a session
    HttpSession session = this.req.getSession(false);
    if (session == null) return;

    // The cache lives in the session and holds one group/URI pair at a time. A different pair
    // replaces the whole entry.
    WebTransaction wtr = new WebTransaction(session, "Login", false);
    // See if we have these cached for the given site

    if (!grp.getName().equals(wtr.get("cachedGroupName")) || !uri.getId().equals(wtr.get("cachedURIId"))) {
      // We don't have cached GroupURIData objects for the given group and uri
      Collection<GroupURIData> gurids = new ArrayList<GroupURIData>();
      // An empty result still gets stored, marking the pair as cached with no group URIs.
      Collection<GroupURI> guris = DatabaseQuery.getGroupURIsByURIGroup(db, uri, grp);
      for (GroupURI guri : guris) {
        GroupURIData gurid = new GroupURIData();
        gurid.setScheme(guri.getScheme());
        gurid.setHostName(guri.getHost().getName());
        gurid.setPort(guri.getPort());
        gurid.setPath(guri.getPath());
        gurids.add(gurid);
      }
      // Set the attributes in the cache
      wtr.add("cachedGroupURIs", gurids);
      wtr.add("cachedGroupName", grp.getName());
      wtr.add("cachedURIId", uri.getId());
    }
  }

  /**
   * Displays a standard access denied message. If a registration URL is given, a note about
   * registering is appended to the message and the URL is offered as a "Register" link.
   *
   * @param message A text message to use instead of the default message.
   * @param url The registration URL (may be <code>null</code>).
   */
  public void displayAccessDenied(String message, String url) throws IOException, XTemplateException {
    // Content type and the 403 status are set before the writer is obtained and the body is
    // written.
    res.setContentType("text/html");
    res.setStatus(HttpServletResponse.SC_FORBIDDEN);
    PrintWriter out = res.getWriter();
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(this.req, this.res));
      tmpl.addObject("title", "Access denied");
      tmpl.addObject("status", "access-denied");
      // With a null message and a URL, this reads "You do not have permission to access this
      // resource. To register for access click on Register below."
      tmpl.addObject("message", (message != null ? message : "You do not have permission to access this resource.") + (url == null ? "" : " To register for access click on Register below."));
      tmpl.addObject("link", url);
      tmpl.addObject("linkLabel", "Register");
      String xsl_param = this.req.getParameter("xsl");
      // In the case of XML being requested just show the XML version
      if (xsl_param != null && xsl_param.indexOf("XML") != -1) {
        res.setContentType("text/xml; charset=utf-8");
        tmpl.resolve();
      } else {
        tmpl.resolve(Settings.messagePage);
      }
    } finally {
      // The writer is closed even when template resolution throws, so the response ends either
      // way.
      out.close();
    }
  }

  // This may have to be overwritten in child classes where the authentication is done differently.
  protected String[] getAutoLoginUsernamePassword() {
    // Starts as two nulls. It is returned unchanged when there is no request, when the header uses
    // another scheme such as Bearer, or when the Base64 is invalid.
    String[] credentials = new String[2];
    if (req != null) {
      String authorization = this.req.getHeader("Authorization");

      if (authorization != null) {
        // The scheme check is case-sensitive. Whenever any Authorization header is present, the
        // username and password parameters are ignored.
        if (authorization.startsWith("Basic")) {
          final String base64 = authorization.substring("Basic".length()).trim();
          try {
            String pair = Base64.decode(base64, StandardCharsets.UTF_8);
            // A limit of 2 keeps colons inside the password, e.g. "alice:pa:ss" gives ["alice",
            // "pa:ss"].
            String[] parts = pair.split(":", 2);
            if (parts.length == 2) credentials = parts;
          } catch (IllegalArgumentException ex) {
            // Invalid header
          }
        }
      } else {
        // Either parameter may be null. The caller only checks the password when both are present.
        credentials = new String[]{this.req.getParameter("username"), this.req.getParameter("password")};
      }
    }

    return credentials;
  }

  /**
   * This function can be overwritten to alter the behaviour of the PermissionSet. For example, the
   * PermissionSet can be used to log in every request where a certain parameter can identify the
   * user.
   *
   * @return the username of the user who should be logged in automatically (without password).
   */
  protected String getAutoLoginUsername() {
    // Null disables direct login. loadUserDetailsFromSession then falls back to credentials or the
    // remember-me cookie.
    return null;
  }

  /**
   * Returns a list of group names that the logged in user can add links to.
   *
   * @return A list of group names.
   */
  public Collection<String> getAddGroups()
  {
    return addGroups;
  }

  /**
   * Returns the user's email for an external user.
   * @return The external user's email.
   */
  public String getExternalUserEmail() {
    return externalUserEmail;
  }

  /**
   * Returns the user's full name for an external user.
   * @return The external user's full name.
   */
  public String getExternalUserFullName() {
    return externalUserFullName;
  }

  /**
   * Returns the user's id for an external user.
   * @return The external user's id.
   */
  public String getExternalUserId() {
    return externalUserId;
  }

  /**
   * Returns a list of the group names which could be displayed.
   *
   * @return A list of group names.
   */
  public Collection<String> getDisplayGroups() {
    return displayGroups;
  }

  /**
   * Returns the status of the permissions (only when loading from the database should be SUCCESS).
   *
   * @return A Status value.
   */
  public Status getStatus() {
    return status;
  }

  /**
   * Returns additional status message when the status is not SUCCESS.
   *
   * @return The status message.
   */
  public String getStatusMessage() {
    return statusMessage;
  }

  /**
   * Returns the id of the logged in member (if a permission set for a member).
   *
   * @return The id of the logged in member, or <code>null</code> if no member is logged in.
   */
  public Long getMemberId() {
    return memberid;
  }

  /**
   * Returns the username of the logged in member, which the login sets on the request.
   *
   * @return The username of the logged in member, or <code>null</code> if no member is logged in.
   */
  public String getUsername() {
    return (String)this.req.getAttribute("ps-username");
  }

  /**
   * Indicates if a member is logged in.
   *
   * @return <code>true</code> if a member is logged in; <code>false</code> otherwise.
   */
  public boolean isLoggedIn() {
    if (this.memberid != null) return true;
    return false;
  }

  /**
   * Sets the logged in member id (if any).
   *
   * @param id The id of the logged in member.
   */
  public void setMemberId(Long id) {
    this.memberid = id;
  }

  /**
   * Returns the user details if the logged in member belongs to groups.
   *
   * @return The user details.
   */
  public UserDetails getUserDetails() {
    return this.userDetails;
  }

  /**
   * Sets the user details (typically when the user's permissions do not come from the database anymore).
   *
   * @param user_details The user details of the logged in member.
   */
  public void setUserDetails(UserDetails user_details) {
    this.userDetails = user_details;
  }

  /**
   * True if user is an administrator for the system.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getAdminSystem() {
    return this.adminSystem;
  }

  /**
   * True if user has administrator permission for the databases (must also have admin access).
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getAdminDatabase() {
    return this.adminDatabase;
  }

  /**
   * True if the user has permission to view group information.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getViewGroup() {
    return this.viewGroup;
  }

  /**
   * True if the user has permission to edit group information in the administration interface
   * (includes reposition URIs, upload atom-feeds).
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getEditGroup() {
    return this.editGroup;
  }

  /**
   * True if the user has permission to archive the group (includes un-archive).
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getArchiveGroup() {
    return this.archiveGroup;
  }

  /**
   * True if the user has permission to delete the group. This usually comes with setting the group
   * as archived.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getDeleteGroup() {
    return this.deleteGroup;
  }

  /**
   * True if the user has permission to configure a project. This is only while using projects and
   * is usually associated with the permission to edit the group.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getConfigProject() {
    return this.configProject;
  }

  /**
   * True if the user has permission to view members.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getViewMembers() {
    return this.viewMembers;
  }

  /**
   * True if user has the permission to view the resource identified by a URI.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getViewURI() {
    return this.viewURI;
  }

  /**
   * True if user can edit the properties of the URI.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getEditURI() {
    return this.editURI;
  }

  /**
   * True if user can archive the URI.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getArchiveURI() {
    return this.archiveURI;
  }

  public Boolean getDeleteURI() {
    return this.deleteURI;
  }

  /**
   * True if user can add links to the URI. If they are not a super user then try redirecting to
   * setup the group URI with their group - works if they are a member of the group for the page (if
   * the page is not a file).
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getAddXLinks() {
    return this.addXLinks;
  }

  /**
   * True if user can add links to the URI which are released immediately.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getAddSiteXLinks() {
    return this.addSiteXLinks;
  }

  /**
   * True if user can add links to the URI which are released immediately or which can be edited.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getAddEditXLinks() {
    return this.addEditXLinks;
  }

  /**
   * True if user can add links to the URI which are released immediately, edited or saved.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getAddReleaseXLinks() {
    return this.addReleaseXLinks;
  }

  /**
   * True is the user can set which groups and members can view which links on a page by selecting
   * the relevant group/members when adding/editing a link.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getSetGroups() {
    return this.setGroups;
  }

  /**
   * True if user can edit links.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getEditXLinks() {
    return this.editXLinks;
  }

  /**
   * True if the user can archive links.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getArchiveXLinks() {
    return this.archiveXLinks;
  }

  /**
   * True if the user can delete links.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getDeleteXLinks() {
    return this.deleteXLinks;
  }

  /**
   * True if the user can edit all links - no matter who the link belongs to.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getEditAllXLinks() {
    return this.editAllXLinks;
  }

  /**
   * True if the user can approve other member's comments. Approve means changing a hidden comment to
   * visible.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getApproveAllXLinks() {
    return this.approveAllXLinks;
  }

  /**
   * True if the user can archive all links.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getArchiveAllXLinks() {
    return this.archiveAllXLinks;
  }

  /**
   * True if the user can assign other member's comments to a member or group of members.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getAssignAllXLinks() {
    return this.assignAllXLinks;
  }

  /**
   * True if the user can delete all links.
   *
   * @return <code>true</code> if has permission;<code>false</code> otherwise.
   */
  public Boolean getDeleteAllXLinks() {
    return this.deleteAllXLinks;
  }

  /**
   * Sets the permissions of the user based on the URI and groups passed.
   *
   * @param db The database with the groups in it.
   *
   * @throws PermissionException
   */
  public void loadPermissions(Database db) throws PermissionException {
    // Without a request, the user details must be set beforehand, because the session loader then
    // uses them as they are.
    if (this.req == null && this.userDetails == null) {
      throw new PermissionException(new IllegalStateException("HTTP Request or User Details must be set."));
    }

    try
    {

      // A valid bearer token takes precedence, and the session is then not consulted at all. The
      // session loader returns false only after setting an ERROR or OTHER status.
      if (loadUserDetailsFromOAuth(db)) {
        // All is good
      } else if (loadUserDetailsFromSession(db)) {
        // All is good
      } else {
        // No permissions are computed, and the status left by the session loader is kept.
        return;
      }
    // #######################################################################################
    // Check the permissions
    // ------------------------------------------------------------------------------------###

      boolean admin = false;
      boolean manager = false;
      boolean contributor = false;
      boolean approver = false;
      boolean not_users_personal_group = false;
      Group uri_default_group = null;

      // Check we have a member logged in
      if (this.memberid == null && this.authenticate && this.req != null && this.res != null) {
        // The user is not logged in redirect to a login page
        // ----------------------------------------------------- !!! Redirect to login and return
        SecurityUtils.resource(this.req, this.res);
        this.status = Status.RESPONSE_RETURNED;
        return;
      }

      // Set the default permission for a logged in member
      if (this.memberid != null) {
        // Whenever memberid is set, userDetails must be set too. Many calls below read its flags.
        admin = MemberRule.isAdministrator(this.userDetails.flags());
      }

      Collection<Group> grpc = new ArrayList<Group>();
      Collection<GroupURIForGroup> gurifgs = new ArrayList<GroupURIForGroup>();
      boolean editurls = false;

      // Replaced rather than cleared, so repeated loads do not accumulate names.
      this.displayGroups = new ArrayList<String>();

      // Get details from the group name
      // ------------------------------------------------------------------------------------
      if (this.groupName != null) {
        Group grp = DatabaseQuery.getGroupByName(db, this.groupName);
        if (grp != null) {
          not_users_personal_group = isNotUsersPersonalGroup(db, this.groupName);

          // The group flag 'p' grants viewGroup whatever the membership.
          this.viewGroup = (grp.getFlags() != null && grp.getFlags().indexOf('p') != -1);

          if (this.memberid != null) {
            String flags = this.userDetails.getFlags(this.groupName);
            // Any flags for the group, even an empty string, count as membership. The member flag
            // 'g' hides the member list.
            this.viewURI = (flags != null);
            this.viewMembers = (flags != null && flags.indexOf('g') == -1);
            if (!this.viewGroup) this.viewGroup = (flags != null);
            manager = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "e");
            contributor = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "c");
            approver = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "a");
          }

          grpc.add(grp);

          if (manager) {
            this.editGroup = true;
            this.archiveGroup = true;
          }

          // True only when the named group survives removal of the groups the member does not
          // belong to.
          this.addXLinks = !MemberRule.removeNonMemberGroups(grpc, this.userDetails.flags()).isEmpty();

          Group template_proj = GroupRule.getTemplateProject(db, grp);
          // Configuring a project needs a template project flagged 'f' and the member flag 'e' on
          // that template project.
          if (template_proj != null && template_proj.getFlags() != null && template_proj.getFlags().indexOf('f') != -1) {
            if (MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), template_proj.getName(), "e")) {
              this.configProject = true;
            }
          }

          // Might need to allow access to global based on the URL being editable
          editurls = (contributor && grp.getFlags() != null && grp.getFlags().indexOf('u') != -1);

        } else {
          // An unknown group name is an error, not a silent denial.
          throw new PermissionException("Group not found: " + groupName);
        }
      }

      // Get details from URI info
      // ------------------------------------------------------------------------------------
      // Overwrite any values set by the group name
      boolean external = false;
      // Precedence of the inputs: uriId, then guriId, then uriString. The string is only parsed
      // when neither id is set.
      if (this.uriId == null && this.guriId == null) {
        if (this.uriString != null) {
          URL url = null;
          try {
            url = new URL(this.uriString);
          } catch (MalformedURLException ex) {
            throw new PermissionException("Not a valid URL: " + this.uriString, ex);
          }
          // A null folder flag counts as not a folder.
          boolean is_folder = isFolder == null ? false : isFolder.booleanValue();
          gurifgs = GroupURIForGroupRule.getGroupURIForGroupsForURL(db, url, is_folder);
          grpc = GroupRule.getGroupsFromGroupURIForGroups(gurifgs);

          // these can be set to false if the group name is set and not set to the group name
          this.viewURI = GroupRule.getGroupNames(grpc).contains("public");

          boolean uri_editor = false, uri_contributor = false, uri_approver = false;
          if (memberid != null) {
            Iterator<Group> grpi = grpc.iterator();
            while (grpi.hasNext()) {
              Group uri_group = grpi.next();
              String group_name = uri_group.getName();
              // A role granted by any one of the URI's groups is enough, and once true it stays
              // true.
              if (!uri_editor) uri_editor = MemberRule.isContributorForGroupNameFlag(userDetails.flags(), group_name, "e");
              if (!uri_contributor) uri_contributor = MemberRule.isContributorForGroupNameFlag(userDetails.flags(), group_name, "c");
              if (!uri_approver) uri_approver = MemberRule.isContributorForGroupNameFlag(userDetails.flags(), group_name, "a");
            }
          }

          // With a group name, a role from the group survives only if the URI also grants it; it
          // can drop but never rise. E.g. manager true and uri_editor false gives false, while
          // manager false stays false. Without a group name, the URI role applies directly.
          if (groupName == null || manager) manager = uri_editor;
          if (groupName == null || contributor) contributor = uri_contributor;
          if (groupName == null || approver) approver = uri_approver;

          // External URLs get link editing and archiving before the role checks. The archived
          // check below can still remove them.
          if (URIRule.isExternal(url, db)) {
            external = true;
            this.editXLinks = true;
            this.archiveXLinks = true;
            this.editAllXLinks = true;
            this.archiveAllXLinks = true;
          }
        }
      } else {
        GroupURI guri = null;
        URI uri;
        if (this.uriId != null) {
          // If a URI ID is set then overide any other settings
          uri = DatabaseQuery.getURIById(db, this.uriId);
        } else {
          // An unknown group URI id throws, and is wrapped into a PermissionException below. An
          // unknown uriId just leaves uri null and grants nothing here.
          guri = DatabaseQuery.getGroupURIById(db, this.guriId);
          if (guri == null) {
            throw new DatabaseException("Group URI not found: " + this.guriId);
          }
          // Get the URI for that group URI
          uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(),
              guri.getPort(), GroupURIRule.truncatePath(guri.getPath()));
        }
        if (uri != null) {
          gurifgs = DatabaseQuery.getGroupURIForGroupsByURI(db, uri);
          grpc = GroupRule.getGroupsFromGroupURIForGroups(gurifgs);

          // these can be set to false if the group name is set and not set to the group name
          this.viewURI = GroupRule.getGroupNames(grpc).contains("public");
          // Public URIs have their public group URIs cached in the session.
          if (this.viewURI) {
            // Save the group URIs
            Group public_grp = DatabaseQuery.getGroupByName(db, "public");
            cacheGroupURIs(db, public_grp, uri);
          }

          if (this.memberid != null) {

            // Whatever is already true can stay true, but also need to check if the user belongs to
            // a group for this guri which matches what is being manipulated (if any).
            if (groupName == null || contributor) contributor = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(), "c");
            if (groupName == null || approver) approver = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(), "a");
            if (groupName == null || manager) manager = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(), "e");

          }

          // A URI counts as external only when reached through uriId, never through a group URI
          // id.
          if (guri == null && URIRule.isExternal(uri)) {
            external = true;
            this.editXLinks = true;
            this.archiveXLinks = true;
            this.editAllXLinks = true;
            this.archiveAllXLinks = true;
          }
        }
      }

      // When only a group name is given, gurifgs stays empty and there is no default group.
      uri_default_group = GroupURIForGroupRule.getDefaultGroupForGroupURIs(gurifgs);

      if (uri_default_group != null) {
        not_users_personal_group = isNotUsersPersonalGroup(db, uri_default_group.getName());
      }

      // Settings are matched as substrings, so the separator between tokens does not matter. E.g.
      // a managerEnable value of "delete-documents,delete-comments" enables both.
      boolean site_xlinks = "true".equals(TemplateConstants.get("linkSeeds"));
      String contributor_disable = TemplateConstants.get("contributorDisable", "");
      String manager_disable = TemplateConstants.get("managerDisable", "");
      String manager_enable = TemplateConstants.get("managerEnable", "");
      String reviewer_enable = TemplateConstants.get("reviewerEnable", "");

      // Admin user will always have access to all groups
      // ------------------------------------------------------------------------------------
      if (admin) {
        setAdminPermissions();
      } else if (manager) {
        this.addSiteXLinks = site_xlinks;
        this.editURI = true;
        this.archiveURI = true;
        this.deleteURI = (manager_enable.indexOf("delete-documents") != -1);
        this.setGroups = true;
        // A manager's own links follow contributorDisable, and other members' links follow
        // managerDisable.
        this.editXLinks = contributor_disable.indexOf("edit-comments") == -1;
        this.archiveXLinks = contributor_disable.indexOf("archive-comments") == -1;
        this.deleteXLinks = (manager_enable.indexOf("delete-comments") != -1);
        this.editAllXLinks = (manager_disable.indexOf("edit-comments") == -1);
        this.archiveAllXLinks = (manager_disable.indexOf("archive-comments") == -1);
        this.deleteAllXLinks = (manager_enable.indexOf("delete-comments") != -1);
        this.assignAllXLinks = true;
        if (approver) this.approveAllXLinks = true;
      } else if (contributor) {
        this.addSiteXLinks = site_xlinks;
        this.setGroups = true;
        this.editURI = contributor_disable.indexOf("manage-documents") == -1;
        this.archiveURI = this.editURI;
        this.editXLinks = contributor_disable.indexOf("edit-comments") == -1;
        this.archiveXLinks = contributor_disable.indexOf("archive-comments") == -1;
        this.assignAllXLinks = contributor_disable.indexOf("assign-all-comments") == -1;
      }

      // #######################################################################################
      // Check if the project is archived - if so use these permissions
      // ------------------------------------------------------------------------------------###
      // If the project that this guri belongs to is archived then we can only view it
      boolean archived = false;
      // A group flagged 'd' marks the set as archived. The first non-public group without 'd'
      // clears that and stops. Public groups without 'd' leave the value as it is. E.g. [public,
      // projA(d)] is archived, while [projA(d), projB] is not.
      Iterator<Group> grpi = grpc.iterator();
      while (grpi.hasNext()) {
        Group grp = grpi.next();
        if (grp.getFlags() != null && grp.getFlags().indexOf('d') != -1) {
          archived = true;
          continue;
        }
        if (!GroupRule.isPublicGroup(grp.getName())) {
          archived = false;
          break;
        }
      }
      // Archived content keeps its view and document rights, but loses the link rights listed
      // here.
      if (archived) {
        this.addXLinks = false;
        this.addSiteXLinks = false;
        this.addEditXLinks = false;
        this.addReleaseXLinks = false;
        this.editXLinks = false;
        this.archiveXLinks = false;
        this.deleteXLinks = false;
        this.editAllXLinks = false;
        this.approveAllXLinks = false;
        this.assignAllXLinks = false;
        this.archiveAllXLinks = false;
      }

      // ------------------------------------------------------------------------------------
      // If the URI was not found then set all the permissions to false
      if ((this.uriId != null || this.guriId != null || this.uriString != null) && grpc.isEmpty()) {
        this.editURI = false;
        this.archiveURI = false;
        if (!external || groupName == null) this.deleteURI = false;
        if (!external) this.viewURI = false;
      }

      // If the URI is not associated with a group but only a private group then the user
      // can view the URI as long as they are in the that group
      // ------------------------------------------------------------------------------------
      if (!this.viewURI) {
        grpi = grpc.iterator();
        while (grpi.hasNext()) {
          Group grp = grpi.next();
          if (this.userDetails.getFlags(grp.getName()) != null || (grp.getFlags() != null && grp.getFlags().contains("p"))) {
            this.viewURI = true;
            // Set the cached guris
            if (this.uriId != null) {
              // The group URIs are cached only when the URI was given by id.
              cacheGroupURIs(db, grp, DatabaseQuery.getURIById(db, this.uriId));
            }
            break;
          }
        }
      }

      // If the group is given then all permissions are based on the members permissions for that group
      if (this.groupName != null) {
        // For external URIs under a group, view needs viewGroup and, for a uriId, a link between
        // the URI and that group. Edit can also come from editurls.
        if (external) { // Do something differently for External URIs
          this.viewURI = this.viewGroup
                  && (this.uriId == null || DatabaseQuery.getGroupForURI(db, this.groupName, this.uriId) != null);
                  this.editURI = this.viewURI && (this.editURI || editurls);
                  this.deleteURI = this.deleteURI && this.editURI;
        } else {
          // If no URI was given, grpc holds only the named group, so this reduces to viewGroup.
          this.viewURI = this.viewGroup && GroupRule.getGroupNames(grpc).contains(this.groupName);
        }
      }

      // ------------------------------------------------------------------------------------
      // Remove any groups which the member should not be able to see
      grpc = MemberRule.removeNonMemberGroups(grpc, this.userDetails.flags());

      // ------------------------------------------------------------------------------------
      // Now add a list of groups that can be displayed if anything has changed
      MemberRule.addMemberGroupNames(this.displayGroups, this.userDetails.flags());

      this.addGroups = GroupRule.getGroupNames(grpc);

      // This is dependant on the "addMemberGroupNames()" method being before this and only returnning
      // groups the member is in when not admin
      // ------------------------------------------------------------------------------------
      if (!external) this.addXLinks = (this.groupName == null || this.addXLinks) && !this.addGroups.isEmpty() && !archived;

      // ------------------------------------------------------------------------------------
      // The URI default group determines the group that an XLink actually belongs to
      if (!this.addGroups.isEmpty() && !archived) {
        // Check if the member is a contributor for the default URI
        if (uri_default_group != null) {
          // Need to check if they are a contributor for that group or the given group
          this.addEditXLinks = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), uri_default_group.getName(), "c")
                  && (this.groupName == null || this.groupName.equals(uri_default_group.getName()));
          // Falls back to contributor rights on an editable group URI when the default group does
          // not grant them.
          if (!this.addEditXLinks) this.addEditXLinks  = MemberRule.isContributorForEditableGroupURI(db, this.userDetails.flags(), gurifgs, "c", this.groupName);
          this.editURI = this.addEditXLinks;
          // When contributors have "manage-documents" disabled, document editing instead needs the
          // 'e' flag on an editable group URI.
          if (this.editURI && contributor_disable.indexOf("manage-documents") != -1) this.editURI  = MemberRule.isContributorForEditableGroupURI(db, this.userDetails.flags(), gurifgs, "e", this.groupName);
          this.archiveURI = this.editURI;
          this.addReleaseXLinks = this.addEditXLinks ||
                  (reviewer_enable.indexOf("save-release") != -1 &&
                  MemberRule.isReviewerForGroupName(this.userDetails.flags(), uri_default_group.getName()));
        } else {
          // Check the given group if one is given as this is better than No group being set
          // Note: if the add permissions should only be given if the user is a contributor for the
          // group but this is not needed only if the group has no members yet the group has a
          // private page - ie only useful during setup.
          if (this.groupName != null) {
            // This needs to be given to ensure that the user can add to the current group
            if (!this.addGroups.contains(this.groupName)) {
              this.editURI = false;
              this.archiveURI = false;
              this.deleteURI = false;
              this.addEditXLinks = false;
            } else {
              this.addEditXLinks = this.setGroups;
            }
            this.addReleaseXLinks = this.addEditXLinks ||
                    (reviewer_enable.indexOf("save-release") != -1 &&
                    MemberRule.isReviewerForGroupName(this.userDetails.flags(), this.groupName));
          } else {
            // Without a default group or a group name, adding editable or released links follows
            // setGroups.
            this.addEditXLinks = this.setGroups;
            this.addReleaseXLinks = this.setGroups;
            if (reviewer_enable.indexOf("save-release") != -1) {
              // Check if they are a reviewer for any of the groups
              grpi = grpc.iterator();
              while (grpi.hasNext()) {
                Group grp = grpi.next();
                if (MemberRule.isReviewerForGroupName(this.userDetails.flags(), grp.getName())) {
                  this.addReleaseXLinks = true;
                  break;
                }
              }
            }
          }
        }
      }

      // Not at the group level if a contributor/reviewer then can assign all comments (can only archive non-assigned as rest are non-visible)
      if (!admin && !manager && ! contributor) {
        this.assignAllXLinks = (this.addXLinks && reviewer_enable.indexOf("assign-all-comments") != -1);
      }

      // ------------------------------------------------------------------------------------
      // If an XLink ID has been set then check that the URI is linked to the for that link
      // If the member is a contributor for a group the link is being assigned to then they
      // are allowed to edit the link.
      if (this.xLinkGroupNames != null) {
        // If a link ID is set then it is not the XLink to that group that is important but ensure that the belongs to the group for that XLink
        manager = contributor = approver = false;
        if (this.memberid != null) {
          Iterator<String> namei = this.xLinkGroupNames.iterator();
          while (namei.hasNext()) {
            String group_name = namei.next();
            if (!manager) manager = MemberRule.isContributorForGroupNameFlag(userDetails.flags(), group_name, "e");
            if (!contributor) contributor = MemberRule.isContributorForGroupNameFlag(userDetails.flags(), group_name, "c");
            if (!approver) approver = MemberRule.isContributorForGroupNameFlag(userDetails.flags(), group_name, "a");
          }
        }

        // Check for edit permission
        if (!contributor && !admin && !manager) {
          this.setGroups = false;
          this.editXLinks = false;
          this.archiveXLinks = false;
          this.deleteXLinks = false;
          this.editAllXLinks = false;
          this.archiveAllXLinks = false;
          this.deleteAllXLinks = false;
          this.approveAllXLinks = false;
        } else if (!admin && !manager) {
          // Member cannot edit other users links
          this.editAllXLinks = false;
          this.archiveAllXLinks = false;
          this.deleteAllXLinks = false;
          this.approveAllXLinks = false;
        } else if (!admin && !approver) {
          this.approveAllXLinks = false;
        }
      }

      // ====================================================================================###
      // The SuperUser does not have any default rights to access an members personal group
      // unless in the admin-enabled setting. If all permissions are now false and the user can add
      // links then allow the user to still add links back to the correct group - as the link is
      // being added by the logged in user not the personal group user.
      // ------------------------------------------------------------------------------------###
      String admin_enable = TemplateConstants.get("adminEnable", "");

      // A personal group named "member-<id>" belonging to another member drops every right except
      // adding links. Admins keep access only with "access-personal" in adminEnable.
      if (not_users_personal_group && (!admin || admin_enable.indexOf("access-personal") == -1)) {
        // Can the user access the group?
        boolean add_xlinks = this.addXLinks;
        // addXLinks is saved and restored around the reset, so the link can still be added to the
        // right group.
        this.resetPermissions();
        this.addXLinks = add_xlinks;
        if (admin) {
          // Do not over write add-xlinks other wise the Admin may not be able to release the link
          this.adminSystem = true;
          this.editGroup = true;
          this.viewMembers = true;
        }
      }

    } catch (DatabaseException ex) {
      throw new PermissionException(ex);
    } catch (IOException ex) {
      throw new PermissionException(ex);
    } catch (ServletException ex) {
      throw new PermissionException(ex);
    }

    // Custom permissions run only after all built-in checks succeed, and never after an early
    // return. Any failure is wrapped.
    try {
      // Set the custom group/member/uri permissions
      setCustomPermissions(db);
    } catch (Exception ex) {
      throw new PermissionException("Failed to set the custom permissions", ex);
    }

    // ==================================================================================###
    // Reaching this points means that everything worked well.
    // ----------------------------------------------------------------------------------###
    this.status = Status.SUCCESS;
  }

  /**
   * Load user details from the OAuth Authorization header header.
   * Returns true if loaded, false if it has not been or the user details was initialised.
   * @throws QueryFailedException
   */
  private boolean loadUserDetailsFromOAuth(Database db) throws QueryFailedException {
    if (this.req == null) return false;
    // Check if there's an authorization header
    String header = this.req.getHeader("Authorization");
    // Only a non-empty header with the Bearer scheme is handled here. Anything else falls back to
    // the session.
    if (Strings.isEmpty(header))  return false;
    String method = HTTP.getAuthScheme(header);
    if (!"Bearer".equals(method)) return false;

    // Return the access token from the header
    String code = HTTP.getBearerToken(header);
    if (Strings.isEmpty(code)) return false;
    AccessTokenManager manager = AccessTokenManager.singleton();
    AccessToken token = manager.get(code);
    // An unknown or expired token, or an inactive member, returns false, so the session login is
    // tried next.
    if (token != null && !token.hasExpired()) {
      Long memid = token.getMemberId(); 
      Member mem = DatabaseQuery.getMemberById(db, memid);
      if(!MemberRule.isMemberActivated(mem)) return false;
      // Push back to session login for reference in filters etc
      HttpSession session = this.req.getSession(false);
      // An existing session login is invalidated, so the token's member is never mixed with
      // another member logged in through the session.
      if (session != null && SecurityUtils.getSessionMemberId(session) != null) {
        // Invalid the session!
        session.invalidate();
      }
      // Load user details
      this.memberid = memid;
      UserDetailsManager user_manager = new UserDetailsManager();
      this.userDetails = user_manager.get(db, memid, false);
      // Set the logged in details as attributes available in XSP pages
      this.req.setAttribute("ps-memberid", memid);
      this.req.setAttribute("ps-username", mem.getUsername());
      // Done
      return true;
    }
    return false;
  }

  /**
   * Load user details from session.
   * Returns true if the loading can carry on, false otherwise.
   */
  private boolean loadUserDetailsFromSession(Database db) throws DatabaseException {
    // Local variable
    HttpSession session;

    // Check we have everything
    if (this.req == null) return true;

    // A session is created if needed, so the member id can be read from it below.
    session = this.req.getSession(true);

    // Check if logged in already - if not login
    if (SecurityUtils.getSessionMemberId(session) == null || "true".equals(this.req.getParameter("newLogin"))) {

      // If the user name to login is set then login directly
      // ------------------------------------------------------------------------------------------###
      String auto_username = getAutoLoginUsername();
      if (auto_username != null) {
        Member auto_mem = DatabaseQuery.getMemberByUsername(db, auto_username);
        if (auto_mem == null) {
          this.status = Status.ERROR;
          this.statusMessage = "Username not found";
          // An unknown automatic username stops loading with ERROR. An inactive one continues as
          // anonymous.
          return false;
        }

        // ------------------------------------------------------------------------------------------###
        // If the member has been activated then allow the login
        if (MemberRule.isMemberActivated(auto_mem)) {
          SecurityUtils.login(db, auto_mem.getUsername(), this.req);
          session = this.req.getSession();
        }
      } else {
        // ------------------------------------------------------------------------------------------###
        // Check if there's a user on the request
        String[] cred = getAutoLoginUsernamePassword();
        // The remember-me cookie is only tried when no credentials were supplied and a response is
        // available to update cookies.
        if (cred[0] == null && cred[1] == null && this.res != null) {
          Member member = SecurityUtils.checkRememberMeCookie(db, this.req, res);
          // if a remember me cookie was used for authentication, we need to login and update the session
          if (member != null) {
            SecurityUtils.login(db, member.getUsername(), this.req);
            session = this.req.getSession();
          }
        } else {
          // Check if everything was supplied
          if (cred[0] != null && cred[1] != null) {
            // Check the credentials
            boolean valid;
            try {
              valid = SecurityUtils.checkPassword(db, cred, this.req.getRemoteAddr());
            } catch (LockedAccountException ex) {
              // A locked account stops loading with status OTHER and a message naming the account.
              this.status = Status.OTHER;
              this.statusMessage = "Account " + ex.getLockedUsername() +
                      " is locked has been locked due to incorrect logins, please try again later.";
              return false;
            }
            // ------------------------------------------------------------------------------------------###
            if (valid) {
              // If the member has not been activated they cannot log in
              Member member = DatabaseQuery.getMemberByUsername(db, cred[0]);
              if (MemberRule.isMemberActivated(member)) {
                SecurityUtils.login(db, cred[0], this.req);
                session = this.req.getSession();
              }
            }
          }
        }
      }
    }
    // Read back from the session after any login, so null means anonymous. Loading still
    // continues, and anonymous permissions are computed.
    this.memberid = SecurityUtils.getSessionMemberId(session);
    this.userDetails = SecurityUtils.getUserDetails(db, session);

    // Set the logged in details as attributes available in XSP pages
    this.req.setAttribute("ps-memberid", this.memberid);
    this.req.setAttribute("ps-username", session.getAttribute("ps-username"));
    return true;
  }

  /**
   * Determines whether a given group name is not the user's personal group.
   *
   * @param db the database
   * @param group the group to check
   * @return <code>true</code> if given group is not user's personal group;<code>false</code>
   * otherwise.
   *
   * @throws QueryFailedException
   */
  private boolean isNotUsersPersonalGroup(Database db, String group) throws QueryFailedException {
    boolean result = false;
    // Check if we are working with a personal group
    if (group.startsWith("member-")) {
      result = true;
      try {
        String[] gnames = Strings.split(group, '-');
        Long personalid = Long.valueOf(gnames[1]);
        Member mem = null;
        if (this.memberid != null) {
          mem = DatabaseQuery.getMemberById(db, this.memberid);
        }
        if (mem != null && mem.getId().equals(personalid)) result = false;
      } catch (NumberFormatException ex) {
        //ignore
      }
    }
    return result;
  }

  /**
   * Sub-classes can override this method if they wish to put additional permissions
   * (group/member/uri).
   *
   * @param db The database from which the permissions will be determined.
   */
  protected void setCustomPermissions(Database db) throws Exception {
    // Called last by loadPermissions. Anything thrown is wrapped into a PermissionException.
    return;
  }

  /**
   * Sets permission for admin users which is based om a settings file.
   */
  protected void setAdminPermissions() {
    // The same "adminEnable" tokens also control personal group access in loadPermissions.
    String admin_enable = TemplateConstants.get("adminEnable", "");

    this.adminSystem = true;
    this.adminDatabase = admin_enable.indexOf("admin-database") != -1; ;
    this.viewGroup = true;
    this.editGroup = true;
    this.archiveGroup = true;
    this.deleteGroup = true;
    this.configProject = true;
    this.viewMembers = true;
    this.viewURI = true;
    this.editURI = true;
    this.archiveURI = true;
    this.deleteURI =  admin_enable.indexOf("delete-documents") != -1;
    this.addXLinks = true;
    this.addSiteXLinks = "true".equals(TemplateConstants.get("linkSeeds"));
    this.addEditXLinks = true;
    this.addReleaseXLinks = true;
    this.setGroups = true;
    this.editXLinks = true;
    this.archiveXLinks = true;
    this.deleteXLinks =  admin_enable.indexOf("delete-comments") != -1;
    this.editAllXLinks = true;
    this.approveAllXLinks = true;
    this.assignAllXLinks = true;
    this.archiveAllXLinks = true;
    this.deleteAllXLinks =  admin_enable.indexOf("delete-comments") != -1;
  }

  /**
   * Resets all the permissions back to default (before they are checked against a groups and URI).
   */
  public final void reset() {
    // This keeps the request, response, member id, user details, authenticate flag, group URI id
    // and folder flag.
    this.status = Status.UNDEFINED;
    this.statusMessage = null;
    this.uriString = null;
    this.uriId = null;
    this.xLinkId = null;
    this.xLinkGroupNames = null;
    this.groupName = null;
    this.externalUserEmail = null;
    this.externalUserFullName = null;
    this.externalUserId = null;
    this.addGroups = new ArrayList<String>();
    this.displayGroups = new ArrayList<String>();
    resetPermissions();
  }

  /**
   * Resets only the actual permissions to default (leaves other values set).
   */
  public final void resetPermissions() {
    // Only the permission flags are cleared. Status, inputs and the group name lists are left as
    // they are.
    this.adminSystem = false;
    this.adminDatabase = false;
    this.viewGroup = false;
    this.editGroup = false;
    this.configProject = false;
    this.archiveGroup = false;
    this.deleteGroup = false;
    this.viewMembers = false;
    this.viewURI = false;
    this.editURI = false;
    this.archiveURI = false;
    this.deleteURI = false;
    this.addXLinks = false;
    this.addSiteXLinks = false;
    this.addEditXLinks = false;
    this.addReleaseXLinks = false;
    this.setGroups = false;
    this.editXLinks = false;
    this.archiveXLinks = false;
    this.deleteXLinks = false;
    this.editAllXLinks = false;
    this.approveAllXLinks = false;
    this.archiveAllXLinks = false;
    this.assignAllXLinks = false;
    this.deleteAllXLinks = false;
  }

  /**
   * Returns <code>true</code> is the user should be authenticated before being allowed permission
   * to view the resource.
   *
   * @return <code>true</code> to authenticate before access is allowed;<code>false</code> otherwise.
   */
  public boolean getAuthenticate() {
    return this.authenticate;
  }

  /**
   * Indicates if this resource should be authenticated (<code>true</code>) before having access
   * or not (<code>false</code>).
   *
   * @param auth <code>true</code> to authenticate before access is allowed.
   */
  public void setAuthenticate(boolean auth) {
    this.authenticate = auth;
  }

  /**
   * Get the HttpServletRequest.
   *
   * @return HttpServletRequest The request associated with this permission set.
   */
  public HttpServletRequest getRequest() {
    return this.req;
  }

  /**
   * Gets the URI ID of the resource being accessed
   *
   * @return The URI ID of the resource being accessed.
   */
  public Long getUriId() {
    return this.uriId;
  }

  /**
   * Gets the group URI ID of the resource being accessed.
   *
   * @return The group URI ID of the resource being accessed.
   */
  public Long getGroupUriId() {
    return this.guriId;
  }

  /**
   * Gets the URI string of the resource being accessed.
   *
   * @return The URI string of the resource being accessed.
   */
  public String getUriString() {
    return this.uriString;
  }

  /**
   * Indicates whether the URI string refers to a folder.
   *
   * @return <code>true</code> for a folder, or <code>null</code> if not set.
   */
  public Boolean getIsFolder() {
    return this.isFolder;
  }

  /**
   * Gets the crossling ID of the link being managed.
   *
   * @return The crossling ID of the link being managed.
   */
  public Long getXLinkId() {
    return this.xLinkId;
  }

  /**
   * The group name.
   *
   * @return the group name.
   */
  public String getGroupName() {
    return this.groupName;
  }

  /**
   * Sets the uri ID of the resource being accessed.
   *
   * @param id The URI ID of the resource being accessed.
   */
  public void setUriId(Long id) {
    this.uriId = id;
  }

  /**
   * Sets the group URI ID of the resource being accessed.
   *
   * @param grpId The group URI ID of the resource being accessed.
   */
  public void setGroupUriId(Long grpId) {
    this.guriId = grpId;
  }

  /**
   * Sets the uri string of the resource being accessed.
   *
   * @param string The URI string of the resource being accessed.
   */
  public void setUriString(String string) {
    this.uriString = string;
  }

  /**
   * Sets whether the URI string refers to a folder.
   *
   * @param bool <code>true</code> for a folder.
   */
  public void setIsFolder(Boolean bool) {
    this.isFolder = bool;
  }

  /**
   * Sets the crossling ID of the link being managed.
   *
   * @param id The crossling ID of the link being managed.
   */
  public void setXLinkId(Long id) {
    this.xLinkId = id;
  }

  /**
   * Sets the group name.
   *
   * @param name The group name.
   */
  public void setGroupName(String name) {
    this.groupName = name;
  }

  /**
   * Sets the HTTP request and response to be used for retrieving logged in user details and to
   * redirect to authorisation (login) page (if needed).
   *
   * @param req The servlet request containing the logged in user session.
   */
  public void setRequest(HttpServletRequest req) {
    this.req = req;
  }

  /**
   * Sets the HTTP request and response to be used for retrieving logged in user details and to
   * redirect to authorisation (login) page (if needed).
   *
   * @param res The servlet response to be used for updating cookies.
   */
  public void setResponse(HttpServletResponse res) {
    this.res = res;
  }

  /**
   * Returns the group names associated with the crosslink.
   */
  public Set<String> getXLinkGroupNames() {
    return this.xLinkGroupNames;
  }

  /**
   * Sets the group names associated with the crosslink.
   * @param set - The group names to set.
   */
  public void setXLinkGroupNames(Set<String> set) {
    this.xLinkGroupNames = set;
  }

}
