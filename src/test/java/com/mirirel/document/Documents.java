package com.mirirel.document;

import com.mirirel.Settings;
import com.mirirel.TestSupport;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.db.Transaction;
import com.mirirel.rule.GroupURIRule;
import com.mirirel.rule.HostRule;
import com.mirirel.rule.MemberForGroupRule;
import com.mirirel.rule.URIRule;
import com.mirirel.rule.XLinkRule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import javax.jdo.Query;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

/**
 * Documents stored as the program stores them, for the tests of the document jobs: files in the
 * documents folder under the URL space of a group, their URIs and XLinks in the database, made
 * by the rules. Each instance has a folder of its own, so that tests and runs do not meet.
 */
public final class Documents implements AutoCloseable {

  /** The group of the documents, visible to all ('p'). */
  public static final String GROUP = "docstest";

  public static final String SCHEME = "http";
  public static final String HOST = "localhost";
  public static final int PORT = 8080;

  /** A name for this run of the tests. */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  public final Database db;
  public final Group group;

  /** The URI path of the folder of these documents. */
  public final String folder;

  private final Transaction tr;

  /**
   * @param name The name of the folder of these documents (lower case).
   */
  public Documents(String name) throws Exception {
    TestSupport.init();
    this.db = TestSupport.openDatabase();
    this.tr = new Transaction(this.db);
    this.tr.begin();
    if (DatabaseQuery.getHostByName(this.db, HOST) == null) HostRule.createHost(this.db, HOST, false);
    // The administrators' group of an installation, which XLinks are always linked to
    if (DatabaseQuery.getGroupByName(this.db, "admin") == null) {
      Group admin = Group.create(this.db);
      admin.setName("admin");
      admin.insert(this.db);
    }
    Group grp = DatabaseQuery.getGroupByName(this.db, GROUP);
    if (grp == null) {
      grp = Group.create(this.db);
      grp.setName(GROUP);
      grp.setFlags("p");
      grp = grp.insert(this.db);
      GroupURIRule.addGroupURIForSchemeHostPortPath(this.db, null, new ArrayList<>(), grp, new ArrayList<>(),
          SCHEME, HOST, PORT, "/ps/" + GROUP + "/*", false, true);
    }
    this.group = grp;
    this.folder = "/ps/" + GROUP + "/" + RUN + "-" + name;
    this.tr.commitAndStart();
  }

  /**
   * Stores a document: its file in the documents folder and its URI.
   *
   * @param name     The file name (lower case).
   * @param content  The content of the file.
   * @param behavior The behavior of the URI ("format-config-css"), may be null.
   */
  public URI store(String name, String content, String behavior) throws Exception {
    write(name, content);
    return URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(this.db, this.tr, SCHEME, HOST,
        PORT, this.folder + "/" + name, behavior, null, null, null, null, true);
  }

  /**
   * Writes the file of a document in the documents folder.
   */
  public void write(String name, String content) throws IOException {
    File file = new File(URIRule.getRealPath(Settings.getContextPath(), this.folder + "/" + name));
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Adds an edit of a fragment, as the document editor saves it (the document is modified then).
   */
  public XLink edit(URI uri, String fragment, String psml, Date date) throws Exception {
    return edit(uri, fragment, psml, DocumentContentResolver.PSML_MEDIA_TYPE, date);
  }

  /**
   * Adds an edit of a fragment with content of the given media type.
   */
  public XLink edit(URI uri, String fragment, String content, String type, Date date) throws Exception {
    XLink xl = XLinkRule.createEditXLink(uri, fragment, "Edit", "Documentation", null, false, this.group, null,
        null, content, type, null, null, "Tester", null, date, this.db);
    uri.setLastModified(date);
    this.tr.commitAndStart();
    return xl;
  }

  /**
   * Adds a version of a document.
   */
  public XLink version(URI uri, String name, Date date) throws Exception {
    XLink xl = XLinkRule.createVersionXLink(this.db, uri, name, null, date, null, "Version " + name, this.group,
        "silent", false);
    this.tr.commitAndStart();
    return xl;
  }

  /**
   * Adds a comment on a fragment of a document.
   */
  public XLink comment(URI uri, String fragment, String title, String text) throws Exception {
    return comment(uri, fragment, null, title, text);
  }

  /**
   * Adds a comment on a fragment of a document, or a reply to the comment replyTo if it is given.
   */
  public XLink comment(URI uri, String fragment, XLink replyTo, String title, String text) throws Exception {
    XLink xl = XLink.create(this.db);
    xl.setContentRole("Comment");
    xl.setContentTitle(title);
    xl.setAuthorName("Tester");
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setDate(new Date());
    XLinkRule.addGroups(this.db, xl, java.util.Collections.singleton(this.group));
    Content content = Content.create(this.db);
    content.setType("text/plain");
    content.setData(text);
    xl.addContents(content);
    xl = xl.insert(this.db);
    XLinkRule.addXLink(this.db, xl, uri, fragment, replyTo == null ? null : replyTo.getId());
    this.tr.commitAndStart();
    return xl;
  }

  /**
   * Adds an xref from a fragment of a document to a fragment of another, with a reverse link,
   * as the editor saves it.
   */
  public XLink xref(URI source, String fragment, URI target, String targetFragment) throws Exception {
    XLink xl = XLinkRule.createXRefXLink(this.group, "XRef-document", null, null, null, "none", true, "Back", "none",
        source, fragment, target, targetFragment, new Date(), true, this.db);
    this.tr.commitAndStart();
    return xl;
  }

  /**
   * A PSML document: a title section with fragment 1, a content section with fragment 2 (labels
   * "alpha,beta") holding an xref to the target and an xref to a URI that does not exist.
   */
  public static String sample(URI target) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<document level=\"portable\" edit=\"true\">\n"
        + "<documentinfo><uri title=\"Sample\"><displaytitle>Sample</displaytitle></uri></documentinfo>\n"
        + "<fragmentinfo><locator fragment=\"2\"><labels>alpha,beta</labels></locator></fragmentinfo>\n"
        + "<section id=\"title\"><title>Sample</title>"
        + "<fragment id=\"1\"><heading level=\"1\">Original title</heading></fragment></section>\n"
        + "<section id=\"content\"><fragment id=\"2\"><para>See <xref frag=\"default\" uriid=\"" + target.getId()
        + "\" display=\"document\" reversetitle=\"Back\">the target</xref> and <xref frag=\"default\" uriid=\"0\""
        + " display=\"manual\" title=\"Missing\">gone</xref>.</para></fragment></section>\n"
        + "</document>\n";
  }

  /** The content of fragment 1 of the sample, with another heading. */
  public static String heading(String text) {
    return "<fragment id=\"1\"><heading level=\"1\">" + text + "</heading></fragment>";
  }

  /** Reads a stream as UTF-8 text. */
  public static String text(InputStream in) throws IOException {
    try (InputStream is = in) {
      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The string value of an XPath expression on an XML text. */
  public static String xpath(String xml, String expression) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    org.w3c.dom.Document dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    return XPathFactory.newInstance().newXPath().evaluate(expression, dom);
  }

  /**
   * Adds a member of the group (members are not created by the program's own classes).
   *
   * @return The username of the member.
   */
  public String member(String name) throws Exception {
    String username = "docs" + RUN + name;
    TestSupport.sql(this.db, "INSERT INTO MEMBER (Username, Email, FirstName, Surname, Created) VALUES (?, ?, ?, ?, NOW())",
        username, username + "@example.org", "Ann", "Lee");
    Member member = DatabaseQuery.getMemberByUsername(this.db, username);
    MemberForGroupRule.register(this.db, this.tr, member, this.group, "none", true, null, true);
    this.tr.commitAndStart();
    return username;
  }

  /** Commits what was changed. */
  public void commit() throws Exception {
    this.tr.commitAndStart();
  }

  @Override
  public void close() throws Exception {
    this.tr.commit();
    this.db.close();
  }
}
