/*
 * Exercises group creation, editing and deletion through GroupMediator and GroupRule against a
 * database that RuleTestData opens and each test closes in its finally block. Creation through the
 * mediator and through the registration form is expected to end in a NumberFormatException with no
 * group left, so groups are made through the member personal project and home group path instead.
 * Steps that later queries must see are separated by commitAndStart. The first test ends by
 * closing and reopening the database to check the stored state. The other tests cover property
 * inheritance from a parent group, name validation, and the refusal messages of the form and the
 * mediator.
 */
package com.mirirel.rule;

import com.mirirel.FoundationException;
import com.mirirel.GroupProperties;
import com.mirirel.TemplateConstants;
import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;
import com.mirirel.security.SecurityUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.junit.Assert;
import org.junit.Test;

/**
 * Projects and groups with their folders, group URIs and default documents.
 */
public class GroupRuleTest {

  @Test
  public void testCreateEditDelete() throws Exception {
    Database db = RuleTestData.open();
    try {
      Member manager = RuleTestData.member(db, RuleTestData.name("mgr"));
      String prefix = TemplateConstants.get("sitePrefix");

      // the licensed group count stays in force: none ships, so no group is made through it
      String name = RuleTestData.name("p");
      GroupMediator pm = new GroupMediator(db, null, name, "A project", "LocalHost", manager);
      pm.setProject(true);
      pm.setOwner("Test");
      pm.setRegistration(GroupMediator.MODERATED);
      try {
        pm.create(true);
        Assert.fail();
      } catch (NumberFormatException ex) {
        // The failure must leave no group under the requested name.
        Assert.assertNull(DatabaseQuery.getGroupByName(db, name));
      }

      // behind it, the groups the program makes for a member: a personal project and its home group
      Group project = GroupRule.createMemberPersonalProject(db, manager, GroupRule.getMemberProject(db));
      Group group = GroupRule.createMemberPersonalGroup(db, manager, project);
      String folder = prefix + "/member/" + manager.getId();
      GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
      // A second call for the same member returns the same project object rather than a new one.
      Assert.assertSame(project, GroupRule.createMemberPersonalProject(db, manager, GroupRule.getMemberProject(db)));
      Assert.assertEquals("member-" + manager.getId() + "-home", group.getName());
      Assert.assertEquals(folder + "/%", GroupURIRule.getDefaultGroupURI(project).getPath());
      Assert.assertEquals(folder + "/home/*", guri.getPath());
      Assert.assertTrue(GroupRule.isProject(project) && !GroupRule.isProject(group));
      // The manager holds the manager role in both the personal project and its home group.
      for (Group g : new Group[] {project, group}) {
        MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, g.getId(), manager.getId());
        Assert.assertEquals(Role.MANAGER, MemberForGroupRule.getRole(mfg));
      }

      // the default documents of the kit, with the home page from the view
      Collection<URI> uris = GroupRule.createDefaultDocuments(group, false, manager, db);
      List<String> titles = new ArrayList<String>();
      for (URI uri : uris) titles.add(uri.getPath() + " " + uri.getUserTitle() + " " + uri.getBehavior());
      Assert.assertTrue(titles.toString(), titles.contains(folder + "/home/index.xml Home Page standard--"));
      Assert.assertTrue(titles.toString(), titles.contains(folder + "/home/about.xml About this group standard--"));
      // The home page is written to disk at the URI's real path, with the group's name as its
      // level-1 heading.
      String page = new String(Files.readAllBytes(new File(URIRule.getRealPath(folder + "/home/index.xml")).toPath()),
          StandardCharsets.UTF_8);
      Assert.assertTrue(page, page.contains("<heading level=\"1\">" + group.getName() + "</heading>"));

      // the PSML kit documents of the project
      URI psml = GroupRule.createDefaultDocuments(project, true, manager, db).iterator().next();
      Assert.assertEquals(folder + "/index.psml Home Page psml-home-",
          psml.getPath() + " " + psml.getUserTitle() + " " + psml.getBehavior());

      // each step as its own request
      new Transaction(db).commitAndStart();
      GroupMediator edit = new GroupMediator(db);
      edit.setDescription("Shared documents");
      edit.setModeration(GroupMediator.EMAIL);
      edit.edit(group, false, false);
      // A lookup by name after edit returns the new description; the moderation setting is not
      // checked here.
      Assert.assertEquals("Shared documents", DatabaseQuery.getGroupByName(db, group.getName()).getDescription());

      // a registered member, then the group deleted with its memberships
      Member reader = RuleTestData.member(db, RuleTestData.name("m"));
      // The registration is committed before deleteGroup, so deletion meets a stored membership as
      // well as the manager's.
      MemberForGroupRule.register(db, new Transaction(db), reader, group, "Immediate", true, null, true);
      new Transaction(db).commitAndStart();
      // Host, port and name are read before deleteGroup, because the assertions after it still
      // need them once the group and its URI are gone.
      String host = guri.getHost().getName();
      Integer port = guri.getPort();
      String groupname = group.getName();
      GroupRule.deleteGroup(db, group);
      Assert.assertNull(DatabaseQuery.getGroupByName(db, groupname));
      Assert.assertNull(DatabaseQuery.getURIBySchemeHostPortPath(db, "http", host, port, folder + "/home/index.xml"));
      // Deletion also removes the home folder from disk.
      Assert.assertFalse(new File(URIRule.getRealPath(folder + "/home")).exists());

      // both members' details load in the next request
      Long[] ids = {manager.getId(), reader.getId()};
      // Only ids are carried over the reopen. After it, each member's memberships must still load
      // their groups, and the user details must hold no flags for the deleted group's name.
      RuleTestData.close(db);
      db = RuleTestData.open();
      for (Long id : ids) {
        java.util.Iterator<MemberForGroup> mfgs = DatabaseQuery.getMemberById(db, id).getGroupsForMember();
        while (mfgs.hasNext()) Assert.assertNotNull(mfgs.next().getGroup());
        Assert.assertNull(SecurityUtils.getUserDetails(db, false, id).getFlags(groupname));
      }
    } finally {
      RuleTestData.close(db);
    }
  }

  /**
   * Properties set on a group without flag 'v' reach its sub-groups, even those already cached.
   */
  @Test
  public void testPropertiesOfSubGroups() throws Exception {
    Database db = RuleTestData.open();
    try {
      String name = RuleTestData.name("p");
      Group parent = RuleTestData.group(db, name + "-a", null);
      Group child = RuleTestData.group(db, name + "-a-b", null);
      // Before anything is set on the parent, the child reads the default "false", so its
      // properties have already been loaded once.
      Assert.assertEquals("false", GroupProperties.get(db, child).getProperty("shareXrefsWithTarget"));
      Properties props = new Properties();
      props.setProperty("shareXrefsWithTarget", "true");
      GroupProperties.set(db, parent, props);
      new Transaction(db).commitAndStart();
      // This second read shows that the value set on the parent reaches a child whose properties
      // were already read.
      Assert.assertEquals("true", GroupProperties.get(db, child).getProperty("shareXrefsWithTarget"));
    } finally {
      RuleTestData.close(db);
    }
  }

  /**
   * The group registration form: the refusals shown on the message page, then the licensed group
   * count, which no setting passes.
   */
  @Test
  public void testRegistrationForm() throws Exception {
    Database db = RuleTestData.open();
    try {
      String name = RuleTestData.name("f");
      // A one-element array is passed for the created group; no call in this test is expected to
      // produce one.
      Group[] created = new Group[1];
      String taken = RuleTestData.name("f");
      RuleTestData.group(db, taken, null);
      // Each row pairs a form name with text expected on the message page: a name starting with a
      // digit, one with the reserved page prefix, and the name taken by the group made just above.
      String[][] refused = {
          {"9" + name, "Group name is invalid"},
          {"page-" + name, "page is a reserved name"},
          {taken, "is already being used"}};
      for (String[] r : refused) {
        HttpServletResponse res = TestSupport.response();
        // On each refusal createGroup returns false and writes the message to the response instead
        // of throwing.
        Assert.assertFalse(GroupRule.createGroup(db, new Transaction(db), TestSupport.request(), res, form(r[0], "no"), created));
        Assert.assertTrue(TestSupport.output(res), TestSupport.output(res).contains(r[1]));
      }
      // a group whose folder holds files already
      String other = RuleTestData.name("f");
      // Making the folder on disk first is enough for the form to refuse a name no group has.
      new File(URIRule.getRealPath(TemplateConstants.get("sitePrefix") + "/" + other)).mkdirs();
      HttpServletResponse res = TestSupport.response();
      Assert.assertFalse(GroupRule.createGroup(db, new Transaction(db), TestSupport.request(), res, form(other, "no"), created));
      Assert.assertTrue(TestSupport.output(res).contains("Default folder already in use"));
      // a valid form meets the licensed group count
      try {
        // This call passes "yes" for the folder parameter where the refusals passed "no"; it must
        // throw NumberFormatException and leave no group by that name.
        GroupRule.createGroup(db, new Transaction(db), TestSupport.request(), TestSupport.response(), form(name, "yes"), created);
        Assert.fail();
      } catch (NumberFormatException ex) {
        Assert.assertNull(DatabaseQuery.getGroupByName(db, name));
      }
    } finally {
      RuleTestData.close(db);
    }
  }

  /**
   * Form parameters are read from the array as name/value pairs, two at a time, so the array must
   * keep an even length or values[i + 1] runs past its end. Host and port come from the template
   * constants.
   */
  private static Map<String, String> form(String name, String folder) {
    Map<String, String> params = new HashMap<String, String>();
    String[] values = {"name", name, "description", "", "owner", "Test", "defaultScheme", "http",
        "defaultHost", TemplateConstants.get("webSiteAddress"), "defaultPort", TemplateConstants.get("documentPort"),
        "defaultFolder", "", "control", "", "folder", folder, "register", "moderated", "message", "", "format", ""};
    for (int i = 0; i < values.length; i += 2) params.put(values[i], values[i + 1]);
    return params;
  }

  @Test
  public void testGroupNames() {
    // Accepted: "ab", "pages", "a9_~x" and "acme-docs". Refused: null, one character, a leading
    // digit, a capital, a space, the "page-" prefix, a double hyphen and "acme-silent".
    for (String name : new String[] {"ab", "pages", "a9_~x", "acme-docs"}) Assert.assertTrue(name, GroupRule.isValidGroupName(name));
    for (String name : new String[] {null, "a", "9ab", "Ab", "a b", "page-news", "acme--docs", "acme-silent"}) {
      Assert.assertFalse(name, GroupRule.isValidGroupName(name));
    }
  }

  /** A new group's name, parent and folder are checked before anything is written. */
  @Test
  public void testMediatorRefusals() throws Exception {
    Database db = RuleTestData.open();
    try {
      Member manager = RuleTestData.member(db, RuleTestData.name("mgr"));
      String name = RuleTestData.name("p");
      // Each row holds a parent project name, a short name and the exact FoundationException
      // message the constructor must throw. With no parent given, name-x is read as a child of
      // name, which does not exist yet. The last short name is "a" plus 60 b's, 61 characters,
      // over the limit of 60 for project name and short name together.
      String[][] refused = {
          {null, name + "-x", "Parent project " + name + " is missing."},
          {name, "x", "Project named " + name + " does not exist."},
          {null, "Bad", "The shortname is not a valid project/group name."},
          {null, "page", "The shortname is not a valid project/group name."},
          {null, "a" + String.format("%60s", "").replace(' ', 'b'), "The projectname + shortname must be less than 60 characters."}};
      for (String[] r : refused) {
        try {
          new GroupMediator(db, r[0], r[1], "x", "localhost", manager);
          Assert.fail(r[2]);
        } catch (FoundationException ex) {
          Assert.assertEquals(r[2], ex.getMessage());
        }
      }
      // Once a plain group with this name exists, naming it as the parent is refused because it is
      // not a project.
      RuleTestData.group(db, name, null);
      try {
        new GroupMediator(db, name, "x", "x", null, manager);
        Assert.fail();
      } catch (FoundationException ex) {
        Assert.assertEquals("Project named " + name + " is not a project.", ex.getMessage());
      }
      // a project needs an owner, and its folder must be new
      String other = RuleTestData.name("p");
      GroupMediator gm = new GroupMediator(db, null, other, "x", "localhost", manager);
      gm.setProject(true);
      try {
        gm.create(true);
        Assert.fail();
      } catch (FoundationException ex) {
        Assert.assertEquals("The owner must be specified if projectname is not.", ex.getMessage());
      }
      gm.setOwner("Test");
      // A folder made on disk before create makes the mediator refuse, even though the name is
      // new.
      new File(URIRule.getRealPath(TemplateConstants.get("sitePrefix") + "/" + other)).mkdirs();
      try {
        gm.create(true);
        Assert.fail();
      } catch (FoundationException ex) {
        Assert.assertTrue(ex.getMessage().endsWith("is already in use."));
      }
    } finally {
      RuleTestData.close(db);
    }
  }

}
