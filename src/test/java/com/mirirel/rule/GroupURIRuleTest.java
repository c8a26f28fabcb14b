package com.mirirel.rule;

import com.mirirel.TemplateConstants;
import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.URI;
import com.mirirel.web.WebTransaction;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpSession;

import org.junit.Assert;
import org.junit.Test;

/**
 * URL spaces of groups (group URIs) and the group of a URL.
 */
public class GroupURIRuleTest {

  @Test
  public void testMapAndFind() throws Exception {
    Database db = RuleTestData.open();
    try {
      String host = RuleTestData.host(db).getName();
      int port = Integer.parseInt(TemplateConstants.get("documentPort"));
      String name = RuleTestData.name("u");
      String base = TemplateConstants.get("sitePrefix") + "/" + name;
      Group project = RuleTestData.group(db, name, "f");
      Group sub = RuleTestData.group(db, name + "-sub", null);
      Group pub = DatabaseQuery.getGroupByName(db, GroupRule.PUBLIC_GROUP);

      // a document that exists before its folder is mapped to a group
      URI early = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "http", host, port,
          base + "/sub/early.xml", null, null, null, "text/xml", false);
      Assert.assertTrue(early.getGroupURIsCol().isEmpty());

      GroupURI guri = GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub, pub.getGroupURIsCol(), project,
          project.getGroupURIsCol(), "http", host, port, base + "/*", true, true);
      GroupURI subguri = GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub, pub.getGroupURIsCol(), sub,
          sub.getGroupURIsCol(), "http", host, port, base + "/sub/*", false, true);
      Assert.assertTrue(GroupURIRule.belongsToGroup(guri, GroupRule.PUBLIC_GROUP));
      Assert.assertFalse(GroupURIRule.belongsToGroup(subguri, GroupRule.PUBLIC_GROUP));
      // the existing document is now in both spaces
      Assert.assertTrue(early.getGroupURIsCol().contains(guri) && early.getGroupURIsCol().contains(subguri));

      // matching: the folder patterns above a path, case aside
      Collection<GroupURI> matches = URIRule.matchGroupURIs(db, "http", host, port, base.toUpperCase() + "/SUB/deep/B.xml");
      Assert.assertTrue(matches.contains(guri) && matches.contains(subguri) && matches.size() == 2);
      Assert.assertEquals(1, URIRule.matchGroupURIs(db, "http", host, port, base + "/a.xml").size());
      Assert.assertTrue(URIRule.matchGroupURIs(db, "http", host, port, base + "x/a.xml").isEmpty());
      Assert.assertTrue(URIRule.matchGroupURIs(db, "https", host, port, base + "/a.xml").isEmpty());

      // the group of a document; the default group is the one whose default space is deepest
      URI top = URIRule.createURIForSchemeHostPortPathType(db, null, "http", host, port, base + "/a.xml", "text/xml");
      URI deep = URIRule.createURIForSchemeHostPortPathType(db, null, "http", host, port, base + "/sub/b.xml", "text/xml");
      Assert.assertEquals(project, URIRule.getGroupForURI(db, top.getId()));
      Assert.assertEquals(sub, URIRule.getDefaultGroupForURI(deep));
      Assert.assertEquals(sub, GroupURIRule.getDefaultGroup(db, subguri));
      // no document without a space to put it in
      Assert.assertNull(URIRule.createURIForSchemeHostPortPathType(db, null, "http", host, port, "/elsewhere/c.xml", "text/xml"));

      URL url = new URL("http", host, port, base + "/sub/b.xml");
      Collection<com.mirirel.db.GroupURIForGroup> links = GroupURIForGroupRule.getGroupURIForGroupsForURL(db, url, true);
      Assert.assertEquals(3, links.size());
      Assert.assertEquals(sub, GroupURIForGroupRule.getDefaultGroupForGroupURIs(links));
      Assert.assertTrue(GroupURIForGroupRule.getGroupURIForGroupsForURL(db, new URL("http", "unknown.example", port, base + "/a"), true).isEmpty());

      // the group URIs cached in a session: an https URL without a port is on port 443
      GroupURIData cached = new GroupURIData();
      cached.setScheme("https");
      cached.setHostName(host);
      cached.setPort(443);
      cached.setPath(base + "/*");
      HttpSession session = TestSupport.request().getSession();
      new WebTransaction(session, "Login", true).add("cachedGroupURIs", Arrays.asList(cached));
      Assert.assertTrue(GroupURIRule.getCachedAccess(session, "https://" + host + base + "/a.xml"));
    } finally {
      RuleTestData.close(db);
    }
  }

}
