/*
 * Tests URIRule, HostRule and VirtualDirectoryRule. The first test gives a fresh group a folder
 * under the public group and adds a host alias by SQL. It then creates, finds, resolves and
 * deletes a document URI, registers an external host and builds folder URIs. The second test maps
 * site paths to files on disk and rejects paths that climb out of their folder. The third checks
 * virtual-directory prefix matching. Names from RuleTestData.name keep rows left by earlier runs
 * from colliding.
 */
package com.mirirel.rule;

import com.mirirel.TestSupport;
import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Host;
import com.mirirel.db.URI;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Documents registered by URL, hosts and their aliases, virtual directories, and the file
 * of a document.
 */
public class URIRuleTest {

  @Test
  public void testDocumentsHostsAndFolders() throws Exception {
    Database db = RuleTestData.open();
    try {
      Host local = RuleTestData.host(db);
      int port = Integer.parseInt(TemplateConstants.get("documentPort"));
      String name = RuleTestData.name("u");
      String base = TemplateConstants.get("sitePrefix") + "/" + name;
      Group group = RuleTestData.group(db, name, null);
      Group pub = DatabaseQuery.getGroupByName(db, GroupRule.PUBLIC_GROUP);
      GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub, pub.getGroupURIsCol(), group, group.getGroupURIsCol(),
          "http", local.getName(), port, base + "/*", false, true);

      // an alias of the site's host
      String alias = "www-" + name + ".example.org";
      TestSupport.sql(db, "INSERT INTO HOSTALIAS (HostID, Name) VALUES (?, ?)", local.getId(), alias);
      // The alias matches in upper case and with a trailing dot, and resolves to the host's
      // canonical name.
      Assert.assertEquals(local.getName(), HostRule.resolveAlias(db, alias.toUpperCase() + "."));
      Assert.assertEquals(local, HostRule.resolveHost(db, alias));

      // a document registered from a URL on the alias, found again by URL
      URL url = new URL("http", alias, port, base + "/report.xml");
      // Arguments are document id "report-1", title "Report" and type text/xml; the URL uses the
      // alias, not the host name.
      URI uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, url, "report-1", null, null, "Report", "text/xml");
      Assert.assertEquals(uri, URIRule.getURIByURL(db, url));
      // A second call for the same URL returns the existing URI rather than a new row, even with
      // every other argument null.
      Assert.assertEquals(uri, URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, url, null, null, null, null, null));
      // The stored URI is written with the canonical host name and the port, not with the alias it
      // was created from.
      Assert.assertEquals("http://" + local.getName() + ":" + port + base + "/report.xml", URIRule.getURIString(uri));
      Assert.assertFalse(URIRule.isExternal(uri));
      // The site prefix is stripped and the rest is placed under the documents folder, giving
      // documentPath/name/report.xml.
      Assert.assertEquals(new File(Settings.getDocumentPath(), name + File.separator + "report.xml").getPath(),
          URIRule.getRealPath(uri.getPath()));
      Assert.assertEquals("Report", uri.getDisplayTitle());
      try {
        // The space in "bad id" makes the document id invalid, so a DatabaseException is thrown
        // before any URI is created.
        URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, new URL("http", alias, port, base + "/b.xml"),
            "bad id", null, null, null, null);
        Assert.fail();
      } catch (DatabaseException ex) {
        Assert.assertEquals("Invalid characters in Document ID", ex.getMessage());
      }

      // a page elsewhere: its host is created as external
      String outside = "ext-" + name + ".example.org";
      // The added true argument lets a URL outside the site be registered; its unknown host is
      // created and flagged external.
      URI ext = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, new URL("https://" + outside + "/page"),
          null, null, null, null, "text/html", true);
      Assert.assertTrue(URIRule.isExternal(ext));
      Assert.assertTrue(DatabaseQuery.getHostByName(db, outside).isExternal());
      try {
        // Host names compare without case, so the upper-case name counts as the lowercase host
        // just created.
        HostRule.createHost(db, outside.toUpperCase(), true);
        Assert.fail();
      } catch (DatabaseException ex) {
        Assert.assertEquals("Host already exists: " + outside, ex.getMessage());
      }

      // the folders of a new file, up to the group's own folder
      List<URI> folders = URIRule.ensureFolderURIsExist(db, "http", local.getName(), port, base + "/a/b/c.xml");
      Assert.assertEquals(3, folders.size());
      Assert.assertEquals(base + "/a/b", folders.get(0).getPath());
      Assert.assertEquals(base, folders.get(2).getPath());
      Assert.assertEquals("folder", folders.get(1).getType());
      // Both base/a and base already exist, so nothing new is returned.
      Assert.assertTrue(URIRule.ensureFolderURIsExist(db, "http", local.getName(), port, base + "/a/d.xml").isEmpty());

      // Once the URI is deleted, the URL lookup returns null.
      URIRule.deleteURI(db, uri);
      Assert.assertNull(URIRule.getURIByURL(db, url));
    } finally {
      RuleTestData.close(db);
    }
  }

  /** Files of documents stay in the documents folder; some folders are the application's. */
  @Test
  public void testRealPaths() {
    // Only settings are needed; this test uses no database.
    com.mirirel.TestSupport.init();
    String prefix = TemplateConstants.get("sitePrefix");
    String context = Settings.getContextPath();
    // Paths under "/mirirel/" map to the application's context folder, not to the documents
    // folder.
    Assert.assertEquals(new File(context, "mirirel" + File.separator + "a.css").getPath(),
        URIRule.getRealPath(prefix + "/mirirel/a.css"));
    // Percent escapes are decoded, so "a%20b" becomes the folder "a b".
    Assert.assertEquals(new File(Settings.getDocumentPath(), "a b" + File.separator + "c.xml").getPath(),
        URIRule.getRealPath(prefix + "/a%20b/c.xml"));
    // Each path leaves its folder, including the percent-encoded ".." form, and must fail with an
    // "Invalid path" message.
    for (String path : new String[] {"/../x", "/a/../../x", "/mirirel/../x", "/a/%2e%2e/%2e%2e/x"}) {
      try {
        URIRule.getRealPath(prefix + path);
        Assert.fail(path);
      } catch (IllegalArgumentException ex) {
        Assert.assertTrue(ex.getMessage().startsWith("Invalid path"));
      }
    }
  }

  @Test
  public void testVirtualDirectories() throws Exception {
    Database db = RuleTestData.open();
    try {
      String dir = "/" + RuleTestData.name("v") + "/";
      // The virtual directory path ends with a slash.
      TestSupport.sql(db, "INSERT INTO VIRTUALDIRECTORY (Path, RealPath) VALUES (?, ?)", dir, "/srv/pub/");
      // The path without its trailing slash still matches and maps to the real path itself.
      Assert.assertEquals("/srv/pub/", VirtualDirectoryRule.getRealPath(db, dir.substring(0, dir.length() - 1)));
      // The match ignores case, the remainder is appended, and a trailing slash is added:
      // "2006/Feb" becomes "/srv/pub/2006/Feb/".
      Assert.assertEquals("/srv/pub/2006/Feb/", VirtualDirectoryRule.getRealPath(db, dir.toUpperCase() + "2006/Feb"));
      // The directory must be a prefix of the path; appearing later in the path does not count.
      Assert.assertNull(VirtualDirectoryRule.getRealPath(db, "/elsewhere" + dir + "x"));
    } finally {
      RuleTestData.close(db);
    }
  }

}
