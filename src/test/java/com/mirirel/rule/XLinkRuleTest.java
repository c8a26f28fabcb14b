/*
 * Tests XLinkRule through the life of comments and other links. The document helper gives a group
 * one folder under the public group and creates a text/xml document in it. The comment helper
 * inserts an accepted, non-draft Comment tied to one group. The tests thread replies and reread
 * them in a new session, then archive, regroup, remove and delete them. They also create version,
 * workflow, cross-reference and upload links, check role archiving on unsaved XLinks, and check
 * the sender address of notifications.
 */
package com.mirirel.rule;

import com.mirirel.TemplateConstants;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Discussion;
import com.mirirel.db.Group;
import com.mirirel.db.Locator;
import com.mirirel.db.LocatorForXLink;
import com.mirirel.db.Member;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.xml.CommentXMLPrinter;
import java.io.PrintWriter;
import java.io.StringWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Assert;
import org.junit.Test;

/**
 * Comments and their replies on a document, archived, changed and deleted; the links that
 * record versions, workflow, cross references and uploads.
 */
public class XLinkRuleTest {

  /** A group with its folder and a document in it. */
  private static URI document(Database db, String name, String file) throws Exception {
    Group pub = DatabaseQuery.getGroupByName(db, GroupRule.PUBLIC_GROUP);
    Group group = RuleTestData.group(db, name, null);
    String host = RuleTestData.host(db).getName();
    int port = Integer.parseInt(TemplateConstants.get("documentPort"));
    String base = TemplateConstants.get("sitePrefix") + "/" + name;
    // The folder is added only once per group; the versions test calls this twice with one name,
    // and a second registration is skipped.
    if (GroupURIRule.getDefaultGroupURI(group) == null) {
      GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub, pub.getGroupURIsCol(), group, group.getGroupURIsCol(),
          "http", host, port, base + "/*", false, true);
    }
    return URIRule.createURIForSchemeHostPortPathType(db, null, "http", host, port, base + "/" + file, "text/xml");
  }

  /** A comment as the comment form makes it. */
  private static XLink comment(Database db, Member author, String title, String group) throws Exception {
    // Accepted with authorOnly false, so the comment is not a draft (testArchiveRoles shows draft
    // means not accepted and author only).
    XLink xl = XLink.create(db);
    xl.setContentRole("Comment");
    xl.setContentTitle(title);
    xl.setAccepted(true);
    xl.setAuthorOnly(false);
    xl.setModeratorOnly(false);
    xl.setMember(author);
    xl.setDate(new Date());
    Content text = Content.create(db);
    text.setType("text/plain");
    text.setData("About " + title);
    xl.addContents(text);
    XLinkRule.addGroups(db, xl, new String[] {group});
    // The inserted object is returned, and callers rely on its generated id.
    return xl.insert(db);
  }

  @Test
  public void testCommentsAndReplies() throws Exception {
    Database db = RuleTestData.open();
    String name = RuleTestData.name("x");
    Member author = RuleTestData.member(db, RuleTestData.name("m"));
    URI uri = document(db, name, "doc.xml");
    XLink root = comment(db, author, "Question", name);
    // The root comment is attached to the document at the "Default" fragment; the later lookup
    // with "default" finds the same locator.
    XLinkRule.addXLink(db, root, uri, "Default", null);
    XLink reply = comment(db, author, "Answer", name);
    // A null URI with a parent id makes this a reply to the root.
    XLinkRule.addXLink(db, reply, null, null, root.getId());
    XLink second = comment(db, author, "Second answer", name);
    // This replies to the reply, not to the root.
    XLinkRule.addXLink(db, second, null, null, reply.getId());
    Long[] ids = {root.getId(), reply.getId(), second.getId(), uri.getId()};
    // Committing and reopening makes the assertions below read stored rows in a new session.
    RuleTestData.close(db);

    db = RuleTestData.open();
    try {
      root = DatabaseQuery.getXLinkById(db, ids[0]);
      uri = DatabaseQuery.getURIById(db, ids[3]);
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, "default");
      Assert.assertEquals(loc, LocatorRule.getLocatorByXLink(root));
      // The comment was given one group, yet the admin group is linked as well.
      Assert.assertEquals(set(name, GroupRule.ADMIN_GROUP), new HashSet<String>(GroupRule.getGroupNames(XLinkRule.getGroups(root))));
      Assert.assertEquals(name, XLinkRule.getMainGroupName(root));
      // The group was created with null flags, so the comment is not public; the "p"-flagged group
      // below makes it public.
      Assert.assertFalse(XLinkRule.isPublic(root));

      // a reply to a reply goes to the thread's root
      Discussion thread = new Discussion(root, Collections.singleton(name));
      // The replies come back flat and in order, both under the root, even though the second
      // answered the first.
      thread.loadAllComments(db, 20);
      Assert.assertEquals(Arrays.asList(ids[1], ids[2]), idsOf(thread.getReplies()));
      Assert.assertEquals(ids[2], thread.getLastCommentID());
      // The thread takes its title from its latest comment, here "Second answer".
      Assert.assertEquals("Second answer", thread.getTitle());
      thread.loadUri(db);
      Assert.assertEquals(uri, thread.getUri());

      // archived replies are listed apart
      reply = DatabaseQuery.getXLinkById(db, ids[1]);
      Assert.assertTrue(XLinkRule.archiveXLink(reply));
      // Archiving reports true once; on an already archived link it returns false and leaves the
      // role as "archive-Comment".
      Assert.assertFalse(XLinkRule.archiveXLink(reply));
      Assert.assertEquals("archive-Comment", reply.getContentRole());
      thread = new Discussion(root, Collections.singleton(name));
      thread.loadAllComments(db, 20);
      // Ordinary loading skips the archived reply, while the archive loading below lists both.
      Assert.assertEquals(Arrays.asList(ids[2]), idsOf(thread.getReplies()));
      thread = new Discussion(root, Collections.singleton(name));
      thread.loadArchiveComments(db, 20);
      Assert.assertEquals(Arrays.asList(ids[1], ids[2]), idsOf(thread.getReplies()));

      // shared with a public group, then back
      Group open = RuleTestData.group(db, RuleTestData.name("x"), "p");
      // The old group set is replaced, not added to: the test group goes and the public one comes,
      // with admin kept.
      Assert.assertTrue(XLinkRule.modifyGroups(db, root, Arrays.asList(open)));
      Assert.assertEquals(set(open.getName(), GroupRule.ADMIN_GROUP), new HashSet<String>(GroupRule.getGroupNames(XLinkRule.getGroups(root))));
      Assert.assertTrue(XLinkRule.isPublic(root));

      // a reply removed from its thread, then the whole thread deleted
      XLink second2 = DatabaseQuery.getXLinkById(db, ids[2]);
      // Removing the second reply takes it out of the root's replies, which shows it was held
      // there and not under the reply it answered.
      XLinkRule.removeXLink(db, second2, true);
      Assert.assertEquals(Arrays.asList(ids[1]), idsOf(root.getRepliesCol()));
      // Deleting the root also deletes the remaining reply and leaves the document's locator with
      // no links.
      XLinkRule.deleteXLink(db, root);
      Assert.assertNull(DatabaseQuery.getXLinkById(db, ids[0]));
      Assert.assertNull(DatabaseQuery.getXLinkById(db, ids[1]));
      Assert.assertFalse(loc.getXLinksForLocator().hasNext());
    } finally {
      RuleTestData.close(db);
    }
  }

  private static Set<String> set(String... names) {
    return new HashSet<String>(Arrays.asList(names));
  }

  /**
   * Ids keep the collection's iteration order, so list comparisons also check ordering.
   */
  private static List<Long> idsOf(Collection<XLink> xlinks) {
    List<Long> ids = new ArrayList<Long>();
    for (XLink xl : xlinks) ids.add(xl.getId());
    return ids;
  }

  /** Versions, workflow, a cross reference between two documents and uploaded files. */
  @Test
  public void testVersionsWorkflowXRefsUploads() throws Exception {
    Database db = RuleTestData.open();
    try {
      // One Transaction object is passed to both the workflow and the upload calls.
      Transaction tr = new Transaction(db);
      String name = RuleTestData.name("x");
      Member author = RuleTestData.member(db, RuleTestData.name("m"));
      URI uri = document(db, name, "doc.xml");
      URI target = document(db, name, "other.xml");
      Group group = DatabaseQuery.getGroupByName(db, name);

      // A version "1.0" labelled "final", posted silently for the group.
      XLink version = XLinkRule.createVersionXLink(db, uri, "1.0", author, new Date(), new String[] {"final"}, "First", group, "silent", false);
      Assert.assertTrue(XLinkRule.isVersion(version));
      Assert.assertEquals(Arrays.asList("final"), Arrays.asList(com.mirirel.label.LabelUtils.getLabels(version)));

      XLink started = XLinkRule.createWorkflowXLink(db, tr, uri, author, new Date(), "Initial", "Low", author, null, null,
          "Started", group, "silent", false, false);
      // A second workflow status on the same document becomes a reply to the first, as the
      // thread-root assertion below shows.
      XLink approved = XLinkRule.createWorkflowXLink(db, tr, uri, author, new Date(), "Approved", "Low", author, null, null,
          "Done", group, "silent", false, false);
      // The first status counts as a workflow and the second as a task.
      Assert.assertTrue(XLinkRule.isWorkflow(started) && XLinkRule.isTask(approved));
      // the next status is a reply to the first
      Assert.assertEquals(started, XLinkRule.getThreadRoot(approved));
      // Statuses are listed in creation order, "Initial" then "Approved".
      Assert.assertEquals(Arrays.asList("Initial", "Approved"), statuses(URIRule.getWorkflowsForURI(db, uri, name)));

      // The source is the document at fragment "2" and the link goes to the other document's
      // "default" fragment.
      XLink xref = XLinkRule.createXRefXLink(group, "XRef", "See also", author, null, "references", false, null, null,
          uri, "2", target, "default", null, false, db);
      List<String> roles = new ArrayList<String>();
      for (LocatorForXLink lfx : xref.getLocatorsForXLinkCol()) roles.add(lfx.getRole() + " " + lfx.getLocator().getURI().getPath());
      // The locator order is not relied on, so the role strings are sorted before comparing.
      Collections.sort(roles);
      Assert.assertEquals(Arrays.asList("xref-link " + target.getPath(), "xref-source " + uri.getPath()), roles);
      // the document of a cross reference is its source
      Assert.assertEquals(uri, URIRule.getURIByXLink(xref));
      // the version and the cross reference print as comments, not drafts
      StringWriter printed = new StringWriter();
      new CommentXMLPrinter(new PrintWriter(printed)).serialise(Arrays.asList(version, xref));
      // Splitting on "<comment " yields one more piece than there are matches, so 2 means both
      // links printed as comments.
      Assert.assertEquals(printed.toString(), 2, printed.toString().split("<comment ").length - 1);
      Assert.assertFalse(printed.toString(), printed.toString().contains("draft="));

      // uploads are announced on the group's general discussion page
      String general = TemplateConstants.get("servletPrefix") + "/com.obvavik.general/" + group.getId() + "/*";
      Group pub = DatabaseQuery.getGroupByName(db, GroupRule.PUBLIC_GROUP);
      GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub, pub.getGroupURIsCol(), group, group.getGroupURIsCol(),
          "http", uri.getHost().getName(), uri.getPort(), general, false, false);
      // The upload carries the target file, the title "New file" and the text "Here it is" under
      // the role "File Attachment".
      XLinkRule.createUploadXLink(db, tr, group, Arrays.asList(target), "New file", "Here it is", "File Attachment",
          null, null, false, false, new String[] {name}, author, true);
      URI page = URIRule.getURIForGeneralDiscussion(db, tr, group);
      // The announcement is the first link on the general page's "default" locator.
      XLink upload = LocatorRule.getLocatorByURIFragment(db, page, "default").getXLinksForLocator().next().getXLink();
      Assert.assertEquals("File Attachment", upload.getContentRole());
      Assert.assertEquals("Here it is", upload.getContents().next().getData());
      Assert.assertTrue(XLinkRule.isIndexable(upload) && XLinkRule.isComment(upload));
    } finally {
      RuleTestData.close(db);
    }
  }

  private static List<String> statuses(Collection<XLink> xlinks) {
    List<String> statuses = new ArrayList<String>();
    for (XLink xl : xlinks) statuses.add(xl.getStatus());
    return statuses;
  }

  /** Archiving prefixes the role; a description is never archived; a draft is the author's only. */
  @Test
  public void testArchiveRoles() throws Exception {
    // Each case gives the role set, the role after archiving and the role after unarchiving; a
    // null role archives to "Archive" and unarchives to "Comment".
    String[][] cases = {{null, "Archive", "Comment"}, {"Comment", "archive-Comment", "Comment"},
        {"File Attachment", "archive-File Attachment", "File Attachment"}};
    for (String[] c : cases) {
      // Created without a database; only in-memory role handling is exercised.
      XLink xl = XLink.create(null);
      xl.setContentRole(c[0]);
      Assert.assertTrue(XLinkRule.archiveXLink(xl) && XLinkRule.isArchived(xl));
      Assert.assertEquals(c[1], xl.getContentRole());
      Assert.assertTrue(XLinkRule.unarchiveXLink(xl));
      Assert.assertEquals(c[2], xl.getContentRole());
      // Unarchiving twice fails the second time, and the link is no longer archived.
      Assert.assertFalse(XLinkRule.unarchiveXLink(xl) || XLinkRule.isArchived(xl));
    }
    XLink xl = XLink.create(null);
    xl.setContentRole("Description");
    // A "Description" role is refused by archiveXLink.
    Assert.assertFalse(XLinkRule.archiveXLink(xl));
    xl.setAccepted(false);
    xl.setAuthorOnly(true);
    // A link that is not accepted and visible to its author only is a draft; accepting it ends
    // that.
    Assert.assertTrue(XLinkRule.isDraft(xl));
    xl.setAccepted(true);
    Assert.assertFalse(XLinkRule.isDraft(xl));
  }

  /** The sender of a notification: the author, or who changed the status. */
  @Test
  public void testFromAddress() throws Exception {
    Database db = RuleTestData.open();
    try {
      Member author = RuleTestData.member(db, RuleTestData.name("m"));
      Member approver = RuleTestData.member(db, RuleTestData.name("m"));
      XLink xl = XLink.create(db);
      xl.setMember(author);
      xl.setStatusChangedBy(approver);
      MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
      // The first call uses the author and adds a personal name from first name and surname ("Ann"
      // plus the surname set by RuleTestData).
      XLinkRule.setFromAddress(msg, xl, false, true, db);
      Assert.assertEquals(new InternetAddress(author.getEmail(), "Ann " + author.getSurname()), msg.getFrom()[0]);
      // The second call uses whoever changed the status, and the address carries no personal name.
      XLinkRule.setFromAddress(msg, xl, true, false, db);
      Assert.assertEquals(new InternetAddress(approver.getEmail()), msg.getFrom()[0]);
    } finally {
      RuleTestData.close(db);
    }
  }

}
