/*
 * Collects settings for a new or existing group or project, validates each as it is set, and
 * applies them to the database. The six-argument constructor checks the parent project, host and
 * full hyphenated name, then create builds the group row, its properties, its URIs, an optional
 * manager membership and its folder on disk. create needs the shortname and groupname that only
 * that constructor sets, so a mediator built with the database alone can only be used for edit.
 * Both create and edit go through updateFlags, which turns the stored string choices into
 * single-letter group flags.
 */
package com.mirirel.rule;

import com.mirirel.FoundationException;
import com.mirirel.GlobalSettings;
import com.mirirel.GroupProperties;
import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.Host;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.utils.RuleUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

/**
 * Mediator used to create and edit groups/projects.
 */
public class GroupMediator {

  // Constants
  // ----------------------------------------------------------------------------------------------

  /**
   * Visibility or commenting that allows public access.
   * (group_flags: p)
   */
  public static final String PUBLIC = "public";

  /**
   * Visibility or commenting that only allows members.
   */
  public static final String MEMBER = "member";

  /**
   * Commenting that only allows reviewers.
   */
  public static final String REVIEWER = "reviewer";

  /**
   * Commenting that allows contributors.
   * (group_flags: o without a)
   */
  public static final String CONTRIBUTOR = "contributor";

  /**
   * Moderation by email.
   */
  public static final String EMAIL = "email";

  /**
   * Moderation of all comments.
   * (group_flags: g)
   */
  public static final String ALL = "all";

  /**
   * Member registration on this group flags without r and c.
   */
  public static final String NORMAL = "normal";

  /**
   * Moderated member registration. (group_flags: r)
   */
  public static final String MODERATED = "moderated";

  /**
   * Confirmed member registration. (group_flags: c)
   */
  public static final String CONFIRMED = "confirmed";

  /**
   * Immediate email. (group_flags: without n and i)
   */
  public static final String IMMEDIATE = "immediate";

  /**
   * Daily email. (group_flags: i)
   */
  public static final String DAILY = "daily";

  /**
   * No email. (group_flags: n)
   */
  public static final String NONE = "none";

  // Private variables
  // ----------------------------------------------------------------------------------------------
  private Database db;

  /**
   * Name of the parent project. When null the new group is a top-level project and a host name is
   * required instead.
   */
  private String projectname = null;
  /**
   * Parent project row resolved from projectname in the constructor. It is null exactly when
   * projectname is null.
   */
  private Group projectgroup = null;
  /**
   * Resolved host. When it is set, create takes the URI's scheme and port from Settings instead of
   * from the parent project's default URI.
   */
  private Host host = null;
  private String shortname = null;
  private String groupname = null;
  private String title = null;
  private String description;
  /**
   * Set by setProject for create. edit overwrites it with the state stored on the group after the
   * project-limit check.
   */
  private boolean project = false;
  private Member manager = null;
  private String owner = null;
  private String visibility = null;
  private String template = null;
  private String detailstype = null;
  private String relatedurl = null;
  private String message = null;
  private String access = null;
  private String commenting = null;
  private String moderation = null;
  private String registration = null;
  private String defaultrole = null;
  private String defaultnotify = null;
  /**
   * Null means "leave the 'm' flag as it is". This is why it is a Boolean and not a boolean, and
   * editurls works the same way.
   */
  private Boolean common = null;
  private Boolean editurls = null;

  /**
   * Extra group properties. Whether this is empty decides both whether GroupProperties are stored
   * or removed and whether the 'v' flag is set.
   */
  private Properties properties = new Properties();

  // Constructor
  // ----------------------------------------------------------------------------------------------

  public GroupMediator(Database db) throws FoundationException {
    // Leaves shortname and groupname null, so create would throw on its first check. This form is
    // meant for edit.
    this.db = db;
  }

  /**
   * Validates everything needed to name the new group before any field is assigned, throwing
   * FoundationException on the first failed check.
   */
  public GroupMediator(Database db, String projectname, String shortname, String description, String hostname, Member manager) throws FoundationException {
    this.db = db;

    // Check projectname and host
    if (projectname != null) {
      // The parent must exist and be a project. A plain group cannot hold children.
      projectgroup = DatabaseQuery.getGroupByName(this.db, projectname);
      if (projectgroup == null)
        throw new FoundationException("Project named " + projectname + " does not exist.");
      if (!GroupRule.isProject(projectgroup))
        throw new FoundationException("Project named " + projectname + " is not a project.");
    } else if (hostname == null)
      throw new FoundationException("The hosturl must be specified if projectname is not.");

    // Checked even when projectname is also given. A resolved host then takes priority over the
    // parent's URI in create.
    if (hostname != null) {
      host = HostRule.resolveHost(db, hostname);
      if (host == null)
        throw new FoundationException("The host does not exist.");
    }

    // Create groupname
    this.projectname = projectname;
    // Example: projectname "acme" and shortname "docs" give "acme-docs". With no projectname the
    // fullname is just "docs".
    String fullname = (this.projectname != null ? this.projectname + "-" : "") + shortname;
    if (!GroupRule.isValidGroupName(fullname))
      throw new FoundationException("The shortname is not a valid project/group name.");
    // Only lengths above 60 are rejected, so a 60-character name passes.
    if (fullname.length() > 60)
      throw new FoundationException("The projectname + shortname must be less than 60 characters.");

    // Check group not existing and parent existing and being a project
    Group grp = DatabaseQuery.getGroupByName(this.db, fullname);
    if (grp != null)
      throw new FoundationException("Group named " + fullname + " already exists.");
    // Runs even with no projectname, so a shortname containing a hyphen also needs an existing
    // parent project. Example: "acme-docs-v2" requires "acme-docs" to exist and be a project.
    if (fullname.indexOf('-') != -1) {
      String name = fullname.substring(0, fullname.lastIndexOf('-'));
      Group parent = DatabaseQuery.getGroupByName(db, name);
      if (parent == null)
        throw new FoundationException("Parent project " + name + " is missing.");
      if (!GroupRule.isProject(parent))
        throw new FoundationException("Parent project " + name + " is a group.");
    }

    // The fields are assigned only after every check has passed, so a failed construction leaves
    // no usable name.
    this.groupname = fullname;
    this.shortname = shortname;
    setDescription(description);
    this.manager = manager;
  }

  // Setters and getters
  // ----------------------------------------------------------------------------------------------

  public void setTitle(String title) throws FoundationException {
    // A null title is allowed and means "not set". edit then keeps the existing title.
    if (title != null && title.length() > 100)
      throw new FoundationException("The title can not be more than 100 characters.");
    this.title = title;
  }

  public void setDescription(String description) throws FoundationException {
    if (description != null && description.length() > 250)
      throw new FoundationException("The description can not be more than 250 characters.");
    this.description = description;
  }

  public void setProject(boolean project) {
    this.project = project;
  }

  public void setOwner(String owner) throws FoundationException {
    if (owner != null && owner.length() > 100)
      throw new FoundationException("The owner can not be more than 100 characters.");
    this.owner = owner;
  }

  public void setVisibility(String visibility) throws FoundationException {
    // Accepts null, any valid group name, any value starting with "member", or "public". edit
    // lowercases the value before storing it.
    if (visibility != null && !GroupRule.isValidGroupName(visibility) && !visibility.startsWith(MEMBER) && !PUBLIC.equals(visibility))
      throw new FoundationException("The visibility must be a valid group name or 'public'.");
    this.visibility = visibility;
  }

  public void setTemplate(String template) throws FoundationException {
    // && binds tighter than ||, so a value over 60 characters is rejected even when it is a valid
    // name. A value starting with "member" passes the name test.
    if (template != null && (!GroupRule.isValidGroupName(template) && !template.startsWith(MEMBER) || template.length() > 60))
      throw new FoundationException("The template must be a valid project name and not more than 60 characters.");
    this.template = template;
  }

  public void setDetailstype(String detailstype) throws FoundationException {
    if (detailstype != null && detailstype.length() > 150)
      throw new FoundationException("The detailstype can not be more than 150 characters.");
    this.detailstype = detailstype;
  }

  public void setRelatedurl(String relatedurl) throws FoundationException {
    if (relatedurl != null && relatedurl.length() > 250)
      throw new FoundationException("The relatedurl can not be more than 250 characters.");
    this.relatedurl = relatedurl;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setAccess(String access) throws FoundationException {
    // Null fails both equals tests, so this setter and the five below it never accept null. Their
    // fields stay null only if they are never called.
    if (!PUBLIC.equals(access) && !MEMBER.equals(access))
      throw new FoundationException("The access must be 'public' or 'member'.");
    this.access = access;
  }

  public void setCommenting(String commenting) throws FoundationException {
    if (!PUBLIC.equals(commenting) && !REVIEWER.equals(commenting) && !CONTRIBUTOR.equals(commenting))
      throw new FoundationException("The commenting must be 'public','reviewer' or 'contributor'.");
    this.commenting = commenting;
  }

  public void setModeration(String moderation) throws FoundationException {
    // Only these three values pass. In updateFlags they map to the 'e' and 'g' letters.
    if (!REVIEWER.equals(moderation) && !EMAIL.equals(moderation) && !ALL.equals(moderation))
      throw new FoundationException("The commenting must be 'reviewer','email' or 'all'.");
    this.moderation = moderation;
  }

  public void setRegistration(String registration) throws FoundationException {
    if (!NORMAL.equals(registration) && !MODERATED.equals(registration) && !CONFIRMED.equals(registration))
      throw new FoundationException("The registration must be 'normal','moderated' or 'confirmed'.");
    this.registration = registration;
  }

  public void setDefaultrole(String defaultrole) throws FoundationException {
    if (!REVIEWER.equals(defaultrole) && !CONTRIBUTOR.equals(defaultrole))
      throw new FoundationException("The defaultrole must be 'reviewer' or 'contributor'.");
    this.defaultrole = defaultrole;
  }

  public void setDefaultnotify(String defaultnotify) throws FoundationException {
    // In updateFlags these three values map to the 'n' and 'i' letters.
    if (!IMMEDIATE.equals(defaultnotify) && !DAILY.equals(defaultnotify) && !NONE.equals(defaultnotify))
      throw new FoundationException("The defaultnotify must be 'immediate','daily' or 'none'.");
    this.defaultnotify = defaultnotify;
  }

  public void setCommon(Boolean common) {
    this.common = common;
  }

  public void setEditURLs(Boolean editurls) {
    this.editurls = editurls;
  }

  public void setProperty(String name, String value) {
    // Calling this with the same name twice keeps only the last value.
    this.properties.put(name, value);
  }

  // Public methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Create the group described by the mediator.
   *
   * @param admin Whether the request comes from the admin group.
   * @return the created group.
   * @throws FoundationException If the group cannot be created or the properties cannot be saved.
   * @throws DatabaseException If there are SQL exceptions.
   */
  @SuppressWarnings({"deprecation"})
  public Group create(boolean admin) throws FoundationException, DatabaseException {

    // These come from the six-argument constructor. Both are required before anything is written.
    if (this.shortname == null || this.description == null)
      throw new FoundationException("The shortname and description must be specified to create a group/project.");
    // With no parent project there is no owner to inherit, so one must be given.
    if (this.projectname == null && this.owner == null)
      throw new FoundationException("The owner must be specified if projectname is not.");
    // Only a project may stand without a parent project.
    if (!this.project && this.projectname == null)
      throw new FoundationException("The projectname must be specified to create a group.");

    // Create default folder
    String path_new = TemplateConstants.get("sitePrefix") + "/" + this.groupname.replace('-', '/') + (this.project ? "/%" : "/*");
    String uri_path = GroupURIRule.truncatePath(path_new);
    String directory = URIRule.getRealPath(Settings.getContextPath(), uri_path);
    File group_directory = new File(directory);
    // Checked before any database write, so a folder already in use stops creation without leaving
    // a group row behind.
    if (group_directory.exists())
      throw new FoundationException("The default folder " + uri_path + " is already in use.");

    // check projects limit
    String pr = GlobalSettings.get("projects", "unlimited");
    // Example: pr "5", five non-archived projects and no 'f' flag on obvavik_eval gives 6 > 5,
    // which throws. With the flag, one more project is allowed.
    if (!"unlimited".equals(pr) && this.project) {
      int eval = 0;
      Group grpe = DatabaseQuery.getGroupByName(this.db, "obvavik_eval");
      if (grpe != null && grpe.getFlags() != null && grpe.getFlags().indexOf("f") != -1) eval = 1;
      Collection<Group> grpc = DatabaseQuery.getAllNonArchivedProjects(db);
      if (grpc.size() + 1 > (Integer.parseInt(pr) + eval))
        throw new FoundationException("Maximum number of projects reached for ObvaVik license.");
    }
    // check groups limit
    String tp = GlobalSettings.get("topics");
    // Counts all groups against the setting plus three. Example: tp "10" and 13 existing groups
    // gives 14 > 13, which throws.
    if (!"unlimited".equals(tp)) {
      Collection<Group> grpc = DatabaseQuery.getAllGroupsCol(db);
      if (grpc.size() + 1 > (Integer.parseInt(tp) + 3))
        throw new FoundationException("Maximum number of groups reached for ObvaVik license.");
    }

    // Create group
    Group grp = Group.create(db);
    grp.setName(this.groupname);
    grp.setTitle(this.title);
    grp.setDescription(this.description);
    // Non-admin callers cannot choose these values, except the owner when there is no parent
    // project. The defaults are the group itself as control group, the parent project's owner, and
    // the group's own name (project) or the project name (group) as owner directory.
    grp.setControlGroupName(this.visibility != null && admin ? this.visibility : this.groupname);
    if (admin) grp.setDetailsForm(this.detailstype);
    // The fallback branch runs only when projectgroup is set, because the earlier check requires
    // an owner whenever projectname is null.
    grp.setOwner(this.owner != null && (admin || this.projectgroup == null) ? this.owner : this.projectgroup.getOwner());
    grp.setMessage(this.message);
    grp.setHomeURL(this.relatedurl);
    // A non-admin project points the owner directory at its own name, and a non-admin group points
    // it at its parent project's name.
    grp.setOwnerDirectory(this.template != null && admin ? this.template : this.project ? this.groupname : this.projectname);
    // Starts from no flags. 'v' is added only when properties were supplied.
    grp.setFlags(updateFlags("", admin, !this.properties.isEmpty()));
    grp = grp.insert(db);

    // Create properties
    if (!this.properties.isEmpty()) {
      try {
        GroupProperties.set(db, grp, this.properties);
      } catch (IOException ex) {
        // Could not create properties
        throw new FoundationException("Unable to create properties: "+ex.getMessage(), ex);
      }
    }

    // Create GroupURIs
    Group pub = DatabaseQuery.getGroupByName(db, PUBLIC);
    Collection<GroupURI> pub_guri = pub.getGroupURIsCol();
    Collection<GroupURI> grp_uric = grp.getGroupURIsCol();
    String host_protocol = null;
    String host_name = null;
    int host_port = 0;
    // A port of -1 from Settings means none is configured, so the scheme's default port is used.
    if (this.host != null) {
      host_protocol = Settings.getDocumentScheme();
      host_name = this.host.getName();
      host_port = Settings.getDocumentPort();
      if (host_port == -1) host_port = URIRule.getDefaultPort(host_protocol);
    } else {
      // Without a host, the new group inherits the scheme, host and port of the parent project's
      // default URI, and creation fails if there is none.
      GroupURI project_guri = GroupURIRule.getDefaultGroupURI(this.projectgroup);
      if (project_guri == null)
        throw new FoundationException("The project " + this.projectgroup.getName() + " does not have a default folder.");
      host_protocol = project_guri.getScheme();
      host_name = project_guri.getHost().getName();
      host_port = project_guri.getPort();
    }
    GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub, pub_guri, grp, grp_uric, host_protocol, host_name, host_port, path_new, PUBLIC.equals(this.access), !this.project);

    // Add servlet folder for resources on topics
    if (!this.project) {
      // Uses the id assigned by insert, so this must come after the group is stored. Only groups
      // get this servlet path.
      String path = TemplateConstants.get("servletPrefix") + "/com.obvavik.general/" + grp.getId() + "/*";
      GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub, pub_guri, grp, grp_uric, host_protocol, host_name, host_port, path, PUBLIC.equals(this.access), false);
    }

    // Add manager
    if (this.manager != null) {
      // The manager becomes a listed editor with editor flag "e" and notification "None".
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setListed(Boolean.TRUE);
      mfg.setNotification("None");
      mfg.setMember(this.manager);
      mfg.setEditor(Boolean.TRUE);
      mfg.setEditorFlags("e");

      grp.addMembersForGroup(mfg);
      mfg.insert(db);
    }

    // Make directory
    if (!group_directory.mkdirs())
      throw new FoundationException("Default folder " + group_directory.getAbsolutePath() + " could not be created.");

    // return the group created
    return grp;
  }

  /**
   * Edit the details of a group.
   *
   * @param grp The group to edit
   * @param admin Whether the request comes from the admin group.
   * @param edit_properties Whether properties should be updated.
   * @throws FoundationException If the group cannot be edited or the properties cannot be saved.
   * @throws DatabaseException If there are SQL exceptions.
   */
  @SuppressWarnings({"deprecation"})
  public void edit(Group grp, boolean admin, boolean edit_properties) throws FoundationException, DatabaseException {

    // check projects limit
    String pr = GlobalSettings.get("projects", "unlimited");
    // The limit is checked only when the mediator is marked as a project and the stored group
    // lacks 'f'. A group that already has 'f' keeps its place.
    if (!"unlimited".equals(pr) && this.project && (grp.getFlags() == null || grp.getFlags().indexOf("f") == -1)) {
      int eval = 0;
      Group grpe = DatabaseQuery.getGroupByName(this.db, "obvavik_eval");
      if (grpe != null && grpe.getFlags() != null && grpe.getFlags().indexOf("f") != -1) eval = 1;
      Collection<Group> grpc = DatabaseQuery.getAllNonArchivedProjects(db);
      // A setting other than digits or "unlimited" is treated as a limit of zero, so only the eval
      // allowance remains.
      int maxProjectsAllowed = pr.matches("\\d+") ? Integer.parseInt(pr) : 0;
      if (grpc.size() + 1 > (maxProjectsAllowed + eval))
        throw new FoundationException("Maximum number of projects reached for ObvaVik license.");
    }

    // Null fields leave the stored values unchanged, so only values that were set are applied.
    if (this.title != null) grp.setTitle(this.title);
    if (this.description != null) grp.setDescription(this.description);
    if (this.message != null) grp.setMessage(this.message);
    if (this.relatedurl != null) grp.setHomeURL(this.relatedurl);
    // Non-admin edits cannot change the control group, details form, owner or owner directory.
    if (admin) {
      if (this.visibility != null) grp.setControlGroupName(this.visibility.toLowerCase());
      if (this.detailstype != null) grp.setDetailsForm(this.detailstype);
      if (this.owner != null) grp.setOwner(this.owner);
      if (this.template != null) grp.setOwnerDirectory(this.template);
    }

    // From here, project reflects what GroupRule.isProject reports for grp. setProject therefore
    // only affects the limit check above and never the 'f' flag written below.
    this.project = GroupRule.isProject(grp);
    // Starts from the stored flags, so letters not handled in updateFlags are kept.
    grp.setFlags(updateFlags(grp.getFlags(), admin, edit_properties));

    // Create properties
    if (edit_properties) {
      // With edit_properties, an empty set deletes the stored properties instead of saving an
      // empty set.
      if (this.properties.isEmpty()) {
        GroupProperties.remove(this.db, grp);
      } else {
        try {
          GroupProperties.set(this.db, grp, this.properties);
        } catch (IOException ex) {
          // Could not create properties
          throw new FoundationException("Unable to create properties: "+ex.getMessage(), ex);
        }
      }
    }
  }

  /**
   * Updates the flags for a group.
   *
   * @param flags The existing flags.
   * @param admin Whether the request comes from the admin group.
   * @param edit_properties Whether properties should be updated.
   * @return the flags updated.
   */
  @SuppressWarnings("deprecation")
  private String updateFlags(String flags, boolean admin, boolean edit_properties) {
    // Each block runs only when its field is non-null, so unset choices keep their current
    // letters. Example: "confirmed" on flags containing r adds c and drops r, and "normal" drops
    // both.
    if (this.registration != null) {
      // set r unset c
      if ("moderated".equals(this.registration)) {
        flags = RuleUtils.addFlag(flags, 'r');
        flags = RuleUtils.removeFlag(flags, 'c');
      } else if ("confirmed".equals(this.registration)) {
        flags = RuleUtils.addFlag(flags, 'c');
        flags = RuleUtils.removeFlag(flags, 'r');
      } else {
        flags = RuleUtils.removeFlag(flags, 'c');
        flags = RuleUtils.removeFlag(flags, 'r');
      }
    }

    // 't' marks contributor as the default role, and "reviewer" clears it.
    if (this.defaultrole != null) {
      if ("contributor".equals(this.defaultrole))
        flags = RuleUtils.addFlag(flags, 't');
      else
        flags = RuleUtils.removeFlag(flags, 't');
    }

    // "immediate" clears both n and i.
    if (this.defaultnotify != null) {
      // set n unset i
      if ("none".equals(this.defaultnotify)) {
        flags = RuleUtils.addFlag(flags, 'n');
        flags = RuleUtils.removeFlag(flags, 'i');
      } else if ("daily".equals(this.defaultnotify)) {
        flags = RuleUtils.addFlag(flags, 'i');
        flags = RuleUtils.removeFlag(flags, 'n');
      } else {
        flags = RuleUtils.removeFlag(flags, 'n');
        flags = RuleUtils.removeFlag(flags, 'i');
      }
    }
    // "reviewer" clears both a and o.
    if (this.commenting != null) {
      // set a unset o
      if ("public".equals(this.commenting)) {
        flags = RuleUtils.addFlag(flags, 'a');
        flags = RuleUtils.removeFlag(flags, 'o');
      } else if ("contributor".equals(this.commenting)) {
        flags = RuleUtils.addFlag(flags, 'o');
        flags = RuleUtils.removeFlag(flags, 'a');
      } else {
        flags = RuleUtils.removeFlag(flags, 'a');
        flags = RuleUtils.removeFlag(flags, 'o');
      }
    }
    // Example: "all" sets e and g, "reviewer" sets e and clears g, and "email" clears both.
    if (this.moderation != null) {
      // unset e for email, set g for all
      if ("email".equals(this.moderation))
        flags = RuleUtils.removeFlag(flags, 'e');
      else
        flags = RuleUtils.addFlag(flags, 'e');

      if ("all".equals(this.moderation))
        flags = RuleUtils.addFlag(flags, 'g');
      else
        flags = RuleUtils.removeFlag(flags, 'g');
    }

    if (this.common != null) {
      if (this.common.booleanValue())
        flags = RuleUtils.addFlag(flags, 'm');
      else
        flags = RuleUtils.removeFlag(flags, 'm');
    }

    // Only touched when the caller says properties are being edited, so a plain edit keeps 'v' as
    // it is.
    if (edit_properties) {
      if (this.properties.isEmpty())
        flags = RuleUtils.removeFlag(flags, 'v');
      else
        flags = RuleUtils.addFlag(flags, 'v');
    }

    // p, u and f are changed only for admin callers. A non-admin create therefore never sets 'f',
    // even for a project.
    if (admin) {
      if (this.access != null) {
        if ("public".equals(this.access))
          flags = RuleUtils.addFlag(flags, 'p');
        else
          flags = RuleUtils.removeFlag(flags, 'p');
      }

      if (this.editurls != null) {
        if (this.editurls.booleanValue())
          flags = RuleUtils.addFlag(flags, 'u');
        else
          flags = RuleUtils.removeFlag(flags, 'u');
      }

      // 'f' mirrors the project field, which edit has just reloaded from the group.
      if (this.project)
        flags = RuleUtils.addFlag(flags, 'f');
      else
        flags = RuleUtils.removeFlag(flags, 'f');
    }

    // Returns the updated letters, which create and edit store with setFlags.
    return flags;
  }
}
