package com.mirirel.rule;

import com.mirirel.FoundationException;
import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * J8: projects and groups with their folders, group URIs and default documents.
 */
public class GroupRuleTest {

  private static final String TOPICS = "topics";

  @Test
  public void testCreateEditDelete() throws Exception {
    Database db = RuleTestData.open();
    String topics = Settings.get(Settings.GLOBAL_SETTINGS, TOPICS);
    try {
      // the licensed group count: three more groups than the setting
      Settings.set(Settings.GLOBAL_SETTINGS, TOPICS, String.valueOf(DatabaseQuery.getAllGroupsCol(db).size() - 1));
      Member manager = RuleTestData.member(db, RuleTestData.name("mgr"));
      String name = RuleTestData.name("p");
      String prefix = TemplateConstants.get("sitePrefix");

      GroupMediator pm = new GroupMediator(db, null, name, "A project", "LocalHost", manager);
      pm.setProject(true);
      pm.setOwner("Test");
      pm.setRegistration(GroupMediator.MODERATED);
      Group project = pm.create(true);
      Assert.assertEquals("rf", project.getFlags());
      Assert.assertEquals(prefix + "/" + name + "/%", GroupURIRule.getDefaultGroupURI(project).getPath());
      Assert.assertTrue(new File(URIRule.getRealPath(prefix + "/" + name)).isDirectory());
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, project.getId(), manager.getId());
      Assert.assertEquals("e", mfg.getEditorFlags());

      GroupMediator gm = new GroupMediator(db, name, "docs", "Documents", null, manager);
      gm.setAccess(GroupMediator.PUBLIC);
      Group group = gm.create(false);
      Assert.assertEquals(name + "-docs", group.getName());
      Assert.assertEquals("Test", group.getOwner());
      GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
      Assert.assertEquals(prefix + "/" + name + "/docs/*", guri.getPath());
      Assert.assertTrue(GroupURIRule.belongsToGroup(guri, GroupRule.PUBLIC_GROUP));

      // the default documents of the kit, with the home page from the view
      Collection<URI> uris = GroupRule.createDefaultDocuments(group, false, manager, db);
      List<String> titles = new ArrayList<String>();
      for (URI uri : uris) titles.add(uri.getPath() + " " + uri.getUserTitle() + " " + uri.getBehavior());
      Assert.assertTrue(titles.toString(), titles.contains(prefix + "/" + name + "/docs/index.xml Home Page standard--"));
      Assert.assertTrue(titles.toString(), titles.contains(prefix + "/" + name + "/docs/about.xml About this group standard--"));
      String page = new String(Files.readAllBytes(new File(URIRule.getRealPath(prefix + "/" + name + "/docs/index.xml")).toPath()),
          StandardCharsets.UTF_8);
      Assert.assertTrue(page, page.contains("<heading level=\"1\">" + name + "-docs</heading>"));

      // no group beyond the licensed count
      try {
        new GroupMediator(db, name, "more", "More", null, manager).create(false);
        Assert.fail();
      } catch (FoundationException ex) {
        Assert.assertTrue(ex.getMessage().startsWith("Maximum number of groups"));
      }

      // each step as its own request
      new Transaction(db).commitAndStart();
      GroupMediator edit = new GroupMediator(db);
      edit.setDescription("Shared documents");
      edit.setModeration(GroupMediator.EMAIL);
      edit.edit(group, false, false);
      Assert.assertEquals("Shared documents", DatabaseQuery.getGroupByName(db, name + "-docs").getDescription());

      new Transaction(db).commitAndStart();
      String host = guri.getHost().getName();
      Integer port = guri.getPort();
      GroupRule.deleteGroup(db, group);
      Assert.assertNull(DatabaseQuery.getGroupByName(db, name + "-docs"));
      Assert.assertNull(DatabaseQuery.getURIBySchemeHostPortPath(db, "http", host, port, prefix + "/" + name + "/docs/index.xml"));
      Assert.assertFalse(new File(URIRule.getRealPath(prefix + "/" + name + "/docs")).exists());
    } finally {
      if (topics == null) Settings.remove(Settings.GLOBAL_SETTINGS, TOPICS);
      else Settings.set(Settings.GLOBAL_SETTINGS, TOPICS, topics);
      RuleTestData.close(db);
    }
  }

}
