/*
 * Sends comment notifications, moderation requests and membership mails over SMTP, and checks who
 * receives them. A GreenMail server on a free port catches the mail, and the global smtpPort
 * setting points at it for the whole class. Before each test, a fresh group is built with members
 * whose notification, submit and role settings differ, plus a member group and a document URI.
 * comment() stores an XLink, and process() runs it through XLinkChanges. inbox() and recipients()
 * then read what the shared server holds, so the mailboxes are purged before every step that
 * counts recipients.
 */
package com.mirirel.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.mirirel.GlobalSettings;
import com.mirirel.GroupProperties;
import com.mirirel.Settings;
import com.mirirel.TestSupport;
import com.mirirel.customizable.XLinkChanges;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForXLink;
import com.mirirel.db.Host;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.Moderator;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.CustomFactory;
import com.mirirel.rule.LocatorRule;
import com.mirirel.rule.MemberForGroupRule;
import com.mirirel.rule.Role;
import com.mirirel.security.Fixtures;
import com.mirirel.thread.ProcessManager;
import com.mirirel.thread.ProcessThread;
import com.mirirel.web.WebTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.jdo.Query;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notification and membership emails, sent over SMTP to the server the settings name,
 * received by an in-process SMTP server.
 */
public class NotificationTest {

  private static GreenMail smtp;
  private static String port;

  private Database db;
  private Transaction tr;
  private Group grp;
  private URI doc;
  private Member alice, bob, carol, dave, erin, frank, hank;

  @BeforeClass
  public static void startSmtp() {
    TestSupport.init();
    // Port 0 lets the system choose a free port, which is read back from the running server in
    // startSmtp. The host comes from smtpHost, so the server listens where the mail code connects.
    smtp = new GreenMail(new ServerSetup(0, GlobalSettings.get("smtpHost"), "smtp"));
    smtp.start();
    // The previous smtpPort is kept so that stopSmtp can put it back once the class is done.
    port = GlobalSettings.get("smtpPort");
    Settings.set(Settings.GLOBAL_SETTINGS, "smtpPort", Integer.toString(smtp.getSmtp().getPort()));
  }

  @AfterClass
  public static void stopSmtp() {
    Settings.set(Settings.GLOBAL_SETTINGS, "smtpPort", port);
    smtp.stop();
  }

  /**
   * A group whose members are alice and bob (immediate notification), carol (daily), erin
   * (immediate, but away) and dave (approver, none), and hank through a member group; frank is no
   * member. A document to comment on.
   */
  @Before
  public void fixture() throws Exception {
    // The server is static and outlives each test, so old mail would otherwise show up in
    // recipients().
    smtp.purgeEmailFromAllMailboxes();
    this.db = TestSupport.openDatabase();
    this.tr = new Transaction(this.db);
    // Fixtures.unique gives each run its own group name, so rows left by earlier runs do not
    // clash.
    this.grp = Fixtures.group(db, Fixtures.unique("nt"), "v");
    this.alice = joined("Immediate", null, Role.CONTRIBUTOR);
    this.bob = joined("Immediate", null, Role.CONTRIBUTOR);
    this.carol = joined("Daily", null, Role.CONTRIBUTOR);
    this.erin = joined("Immediate", "v", Role.CONTRIBUTOR);
    this.dave = joined("None", null, Role.APPROVER);
    this.frank = Fixtures.member(db, Fixtures.unique("frank"), "pw", null);
    Group sub = Fixtures.group(db, Fixtures.unique("sub"), "");
    this.hank = Fixtures.member(db, Fixtures.unique("hank"), "pw", null);
    Fixtures.join(db, hank, sub, Role.CONTRIBUTOR);
    tr.begin();
    // The member group is linked with plain SQL, so hank belongs to the group only through sub.
    TestSupport.sql(db, "INSERT INTO DGROUP_FOR_DGROUP (GroupID, MemberGroupID) VALUES (?, ?)", grp.getId(), sub.getId());
    Host host = Host.create(db);
    host.setName("localhost");
    this.doc = URI.create(db);
    doc.setScheme("http");
    // The instances returned by insert are the ones kept and used, here for the host and below for
    // the URI.
    doc.setHost(host.insert(db));
    doc.setPort(8080);
    doc.setPath("/ps/" + grp.getName() + "/plan.psml");
    this.doc = doc.insert(db);
    tr.commit();
  }

  @After
  public void close() {
    // Abort rather than commit, so a test that failed between begin and commit leaves nothing half
    // written.
    this.tr.abort();
    this.db.close();
  }

  @Test
  public void commentNotifiedDirectlyThenInBackground() throws Exception {
    XLink xl = comment(alice, "Plans", "Let us meet on Monday.", null, null);
    // A null status message means the mail went out during processing, with nothing to report.
    assertNull(process(xl, "added-broadcast"));
    // Alice receives her own comment. Carol (daily), dave (none), erin (away) and frank (no
    // member) receive nothing. Hank is reached through the member group.
    assertEquals(names(alice, bob, hank), recipients());
    MimeMessage mail = inbox(bob).get(0);
    assertEquals("[" + grp.getName() + "] Plans", mail.getSubject());
    assertEquals(alice.getEmail(), ((InternetAddress) mail.getFrom()[0]).getAddress());
    // The reply address is built from the comment id. For id 42 it is 42-reply@localhost, which
    // ties an emailed reply back to this comment.
    assertEquals(xl.getId() + "-reply@localhost", ((InternetAddress) mail.getReplyTo()[0]).getAddress());
    String body = GreenMailUtil.getBody(mail);
    // getBody returns the raw multipart body, part headers included, so the text and HTML parts
    // can both be checked by their Content-Type lines.
    assertTrue(body, body.contains("Content-Type: text/plain") && body.contains("Let us meet on Monday."));
    assertTrue(body, body.contains("Content-Type: text/html") && body.contains("plan.psml"));

    // More recipients than the setting allows: the same mail is sent by a background process
    smtp.purgeEmailFromAllMailboxes();
    // With three recipients and a limit of 1, the count exceeds the limit, and sending moves to a
    // background thread.
    Settings.set(Settings.GLOBAL_SETTINGS, "emailMaxThreadMessages", "1");
    try {
      assertEquals("Due to the large number of recipients, delivery of notifications may take some time.",
          process(xl, "modified-broadcast"));
      ProcessThread job = null;
      // process does not hand back the thread, so it is found by its type and by the author's
      // username.
      for (String id : ProcessManager.getInstance().getThreadIDs()) {
        ProcessThread t = ProcessManager.getInstance().getThread(id);
        if (t instanceof NotificationSenderThread && alice.getUsername().equals(t.getUsername())) job = t;
      }
      assertNotNull(job);
      // The loop polls for up to 100 × 100 ms, that is 10 seconds, before the final status is
      // read.
      for (int i = 0; i < 100 && !job.isFinished(); i++) Thread.sleep(100);
      assertEquals("Email successfully sent", job.getCurrentStatus().getMessage());
      assertEquals(names(alice, bob, hank), recipients());

      // A comment by an external author, who has no member, is sent in the background too
      smtp.purgeEmailFromAllMailboxes();
      // The comment has no member author. Its name and address are set afterwards, in a
      // transaction of their own.
      XLink external = comment(null, "Outside", "From a visitor.", null, null);
      tr.begin();
      external.setAuthorName("Visitor");
      external.setAuthorEmail("visitor@example.org");
      tr.commit();
      assertEquals("Due to the large number of recipients, delivery of notifications may take some time.",
          process(external, "added-broadcast"));
      // No thread is looked up here, since no member's username identifies it. Instead the loop
      // waits until the three expected inboxes fill, or until 10 seconds pass.
      for (int i = 0; i < 100 && recipients().size() < 3; i++) Thread.sleep(100);
      assertEquals(names(alice, bob, hank), recipients());
    } finally {
      // Restored in finally, so the limit of 1 does not last beyond this test even when an
      // assertion fails.
      Settings.set(Settings.GLOBAL_SETTINGS, "emailMaxThreadMessages", "20");
    }
  }

  @Test
  public void recipientsOfBroadcastsStatusChangesAndApprovers() throws Exception {
    // All members but the one away; frank, assigned but no member, does not see the comment
    XLink root = comment(alice, "Task", "Please review.", frank, null);
    // The all-members broadcast also reaches carol and dave, whose own settings keep them out of
    // plain broadcasts, but it still skips erin.
    process(root, "added-broadcast-all");
    assertEquals(names(alice, bob, carol, dave, hank), recipients());

    // A status change goes to the thread and to the approvers of that status, when the group says so
    smtp.purgeEmailFromAllMailboxes();
    Properties props = new Properties();
    props.setProperty("statusChangeBroadcast", "true");
    props.setProperty("statusBroadcastApprovers", "Open,Closed");
    tr.begin();
    GroupProperties.set(db, grp, props);
    tr.commit();
    // A reply to root, so the thread is alice (root author) and bob (reply author).
    XLink reply = comment(bob, "Re: Task", "Done.", null, root);
    reply.setStatus("Closed");
    process(reply, "status-modified");
    // Dave is added because Closed is in the group's statusBroadcastApprovers list. Hank, outside
    // the thread, is not.
    assertEquals(names(alice, bob, dave), recipients());

    // Not when the group lists only a status that ends with it
    smtp.purgeEmailFromAllMailboxes();
    // Not Closed ends with Closed, yet the test expects dave to be left out, so each list entry
    // must match the status as a whole.
    props.setProperty("statusBroadcastApprovers", "Open,Not Closed");
    tr.begin();
    GroupProperties.set(db, grp, props);
    tr.commit();
    process(reply, "status-modified");
    assertEquals(names(alice, bob), recipients());

    // An author without email: the others are still notified, from the default address
    smtp.purgeEmailFromAllMailboxes();
    tr.begin();
    // The address is changed in SQL, so refresh reloads carol and the in-memory member sees the
    // new value.
    TestSupport.sql(db, "UPDATE MEMBER SET Email = ? WHERE MemberID = ?", "No Email", carol.getId());
    db.getPersistenceManager().refresh(carol);
    tr.commit();
    // Carol gets nothing herself because she is on daily notification. The immediate members still
    // get the comment.
    process(comment(carol, "Anon", "From nowhere.", null, null), "added-broadcast");
    assertEquals(names(alice, bob, hank), recipients());
  }

  @Test
  public void receivedEmailSentOnInTheWrapper() throws Exception {
    XLink xl = comment(bob, "Re: Plans", "Monday suits me.", null, null);
    // The message is built in memory with only an HTML alternative part, the shape of an emailed
    // reply with no plain-text part. A session with empty properties is enough to build it.
    MimeMessage in = new MimeMessage(Session.getInstance(new Properties()));
    MimeMultipart alternative = new MimeMultipart("alternative");
    MimeBodyPart html = new MimeBodyPart();
    html.setContent("<html><body><p>Monday <b>suits</b> me.</p></body></html>", "text/html; charset=UTF-8");
    alternative.addBodyPart(html);
    in.setContent(alternative);
    in.saveChanges();
    MessageReceived received = new MessageHandler(null, false, false, true, null).handleMessage(in, "");
    // The sender is called directly with the received message, bypassing XLinkChanges. The test
    // expects an empty collection back.
    NewNotificationSender sender = new NewNotificationSender(db, doc, xl);
    sender.setBroadcast(true);
    assertTrue(sender.send("Monday suits me.", received).isEmpty());
    // The text of the comment and the HTML received, each with the footer of the view
    MimeMultipart parts = (MimeMultipart) inbox(alice).get(0).getContent();
    // The plain part is the comment text, then the "-- " separator line, then the document URL.
    // CRLF line ends are normalised before comparing.
    assertEquals("Monday suits me.\n\n-- \nhttp://localhost:8080/ps/" + grp.getName() + "/plan.psml",
        parts.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
    // The HTML part keeps the received markup and ends it with an <hr> before the footer.
    assertTrue(((String) parts.getBodyPart(1).getContent()).contains("<p>Monday <b>suits</b> me.</p><hr>"));
  }

  @Test
  public void membershipMails() throws Exception {
    tr.begin();
    Moderator mod = Moderator.create(db);
    mod.setQuota(0);
    mod.setQuotaReceived(0);
    // Dave's membership gets a moderator record with zero quotas, which makes him the one asked to
    // accept held comments and registrations.
    DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, grp.getId(), dave.getId()).setModerator(mod.insert(db));
    tr.commit();

    // A moderated comment goes to the moderator
    assertEquals("Comments submitted to moderator.", process(comment(bob, "Held", "For the moderator.", null, null), "moderated"));
    assertEquals("[" + grp.getName() + "] Comment to accept: Held", inbox(dave).get(0).getSubject());
    smtp.purgeEmailFromAllMailboxes();

    // Registration to a moderated group: the moderator is asked
    Member gina = Fixtures.member(db, Fixtures.unique("gina"), "pw", null);
    tr.begin();
    // Gina's registration stays inside the open transaction until the confirm mail below has also
    // been sent.
    MemberForGroup mfg = MemberForGroupRule.register(db, tr, gina, grp, "Immediate", true, null, false);
    HttpServletResponse res = TestSupport.response();
    MemberForGroupRule.sendModeratorOrConfirmMessage(TestSupport.request(), res, db, tr, mfg, null);
    assertTrue(TestSupport.output(res).contains("Registration Submitted"));
    assertEquals("[" + grp.getName() + "] New member to accept", inbox(dave).get(0).getSubject());
    // The request to the moderator is sent from the applicant's own address.
    assertEquals(gina.getEmail(), ((InternetAddress) inbox(dave).get(0).getFrom()[0]).getAddress());

    // Registration that the member confirms by email
    grp.setFlags("vc");
    MemberForGroupRule.sendModeratorOrConfirmMessage(TestSupport.request(), TestSupport.response(), db, tr, mfg, null);
    MimeMessage confirm = inbox(gina).get(0);
    assertEquals("[" + grp.getName() + "] Confirm Group Registration", confirm.getSubject());
    // The confirmation is sent from the group's own address, <group name>@localhost.
    assertEquals(grp.getName() + "@localhost", ((InternetAddress) confirm.getFrom()[0]).getAddress());
    tr.commit();

    // An administrator adds a member and confirms it: the member is told
    Member ivan = Fixtures.member(db, Fixtures.unique("ivan"), "pw", null);
    // The form fields the member page would post. confirm set to Yes makes the new membership
    // complete at once, which triggers the mail to ivan.
    WebTransaction wtr = new WebTransaction(TestSupport.request().getSession(), "member", true);
    wtr.add("group", grp.getName());
    wtr.add("moderator", false);
    wtr.add("editor", false);
    wtr.add("listed", true);
    wtr.add("notification", "Immediate");
    wtr.add("editorFlags", "");
    wtr.add("confirm", "Yes");
    tr.begin();
    MemberForGroupRule.addMemberToGroup(db, tr, TestSupport.request(), ivan.getUsername(), wtr, null);
    tr.commit();
    assertEquals("[" + grp.getName() + "] Group Registration Complete", inbox(ivan).get(0).getSubject());
  }

  // Helpers
  // ----------------------------------------------------------------------------------------------

  private Member joined(String notification, String submitPref, Role role) throws Exception {
    // Creates a member with the given submit preference and joins it to the test group with the
    // role. The notification setting is then saved in its own transaction.
    Member m = Fixtures.member(db, Fixtures.unique("m"), "pw", submitPref);
    MemberForGroup mfg = Fixtures.join(db, m, grp, role);
    tr.begin();
    mfg.setNotification(notification);
    tr.commit();
    return m;
  }

  /** A comment on the document, assigned to someone or replying to another. */
  private XLink comment(Member author, String title, String text, Member assignee, XLink replyTo) throws Exception {
    tr.begin();
    XLink xl = XLink.create(db);
    xl.setContentRole("Comment");
    xl.setContentTitle(title);
    xl.setDate(new Date());
    xl.setAccepted(true);
    xl.setMember(author);
    xl.setAssignedTo(assignee);
    Content content = Content.create(db);
    content.setType("text/plain");
    content.setData(text);
    xl.addContents(content);
    // The instance insert returns is used from here on, so the group link and the locator are
    // attached to the stored comment.
    xl = xl.insert(db);
    GroupForXLink gfx = GroupForXLink.create(db);
    gfx.setGroup(grp);
    xl.addGroupsForXLink(gfx);
    gfx.insert(db);
    if (replyTo == null) {
      // Only root comments are placed on the document's locator. Replies hang off their parent
      // instead.
      LocatorRule.addXLinkToLocator(db, xl, doc, "default", null, "Comment", title);
    } else {
      // Both sides of the reply relation are set, so the thread can be walked from the parent and
      // from the reply.
      replyTo.addReplies(xl);
      xl.addReplyTos(replyTo);
    }
    tr.commit();
    return xl;
  }

  /** @return The status message of processing the change. */
  private String process(XLink xl, String type) throws Exception {
    // Each call builds a fresh XLinkChanges holding just this one change, so nothing from earlier
    // calls is processed again.
    XLinkChanges changes = CustomFactory.getXLinkChanges(doc, TestSupport.request());
    changes.addXLinkChange(xl, type);
    tr.begin();
    changes.process(db);
    tr.commit();
    // Success is asserted here, so a failed run stops the test at the call and does not show up
    // later as a wrong recipient set.
    assertEquals(XLinkChanges.ChangeStatus.SUCCESS, changes.getStatus());
    return changes.getStatusMessage();
  }

  private static List<MimeMessage> inbox(Member member) throws Exception {
    List<MimeMessage> messages = new ArrayList<>();
    // GreenMail holds a user only for addresses that have received mail, so a null user means an
    // empty inbox.
    GreenMailUser user = smtp.getManagers().getUserManager().getUserByEmail(member.getEmail());
    if (user != null) {
      for (StoredMessage stored : smtp.getManagers().getImapHostManager().getInbox(user).getMessages()) {
        messages.add(stored.getMimeMessage());
      }
    }
    return messages;
  }

  /** @return The members who received a message. */
  private Set<String> recipients() throws Exception {
    // A TreeSet makes the comparison with names() independent of the order in which inboxes are
    // read.
    Set<String> names = new TreeSet<>();
    // Erin and frank are checked too, so mail that reaches them by mistake fails the assertions.
    for (Member m : Arrays.asList(alice, bob, carol, dave, erin, frank, hank)) {
      if (!inbox(m).isEmpty()) names.add(m.getUsername());
    }
    return names;
  }

  private static Set<String> names(Member... members) {
    Set<String> names = new TreeSet<>();
    for (Member m : members) names.add(m.getUsername());
    return names;
  }
}
