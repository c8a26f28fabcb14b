/*
 * Feeds hand-built MIME messages to `MessageHandler` and checks the `MessageReceived` it returns.
 * The checks cover the text and XHTML parts, attachment files saved under the document path and
 * their URIs, renaming when a name is taken by a file or a database URI, HTML-only mail in another
 * charset, over-long attachment names, and reply footer stripping. The helpers build text or
 * multipart/alternative messages and attachments, and read saved files back. Most tests save into
 * a folder named after `System.nanoTime()`, so attachments from earlier runs cannot clash.
 */
package com.mirirel.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirirel.Settings;
import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.Host;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageHandlerTest {

  /**
   * This thread address is the link target that replies get in place of the HTML footer.
   */
  private static final String THREAD = "http://localhost:8080/ps/grp/thread/12";

  @BeforeClass
  public static void start() {
    TestSupport.init();
  }

  @Test
  public void emailIntoCommentPartsWithAttachmentSaved() throws Exception {
    String dir = "grp/attachments/" + System.nanoTime() + "/";
    Database db = TestSupport.openDatabase();
    try {
      // The third constructor argument is the flag that `handler(boolean)` varies for replies.
      MessageHandler handler = new MessageHandler(dir, false, false, false, THREAD);
      // The scheme, host, port and database are used to build the attachment URIs, and to look up
      // those already taken.
      handler.setURIDetails("http", "localhost", 8080, db);
      MimeMessage msg = message("See the figures.", "<p>See the <i>figures</i>.");
      MimeMultipart mixed = new MimeMultipart("mixed");
      MimeBodyPart body = new MimeBodyPart();
      // The text/HTML alternative built by `message` is copied into the first part of the mixed
      // message, so the attachments follow the body.
      body.setContent(msg.getContent(), msg.getContentType());
      mixed.addBodyPart(body);
      mixed.addBodyPart(attachment("figures.csv", "a,b\n1,2\n"));
      mixed.addBodyPart(attachment("me.vcf", "BEGIN:VCARD"));
      msg.setContent(mixed);
      msg.saveChanges();

      MessageReceived received = handler.handleMessage(msg, "");
      assertEquals("See the figures.", received.getTextMailPart());
      assertTrue(received.getXHTMLMailPart(), received.getXHTMLMailPart().contains("<p>See the <i>figures</i>.</p>"));
      assertTrue(received.hasAttachments());
      // Only the CSV comes back as an attachment URI, as a path of "/ps/" plus the folder; the
      // vCard part is not listed.
      assertEquals(Collections.singletonList("/ps/" + dir + "figures.csv"), list(received.getAttachmentURIs()));
      assertEquals("a,b\n1,2\n", read(dir + "figures.csv"));
    } finally {
      db.close();
    }
  }

  @Test
  public void attachmentNameTakenByAFileOrAURI() throws Exception {
    String dir = "grp/attachments/" + System.nanoTime() + "/";
    Database db = TestSupport.openDatabase();
    Transaction tr = new Transaction(db);
    try {
      // "notes.txt" is a file already, "notes-1.txt" a document of the database
      new File(Settings.getDocumentPath(), dir).mkdirs();
      // An empty file is enough to take the name on disk.
      Files.write(new File(Settings.getDocumentPath(), dir + "notes.txt").toPath(), new byte[0]);
      tr.begin();
      Host host = Host.create(db);
      host.setName("localhost");
      URI uri = URI.create(db);
      uri.setScheme("http");
      uri.setHost(host.insert(db));
      uri.setPort(8080);
      uri.setPath("/ps/" + dir + "notes-1.txt");
      uri.insert(db);
      // The URI is committed, so the handler's own database lookup can see that "notes-1.txt" is
      // taken.
      tr.commit();

      MessageHandler handler = new MessageHandler(dir, false, false, false, THREAD);
      handler.setURIDetails("http", "localhost", 8080, db);
      MimeMessage msg = message("Notes attached.", null);
      MimeMultipart mixed = new MimeMultipart("mixed");
      MimeBodyPart text = new MimeBodyPart();
      text.setText("Notes attached.", "UTF-8");
      mixed.addBodyPart(text);
      mixed.addBodyPart(attachment("notes.txt", "first"));
      mixed.addBodyPart(attachment("notes.txt", "second"));
      msg.setContent(mixed);
      msg.saveChanges();

      MessageReceived received = handler.handleMessage(msg, "");
      List<String> uris = list(received.getAttachmentURIs());
      Collections.sort(uris);
      // Both attachments are named "notes.txt". Since that name is taken by a file and
      // "notes-1.txt" by a URI, they become "notes-2.txt" and "notes-3.txt". The list is sorted
      // because the iterator order is not part of what is checked.
      assertEquals(List.of("/ps/" + dir + "notes-2.txt", "/ps/" + dir + "notes-3.txt"), uris);
      assertEquals("first", read(dir + "notes-2.txt"));
      assertEquals("second", read(dir + "notes-3.txt"));
    } finally {
      tr.abort();
      db.close();
    }
  }

  @Test
  public void htmlOnlyEmailReadInItsCharset() throws Exception {
    String dir = "grp/attachments/" + System.nanoTime() + "/";
    Database db = TestSupport.openDatabase();
    try {
      MessageHandler handler = new MessageHandler(dir, false, false, false, THREAD);
      handler.setURIDetails("http", "localhost", 8080, db);
      MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
      // The HTML is the only part, and the expected plain text is its content with the tag removed
      // and the accented letter decoded from ISO-8859-1.
      msg.setContent("<p>café</p>", "text/html; charset=\"ISO-8859-1\"");
      msg.saveChanges();

      MessageReceived received = handler.handleMessage(msg, "");
      assertEquals("café", received.getTextMailPart());
    } finally {
      db.close();
    }
  }

  /**
   * The timeout fails the test if handling the long name takes more than ten seconds.
   */
  @Test(timeout = 10000)
  public void attachmentNameTooLongForTheFileSystem() throws Exception {
    String dir = "grp/attachments/" + System.nanoTime() + "/";
    // No temp directory yet, as for the first attachment after installing
    new File(Settings.getContextPath() + "WEB-INF", "temp").delete();
    Database db = TestSupport.openDatabase();
    try {
      MessageHandler handler = new MessageHandler(dir, false, false, false, THREAD);
      handler.setURIDetails("http", "localhost", 8080, db);
      MimeMessage msg = message("Long name.", null);
      MimeMultipart mixed = new MimeMultipart("mixed");
      MimeBodyPart text = new MimeBodyPart();
      text.setText("Long name.", "UTF-8");
      mixed.addBodyPart(text);
      // A 300-character name plus ".txt" is longer than the 255-byte file-name limit of common
      // file systems.
      mixed.addBodyPart(attachment("x".repeat(300) + ".txt", "long"));
      msg.setContent(mixed);
      msg.saveChanges();

      // The body text still comes through even though the attachment name cannot be used as is.
      assertEquals("Long name.", handler.handleMessage(msg, "").getTextMailPart());
    } finally {
      db.close();
    }
  }

  @Test
  public void replyFooterStrippedFromTextAndHTML() throws Exception {
    // The text footer starts at the "-- " line, which is the marker that `handler` configures.
    String text = "Agreed.\n\n-- \nYou received this from the group grp";
    String html = "<html><body><p>Agreed.</p><div><p>--<br/>You received <b>this</b> from the group grp</p></div></body></html>";

    // A reply with only text: the footer goes, an XHTML version is made from the rest
    MessageReceived plain = handler(true).handleMessage(message(text, null), "");
    // The footer is replaced by a quoted line pointing to the thread.
    assertEquals("Agreed.\n\n> See thread to view the rest of this discussion.", plain.getTextMailPart());
    assertTrue(plain.getXHTMLMailPart(), plain.getXHTMLMailPart().contains("<p>Agreed.</p>"));

    // A reply with text and HTML: the HTML footer gives way to a link to the thread, tags closed
    MessageReceived both = handler(true).handleMessage(message(text, html), "");
    assertEquals(plain.getTextMailPart(), both.getTextMailPart());
    String xhtml = both.getXHTMLMailPart();
    // The footer text is removed, but the enclosing div and an empty paragraph remain, followed by
    // a paragraph linking to the thread.
    assertTrue(xhtml, xhtml.contains("<p>Agreed.</p><div><p></p></div><p>Click <a href=\"" + THREAD + "\">here</a>"));
    assertFalse(xhtml, xhtml.contains("You received"));

    // Not a reply: kept whole
    MessageReceived first = handler(false).handleMessage(message(text, html), "");
    assertEquals(text, first.getTextMailPart());
    assertTrue(first.getXHTMLMailPart().contains("You received"));
  }

  private static MimeBodyPart attachment(String name, String text) throws Exception {
    MimeBodyPart part = new MimeBodyPart();
    part.setText(text, "UTF-8");
    part.setFileName(name);
    return part;
  }

  private static String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(Settings.getDocumentPath(), path).toPath()), StandardCharsets.UTF_8);
  }

  private static List<String> list(Iterator<String> i) {
    List<String> list = new ArrayList<>();
    i.forEachRemaining(list::add);
    return list;
  }

  private static MessageHandler handler(boolean reply) {
    MessageHandler handler = new MessageHandler(null, false, reply, false, THREAD);
    // The footer markers are comma-separated: "-- " matches the text footer and "--<br" the HTML
    // one.
    handler.setFooterDetails(true, "-- ,--<br", null);
    return handler;
  }

  /** A text message, or a multipart/alternative with the text and the HTML. */
  private static MimeMessage message(String text, String html) throws Exception {
    MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
    msg.setSubject("Re: [grp] Plans");
    if (html == null) {
      // Without HTML, the message body is a single text part.
      msg.setText(text, "UTF-8");
    } else {
      // The text part is added before the HTML part.
      MimeMultipart alternative = new MimeMultipart("alternative");
      MimeBodyPart textPart = new MimeBodyPart();
      textPart.setText(text, "UTF-8");
      alternative.addBodyPart(textPart);
      MimeBodyPart htmlPart = new MimeBodyPart();
      htmlPart.setContent(html, "text/html; charset=UTF-8");
      alternative.addBodyPart(htmlPart);
      msg.setContent(alternative);
    }
    // Updates the MIME headers to match the content that was set.
    msg.saveChanges();
    return msg;
  }
}
