package com.mirirel.utils;

import com.mirirel.GlobalSettings;
import com.mirirel.TemplateConstants;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Locator;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.mail.EmailException;
import com.mirirel.mail.EmailSender;
import com.mirirel.mail.EmailTemplate;
import com.mirirel.mail.NewNotificationSender;
import com.mirirel.rule.LocatorRule;
import com.mirirel.rule.MemberRule;
import com.mirirel.rule.XLinkRule;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.DocumentType;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.nodes.XmlDeclaration;
import org.jsoup.select.NodeFilter;
import org.jsoup.select.NodeTraversor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to create, convert and send emails.
 *
 * <p>Emails are sent over SMTP to the host and port named by the global settings
 * <code>smtpHost</code> (default "localhost") and <code>smtpPort</code> (default 25).
 */
public final class EmailUtilities {

  /**
   * The SLF4J logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EmailUtilities.class);

  /**
   * The XHTML namespace.
   */
  private static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

  /**
   * The default SMTP port.
   */
  private static final int DEFAULT_SMTP_PORT = 25;

  /**
   * Elements whose text is put on lines of its own in the text version of an XHTML message.
   */
  private static final Pattern BLOCK_ELEMENTS = Pattern.compile("p|div|h[1-6]|ul|ol|dl|dt|dd|table|tr|"
      + "blockquote|pre|address|section|article|header|footer|nav|aside|form|fieldset|center");

  /** Utility class. */
  private EmailUtilities() {
  }

  // Creating and sending messages
  // ----------------------------------------------------------------------------------------------

  /**
   * Creates a new empty message for the mail session of the SMTP server in the settings.
   *
   * @return A new message.
   */
  public static MimeMessage newMessage() {
    return new MimeMessage(getSession());
  }

  /**
   * Sends the message to all its recipients right now.
   *
   * <p>When the server refuses some addresses, the message is still sent to the others
   * and the refused addresses are returned.
   *
   * @param msg The message to send.
   *
   * @return The addresses to which the message could not be sent (never <code>null</code>).
   *
   * @throws EmailException If the message could not be sent at all.
   */
  public static Collection<String> send(MimeMessage msg) throws EmailException {
    List<String> unsent = new ArrayList<String>();
    try {
      if (msg.getSentDate() == null) {
        msg.setSentDate(new Date());
      }
      Transport.send(msg);
    } catch (SendFailedException ex) {
      addAddresses(unsent, ex.getInvalidAddresses());
      addAddresses(unsent, ex.getValidUnsentAddresses());
      // Nothing refused in particular: the message was not sent at all
      if (unsent.isEmpty()) throw new EmailException(ex);
      LOGGER.warn("Email not sent to {}: {}", unsent, ex.getMessage());
    } catch (MessagingException ex) {
      throw new EmailException(ex);
    }
    return unsent;
  }

  /**
   * Sets the HTML content of the specified part (in UTF-8, quoted-printable so that long lines
   * are not an issue for mail servers).
   *
   * @param part The part to set.
   * @param html The HTML content.
   *
   * @throws MessagingException If the content could not be set.
   */
  public static void setHTMLContent(MimeBodyPart part, String html) throws MessagingException {
    part.setContent(html, "text/html; charset=\"UTF-8\"");
    part.setHeader("Content-Transfer-Encoding", "quoted-printable");
  }

  /**
   * Processes a message whose content is HTML only, so that it also has a text version:
   * its content is replaced by a multipart/alternative with the text and the HTML.
   *
   * <p>A message whose content is not HTML is left unchanged.
   *
   * @param msg The message to process.
   *
   * @throws MessagingException If the content of the message could not be read or replaced.
   * @throws IOException        If the content of the message could not be read.
   */
  public static void processHTMLMessage(MimeMessage msg) throws MessagingException, IOException {
    Object content = msg.getContent();
    // The content type of a message not saved yet is only known by its data handler
    if (!(content instanceof String) || !new ContentType(msg.getDataHandler().getContentType()).match("text/html")) return;
    String html = (String) content;
    MimeMultipart alternative = new MimeMultipart("alternative");
    MimeBodyPart textpart = new MimeBodyPart();
    textpart.setText(xhtmlToText(htmlToXHTML(html)), "UTF-8");
    alternative.addBodyPart(textpart);
    MimeBodyPart htmlpart = new MimeBodyPart();
    setHTMLContent(htmlpart, html);
    alternative.addBodyPart(htmlpart);
    msg.setContent(alternative);
  }

  /**
   * Returns the domain of the email addresses used by the group: replies to the group go to
   * addresses of this domain.
   *
   * <p>It is the <code>emailDomain</code> of the template settings, shared by all groups.
   *
   * @param group The group sending emails.
   *
   * @return The domain or <code>null</code> if none is set.
   */
  public static String getEmailDomain(Group group) {
    String domain = TemplateConstants.get("emailDomain");
    if (domain == null || domain.trim().isEmpty()) return null;
    return domain.trim();
  }

  // Notifications
  // ----------------------------------------------------------------------------------------------

  /**
   * Notifies the members of a new version of a document.
   *
   * @param db           The database.
   * @param xl           The XLink of the version.
   * @param uri          The URI of the document.
   * @param broadcast    Whether to notify the members with immediate notification.
   * @param broadcastAll Whether to notify all members.
   *
   * @return <code>true</code> if the email was queued to be sent later;
   *         <code>false</code> if it was sent right away.
   *
   * @throws DatabaseException If the recipients could not be retrieved.
   * @throws EmailException    If the email could not be sent.
   */
  public static boolean sendNewVersion(Database db, XLink xl, URI uri, boolean broadcast, boolean broadcastAll)
      throws DatabaseException, EmailException {
    NewNotificationSender sender = new NewNotificationSender(db, uri, xl);
    sender.setBroadcast(broadcast);
    sender.setBroadcastAll(broadcastAll);
    sender.setPublic(XLinkRule.isPublic(xl));
    sender.send(getTextContent(xl), null);
    return !sender.wasEmailSent();
  }

  /**
   * Notifies the members of a new or modified comment.
   *
   * @param db           The database.
   * @param xl           The XLink of the comment.
   * @param broadcast    Whether to notify the members with immediate notification.
   * @param broadcastAll Whether to notify all members.
   * @param status       Whether the status of the comment was set or changed.
   * @param modified     Whether the comment was modified.
   *
   * @return <code>true</code> if the email was queued to be sent later;
   *         <code>false</code> otherwise.
   *
   * @throws DatabaseException If the recipients could not be retrieved.
   * @throws EmailException    If the email could not be sent.
   */
  public static boolean sendNewComment(Database db, XLink xl, boolean broadcast, boolean broadcastAll,
      boolean status, boolean modified) throws DatabaseException, EmailException {
    // The URI the thread is attached to
    Locator loc = LocatorRule.getLocatorByXLink(db, XLinkRule.getThreadRoot(xl));
    if (loc == null || loc.getURI() == null) {
      LOGGER.warn("No notification for XLink {}: it is not attached to any URI", xl.getId());
      return false;
    }
    NewNotificationSender sender = new NewNotificationSender(db, loc.getURI(), xl);
    sender.setBroadcast(broadcast);
    sender.setBroadcastAll(broadcastAll);
    sender.setPublic(XLinkRule.isPublic(xl));
    sender.setModified(modified);
    // A new comment carrying a status adds it, an existing one changes it
    sender.setStatusAdded(status && !modified);
    sender.setStatusChanged(status && modified);
    sender.send(getTextContent(xl), null);
    return !sender.wasEmailSent();
  }

  /**
   * Asks the moderator of the group to accept a moderated comment.
   *
   * @param db    The database.
   * @param group The group of the comment.
   * @param xl    The XLink of the comment.
   *
   * @throws DatabaseException If the moderator could not be retrieved.
   * @throws EmailException    If the email could not be sent.
   */
  public static void sendAcceptComment(Database db, Group group, XLink xl) throws DatabaseException, EmailException {
    EmailSender sender = new EmailSender(EmailTemplate.accept_comment, group);
    sender.setFrom(xl.getMember());
    sender.addObject("XLink", xl, "Member | Contents | LocatorsForXLink/Locator/URIs/Host");
    addModerator(db, group, sender);
    sender.send();
  }

  /**
   * Notifies the members of the group that new URIs (files) were uploaded.
   *
   * @param db           The database.
   * @param author       The member who uploaded the files.
   * @param xl           The XLink linking to the new URIs.
   * @param group        The group.
   * @param broadcastAll Whether to notify all members, rather than only those with immediate
   *                     notification.
   *
   * @throws DatabaseException If the recipients could not be retrieved.
   * @throws EmailException    If the email could not be sent.
   */
  public static void sendNewURI(Database db, Member author, XLink xl, Group group, boolean broadcastAll)
      throws DatabaseException, EmailException {
    EmailSender sender = new EmailSender(EmailTemplate.new_uri, group);
    sender.setFrom(author);
    sender.addObject("XLink", xl, "Contents | LocatorsForXLink/Locator/URIs/Host");
    sender.addObject("Author", author);
    Collection<Member> members = broadcastAll
        ? DatabaseQuery.getMembersByGroupId(db, group.getId())
        : DatabaseQuery.getMembersByGroupIdNotification(db, group.getId(), "Immediate");
    for (Member member : members) {
      addRecipient(sender, member);
    }
    sender.send();
  }

  // Memberships
  // ----------------------------------------------------------------------------------------------

  /**
   * Tells a member that their membership of a group is complete.
   *
   * @param db  The database.
   * @param mfg The membership.
   * @param by  The member who completed the membership on their behalf (may be <code>null</code>).
   *
   * @throws DatabaseException If the membership could not be read.
   * @throws EmailException    If the email could not be sent.
   */
  public static void sendMembershipComplete(Database db, MemberForGroup mfg, Member by)
      throws DatabaseException, EmailException {
    sendMembershipEmail(EmailTemplate.membership_complete, mfg, by);
  }

  /**
   * Asks a member to confirm their registration to a group.
   *
   * @param db  The database.
   * @param mfg The membership to confirm.
   * @param by  The member who registered them (may be <code>null</code>).
   *
   * @throws DatabaseException If the membership could not be read.
   * @throws EmailException    If the email could not be sent.
   */
  public static void sendMembershipConfirm(Database db, MemberForGroup mfg, Member by)
      throws DatabaseException, EmailException {
    sendMembershipEmail(EmailTemplate.membership_confirm, mfg, by);
  }

  /**
   * Asks the moderator of a group to accept a new member.
   *
   * @param db  The database.
   * @param mfg The membership to accept.
   *
   * @throws DatabaseException If the moderator could not be retrieved.
   * @throws EmailException    If the email could not be sent.
   */
  public static void sendMembershipAccept(Database db, MemberForGroup mfg) throws DatabaseException, EmailException {
    EmailSender sender = new EmailSender(EmailTemplate.membership_accept, mfg.getGroup());
    sender.setFrom(mfg.getMember());
    sender.addObject("MemberForGroup", mfg, "Member");
    addModerator(db, mfg.getGroup(), sender);
    sender.send();
  }

  // Conversions
  // ----------------------------------------------------------------------------------------------

  /**
   * Converts HTML (as found in emails, possibly not well-formed) to an XHTML document.
   *
   * @param html The HTML.
   *
   * @return The XHTML document, with its <code>html</code>, <code>head</code> and <code>body</code>
   *         elements.
   */
  public static String htmlToXHTML(String html) {
    if (html == null) return null;
    Document doc = Jsoup.parse(html);
    doc.outputSettings()
       .syntax(Document.OutputSettings.Syntax.xml)
       .escapeMode(Entities.EscapeMode.xhtml)
       .charset(StandardCharsets.UTF_8)
       .prettyPrint(false);
    for (Node node : new ArrayList<Node>(doc.childNodes())) {
      if (node instanceof DocumentType || node instanceof XmlDeclaration) {
        node.remove();
      }
    }
    Element root = doc.selectFirst("html");
    if (root != null && !root.hasAttr("xmlns")) {
      root.attr("xmlns", XHTML_NAMESPACE);
    }
    return doc.outerHtml();
  }

  /**
   * Converts an XHTML document or fragment to plain text.
   *
   * <p>Block elements and line breaks start new lines, list items are marked with "* ", the
   * target of a link is given between angle brackets after its text, preformatted text is kept as
   * is, and scripts and styles are dropped.
   *
   * @param xhtml The XHTML.
   *
   * @return The text.
   */
  public static String xhtmlToText(String xhtml) {
    if (xhtml == null) return null;
    Document doc = Jsoup.parse(xhtml);
    TextFormatter formatter = new TextFormatter();
    NodeTraversor.filter(formatter, doc.body());
    return formatter.toString();
  }

  /**
   * Converts plain text, read as Markdown, to an XHTML document.
   *
   * <p>HTML found in the text is escaped, not kept, and single line breaks are kept.
   *
   * @param text The text.
   *
   * @return The XHTML document.
   *
   * @throws IOException If the text could not be read.
   */
  public static String textToXHTML(String text) throws IOException {
    if (text == null) return null;
    Parser parser = Parser.builder().build();
    org.commonmark.node.Node document = parser.parseReader(new StringReader(text));
    HtmlRenderer renderer = HtmlRenderer.builder()
        .escapeHtml(true)
        .sanitizeUrls(true)
        .softbreak("<br />\n")
        .build();
    return "<html xmlns=\"" + XHTML_NAMESPACE + "\"><head></head><body>" + renderer.render(document) + "</body></html>";
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * @return The mail session for the SMTP server in the settings.
   */
  private static Session getSession() {
    String host = GlobalSettings.get("smtpHost");
    if (host == null || host.trim().isEmpty()) host = "localhost";
    Properties props = new Properties();
    props.setProperty("mail.transport.protocol", "smtp");
    props.setProperty("mail.smtp.host", host.trim());
    props.setProperty("mail.smtp.port", Integer.toString(GlobalSettings.get("smtpPort", DEFAULT_SMTP_PORT)));
    // Send to the valid addresses even if some are refused
    props.setProperty("mail.smtp.sendpartial", "true");
    props.setProperty("mail.smtp.connectiontimeout", "30000");
    props.setProperty("mail.smtp.timeout", "60000");
    return Session.getInstance(props);
  }

  /**
   * Sends a membership email to the member of the membership.
   */
  private static void sendMembershipEmail(EmailTemplate template, MemberForGroup mfg, Member by) throws EmailException {
    EmailSender sender = new EmailSender(template, mfg.getGroup());
    sender.addObject("MemberForGroup", mfg, "Member");
    sender.addObject("By", by);
    if (addRecipient(sender, mfg.getMember())) {
      sender.send();
    }
  }

  /**
   * Adds the moderator of the group as the recipient of the email.
   */
  private static void addModerator(Database db, Group group, EmailSender sender) throws DatabaseException {
    MemberForGroup moderator = DatabaseQuery.getModeratorByGroupId(db, group.getId());
    if (moderator == null || !addRecipient(sender, moderator.getMember())) {
      LOGGER.warn("Group {} has no moderator with an email address", group.getName());
    }
  }

  /**
   * Adds the member as a recipient if they have an email address.
   *
   * @return <code>true</code> if the member was added.
   */
  private static boolean addRecipient(EmailSender sender, Member member) {
    if (member == null || member.getEmail() == null || !MemberRule.hasEmail(member)) return false;
    sender.addRecipient(member.getEmail());
    return true;
  }

  /**
   * @return The plain text contents of the XLink joined by new lines.
   */
  private static String getTextContent(XLink xl) {
    StringBuilder text = new StringBuilder();
    Iterator<Content> contents = xl.getContents();
    while (contents.hasNext()) {
      Content content = contents.next();
      if (content.getType() != null && content.getType().startsWith("text/plain") && content.getData() != null) {
        if (text.length() > 0) text.append('\n');
        text.append(content.getData());
      }
    }
    return text.toString();
  }

  /**
   * Adds the addresses to the list.
   */
  private static void addAddresses(List<String> list, Address[] addresses) {
    if (addresses == null) return;
    for (Address address : addresses) {
      list.add(address.toString());
    }
  }

  /**
   * Builds the text version of an XHTML document.
   */
  private static final class TextFormatter implements NodeFilter {

    private final StringBuilder _text = new StringBuilder();

    /** Depth of preformatted elements. */
    private int _pre = 0;

    @Override
    public FilterResult head(Node node, int depth) {
      if (node instanceof TextNode) {
        TextNode text = (TextNode) node;
        if (this._pre > 0) {
          this._text.append(text.getWholeText());
        } else {
          String normalized = text.getWholeText().replaceAll("\\s+", " ");
          if (atLineStart()) normalized = normalized.replaceFirst("^ ", "");
          if (normalized.startsWith(" ") && endsWithSpace()) normalized = normalized.substring(1);
          this._text.append(normalized);
        }
      } else if (node instanceof Element) {
        String name = ((Element) node).normalName();
        if ("script".equals(name) || "style".equals(name) || "head".equals(name) || "title".equals(name)) {
          return FilterResult.SKIP_ENTIRELY;
        }
        if ("br".equals(name)) {
          this._text.append('\n');
        } else if ("hr".equals(name)) {
          newLine();
          this._text.append("----------------------------------------\n");
        } else if ("li".equals(name)) {
          newLine();
          this._text.append("* ");
        } else if ("td".equals(name) || "th".equals(name)) {
          if (!atLineStart() && !endsWithSpace()) this._text.append(' ');
        } else if ("img".equals(name)) {
          String alt = ((Element) node).attr("alt");
          if (!alt.isEmpty()) this._text.append('[').append(alt).append(']');
        } else if (BLOCK_ELEMENTS.matcher(name).matches()) {
          newLine();
          if ("pre".equals(name)) this._pre++;
        }
      }
      return FilterResult.CONTINUE;
    }

    @Override
    public FilterResult tail(Node node, int depth) {
      if (node instanceof Element) {
        Element element = (Element) node;
        String name = element.normalName();
        if ("a".equals(name)) {
          String href = element.attr("href");
          if (!href.isEmpty() && !href.startsWith("#") && !href.equals(element.text().trim())
              && !href.equals("mailto:" + element.text().trim())) {
            this._text.append(" <").append(href).append('>');
          }
        } else if ("p".equals(name) || name.matches("h[1-6]") || "blockquote".equals(name)
            || "table".equals(name) || "ul".equals(name) || "ol".equals(name) || "pre".equals(name)) {
          if ("pre".equals(name)) this._pre--;
          newLine();
          this._text.append('\n');
        } else if (BLOCK_ELEMENTS.matcher(name).matches() || "li".equals(name)) {
          newLine();
        }
      }
      return FilterResult.CONTINUE;
    }

    private boolean atLineStart() {
      return this._text.length() == 0 || this._text.charAt(this._text.length() - 1) == '\n';
    }

    private boolean endsWithSpace() {
      return this._text.length() > 0 && this._text.charAt(this._text.length() - 1) == ' ';
    }

    private void newLine() {
      // Trailing spaces are dropped
      while (endsWithSpace()) this._text.setLength(this._text.length() - 1);
      if (!atLineStart()) this._text.append('\n');
    }

    @Override
    public String toString() {
      // No more than one blank line in a row, no trailing spaces
      return this._text.toString().replaceAll("[ \\t]+\n", "\n").replaceAll("\n{3,}", "\n\n").trim();
    }
  }
}
