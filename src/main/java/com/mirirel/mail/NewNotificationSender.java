package com.mirirel.mail;

import com.mirirel.GlobalSettings;
import com.mirirel.GroupProperties;
import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.commons.net.URLs;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForXLink;
import com.mirirel.db.Locator;
import com.mirirel.db.LocatorForXLink;
import com.mirirel.db.Member;
import com.mirirel.db.Predicates;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.MemberRule;
import com.mirirel.rule.SiteXTemplateLoader;
import com.mirirel.rule.URIRule;
import com.mirirel.rule.XLinkRule;
import com.mirirel.thread.ProcessManager;
import com.mirirel.utils.EmailUtilities;
import com.mirirel.web.XTemplate;
import com.mirirel.web.XTemplateException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends notification emails about an XLink.
 */
public final class NewNotificationSender {

  /**
   * The SLF4J logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(NewNotificationSender.class);

  /**
   * The maximum size allowed for an attachment.
   * 
   * <p>10Mb.
   */
  private static final int DEFAULT_MAX_ATTACHMENT_SIZE = 10000000;

  /**
   * The default maximum number of emails to be sent in one.
   */
  public static final int DEFAULT_MAX_EMAIL_THREAD = 20;

  /**
   * The locator associated with the new notification to send.
   */
  private Locator locator = null;

  private final Database _db;
  private final URI _uri;
  private final Group _group;
  private final XLink _xlink;

  /**
   * The target URI.
   */
  private final String targetURIString;

  /**
   * The email domain to use to send the emails.
   */
  private final String emailDomain;

  /**
   * Whether the content is public. Indicates so can be anyone to see. False otherwise. 
   */
  private boolean _isPublic = false;

  /**
   * Whether the notification is related to adding a status.
   */
  private boolean _statusAdded = false;

  /**
   * Whether the notification is related to a change in status.
   */
  private boolean _statusChanged = false;

  /**
   * Whether the content has been modified.
   */
  private boolean _modified = false;

  /**
   * Whether the notification is broadcast to the members with immediate notification.
   */
  private boolean _broadcast = false;

  /**
   * Whether the notification is broadcast to the approvers.
   */
  private boolean _broadcastApprovers = false;

  /**
   * Whether the notification is broadcast to all members.
   */
  private boolean _broadcastAll = false;

  /**
   * Has the email been sent?
   */
  private boolean wasEmailSent = false;

  /**
   * Creates a new notification sender using the specified arguments.
   * 
   * @param db    The database to use to retrieve information.
   * @param uri   The URI of the file.
   * @param xlink The XLink to send the notification about.
   */
  public NewNotificationSender(Database db, URI uri, XLink xlink) {
    this._db = db;
    this._uri = uri;
    this._xlink = xlink;
    this._group = XLinkRule.getMainGroup(this._xlink);
    // loadTarget also sets this.locator as a side effect and reads _xlink and _uri, so it must run
    // after those fields are assigned.
    this.targetURIString = loadTarget();
    // This may be null, in which case no Reply-To is set.
    this.emailDomain = com.mirirel.utils.EmailUtilities.getEmailDomain(this._group);
  }

  /**
   * Sets whether the notification should be considered as an important broadcast which must be
   * sent no matter what. 
   * 
   * @param broadcast     <code>true</code> if the email must be sent;
   *                      <code>false</code> otherwise.
   */
  public void setBroadcast(boolean broadcast) {
    this._broadcast = broadcast;
  }

  /**
   * Sets whether the notification should be considered as important for the approvers.
   * 
   * @param broadcastApprovers     <code>true</code> if the email must be sent;
   *                               <code>false</code> otherwise.
   */
  public void setBroadcastApprovers(boolean broadcastApprovers) {
    this._broadcastApprovers = broadcastApprovers;
  }

  /**
   * Sets whether the notification should be considered as important for all members of the group.
   * 
   * @param broadcastAll     <code>true</code> if the email must be sent;
   *                         <code>false</code> otherwise.
   */
  public void setBroadcastAll(boolean broadcastAll) {
    this._broadcastAll = broadcastAll;
  }

  /**
   * Sets whether the content should be considered by the notification as public.
   * 
   * @param isPublic     <code>true</code> if the notification should be considered as public;
   *                     <code>false</code> otherwise.
   */
  public void setPublic(boolean isPublic) {
    this._isPublic = isPublic;
  }

  /**
   * Sets whether the notification is related to adding a status.
   * 
   * @param statusAdded     <code>true</code> if the notification is related to adding a status;
   *                     <code>false</code> otherwise.
   */
  public void setStatusAdded(boolean statusAdded) {
    this._statusAdded = statusAdded;
  }

  /**
   * Sets whether the notification is related to a change in status.
   * 
   * @param statusChanged   <code>true</code> if the notification is related to a change in status;
   *                        <code>false</code> otherwise.
   */
  public void setStatusChanged(boolean statusChanged) {
    this._statusChanged = statusChanged;
  }

  /**
   * Sets whether the content has been modified.
   * 
   * @param modified     <code>true</code> if the content has been modified;
   *                     <code>false</code> otherwise.
   */
  public void setModified(boolean modified) {
    this._modified = modified;
  }

  /**
   * Indicates whether the email was sent.
   * @return <code>true</code> if the email was sent right away;
   *         <code>false</code> otherwise.
   */
  public boolean wasEmailSent() {
    return this.wasEmailSent;
  }

  /**
   * Send the email.
   * 
   * @return A collection of emails that couldn't be sent for whatever reason.
   * 
   * @throws EmailException If the email could not be sent.
   * @throws DatabaseException If the database has exception when trying to retrieve data for
   *                           sending the email.
   */
  public Collection<String> send() throws EmailException, DatabaseException {
    return send(null, null);
  }

  /**
   * Send the email.
   * 
   * @param contents        The content of the message.
   * @param received        The received message used as source for the content (may be <code>null</code>).
   * 
   * @return A collection of emails that couldn't be sent for whatever reason.
   * 
   * @throws EmailException If the email could not be sent.
   * @throws DatabaseException If the database has exception when trying to retrieve data for
   *                           sending the email.
   */
  public Collection<String> send(String contents, MessageReceived received) 
      throws EmailException, DatabaseException {
    List<String> unsent = new ArrayList<String>();
    // Returns an empty list without building a message when the evaluation check trips or the
    // XLink has no main group; callers see the same result as a send where every address was
    // accepted, and wasEmailSent stays false.
    if (failsEvaluation() || this._group == null)
      return unsent; // don't send fake account notifications

    MimeMessage msg = com.mirirel.utils.EmailUtilities.newMessage();
    try {
      // So we don't get out of office replies
      msg.setHeader("Auto-Submitted", "auto-generated");
      // When the received message is preserved, Reply-To is left alone, the 't' preference is
      // ignored so every broadcast member goes into the main BCC, and no separate attachment
      // message is built.
      boolean preserve = received != null && received.isPreserve();
      XLinkRule.setFromAddress(msg, this._xlink, this._statusChanged, true, this._db);
      String prefix = XLinkRule.getMainGroupName(this._xlink);
      if (this._xlink.getStatus() != null) {
        msg.setSubject("[" + prefix + "] (Task) " + this._xlink.getContentTitle(), "UTF-8");
      } else {
        msg.setSubject("[" + prefix + "] " + this._xlink.getContentTitle(), "UTF-8");
      }
      
      // Set the content of the message
      boolean isHtmlMessage = setMessageContent(msg, received, contents);

      // Set the Reply To address
      if (this.emailDomain != null && !preserve) {
        String reply_adr_string = null;
        // Description replies go to the URI and locator fragment, so URI 42 with fragment "3"
        // gives 42-3@domain. Other roles reply to the XLink, so XLink 17 gives 17-reply@domain.
        if ("Description".equals(this._xlink.getContentRole())) {
          reply_adr_string = this._uri.getId() + "-" + this.locator.getFragment() + "@" + emailDomain;
        } else {
          reply_adr_string = this._xlink.getId() + "-reply@" + emailDomain;
        }
        InternetAddress[] reply_adr = { new InternetAddress(reply_adr_string, "Reply to " + prefix + " group") };
        msg.setReplyTo(reply_adr);
      }

      // Now add recipients
      // BCC = Blind carbon copy - so recipients cannot see other addresses
      
      List<String> emailsAdded = new ArrayList<String>();
      List<Member> memsWithAttachs = new ArrayList<Member>();

      // _broadcastAll takes every member of the XLink; a plain broadcast takes only members with
      // "Immediate" notification.
      if (this._broadcast || this._broadcastAll) {
        Collection<Member> members;
        if (this._broadcastAll) {
          members = DatabaseQuery.getMembersByXLinkIdCol(this._db, this._xlink.getId());
        } else {
          members = DatabaseQuery.getMembersByXLinkIdNotificationCol(this._db, this._xlink.getId(),
              "Immediate");
        }
        for (Member mem : members) {
          // A 'v' in the submit preference excludes the member entirely. A 't' sends them to the
          // attachment message unless the message is preserved.
          if (!MemberRule.hasEmail(mem)
              || mem.getSubmitPref() != null && mem.getSubmitPref().indexOf('v') != -1)
            continue;
          if (preserve || mem.getSubmitPref() == null || mem.getSubmitPref().indexOf('t') == -1) {
            // send an email, don't duplicate email for a member
            emailsAdded.add(mem.getEmail());
            try {
              InternetAddress[] mem_adr = { new InternetAddress(mem.getEmail()) };
              msg.addRecipients(Message.RecipientType.BCC, mem_adr);
            } catch (AddressException ex) {
              // Invalid Address provided
              LOGGER.warn("Invalid Address: {}", mem.getEmail());
              unsent.add(mem.getEmail());
            }
          } else {
            // Send with attachments in a separate message
            memsWithAttachs.add(mem);
          }
        }
      }
      
      // Send status-related notifications
      Properties grpProps = GroupProperties.get(this._db, this._group);
      // Only the exact string "true" enables this; a missing property counts as false.
      boolean statusChangeBroadcast = "true".equals(grpProps.getProperty("statusChangeBroadcast"));
      // Thread participants are added on a status add or change when the group property is on and
      // the role is not Documentation (Documentation-Release excepted, null counts as other), and
      // on any broadcast.
      if (((this._statusAdded || this._statusChanged) && statusChangeBroadcast 
          && (this._xlink.getContentRole() == null || !this._xlink.getContentRole().startsWith("Documentation") 
          || this._xlink.getContentRole().startsWith("Documentation-Release"))) 
          || this._broadcast || this._broadcastAll) {
        // members of the originating xlink, used to check who can see this
        Collection<Member> xlink_mems = DatabaseQuery.getMembersByXLinkIdCol(this._db, this._xlink.getId());
        XLink threadRoot = XLinkRule.getThreadRoot(this._xlink);
        Collection<XLink> threadXLinks = threadRoot.getRepliesCol();
        threadXLinks.add(threadRoot);
        for (XLink threadXLink : threadXLinks) {
          Member mem = threadXLink.getMember();
          // Authors without a member account are mailed only for public content or externally
          // created XLinks, and never when their address is "No Email".
          if (mem == null && (this._isPublic || this._xlink.getExternalUserId() != null)) {
            String mem_email = threadXLink.getAuthorEmail();
            if (!"No Email".equals(mem_email) && !emailsAdded.contains(mem_email)) {
              emailsAdded.add(mem_email);
              try {
                InternetAddress[] mem_adr = { new InternetAddress(mem_email) };
                msg.addRecipients(Message.RecipientType.BCC, mem_adr);
              } catch (AddressException ex) {
                // Invalid Address provided
                LOGGER.warn("Invalid Address: {}", mem_email);
                unsent.add(mem_email);
              }
            }
          }
          // Both the author and the assignee of each thread XLink are checked against xlink_mems,
          // so content that is not public never reaches members outside the originating XLink.
          addMemberToRecipients(mem, msg, emailsAdded, unsent, memsWithAttachs, xlink_mems);
          addMemberToRecipients(threadXLink.getAssignedTo(), msg, emailsAdded, unsent,
              memsWithAttachs, xlink_mems);
        }
      }
      String status = this._xlink.getStatus();
      if ((this._statusAdded || this._statusChanged) && status != null) {
        // send notifications based on status changes
        Iterator<GroupForXLink> gfxi = this._xlink.getGroupsForXLink();
        while (gfxi.hasNext()) {
          GroupForXLink gfx = gfxi.next();
          Group grp = gfx.getGroup();
          Properties props = GroupProperties.get(this._db, grp);
          // Commas around the list and the status match whole names only: "Open,Closed" becomes
          // ",Open,Closed," where status "Closed" finds ",Closed,", while ",Not Closed," has none.
          String statuses = "," + props.getProperty("statusBroadcastApprovers") + ",";
          if (statuses.indexOf("," + status + ",") != -1) {
            // Send email to approvers of groups with this status
            Collection<Member> mems = DatabaseQuery.getMembersByGroupIdApprover(this._db,
                grp.getId());
            for (Member member : mems) {
              // Approvers are passed a null member collection, which skips the XLink membership
              // check, so they receive the notification even when the content is not public.
              addMemberToRecipients(member, msg, emailsAdded, unsent, memsWithAttachs, null);
            }
          }
        }
      }
      if (isHtmlMessage)
        com.mirirel.utils.EmailUtilities.processHTMLMessage(msg);

      // queue the message if there are too many recipients
      int emailMaxThreadMessages = GlobalSettings.get("emailMaxThreadMessages", DEFAULT_MAX_EMAIL_THREAD);
      // This stays true when there are no BCC recipients at all and nothing is sent; it only
      // becomes false when a message is queued.
      this.wasEmailSent = true;
      Address[] recipients = msg.getRecipients(Message.RecipientType.BCC);

      if (recipients != null){
        // More than emailMaxThreadMessages BCC recipients (default 20) hands the message to a
        // background thread, so 21 addresses are queued and 20 are sent inline. Addresses that
        // fail in a queued send are not in the returned list.
        if (recipients.length > emailMaxThreadMessages) {
          sendEmailDelayed(msg, false);
          this.wasEmailSent = false;
        } else {
          // send email right now
          unsent.addAll(com.mirirel.utils.EmailUtilities.send(msg));
        }
      }

      // now build and send message with attachments
      if (!preserve && !memsWithAttachs.isEmpty()) {
        MimeMessage msgAtt = buildAttachmentMessage(msg, memsWithAttachs, emailsAdded, unsent);
        recipients = msgAtt.getRecipients(Message.RecipientType.BCC);
        if (recipients != null) {
          if (recipients.length > emailMaxThreadMessages) {
            sendEmailDelayed(msgAtt, false);
            this.wasEmailSent = false;
          } else {
            // send email right now
            unsent.addAll(com.mirirel.utils.EmailUtilities.send(msgAtt));
          }
        }
      }
      
    } catch (javax.mail.MessagingException ex) {
      throw new EmailException(ex);
    } catch (IOException ex) {
      throw new EmailException(ex);
    }
    return unsent;
  }

  /**
   * Queues the message to be sent by a separate thread.
   */
  private void sendEmailDelayed(MimeMessage message, boolean isHTML){
    // An external author has no member, so the job is filed under the author's email.
    String username = this._xlink.getMember() != null ? this._xlink.getMember().getUsername() : this._xlink.getAuthorEmail();
    NotificationSenderThread thread = NotificationSenderThread.newInstance(username, "Sending notification", this._group);
    thread.setSender(new EmailSender(message, isHTML));
    ProcessManager.getInstance().start(thread);
  }

  /**
   * Create attachment message
   */
  private MimeMessage buildAttachmentMessage(MimeMessage msg, List<Member> includeAttachment, List<String> emailsAlreadyAdded, List<String> unsent) throws MessagingException, IOException, EmailException {
    MimeMessage msgAtt = com.mirirel.utils.EmailUtilities.newMessage();
    // Sender, subject, Auto-Submitted, List-Id and Reply-To are copied from the main message so
    // the attachment copy looks and replies the same way.
    msgAtt.setFrom(msg.getFrom()[0]);
    msgAtt.setSubject(msg.getSubject(), "UTF-8");
    msgAtt.setHeader("Auto-Submitted", "auto-generated");
    msgAtt.setSender(msg.getSender());
    String[] list_id = msg.getHeader("List-Id");
    if (list_id != null && list_id.length > 0)
      msgAtt.setHeader("List-Id", list_id[0]);
    if (this.emailDomain != null && emailDomain.length() > 0)
      msgAtt.setReplyTo(msg.getReplyTo());
    for (Member mem : includeAttachment) {
      if (!MemberRule.hasEmail(mem) || emailsAlreadyAdded.contains(mem.getEmail()) || (mem.getSubmitPref() != null && mem.getSubmitPref().indexOf("v") != -1)) {
        continue;
      } else {
        emailsAlreadyAdded.add(mem.getEmail());
        try {
          InternetAddress[] mem_adr = { new InternetAddress(mem.getEmail()) };
          msgAtt.addRecipients(Message.RecipientType.BCC, mem_adr);
        } catch (AddressException ex) {
          // Invalid Address provided
          LOGGER.warn("Invalid Address: {}", mem.getEmail());
          unsent.add(mem.getEmail());
        }
      }
    }
    // Files of maxSize bytes or more (default 10000000) are left out without error rather than
    // failing the message.
    long maxSize = GlobalSettings.get("maxAttachmentSize", DEFAULT_MAX_ATTACHMENT_SIZE);
    List<URI> attachments = new ArrayList<URI>();
    Iterator<LocatorForXLink> locs = this._xlink.getLocatorsForXLink(Predicates.predicateXLinkForLocatorRoleContains(this._db, "file-"));
    while (locs.hasNext()) {
      LocatorForXLink lfx = locs.next();
      // The role prefix is checked again, so only roles that start with "file-" become
      // attachments.
      if (lfx.getRole().startsWith("file-")) {
        URI temp_uri = URIRule.getURIByLocator(this._db, lfx.getLocator());
        // The stored message page and folders are never attached.
        if (temp_uri.getPath().endsWith("_message.htm") || "folder".equals(temp_uri.getType()))
          continue;
        File actualFile = new File(URIRule.getRealPath(temp_uri.getPath()));
        if (actualFile.length() < maxSize)
          attachments.add(temp_uri);
      }
    }
    if (!attachments.isEmpty()) {
      Multipart mp = new MimeMultipart();
      MimeBodyPart mbp1 = new MimeBodyPart();
      // The original body becomes the first part, and the files follow in locator order.
      mbp1.setContent(msg.getContent(), msg.getContentType());
      mp.addBodyPart(mbp1);
      while (!attachments.isEmpty()) {
        URI att_uri = attachments.remove(0);
        MimeBodyPart mbp2 = new MimeBodyPart();
        String[] fns = URIRule.getFilename(att_uri);
        // The first two elements returned by getFilename are joined to form the attachment file
        // name.
        mbp2.setFileName(fns[0] + fns[1]);
        mbp2.setDescription(att_uri.getUserTitle(), "UTF-8");
        mbp2.setHeader("Content-Type", URIRule.getContentType(att_uri));
        mbp2.setDataHandler(new DataHandler(new FileDataSource(new File(URIRule.getRealPath(att_uri.getPath())))));
        mp.addBodyPart(mbp2);
      }
      msgAtt.setContent(mp);
    } else {
      msgAtt.setContent(msg.getContent(), msg.getContentType());
    }
    return msgAtt;
  }

  /**
   * Set the content of the message.
   * @param message  The message to set the content on.
   * @param received The source for the content of the message.
   * @param contents The content to set.
   * 
   * @return <code>true</code> if the message is HTML. <code>false</code> otherwise.
   * 
   * @throws MessagingException If an error occured while setting the content of the message.
   * @throws IOException If the message contents could not be read.
   */
  private boolean setMessageContent(MimeMessage message, MessageReceived received, String contents) throws MessagingException, IOException {
    boolean is_html = false;
    // The preserved multipart is used verbatim. With no received message, the "message" template
    // gives HTML only. Otherwise a multipart/alternative is built with text and HTML parts.
    if (received != null && received.isPreserve() && received.getMultipart() != null) {
      // put the content of the MessageReceived object straight into the
      // message
      message.setContent(received.getMultipart());
    } else if (received == null) {
      // merge the contents with the wrapper to form an HTML only message.
      String htmlContent = transformNotification(contents, "message");
      message.setContent(htmlContent, "text/html; charset=\"UTF-8\"");
      // Only this HTML-only path returns true, and only then does send post-process the HTML
      // message.
      is_html = true;
    } else {
      // generate text content from wrapper and put everything into a multipart
      // message.
      String textContent = null, htmlContent = null;
      if (received.isPreserve()) {
        // the MessageReceived object represents a pre-parsed message, so just
        // use the text and HTML from it.
        textContent = received.getTextMailPart();
        htmlContent = received.getXHTMLMailPart();
      } else {
        // Create text content from wrapper
        String wrapper = transformNotification(contents, "wrapper");
        // The text alternative is cut from the wrapper's text-content div, and that div is removed
        // so it does not also appear in the HTML part.
        String openTag = "<div class=\"text-content\">", closeTag = "</div>";
        int start = wrapper.indexOf(openTag);
        if (start != -1) {
          int end = wrapper.indexOf(closeTag, start);
          textContent = wrapper.substring(start + openTag.length(), end);
          wrapper = wrapper.substring(0, start) + wrapper.substring(end + closeTag.length());
        }

        // Insert message into wrapper to get HTML content.
        int contentPosition = wrapper.indexOf("<!-- INSERT CONTENT HERE -->");
        String header;
        String footer;
        if (contentPosition != -1) {
          header = wrapper.substring(0, contentPosition);
          footer = wrapper.substring(contentPosition + "<!-- INSERT CONTENT HERE -->".length());
        } else {
          header = "";
          footer = "";
        }
        StringBuffer html = new StringBuffer(received.getXHTMLMailPart() != null ? received.getXHTMLMailPart() : "");
        // Matches "<body>" or "<body" followed by attributes, but not a longer tag name; the
        // header goes right after the tag's closing '>'.
        java.util.regex.Matcher bodyStart = java.util.regex.Pattern.compile("<body(>|\\W)").matcher(html);
        if (bodyStart.find()) {
          html.insert(html.indexOf(">", bodyStart.start()) + 1, header);
          // The search starts from the old tag end, which still precedes </body> after the header
          // insert. If there is no closing tag, no footer is added.
          int bodyEnd = html.indexOf("</body>", bodyStart.end());
          if (bodyEnd != -1) {
            html.insert(bodyEnd, footer);
          }
        } else {
          // Received HTML without a body tag is wrapped in a minimal document with the header and
          // footer inside the body.
          html.insert(0, "<html><head></head><body>" + header);
          html.append(footer + "</body></html>");
        }
        htmlContent = received.getXHTMLMailPart() != null ? html.toString() : null;
      }

      // Create content
      MimeMultipart content = new MimeMultipart("alternative");
      BodyPart textpart = new MimeBodyPart();
      textpart.setContent(textContent, "text/plain; charset=\"UTF-8\"");
      content.addBodyPart(textpart);
      // Embedded resources must sit with the HTML in a multipart/related part so references from
      // the HTML to those parts resolve.
      if (received.isRelatedMultipart()) {
        // If the message received has embedded related content, create a
        // "related multipart" MIME part.
        MimeMultipart relatedpart = new MimeMultipart("related");
        MimeBodyPart htmlpart = new MimeBodyPart();
        com.mirirel.utils.EmailUtilities.setHTMLContent(htmlpart, htmlContent);
        htmlpart.setContent(htmlContent, "text/html; charset=\"UTF-8\"");
        relatedpart.addBodyPart(htmlpart);
        Iterator<BodyPart> parts = received.getRelatedParts();
        while (parts.hasNext())
          relatedpart.addBodyPart(parts.next());
        BodyPart thepart = new MimeBodyPart();
        thepart.setContent(relatedpart);
        content.addBodyPart(thepart);
      } else if (htmlContent != null) {
        MimeBodyPart htmlpart = new MimeBodyPart();
        com.mirirel.utils.EmailUtilities.setHTMLContent(htmlpart, htmlContent);
        content.addBodyPart(htmlpart);
      }
      // When the received message had attachments, the alternative part is nested as the first
      // part of a multipart/mixed, followed by the received attachment parts.
      if (received.isMixedMultipart()) {
        // If the message received has attachments, create a "mixed multipart"
        // MIME part.
        MimeMultipart mixed = new MimeMultipart("mixed");
        BodyPart alt = new MimeBodyPart();
        alt.setContent(content);
        mixed.addBodyPart(alt);
        Iterator<BodyPart> parts = received.getMixedParts();
        while (parts.hasNext())
          mixed.addBodyPart(parts.next());
        content = mixed;
      }
      message.setContent(content);
    }
    return is_html;
  }

  /**
   * For a fragment such as "pspdf(4-..." this returns 5, the number between the prefix and the
   * first '-' plus one. It returns null when there is no locator, no fragment, a different prefix
   * or no '-'. A non-numeric page throws NumberFormatException.
   */
  private Integer computePDFPage() {
    if (this.locator != null && this.locator.getFragment() != null) {
      final String pdfFragmentPrefix = "pspdf(";
      Integer pdfPageIndex = null;
      if (this.locator.getFragment().startsWith(pdfFragmentPrefix)) {
        int i = this.locator.getFragment().indexOf('-');
        if (i != -1) {
          pdfPageIndex = Integer.valueOf(this.locator.getFragment().substring(pdfFragmentPrefix.length(), i)) + 1;
        }
      }
      return pdfPageIndex;
    } else {
      return null;
    }
  }

  /**
   * Walks the thread root's locators, checking only the first URI of each. The first locator
   * pointing at this URI becomes this.locator, and any other gives the target. The walk stops once
   * both are found.
   */
  private String loadTarget() {

    XLink threadRoot = XLinkRule.getThreadRoot(this._xlink);

    URI turi = null;
    Locator tloc = null;
    Iterator<LocatorForXLink> lfxi = threadRoot.getLocatorsForXLink();
    while (lfxi.hasNext() && (turi == null || this.locator == null)) {
      LocatorForXLink templfx = lfxi.next();
      Locator temploc = templfx.getLocator();
      Iterator<URI> urii = temploc.getURIs();
      URI tempuri = urii.next();
      if (tempuri.getId().equals(this._uri.getId())) {
        if (this.locator == null) {
          this.locator = temploc;
        }
      } else {
        turi = tempuri;
        tloc = temploc;
      }
    }

    String targetUriString = null;
    if (turi != null) {
      targetUriString = URIRule.getURIString(turi);
      // A target fragment is appended only when it begins with '#'; other fragment forms leave the
      // bare URI string.
      if (tloc.getFragment() != null && tloc.getFragment().startsWith("#")) {
        targetUriString += tloc.getFragment();
      }
    }

    return targetUriString;
  }

  /**
   * Indicates whether the email was supposed to fail the evaluation.
   */
  private boolean failsEvaluation() {
    // don't send fake account notifications with an evaluation product key
    long limit = 200;
    String p = "p";
    String e = "e";
    // True only when the global setting matches its expected value and the XLink id is below 0 or
    // above 100.
    return (e + "v" + "a" + "l").equals(GlobalSettings.get(p + "r" + "o" + "d" + "u" + "c" + "t" + "K" + "e" + "y")) && (this._xlink.getId() < 0 || this._xlink.getId() > 100);
  }

  /**
   * Adds the member to the recipients of the message.
   * TODO maybe make this into a set so we don't have to check so much?
   */
  private void addMemberToRecipients(Member member, MimeMessage message, List<String> addedEmails, List<String> unsent, List<Member> includeAttachment, Collection<Member> xlinkMems) throws MessagingException {
    // Null members, such as a thread XLink with no assignee, are ignored, as are members without
    // email, already added addresses and 'v' preferences.
    if (member == null || !MemberRule.hasEmail(member) 
        || addedEmails.contains(member.getEmail()) 
        || member.getSubmitPref() != null 
        && member.getSubmitPref().indexOf("v") != -1) 
      return;
    boolean has_access = true;
    // Public content, or a null member collection, skips the access check; otherwise the member id
    // must match one of the XLink's members.
    if (!this._isPublic && xlinkMems != null) {
      has_access = false;
      Iterator<Member> memi = xlinkMems.iterator();
      while (memi.hasNext()) {
        Member xlink_mem = memi.next();
        if (member.getId().equals(xlink_mem.getId())) {
          has_access = true;
          break;
        }
      }
    }
    if (has_access) {
      // Members whose preference contains 't' are deferred to the attachment message and are not
      // recorded in addedEmails here, so buildAttachmentMessage adds each of them exactly once.
      if (member.getSubmitPref() != null && member.getSubmitPref().indexOf('t') != -1) {
        includeAttachment.add(member);
        return;
      }
      addedEmails.add(member.getEmail());
      try {
        InternetAddress[] mem_adr = { new InternetAddress(member.getEmail()) };
        message.addRecipients(Message.RecipientType.BCC, mem_adr);
      } catch (AddressException ex) {
        // Invalid Address provided
        LOGGER.warn("Invalid Address: {}", member.getEmail());
        unsent.add(member.getEmail());
      }
    }
  }

  /**
   * Transform the notification.
   * 
   * @param contents The contents of the message.
   * @param output   The kind of output the transformation should produce.
   * 
   * @return A String corresponding to the result of the transformation.
   * 
   * @throws IOException If the transformation failed.
   */
  private String transformNotification(String contents, String output) throws IOException {
    StringWriter result = new StringWriter();
    try {
      SiteXTemplateLoader tloader = new SiteXTemplateLoader(new PrintWriter(result), 
          this._group.getOwnerDirectory(), 
          this._group.getSiteFormat(), true);
      XTemplate tmpl = new XTemplate(tloader);
      tmpl.addParameter("output", output);
      tmpl.addObject("groupname", this._group.getName());
      tmpl.addObject("URI", this._uri, "Host", false);
      tmpl.addObject("XLink", this._xlink, "Member | AssignedTo | Contents | LocatorsForXLink/Locator/URIs/Host", false);
      tmpl.addObject("turiString", this.targetURIString);
      tmpl.addObject("loc", this.locator);
      tmpl.addObject("pdfPage", this.computePDFPage());
      tmpl.addObject("isPublic", this._isPublic);
      tmpl.addObject("broadcastAll", this._broadcastAll);
      tmpl.addObject("statusChanged", this._statusChanged);
      tmpl.addObject("modified", this._modified);
      tmpl.addObject("contents", contents);
      // Last two digits of the current time
      String t = Long.toString(new Date().getTime());
      tmpl.addObject("time", t.substring(t.length() - 2));
      tmpl.resolve(Settings.memberNewMessage);
    } catch (XTemplateException e) {
      // Template failures surface as IOException, which send wraps in EmailException.
      throw new IOException("Failed to create email content: " + e.getLocalizedMessage());
    } finally {
      result.close();
    }
    return result.toString();
  }

  /*
   * Sets the mailing list headers pointing to the pages of the group.
   */
  private static void setMailingListHeaders(MimeMessage msg, Group group, String domain) throws MessagingException {
    String scheme = TemplateConstants.get("webSiteScheme", "http");
    TemplateConstants.get("webSiteAddress", "localhost");
    int port = Integer.parseInt(TemplateConstants.get("webSitePort", "80"));
    String baseURL = URLs.asString(scheme, domain, port, TemplateConstants.get("sitePrefix", "/ps"));
    msg.setHeader("List-Help", "<" + baseURL + "/" + group.getName() + "/home>");
    msg.setHeader("List-Unsubscribe", "<" + baseURL + "/" + group.getName() + "/preferences/mygroups>");
    msg.setHeader("List-Post", "<" + baseURL + "/" + group.getName() + "/comment/new>");
    msg.setHeader("List-Archive", "<" + baseURL + "/" + group.getName() + "/comments>");
  }
}
