package com.mirirel.mail;

import com.mirirel.GlobalSettings;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.rule.MemberRule;
import com.mirirel.rule.SiteXTemplateLoader;
import com.mirirel.thread.ProcessManager;
import com.mirirel.utils.EmailUtilities;
import com.mirirel.web.XTemplate;
import com.mirirel.web.XTemplateDoc;
import com.mirirel.web.XTemplateException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an email, right away or through a {@link NotificationSenderThread} when it has many
 * recipients.
 *
 * <p>The email is either a message that is ready to be sent, or built from an
 * {@link EmailTemplate}: the template <code>Email/[name].xsl</code> is looked up for the group
 * like the other page templates, and transforms the objects added to this sender into an HTML page
 * whose <code>title</code> is the subject of the email. The sender of an email built from a
 * template is given by the template: the site, the group or the member set with
 * {@link #setFrom(Member)}.
 *
 * <p>The site address is the global setting <code>emailFrom</code>, by default
 * <code>noreply@[emailDomain]</code>; the address of a group is <code>[group name]@[emailDomain]</code>.
 */
public final class EmailSender implements Cloneable {

  /**
   * The SLF4J logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EmailSender.class);

  /**
   * The template documents, one per email template, so that compiled templates are reused.
   */
  private static final Map<EmailTemplate, XTemplateDoc> TEMPLATES = new EnumMap<>(EmailTemplate.class);

  /**
   * The template to build the email with (<code>null</code> for a message that is ready).
   */
  private final EmailTemplate _template;

  /**
   * The group the email is sent for.
   */
  private final Group _group;

  /**
   * The member the email is from, when the template sends it from a member.
   */
  private Member _from = null;

  /**
   * The email addresses of the recipients of an email built from a template.
   */
  private List<String> _recipients = new ArrayList<>();

  /**
   * The objects given to the template: name, object and XPath of the sub-objects to include.
   */
  private List<Object[]> _objects = new ArrayList<>();

  /**
   * The message (<code>null</code> until built from the template).
   */
  private MimeMessage _message;

  /**
   * Whether the content of the message is HTML only and needs a text version.
   */
  private boolean _html;

  /**
   * The addresses to which the email could not be sent.
   */
  private List<String> _unsent = new ArrayList<>();

  /**
   * Creates a sender for an email built from a template.
   *
   * @param template The template of the email.
   * @param group    The group the email is sent for.
   */
  public EmailSender(EmailTemplate template, Group group) {
    this._template = template;
    this._group = group;
    this._message = null;
    this._html = false;
  }

  /**
   * Creates a sender for a message that is ready to be sent to its recipients.
   *
   * @param message The message.
   * @param html    <code>true</code> if its content is HTML only and needs a text version.
   */
  public EmailSender(MimeMessage message, boolean html) {
    this._template = null;
    this._group = null;
    this._message = message;
    this._html = html;
  }

  /**
   * Sets the member the email is from, when its template sends it from a member.
   *
   * @param member The member (may be <code>null</code>: the group sends it instead).
   */
  public void setFrom(Member member) {
    this._from = member;
  }

  /**
   * Adds a recipient to an email built from a template.
   *
   * @param email The email address of the recipient.
   */
  public void addRecipient(String email) {
    if (!this._recipients.contains(email)) {
      this._recipients.add(email);
    }
  }

  /**
   * Adds an object to the data given to the template (ignored if <code>null</code>).
   *
   * @param name   The name of the object.
   * @param object The object.
   */
  public void addObject(String name, Object object) {
    addObject(name, object, null);
  }

  /**
   * Adds an object to the data given to the template (ignored if <code>null</code>).
   *
   * @param name   The name of the object.
   * @param object The object.
   * @param xpath  The sub-objects to include, as for {@link XTemplate#addObject(String, Object, String)}.
   */
  public void addObject(String name, Object object, String xpath) {
    if (object != null) {
      this._objects.add(new Object[] {name, object, xpath});
    }
  }

  /**
   * Sends the email: in the background when it has more recipients than the global setting
   * <code>emailMaxThreadMessages</code>, right away otherwise.
   *
   * <p>An email built from a template is built now in either case.
   *
   * @return <code>true</code> if the email was queued; <code>false</code> if it was sent (or had
   *         no recipient).
   *
   * @throws EmailException If the email could not be built, or sent right away.
   */
  public boolean send() throws EmailException {
    int recipients = build();
    if (recipients == 0) return false;
    int max = GlobalSettings.get("emailMaxThreadMessages", NewNotificationSender.DEFAULT_MAX_EMAIL_THREAD);
    if (recipients > max) {
      String username = this._from != null ? this._from.getUsername() : "admin:email";
      NotificationSenderThread job = NotificationSenderThread.newInstance(username, "Sending email", this._group);
      job.setSender(this);
      ProcessManager.getInstance().start(job);
      return true;
    }
    sendImmediately();
    return false;
  }

  /**
   * Sends the email right away.
   *
   * @throws EmailException If the email could not be built or sent.
   */
  public void sendImmediately() throws EmailException {
    if (build() == 0) return;
    try {
      if (this._html) {
        EmailUtilities.processHTMLMessage(this._message);
        this._html = false;
      }
    } catch (MessagingException | IOException ex) {
      throw new EmailException(ex);
    }
    this._unsent.addAll(EmailUtilities.send(this._message));
  }

  /**
   * @return The addresses to which the email could not be sent.
   */
  public Collection<String> getUnsentAddresses() {
    return this._unsent;
  }

  /**
   * @return A copy of this sender with its own recipients, objects and unsent addresses (the
   *         message, once built, is shared).
   */
  @Override
  public EmailSender clone() {
    try {
      EmailSender copy = (EmailSender) super.clone();
      copy._recipients = new ArrayList<>(this._recipients);
      copy._objects = new ArrayList<>(this._objects);
      copy._unsent = new ArrayList<>(this._unsent);
      return copy;
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Builds the message from the template unless it is already built.
   *
   * @return The number of recipients of the message.
   */
  private int build() throws EmailException {
    try {
      if (this._message == null) {
        MimeMessage msg = EmailUtilities.newMessage();
        String html = transform();
        String subject = Jsoup.parse(html).title();
        if (subject.isEmpty()) {
          subject = (this._group != null ? "[" + this._group.getName() + "] " : "") + this._template.toString().replace('-', ' ');
        }
        msg.setSubject(subject, "UTF-8");
        msg.setHeader("Auto-Submitted", "auto-generated");
        InternetAddress site = getSiteAddress();
        InternetAddress from = getFromAddress(site);
        if (from != null) msg.setFrom(from);
        if (site != null && !site.equals(from)) msg.setSender(site);
        // A single recipient is addressed directly, the others cannot see each other
        Message.RecipientType type = this._recipients.size() == 1 ? Message.RecipientType.TO : Message.RecipientType.BCC;
        for (String email : this._recipients) {
          try {
            msg.addRecipient(type, new InternetAddress(email));
          } catch (AddressException ex) {
            LOGGER.warn("Invalid Address: {}", email);
            this._unsent.add(email);
          }
        }
        msg.setContent(html, "text/html; charset=\"UTF-8\"");
        this._message = msg;
        this._html = true;
      }
      Address[] recipients = this._message.getAllRecipients();
      return recipients != null ? recipients.length : 0;
    } catch (MessagingException | IOException ex) {
      throw new EmailException(ex);
    }
  }

  /**
   * Transforms the objects with the template of the email.
   *
   * @return The HTML.
   */
  private String transform() throws IOException {
    StringWriter result = new StringWriter();
    try (PrintWriter out = new PrintWriter(result)) {
      SiteXTemplateLoader loader = new SiteXTemplateLoader(out,
          this._group != null ? this._group.getOwnerDirectory() : null,
          this._group != null ? this._group.getSiteFormat() : null);
      XTemplate tmpl = new XTemplate(loader);
      tmpl.addObject("template", this._template.toString());
      if (this._group != null) {
        tmpl.addObject("groupname", this._group.getName());
        tmpl.addObject("Group", this._group);
      }
      tmpl.addObject("From", this._from);
      for (Object[] object : this._objects) {
        if (object[2] == null) {
          tmpl.addObject((String) object[0], object[1]);
        } else {
          tmpl.addObject((String) object[0], object[1], (String) object[2], false);
        }
      }
      tmpl.resolve(templateDoc(this._template));
    } catch (XTemplateException ex) {
      throw new IOException("Failed to create email content: " + ex.getMessage(), ex);
    }
    return result.toString();
  }

  /**
   * @return The address of the sender given by the template.
   */
  private InternetAddress getFromAddress(InternetAddress site) throws UnsupportedEncodingException {
    From from = this._template.defaultFrom();
    if (from == From.member && this._from != null && this._from.getEmail() != null && MemberRule.hasEmail(this._from)) {
      try {
        return new InternetAddress(this._from.getEmail(), MemberRule.getFullName(this._from), "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        LOGGER.warn("Invalid name for address {}", this._from.getEmail());
      }
    }
    if (from != From.obvavik && this._group != null) {
      String domain = EmailUtilities.getEmailDomain(this._group);
      if (domain != null) {
        return new InternetAddress(this._group.getName() + "@" + domain, this._group.getName(), "UTF-8");
      }
    }
    return site;
  }

  /**
   * @return The address of the site, or <code>null</code> if none is set.
   */
  private InternetAddress getSiteAddress() throws AddressException {
    String domain = EmailUtilities.getEmailDomain(this._group);
    String address = GlobalSettings.get("emailFrom", domain != null ? "noreply@" + domain : null);
    if (address == null || address.trim().isEmpty()) return null;
    return new InternetAddress(address.trim());
  }

  /**
   * @return The template document for the specified email template.
   */
  private static XTemplateDoc templateDoc(EmailTemplate template) {
    synchronized (TEMPLATES) {
      XTemplateDoc doc = TEMPLATES.get(template);
      if (doc == null) {
        doc = new XTemplateDoc("Email/" + template + ".xsl");
        TEMPLATES.put(template, doc);
      }
      return doc;
    }
  }
}
