/*
 * Stores hosts, groups, folders, URIs, comments, members and memberships, some by plain SQL on the
 * transaction's connection and some through the entities' create and insert methods. It reads them
 * back through DatabaseQuery and compares each printer's output with expected XML. begin opens the
 * database and starts the transaction before anything is stored, and rollback aborts it after each
 * test. Every name and path includes the unique prefix n, so lookups by name find only this test's
 * rows.
 */
package com.mirirel.xml;

import com.mirirel.TestSupport;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Discussion;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForXLink;
import com.mirirel.db.GroupURI;
import com.mirirel.db.GroupURIForGroup;
import com.mirirel.db.Host;
import com.mirirel.db.Locator;
import com.mirirel.db.LocatorForXLink;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.MemberDetailsConfig;
import com.mirirel.rule.Membership;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.jdo.datastore.JDOConnection;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Hosts, groups, URIs, comments, members and memberships stored in the database, read back as
 * the servlets read them, printed as XML. Each test runs in a transaction that is rolled back.
 */
public class XMLPrinterTest {

  /**
   * JUnit makes a new instance for each test, so each test gets its own prefix from the clock,
   * used in host, group, user names and paths.
   */
  private final String n = "tp" + System.nanoTime();
  /**
   * Opened in begin and closed in rollback; every helper stores through it.
   */
  private Database db;
  private Transaction tr;
  private Host host;
  private Group group;
  private Member member;

  @Before
  public void begin() throws Exception {
    // The transaction must begin before sql() runs, because sql() uses the persistence manager's
    // datastore connection, which ties these inserts to the transaction.
    this.db = TestSupport.openDatabase();
    this.tr = new Transaction(this.db);
    this.tr.begin();
    // Host aliases are never created by the program either
    long hostId = sql("INSERT INTO HOST (NAME, EXTERNAL, FLAGS) VALUES (?, ?, ?)", this.n + ".test", false, "x");
    sql("INSERT INTO HOSTALIAS (HOSTID, NAME) VALUES (?, ?)", hostId, "www." + this.n + ".test");
    // Read back by name, as the servlets do, so the entity comes from the database rather than
    // from the insert.
    this.host = DatabaseQuery.getHostByName(this.db, this.n + ".test");
    this.group = group(this.n, "pm");
    // Members are never created by the program: they come from the database
    long memberId = sql("INSERT INTO MEMBER (USERNAME, EMAIL, FIRSTNAME, SURNAME, SUBMITPREF) VALUES (?, ?, ?, ?, ?)",
        this.n, this.n + "@example.org", "Ann", "Lee <A>", "t");
    this.member = DatabaseQuery.getMemberById(this.db, memberId);
  }

  @After
  public void rollback() {
    // Abort before close, so nothing from the test stays stored.
    this.tr.abort();
    this.db.close();
  }

  @Test
  public void testPrintStoredEntities() throws Exception {
    // The folder and the document below both lie under this path pattern.
    GroupURI gu = groupURI("/ps/" + n + "/*");
    URI folder = uri("/ps/" + n, "folder", gu);
    URI doc = uri("/ps/" + n + "/doc.psml", "application/xml", gu);
    // With this behavior, the asserts expect documenttype="references" in the URI output.
    doc.setBehavior("psml-references-");
    doc.setUserTitle("Doc <1>");
    doc.setDocID("doc-" + n);
    doc.setLabels("a,b");
    // An editor membership with flags "e", unlisted and "Immediate", is expected to print as
    // role="manager", email-listed="false" and notification="immediate".
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(member);
    mfg.setEditor(true);
    mfg.setEditorFlags("e");
    mfg.setListed(false);
    mfg.setNotification("Immediate");
    group.addMembersForGroup(mfg);
    mfg.insert(db);
    XLink root = comment(doc, "First", new Date(1000));
    root.setMember(member);
    // The asserts expect the "label=" entries to become labels "x,y" and only "color=red|" to stay
    // as properties.
    root.setProperties("label=x|label=y|color=red|");
    XLink reply = comment(doc, "Re: First", new Date(2000));
    reply.setAuthorName("Bob");
    reply.setAuthorEmail("bob@example.org");
    // The reply is linked both ways, from the root's replies and the reply's reply-tos.
    root.addReplies(reply);
    reply.addReplyTos(root);
    // The subgroup link is stored by SQL with role flags "c" and "Daily", which are expected back
    // as role="contributor" and notification="daily".
    sql("INSERT INTO DGROUP_FOR_DGROUP (GROUPID, MEMBERGROUPID, ROLEFLAGS, NOTIFICATION) VALUES (?, ?, ?, ?)",
        group.getId(), group(n + "-sub", "f").getId(), "c", "Daily");

    // Hosts with their aliases
    String xml = print(out -> new HostXMLPrinter(out).serialise(Arrays.asList(DatabaseQuery.getHostByName(db, n + ".test"))));
    // The alias id is not known from its insert, so it is read back by name.
    Assert.assertEquals("<hosts><host id=\"" + host.getId() + "\" name=\"" + n + ".test\" external=\"false\" flags=\"x\"><aliases>"
        + "<alias id=\"" + DatabaseQuery.getHostAliasByName(db, "www." + n + ".test").getId() + "\" name=\"www." + n
        + ".test\"/></aliases></host></hosts>", xml);
    // Groups, subgroups and group folders
    Group g = DatabaseQuery.getGroupByName(db, n);
    xml = print(out -> new GroupXMLPrinter(out).serialise(g));
    // The "<" and ">" in the description are escaped as &lt; and &gt; in the attribute.
    Assert.assertEquals("<group id=\"" + g.getId() + "\" name=\"" + n + "\" description=\"The &lt;" + n + "&gt; group\""
        + " owner=\"owner\" access=\"public\" common=\"true\"/>", xml);
    xml = print(out -> new GroupForGroupXMLPrinter(out).serialise(
        Collections.singletonList(DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, g.getId(), DatabaseQuery.getGroupByName(db, n + "-sub").getId()))));
    // A regular expression is used because the subgroup ids are not known here.
    Assert.assertTrue(xml, xml.matches("<subgroups><subgroup id=\"\\d+\" listed=\"inherit\" role=\"contributor\" notification=\"daily\">"
        + "<group id=\"\\d+\" name=\"" + n + "-sub\" .*/></subgroup></subgroups>"));
    xml = print(out -> new GroupURIXMLPrinter(out, db).serialise(DatabaseQuery.getGroupURIForGroupByGroupURI(db, gu, g)));
    Assert.assertEquals("<groupfolder id=\"" + gu.getId() + "\" scheme=\"http\" host=\"" + n + ".test\" port=\"8080\" path=\"/ps/"
        + n + "/*\" external=\"false\" editable=\"true\" public=\"false\" sharing=\"private\"/>", xml);
    // URIs
    xml = print(out -> new URIXMLPrinter(out, db).serialise(Arrays.asList(
        DatabaseQuery.getURIBySchemeHostPortPath(db, "http", n + ".test", 8080, folder.getPath()), doc)));
    // The folder is read back by scheme, host, port and path; the document is the entity built
    // above.
    Assert.assertTrue(xml, xml.startsWith("<files><uri id=\"" + folder.getId() + "\" scheme=\"http\" host=\"" + n + ".test\" port=\"8080\""
        + " path=\"/ps/" + n + "\" decodedpath=\"/ps/" + n + "\" external=\"false\" sharing=\"private\" mediatype=\"folder\""));
    Assert.assertTrue(xml, xml.contains(" docid=\"doc-" + n + "\" mediatype=\"application/xml\" documenttype=\"references\""));
    // The title is escaped both in the attribute and in the displaytitle element.
    Assert.assertTrue(xml, xml.contains(" title=\"Doc &lt;1&gt;\"><displaytitle>Doc &lt;1&gt;</displaytitle><labels>a,b</labels></uri></files>"));
    // XLinks and comments
    XLink stored = DatabaseQuery.getXLinkById(db, root.getId());
    xml = print(out -> new XLinkXMLPrinter(out).serialise(stored));
    // The created date falls between these prefix and suffix checks, so only the ends are
    // compared.
    Assert.assertTrue(xml, xml.startsWith("<xlink><id>" + root.getId() + "</id><contenttitle>First</contenttitle><contentrole>Comment</contentrole>"));
    Assert.assertTrue(xml, xml.endsWith("<labels>x,y</labels><member>" + member.getId() + "</member></xlink>"));
    xml = print(out -> new CommentXMLPrinter(out).serialise(stored));
    Assert.assertTrue(xml, xml.startsWith("<comment id=\"" + root.getId() + "\" contentrole=\"Comment\" created=\""));
    Assert.assertTrue(xml, xml.contains("properties=\"color=red|\"><title>First</title><labels>x,y</labels><author id=\"" + member.getId()
        + "\" firstname=\"Ann\" surname=\"Lee &lt;A&gt;\" username=\"" + n + "\" attachments=\"true\" status=\"activated\">"
        + "<fullname>Ann Lee &lt;A&gt;</fullname></author><properties><property name=\"color\" value=\"red\"/></properties>"
        + "<content type=\"text/plain\">Hello &lt;First&gt;</content>"));
    Assert.assertTrue(xml, xml.endsWith("</comment>"));
    // Discussions
    db.getPersistenceManager().flush();
    // The reply, dated 2000 ms after the epoch, is later than the root at 1000 ms, so it is the
    // discussion's last comment.
    Assert.assertEquals(reply.getId(), DatabaseQuery.getDiscussionsByGroup(db, g.getName(), 1, 10).iterator().next().getLastCommentID());
    // The discussion is found from the reply's id, but its own id is the root's, as the next
    // assert shows.
    Discussion disc = DatabaseQuery.getDiscussionByGroups(db, reply.getId(), Arrays.asList(g));
    // Comments and the URI are loaded before printing so that both appear in the output.
    disc.loadAllComments(db, 20);
    disc.loadUri(db);
    xml = print(out -> new DiscussionXMLPrinter(out).serialise(disc));
    // The title is that of the reply "Re: First", with one reply counted.
    Assert.assertTrue(xml, xml.startsWith("<discussion id=\"" + root.getId() + "\" title=\"Re: First\" replycount=\"1\" lastcommentid=\""
        + reply.getId() + "\" lastcommentdate=\""));
    Assert.assertTrue(xml, xml.contains("<uri id=\"" + doc.getId() + "\""));
    Assert.assertTrue(xml, xml.contains("<comment id=\"" + reply.getId() + "\" contentrole=\"Comment\""));
    // The reply has no member, so its author prints as the name alone, without the email.
    Assert.assertTrue(xml, xml.contains("<author><fullname>Bob</fullname></author>"));
    // Members and memberships
    xml = print(out -> new MemberXMLPrinter(out).serialise(DatabaseQuery.getMemberByUsername(db, n)));
    Assert.assertEquals("<member id=\"" + member.getId() + "\" firstname=\"Ann\" surname=\"Lee &lt;A&gt;\" username=\"" + n
        + "\" attachments=\"true\" status=\"activated\"><fullname>Ann Lee &lt;A&gt;</fullname></member>", xml);
    MemberForGroup stored2 = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, g.getId(), member.getId());
    // With GROUP visibility, the membership carries the flags and the whole group with its
    // settings.
    xml = print(out -> new MemberForGroupPrinter(out, null, db, MemberDetailsConfig.Visibility.GROUP).serialise(Arrays.asList(stored2)));
    Assert.assertTrue(xml, xml.startsWith("<memberships><membership id=\"" + mfg.getId() + "\" email-listed=\"false\" notification=\"immediate\""
        + " flags=\"e\" status=\"normal\" role=\"manager\"><member id=\"" + member.getId() + "\""));
    // The group with all its settings
    Assert.assertTrue(xml, xml.contains("</member><group id=\"" + g.getId() + "\" name=\"" + n + "\""));
    Assert.assertTrue(xml, xml.endsWith(" commenting=\"reviewer\" moderation=\"email\" registration=\"normal\" defaultrole=\"reviewer\""
        + " defaultnotify=\"immediate\"/></membership></memberships>"));
    // With MEMBER visibility, the asserts below expect no flags attribute, a created date after
    // role, and the member's email.
    MembershipPrinter printer = new MembershipPrinter(null, null, null, MemberDetailsConfig.Visibility.MEMBER);
    XMLStringWriter w = new XMLStringWriter(XML.NamespaceAware.No);
    printer.toXML(new Membership(stored2), w);
    Assert.assertTrue(w.toString(), w.toString().startsWith("<membership id=\"" + mfg.getId() + "\" email-listed=\"false\""
        + " notification=\"immediate\" status=\"normal\" role=\"manager\" created=\""));
    // Emails are shown beyond the group
    Assert.assertTrue(w.toString(), w.toString().contains(" email=\"" + n + "@example.org\""));
  }

  @Test
  public void testSettingsStatusesAndContent() throws Exception {
    // Group flags as settings; a project as "project"
    Group project = group(n + "-p", "fcaign");
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // With these arguments, the element is named project and carries the group's settings, as the
    // expected text shows.
    GroupXMLPrinter.toXML(project, xml, true, true, false);
    Assert.assertEquals("<project id=\"" + project.getId() + "\" name=\"" + n + "-p\" description=\"The &lt;" + n + "-p&gt; group\""
        + " owner=\"owner\" access=\"member\" common=\"false\" editurls=\"false\" commenting=\"public\" moderation=\"all\""
        + " registration=\"confirmed\" defaultrole=\"reviewer\" defaultnotify=\"none\"/>", xml.toString());
    // Member statuses; emails only when asked for and real
    String[][] cases = {{"p", "x@example.org", " email=\"x@example.org\" status=\"set-password\""},
        {"u", "No Email", " status=\"unactivated\""}, {"v", "y@example.org", " onvacation=\"true\" email=\"y@example.org\" status=\"activated\""}};
    // Each case stores a member with only a username, an email and SUBMITPREF set to the case
    // letter; c[2] holds the attributes expected for it.
    for (String[] c : cases) {
      // "No Email" is expected to be left out of the output, while real addresses are printed.
      long id = sql("INSERT INTO MEMBER (USERNAME, EMAIL, SUBMITPREF) VALUES (?, ?, ?)", n + c[0], c[1], c[0]);
      xml = new XMLStringWriter(XML.NamespaceAware.No);
      MemberXMLPrinter.toXML(DatabaseQuery.getMemberById(db, id), xml, true);
      // None of these members has a first name or surname, so fullname is empty.
      Assert.assertEquals("<member id=\"" + id + "\" username=\"" + n + c[0] + "\"" + c[2] + "><fullname></fullname></member>", xml.toString());
    }
    // A surname alone is the full name
    long id = sql("INSERT INTO MEMBER (USERNAME, EMAIL, SURNAME, SUBMITPREF) VALUES (?, ?, ?, ?)", n + "s", "s@example.org", "Lee", "t");
    xml = new XMLStringWriter(XML.NamespaceAware.No);
    MemberXMLPrinter.toXML(DatabaseQuery.getMemberById(db, id), xml);
    Assert.assertTrue(xml.toString(), xml.toString().contains("<fullname>Lee</fullname>"));
    // A folder shared by two groups
    GroupURI gu = groupURI("/ps/" + n + "/*");
    // A second group now holds the same folder, which makes its sharing "shared" rather than
    // "private".
    GroupURIForGroup other = GroupURIForGroup.create(db);
    other.setGroup(project);
    other.setGroupURI(gu);
    other.setEditURIs(true);
    other.insert(db);
    URI folder = uri("/ps/" + n + "/folder", "folder", gu);
    xml = new XMLStringWriter(XML.NamespaceAware.No);
    URIXMLPrinter.toXML(folder, xml, true, db);
    Assert.assertTrue(xml.toString(), xml.toString().contains(" sharing=\"shared\""));
    // A moderated draft with XML content, its author's email left out
    XLink xl = comment(folder, "Draft", new Date());
    xl.setAccepted(false);
    xl.setAuthorOnly(true);
    xl.setAuthorEmail("z@example.org");
    xl.setAuthorName("Zoe");
    // The XML content replaces the text content made by comment(), and it is expected inlined
    // without escaping.
    Content c = xl.getContents().next();
    c.setType("application/xml");
    c.setData("<p>Hi <b>there</b></p>");
    xml = new XMLStringWriter(XML.NamespaceAware.No);
    CommentXMLPrinter.toXML(xl, xml);
    // Not accepted prints moderated="true" and author-only prints draft="true"; the author's email
    // does not appear.
    Assert.assertTrue(xml.toString(), xml.toString().contains(" moderated=\"true\" draft=\"true\"><title>Draft</title>"
        + "<author><fullname>Zoe</fullname></author><content type=\"application/xml\"><p>Hi <b>there</b></p></content></comment>"));
  }

  // Storing
  // ----------------------------------------------------------------------------------------------

  /** Runs SQL with parameters on the transaction's connection; returns the generated key. */
  private long sql(String sql, Object... values) throws Exception {
    // The connection is closed in finally, even when the statement fails, as JDO requires before
    // the persistence manager is used again.
    JDOConnection jdo = db.getPersistenceManager().getDataStoreConnection();
    try {
      Connection c = (Connection) jdo.getNativeConnection();
      try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
        // JDBC parameters count from 1.
        for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
        ps.executeUpdate();
        try (ResultSet keys = ps.getGeneratedKeys()) {
          // Returns -1 when the statement produces no key; every caller here inserts a row with a
          // generated id.
          return keys.next() ? keys.getLong(1) : -1;
        }
      }
    } finally {
      jdo.close();
    }
  }

  /**
   * Owner "owner" and a description with "<" are what the group asserts expect; the inserted group
   * is returned.
   */
  private Group group(String name, String flags) throws DatabaseException {
    Group g = Group.create(db);
    g.setName(name);
    g.setFlags(flags);
    g.setOwner("owner");
    g.setDescription("The <" + name + "> group");
    return g.insert(db);
  }

  /**
   * The folder is also linked to the test group, without URL editing, so its URIs belong to that
   * group.
   */
  private GroupURI groupURI(String path) throws DatabaseException {
    GroupURI gu = GroupURI.create(db);
    gu.setScheme("http");
    gu.setHost(host);
    gu.setPort(8080);
    gu.setPath(path);
    gu = gu.insert(db);
    GroupURIForGroup gufg = GroupURIForGroup.create(db);
    gufg.setGroup(group);
    gufg.setGroupURI(gu);
    gufg.setEditURIs(false);
    gufg.insert(db);
    return gu;
  }

  /**
   * The URI is linked to its group folder only after insert, using the stored object.
   */
  private URI uri(String path, String type, GroupURI gu) throws DatabaseException {
    URI u = URI.create(db);
    u.setScheme("http");
    u.setHost(host);
    u.setPort(8080);
    u.setPath(path);
    u.setType(type);
    u = u.insert(db);
    u.addGroupURIs(gu);
    return u;
  }

  /**
   * Builds an accepted, public comment with one text/plain content "Hello <title>" and links it to
   * the test group. It then gives the document a locator with fragment "default" that points to
   * the comment from both sides. The XLink is inserted before its links are made.
   */
  private XLink comment(URI doc, String title, Date date) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole("Comment");
    xl.setContentTitle(title);
    xl.setAccepted(true);
    xl.setAuthorOnly(false);
    xl.setDate(date);
    Content c = Content.create(db);
    c.setType("text/plain");
    c.setData("Hello <" + title + ">");
    xl.addContents(c);
    xl = xl.insert(db);
    GroupForXLink gfx = GroupForXLink.create(db);
    gfx.setGroup(group);
    xl.addGroupsForXLink(gfx);
    gfx.insert(db);
    Locator loc = Locator.create(db);
    loc.setFragment("default");
    loc = loc.insert(db);
    doc.addLocators(loc);
    LocatorForXLink lfx = LocatorForXLink.create(db);
    lfx.setXLink(xl);
    loc.addXLinksForLocator(lfx);
    xl.addLocatorsForXLink(lfx);
    return xl;
  }

  // Printing
  // ----------------------------------------------------------------------------------------------

  private interface Print {
    void to(PrintWriter out) throws Exception;
  }

  /**
   * PrintWriter adds no buffer over a Writer, so the StringWriter already holds all output without
   * a flush.
   */
  private static String print(Print print) throws Exception {
    StringWriter out = new StringWriter();
    print.to(new PrintWriter(out));
    return out.toString();
  }

}
