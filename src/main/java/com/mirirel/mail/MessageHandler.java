package com.mirirel.mail;

import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.commons.net.URLCoder;
import com.mirirel.commons.util.Base64;
import com.mirirel.commons.util.Strings;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.QueryFailedException;
import com.mirirel.rule.URIRule;
import com.mirirel.utils.EmailUtilities;
import com.mirirel.utils.RuleUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for handling and storing a MimeMessage's content.
 *
 */
public final class MessageHandler {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MessageHandler.class);

  private static final String HTML_MIME = "text/html";

  /**
   * The buffer size for reading part contents.
   */
  private static final int BUFFER_SIZE = 4096;

  /**
   * To avoid infinite loops when creating attachments:
   * when trying to find a unique filename,
   * must stop after this many attempts.
   */
  private static final int MAX_ATTACHMENT_INDEX = 1000000000;

  /**
   * Directory to which any attached documents / images will be moved.
   */
  private final String attachmentDir;

  /**
   * Whether the multipart content of the message should be kept in the returned object.
   */
  private final boolean preserve;

  /**
   * Skip any attachments in the message.
   */
  private final boolean ignoreAttachments;

  /**
   * This object contains everything interesting about the message received.
   * It contains a reference to a MimeMultipart where there are multipart messages,
   * with all attachment URIs.
   */
  private final MessageReceived received;

  /**
   * Base URL for the thread that will be referred to when
   * cleaning up the footer of messages.
   */
  private final String threadURL;

  /**
   * The database.
   */
  private Database database = null;

  /**
   * The default scheme to use when saving attachments as resources.
   */
  private String scheme = null;

  /**
   * The default hostname to use when saving attachments as resources.
   */
  private String host = null;

  /**
   * The default port to use when saving attachments as resources.
   */
  private int port;

  /**
   * True if in recursive mode on an attached message, or a message/rfc822 attachment.
   */
  private boolean insideInnerMessage = false;


  /**
   * Constructs a MessageHandler instance.
   * @param attachmentDirectory     Where to save attachments to.
   * @param preserveMessages        Whether to keep the multipart content of the message.
   * @param reply                   Whether this is a reply message (affects footer stripping).
   * @param ignoreAttachmentParts   Whether attachments should be skipped.
   * @param threadUrl               The URL of the thread, used when stripping HTML footers.
   */
  public MessageHandler(final String attachmentDirectory, final boolean preserveMessages,
      final boolean reply,
      final boolean ignoreAttachmentParts,
      final String threadUrl) {
    // A null attachment directory means no part is ever saved as an attachment; every save path
    // checks for it.
    this.attachmentDir = attachmentDirectory;
    this.preserve = preserveMessages;
    this.threadURL = threadUrl;
    this.ignoreAttachments = ignoreAttachmentParts;

    this.received = new MessageReceived();
    this.received.setReply(reply);
  }

  /**
   * Sets the details of the URI the message should be attached to when recording attachments.
   * @param uriScheme the URI scheme.
   * @param uriHost   the URI host.
   * @param uriPort   the URI port.
   * @param db        the database to use.
   */
  public void setURIDetails(final String uriScheme, final String uriHost, final int uriPort,
      final Database db) {
    this.scheme = uriScheme;
    this.port = uriPort;
    this.host = uriHost;
    this.database = db;
  }

  /**
   * Sets the markers to pass through to the MessageReceived object.
   * @param stripFooter  true if the HTML footer should be stripped out of messages.
   * @param footerStart  the text used to with which to start the footer in text emails.
   *
   *                   This can include multiple possible footer start markers,
   *                   comma separated. In this case the earliest occurring marker
   *                   will be used to remove the footer.
   * @param footerEnd  the text used to end the footer in text messages.
   */
  public void setFooterDetails(final boolean stripFooter, final String footerStart, final String footerEnd) {
    this.received.setStripFooter(stripFooter);
    this.received.setFooterStart(footerStart);
    this.received.setFooterEnd(footerEnd);
  }

  /**
   * Recursively handles a MimeMessage.<br>
   * Handles each attachment, saving each attachment in the attachment directory.
   * @param message   The message received.
   * @param headers   set headers, To, From, etc. from the parent/enclosing message.
   * @return          A reference to the MessageReceived object created in this call.
   * @throws IOException        In case of IO Exceptions.
   * @throws MessagingException In case of Messaging Exceptions.
   */
  public MessageReceived handleMessage(final MimeMessage message, final String headers) throws IOException, MessagingException {

    // First check multiparts:

    Object msgContent = message.getContent();

    // Only a MessagingException triggers the cleanup below. An IOException, or the
    // IllegalArgumentException for an unknown type, leaves saved attachments on disk.
    try {

      if (msgContent instanceof MimeMultipart) {

        MimeMultipart multiContent = (MimeMultipart) msgContent;

        handleMultipart(multiContent, headers);

        // With preserve set, a new MessageReceived is returned holding the multipart, the subject
        // and copies of the collected text and attachment URIs. The reply, footer and
        // hasAttachments state of the working object are not copied, and complete() is not called
        // on it.
        if (this.preserve){
          // Copy content into the messageReceived
          MessageReceived msg = new MessageReceived(multiContent, message.getSubject());

          // Copy across any text content.
          final Iterator<String> contents = this.received.getTextContents();
          while (contents.hasNext()) {
            msg.addTextContent(contents.next());
          }

          // Copy across any attachments unless they are ignored
          final Iterator<String> attachmentURLs = this.received.getAttachmentURIs();
          // Because the flag is tested in the loop condition, no attachment URIs are copied at all
          // when attachments are ignored.
          while (!this.ignoreAttachments && attachmentURLs.hasNext()) {
            final String url = attachmentURLs.next();
            msg.addAttachmentURI(url, this.received.getAttachmentUserTitle(url));
          }

          return msg;
        }

      } else if (message.isMimeType("text/plain")) {

        // Check for plain text only e-mail,
        // and need to add header to the String object.

        String content = (String) msgContent;
        // Plain text footers are stripped only for replies, while HTML footers depend on
        // shouldStripFooter instead.
        if (this.received.isReply()) {
          content = stripMessageFooter(content, this.received.getFooterStart(), this.received.getFooterEnd());
        }
        this.received.setTextMailPart(headers + content);
        this.received.addTextContent(headers + content);

      } else if (message.isMimeType("text/html")) {

        // HTML only e-mails are handled as an attachment.

        if (this.attachmentDir != null) {
          handleAttachment(message, headers);
        }

      } else {

        // Any type other than multipart, text/plain or text/html is rejected.
        throw new IllegalArgumentException("Unknown message type, message received has type " + message.getContentType());
      }

      // The preserved multipart case has already returned above, so this runs for every accepted
      // type when preserve is off.
      if (!this.preserve) {
        this.received.complete();
      }

    } catch (MessagingException ex) {

      // Delete any attachments saved so far

      final Iterator<String> attachments = this.received.getAttachmentURIs();
      // Each recorded URI is mapped back to a file under the context path before it is deleted. A
      // failed delete is only logged, so the original exception still propagates.
      while (attachments.hasNext()) {
        final String path = attachments.next();
        final File attachment = new File(URIRule.getRealPath(Settings.getContextPath(), path));

        if ((attachment != null) && attachment.exists() && !attachment.delete()) {
          LOGGER.warn("Failed to delete invalid attachment {}", path);
        }
      }

      throw ex;
    }

    return this.received;
  }

  /**
   * Handles a multipart container: a multipart/related, a multipart/alternative
   * or a multipart/mixed.
   * <p>A multipart/mixed is probably an attachment, or series of attachments.</p>
   * <p>A multipart/related is probably image(s) corresponding to html
   * tags within a multipart/alternative.</p>
   * @param multi the MimeMultiPart multipart container.
   * @param headers email headers (subject, To, From, etc) to add to the content
   * of messages.
   * @throws MessagingException On error reading MimeMessage.
   * @throws IOException        On Error assembling MimeMultipart.
   */
  private void handleMultipart(final MimeMultipart multi, final String headers) throws MessagingException, IOException {

    // Headers are added once here, which is why the nested handlers below receive an empty string.
    if (!"".equals(headers)) {
      this.received.addTextContent(headers);
    }

    final boolean isMixed = multi.getContentType().startsWith("multipart/mixed");
    final boolean isRelated = multi.getContentType().startsWith("multipart/related");
    final boolean isAlternative = multi.getContentType().startsWith("multipart/alternative");
    // For the top-level multipart the parent is the message itself, so this is true only for a
    // multipart nested inside a multipart/alternative.
    final boolean isInAlternative = multi.getParent().getContentType().startsWith("multipart/alternative");

    // HTML in a multipart/related that is not inside a multipart/alternative
    // may also be handled as an attachment
    if (isRelated) {
      // In an inner message, HTML that is not inside an alternative is kept as an attachment;
      // inside an alternative it is dropped.
      handleRelated(multi, "", !isInAlternative);

    } else if (isAlternative) {
      handleAlternative(multi, "");

    } else if (isMixed) {
      handleMixed(multi);
    }
  }

  /**
   * Inspects a multipart/alternative container.
   * This generally consists of multiple representations of the same message:
   * plain text, HTML, or a multipart/related containing html and images.
   * @param multi the MimeMultiPart multipart container.
   * @param headers email headers (subject, To, From, etc) to add to the content
   * of messages.
   * @throws MessagingException On error reading MimeMessage.
   * @throws IOException        On Error assembling MimeMultipart.
   */
  private void handleAlternative(final MimeMultipart multi, final String headers) throws MessagingException, IOException {

    for (int i = 0; i < multi.getCount(); i++) { // Processing each MessageBodyPart

      // Retrieve the next MessageBodyPart from the Multipart
      MimeBodyPart bp = (MimeBodyPart) multi.getBodyPart(i);

      // Check for plain text part
      if (bp.isMimeType("text/plain")) {

        String content = (String) bp.getContent();
        if (this.received.isReply()) {
          content = stripMessageFooter(content, this.received.getFooterStart(), this.received.getFooterEnd());
        }
        this.received.addTextContent(headers + content);
        if (!this.insideInnerMessage) {
          this.received.setTextMailPart(headers + content);
        }

        // Check for HTML part
      } else if (bp.isMimeType(HTML_MIME) && !this.insideInnerMessage) {

        String content = (String) bp.getContent();
        if (this.received.shouldStripFooter()) {
          content = stripMessageFooterHTML(content, this.received.getFooterStart(), this.threadURL);
        }
        this.received.setXHTMLMailPart(EmailUtilities.htmlToXHTML(content));

        // If this turns out to be a related part, then treat it as such.
      } else if (bp.getContentType().startsWith("multipart/related")) {
        handleRelated((MimeMultipart) bp.getContent(), headers, false);
      }
    }
  }

  /**
   * When given a multipart/related, this will inspect all the
   * parts.  Only take the HTML if it isn't an inner message.
   * Other related parts are kept without any further processing.
   * @param multi the multipart MIME part.
   * @param headers email headers (subject, To, From, etc) to add to the content
   * of messages.
   * @param htmlAsAttachment whether HTML inside an inner message should be saved
   * as an attachment.
   * @throws MessagingException On error reading MimeMessage.
   * @throws IOException        On Error assembling MimeMultipart.
   */
  private void handleRelated(final MimeMultipart multi, final String headers, final boolean htmlAsAttachment) throws MessagingException, IOException {

    for (int i = 0; i < multi.getCount(); i++) {

      final MimeBodyPart bp = (MimeBodyPart) multi.getBodyPart(i);

      // If there is a HTML version then get it, even if we are inside an inner message, for the attachment
      if (bp.isMimeType(HTML_MIME)) {

        // Inner-message HTML is saved only when the caller asked for it and a directory is
        // configured. Otherwise an inner message's HTML is dropped.
        if (this.insideInnerMessage && htmlAsAttachment) {

          if (this.attachmentDir != null) {
            handleAttachment(bp, headers);
          }

        } else if (!this.insideInnerMessage) {
          String content = (String) bp.getContent();
          if (this.received.shouldStripFooter()) {
            content = stripMessageFooterHTML(content, this.received.getFooterStart(), this.threadURL);
          }

          this.received.setXHTMLMailPart(EmailUtilities.htmlToXHTML(content));
        }

      } else {

        // Only keep related parts of the outer message.
        if (!this.insideInnerMessage) {
          this.received.addRelatedPart(bp);
        }

        // Just in case, should not really get here.
        if (bp.getContent() instanceof MimeMultipart) {
          handleMultipart((MimeMultipart) bp.getContent(), headers);
        }
      }
    }
  }

  /**
   * Handle a multipart/mixed.  This can include various things:
   * <ul>
   *   <li>A plain text file</li>
   *   <li>A .vcf contact record</li>
   *   <li>An RTF document</li>
   *   <li>An arbitrary PDF, or other document file (e.g. image,
   *       or perhaps a Word document)</li>
   *   <li>An HTML fragment</li>
   *   <li>A message/rfc822 attachment (e.g. someone sends a
   *       reply with someone elses message encapsulated)</li>
   * </ul>
   * 
   * @param multi the multipart MIME part.
   * @throws MessagingException On error reading MimeMessage.
   * @throws IOException        On Error assembling MimeMultipart.
   */
  private void handleMixed(final MimeMultipart multi) throws IOException, MessagingException {

    boolean isInAlternative = multi.getParent().getContentType().startsWith("multipart/alternative");

    for (int i = 0; i < multi.getCount(); i++) {

      final MimeBodyPart bp = (MimeBodyPart) multi.getBodyPart(i);

      final Object bodyContent = bp.getContent();

      if (bodyContent instanceof MimeMultipart) {

        // Just in case, should not get here.
        final MimeMultipart innerMulti = (MimeMultipart) bodyContent;
        handleMultipart(innerMulti, "");

      } else if (bodyContent instanceof MimeMessage) {

        // Get the message headers

        final MimeMessage msg = (MimeMessage) bodyContent;

        // This builds a block shown before the inner message's text: a dashed separator, each
        // matched header line with '<' and '>' replaced by spaces, and then a blank line. A
        // message with none of these headers gets an empty block.
        final Enumeration<String> headerLines = msg.getMatchingHeaderLines(new String[] {"Subject", "Date", "From", "To", "CC"});
        final StringBuilder heads = new StringBuilder();

        if (headerLines.hasMoreElements()) {
          heads.append("-----------------------------------------------------------------------\n");
          while (headerLines.hasMoreElements()) {
            String line = headerLines.nextElement();
            line = line.replace('<', ' ');
            line = line.replace('>', ' ');
            heads.append(line + "\n");
          }
          heads.append("\n");
        }

        handleInnerMessage(msg, heads.toString());
        // handleInnerMessage restores the flag before this test, so only a message attached at the
        // outer level is kept as a mixed part.
        if (!this.insideInnerMessage) {
          this.received.addMixedPart(bp);
        }

      } else if (bp.isMimeType("text/plain") && ((bp.getFileName() == null) || (this.attachmentDir == null))) {
        // If not provided a directory, OR does not have a file name, add to text

        String content = (String) bodyContent;
        if (this.received.isReply()) {
          content = stripMessageFooter(content, this.received.getFooterStart(), this.received.getFooterEnd());
        }
        this.received.addTextContent(content);
        if (!this.insideInnerMessage) {
          this.received.setTextMailPart(content);
        }

      } else if (bp.isMimeType(HTML_MIME) && !this.insideInnerMessage) {

        // HTML in a mixed that is itself inside an alternative is treated as the message body.
        // Otherwise it is saved as an attachment, and its text is extracted there.
        if (isInAlternative) {

          String content = (String) bodyContent;
          if (this.received.shouldStripFooter()) {
            content = stripMessageFooterHTML(content, this.received.getFooterStart(), this.threadURL);
          }

          this.received.setXHTMLMailPart(EmailUtilities.htmlToXHTML(content));

        } else {

          if (this.attachmentDir != null) {
            handleAttachment(bp, "");
          }
        }

      } else {

        if (this.attachmentDir != null) {
          handleAttachment(bp, "");
        }
      }
    }
  }

  /**
   * Handles an attached email.  An inner message.
   * @param message the attached email.
   * @param headers email headers (subject, To, From, etc) for the inner message,
   * to add to the content of messages.
   * @throws MessagingException On error reading MimeMessage.
   * @throws IOException        On Error assembling MimeMultipart.
   */
  private void handleInnerMessage(final MimeMessage message, final String headers) throws IOException, MessagingException {

    // The flag is saved and restored rather than reset to false. After a message nested inside
    // another attached message returns, the enclosing attached message is therefore still
    // processed as inner.
    boolean wasInsideInnerMessage = this.insideInnerMessage;

    // While this is set, text is still collected, but the main text, the XHTML, and the related
    // and mixed parts of the outer message are left untouched.
    this.insideInnerMessage = true;

    Object msgContent = message.getContent();
    if (msgContent instanceof MimeMultipart) {

      MimeMultipart multiContent = (MimeMultipart) msgContent;

      handleMultipart(multiContent, headers);

    } else if (message.isMimeType("text/plain")) {

      String content = (String) msgContent;
      if (this.received.isReply()) {
        content = stripMessageFooter(content, this.received.getFooterStart(), this.received.getFooterEnd());
      }
      this.received.addTextContent(headers + content);

    } else if (msgContent instanceof MimeMessage) {

      // Get the message headers

      final MimeMessage nestedMessage = (MimeMessage) msgContent;

      // This is the same header block as in handleMixed, built here for a message attached
      // directly inside another attached message.
      final Enumeration<String> headerLines = nestedMessage.getMatchingHeaderLines(new String[] {"Subject", "Date", "From", "To", "CC"});
      final StringBuilder heads = new StringBuilder();

      if (headerLines.hasMoreElements()) {
        heads.append("-----------------------------------------------------------------------\n");
        while (headerLines.hasMoreElements()) {
          String line = headerLines.nextElement();
          line = line.replace('<', ' ');
          line = line.replace('>', ' ');
          heads.append(line + "\n");
        }
        heads.append("\n");
      }

      handleInnerMessage(nestedMessage, heads.toString());

    } else if (this.attachmentDir != null) {
      handleAttachment(message, headers);
    }

    this.insideInnerMessage = wasInsideInnerMessage;
  }

  /**
   * This part represents an attachment, which is not being ignored.
   * For example:
   * <ul>
   *   <li>.xls - Excel file</li>
   *   <li>.doc - MS Word document</li>
   *   <li>.pdf - PDF file</li>
   *   <li>.rtf - Rich Text Format file</li>
   *   <li>whatever else someone tries to send us</li>
   * </ul>
   * .vcf files are skipped and .psml files are rejected.
   * Save the file or treat this part as a text contents.<br>
   * @param bp  the body part (attachment) to process.
   * @param headers email headers (subject, To, From, etc) for the inner message,
   * to add to the content of messages.
   * @throws MessagingException On error reading MimeMessage.
   */
  private void handleAttachment(final MimePart bp, final String headers) throws MessagingException {

    // Stop if we're ignoring attachments.
    if (this.ignoreAttachments) {
      return;
    }

    // First get the filename
    final String originalFilename = bp.getFileName();

    // If an attachment has a .psml file extension -
    // throws a MessagingException
    if (originalFilename != null && originalFilename.toLowerCase().endsWith(".psml")) {
      throw new MessagingException("Attachments with .psml extension are not allowed.");
    }

    if ((originalFilename != null) && originalFilename.toLowerCase().endsWith(".vcf")) {
      // No *.vcf attachments
      return;
    }

    try {

      String contentType = bp.getContentType();
      String userTitle = null;
      String loadedEncoding = null;
      byte[] loadedData = null;

      String filename = originalFilename;

      // Without a file name, the part is saved as "message" plus an extension taken from its MIME
      // type. HTML is read into memory so its text can be extracted after it is written.
      if (filename == null) {

        // Rely on the MIME Type.  Useful when the html has been incorrectly tagged as an attachment.

        filename = "message";

        // strip out any metadata from the mime type
        if (contentType != null) {
          // Parameters after ';' are cut off, so "text/html; charset=UTF-8" becomes "text/html"
          // for the extension lookup below.
          contentType = contentType.toLowerCase();
          final String fullType = contentType;
          int i = contentType.indexOf(";");
          if (i != -1) {
            contentType = contentType.substring(0, i).trim();
          }

          if (contentType.startsWith(HTML_MIME)) {
            // Buffer the HTML so that its text can be extracted after saving it.

            i = fullType.indexOf("charset=");
            if (i != -1) {
              loadedEncoding = fullType.substring(i + "charset=".length()).split(";")[0].replace("\"", "").trim();
            } else {
              loadedEncoding = "UTF-8";
            }

            loadedData = readBodyPartContent(bp);
          }
        }

      } else {

        // if filename is an encoded word of the form =?<charset>?[QqBb]?<text>?=
        // need to replace with the appropriate decoded.
        Pattern nonUTF8 = Pattern.compile("(.*?)\\=\\?(.*?)\\?(q|Q|b|B)\\?(.*?)\\?\\=(.*?)");
        // The groups are: 1, the text before; 2, the charset; 3, Q or B; 4, the encoded text. For
        // example, "=?UTF-8?Q?a_b=2Etxt?=" first becomes "a b%2Etxt" and then decodes to "a
        // b.txt". URLDecoder also turns any '+' into a space.
        Matcher matcher = nonUTF8.matcher(filename);

        // should only be replacing 1
        if (matcher.find()) {
          if ("Q".equalsIgnoreCase(matcher.group(3))) {

            // quoted-printable
            filename = matcher.group(1) + URLDecoder.decode(matcher.group(4).replaceAll("=", "%").replace('_', ' '), matcher.group(2))
                + matcher.group(5);

          } else {

            // base64
            filename = matcher.group(1) + Base64.decode(matcher.group(4), matcher.group(2)) + matcher.group(5);
          }
        }

        // filename must be filesystem safe
        String newFileName = RuleUtils.replaceNonFilenameChars(filename);

        // The decoded name is probed in the temp directory. If any character had to change, the
        // decoded name is kept as the user title recorded with the URI.
        newFileName = findCorrectFileName(Settings.getContextPath() + "WEB-INF" + File.separator + "temp", newFileName);

        if (!filename.equals(newFileName)) {
          userTitle = filename;
        }
        filename = newFileName;
      }

      // Add an extension matching the MIME type if the name has none.

      if ((contentType != null) && (filename.indexOf('.') == -1)) {

        Enumeration<Object> extensionKeys = Settings.keys("mime");
        String extension = null;
        String mimeType = contentType;
        int semi = mimeType.indexOf(';');
        if (semi != -1) {
          mimeType = mimeType.substring(0, semi).trim();
        }

        // Find the extension for this mime type.
        while (extensionKeys.hasMoreElements()) {
          String ext = (String) extensionKeys.nextElement();
          if (mimeType.equalsIgnoreCase(Settings.get("mime", ext))) {
            extension = ext;
            break;
          }
        }

        if (extension != null) {
          filename = filename + "." + extension;
        }
      }

      // This turns a ".xsl" name into ".xslt".
      if (filename.endsWith(".xsl")) {
        // Just in case.
        filename += "t";
      }

      final String basePath = Settings.getDocumentPath() + File.separator;
      final File dir = new File(basePath + this.attachmentDir);

      // If the directory cannot be created, the attachment is dropped with a warning and nothing
      // is recorded.
      if (!dir.exists() && !dir.mkdirs()) {
        LOGGER.warn("Directory {}{} could not be created.", basePath, this.attachmentDir);
        return;
      }

      File f = null;
      String uriPath = null;
      String sitePrefix = TemplateConstants.get("sitePrefix");

      // The counter goes before the last dot, so "report.pdf" is retried as "report-1.pdf" and
      // then "report-2.pdf", and a name with no dot, such as "notes", becomes "notes-1".
      int dot = filename.lastIndexOf('.');
      String before = dot == -1 ? filename : filename.substring(0, dot);
      String after = dot == -1 ? "" : filename.substring(dot);
      final String baseTitle = userTitle;

      // The plain name is tried first, then "name-1.ext", "name-2.ext" and so on. A candidate is
      // taken only when no such file exists in the attachment directory and the database holds no
      // URI with the same scheme, host, port and path.
      for (int j = 1; j < MAX_ATTACHMENT_INDEX; j++) {
        // The attachment directory is joined to the file name with no separator in between, so it
        // is expected to end with one.
        f = new File(basePath + this.attachmentDir + filename);

        if (!f.exists()) {
          uriPath = RuleUtils.URLEncodeFilepath(sitePrefix + '/' + this.attachmentDir.replace(File.separatorChar, '/') + filename);

          try {
            // This lookup uses the values passed to setURIDetails, so that method has to run
            // before any attachment is saved. Until then the database is null and the port is 0.
            if (DatabaseQuery.getURIBySchemeHostPortPath(this.database, this.scheme, this.host, this.port, uriPath) == null) {
              break;
            }
          } catch (QueryFailedException queryException) {
            // A failed lookup abandons this attachment: nothing is written and no URI is recorded.
            LOGGER.error("Failed to save an email attachment: error when querying DB for existing URI with path {}", uriPath, queryException);
            return;
          }
        }

        filename = before + "-" + j + after;
        if (userTitle != null) {
          // Bring the user title in line with the new file name.
          userTitle = baseTitle + "-" + j;
        }
      }

      filename = f.getName();

      // The stream is closed in finally, so a failed copy does not leave the file open, although
      // the partly written file stays on disk.
      final OutputStream output = new FileOutputStream(f);

      try {
        // Buffered HTML is written from the bytes already read, so the part is read only once.
        if (loadedData != null) {
          output.write(loadedData);

        } else {
          readBodyPartContent(bp, output);
        }

      } finally {
        output.close();
      }

      filename = URLCoder.encode(filename);
      this.received.addAttachmentURI(uriPath, userTitle);

      // This is set only for HTML parts without a file name. Their text and XHTML become the
      // message body unless they are inside an inner message.
      if (loadedData != null) {
        // It's an HTML fragment... let's extract the text

        final String html = new String(loadedData, loadedEncoding);

        String body = html;
        if (this.received.shouldStripFooter()) {

          body = stripMessageFooterHTML(body, this.received.getFooterStart(), this.threadURL);

          loadedData = body.getBytes(loadedEncoding);
        }

        final String xhtml = EmailUtilities.htmlToXHTML(body);

        final String text = EmailUtilities.xhtmlToText(xhtml);
        this.received.addTextContent(text);

        if (!this.insideInnerMessage) {
          this.received.setTextMailPart(text);
          this.received.setXHTMLMailPart(xhtml);
        }
      }

      this.received.setHasAttachments();

    } catch (IOException ex) {
      LOGGER.warn("Failed to save an email attachment", ex);

    } catch (MessagingException ex) {
      LOGGER.warn("Failed to save an email attachment", ex);
    }
  }

  /**
   * Reads this attachment / body part content into a 
   * byte array buffer and returns it.
   * @param bp the attachment or body part to read.
   * @return the byte[] array buffer containing the
   *       body part's content.
   * @throws IOException On error writing to output stream. 
   * @throws MessagingException On error reading message.
   */
  public static byte[] readBodyPartContent(final MimePart bp) throws IOException, MessagingException {

    final ByteArrayOutputStream output = new ByteArrayOutputStream();

    try {

      MessageHandler.readBodyPartContent(bp, output);
      return output.toByteArray();

    } finally {
      output.close();
    }
  }

  /**
   * Reads this attachment / body part content into an output stream.
   * @param bp the attachment or body part to read.
   * @param output the output stream to write the body part to.
   * @throws IOException On error writing to output stream. 
   * @throws MessagingException On error reading message.
   */
  public static void readBodyPartContent(final MimePart bp, final OutputStream output) throws IOException, MessagingException {

    final InputStream input = bp.getInputStream();
    if (input != null) {

      try {
        // Write data into the output stream
        final byte[] buffer = new byte[BUFFER_SIZE];
        boolean readingFile = true;

        // A read returning 0 just loops again; only -1 ends the copy. A null stream writes
        // nothing.
        while (readingFile) {
          int count = input.read(buffer, 0, BUFFER_SIZE);
          if (count > 0) {
            output.write(buffer, 0, count);
          }
          if (count < 0) {
            readingFile = false;
          }
        }

      } finally {
        input.close();
      }
    }
  }

  // utility methods to do with filenames.

  /**
   * Finds a file name that can be created in the given temporary directory.
   * If the name cannot be created, the first character at which a prefix of
   * the name can be created is replaced by an underscore.
   * @param tempDir     the directory to create temporary files in.
   * @param name        the name of the file to try to create.
   * @return            the name of a file that could be created.
   */
  private static String findCorrectFileName(final String tempDir, final String name) {

    String filename;

    if (!new File(tempDir).mkdirs() && !new File(tempDir).isDirectory()){
      // The temp directory could not be created - return the name as is
      return name;
    }

    File f = new File(tempDir, name);
    filename = name;

    while (true) {

      try {
        // Each probe file is deleted right away; if the delete fails, it is removed when the JVM
        // exits.
        if (f.createNewFile()) {

          if (!f.delete()) {
            f.deleteOnExit();
          }

          return f.getName();
        }

      } catch (IOException exception) {
        LOGGER.warn("IO Error when creating new attachment file", exception);
      }

      // This searches from the longest prefix down for one the filesystem accepts, then replaces
      // the character right after it with '_'. For example, if "a:b" cannot be created but "a"
      // can, the name becomes "a_b". When no prefix works, the first character is replaced.
      for (int i = filename.length() - 1; i >= 0; i--) {

        if (i == 0) {
          // The filename starts with a strange character, make it not.
          filename = '_' + filename.substring(1);
        }

        File temp = new File(tempDir, filename.substring(0, i));
        try {

          if (temp.createNewFile()) {

            if (!temp.delete()) {
              temp.deleteOnExit();
            }

            filename = filename.substring(0, i) + "_" + filename.substring(i + 1);
            break;
          }

        } catch (IOException exception) {
          LOGGER.warn("IO Error when creating new attachment file", exception);
        }
      }

      if (filename.equals(f.getName())) {
        // No character left to correct, e.g. a name too long for the file system
        return name;
      }
      f = new File(tempDir, filename);
    }
  }

  /**
   * Removes a footer from the middle of HTML,
   * if a startTextToFind is present,
   * and replace it with a link to the URL provided
   * so that the user is able to click to see the recent
   * discussion.
   * @param content  email content string to be stripped.
   * @param startTextToFind indicates start of footer.
   * @param url thread URL to which users can be directed for footer contents.
   * @return         New old content, with footer removed or optionally cropped.
   */
  private static String stripMessageFooterHTML(final String content, final String startTextToFind, final String url) {

    if (content == null) {
      return content;
    }

    // Whitespace runs are collapsed first, so a marker split across lines still matches. When a
    // marker is found, the returned HTML is the collapsed version.
    String oneline = content.replaceAll("\\s+", " ");

    int indexstart = indexOfText(oneline, startTextToFind);

    // When no marker is found, the original content is returned untouched, whitespace included.
    if (indexstart == -1) {
      return content;
    }

    String newContent = oneline.substring(0, indexstart);
    // For example, "<html><body><p>Hi <b>x" gets "</b></p>", then the link, and then
    // "</body></html>".
    newContent += closingTags(newContent) + "<p>Click <a href='" + url + "'>here</a> to view the rest of this discussion.</p>";

    if (!newContent.contains("</body>")) {
      newContent += "</body>";
    }
    if (!newContent.contains("</html>")) {
      newContent += "</html>";
    }

    return newContent;
  }

  /**
   * Given an HTML string, this function returns
   * closing tags to finish off the document.
   * @param html the html string to fix.
   * @return the string of closing tags to finish off the document.
   */
  private static String closingTags(final String html) {

    int lastStart = html.lastIndexOf('<');

    if (lastStart == -1) {
      return "";
    }

    do {

      // Closing tags are skipped, and the search moves back to the previous '<'.
      if (html.charAt(lastStart + 1) != '/') {
        String tagName = html.substring(lastStart + 1, html.indexOf('>', lastStart));
        // Attributes are dropped, so "a href='x'" gives the tag name "a".
        tagName = tagName.replaceAll("\\s(.*)$", "");

        // br needs no closing tag. body ends the search because the caller appends body and html.
        // A tag already closed later means everything before it is taken as balanced.
        if ("br".equals(tagName)) {
          return closingTags(html.substring(0, lastStart));
        } else if ("body".equals(tagName)) {
          return "";
        } else if (html.indexOf("</" + tagName + ">", lastStart) != -1) {
          return "";
        } else {
          return "</" + tagName + ">" + closingTags(html.substring(0, lastStart));
        }
      }

      lastStart = html.lastIndexOf('<', lastStart - 1);

    } while (lastStart != -1);

    return "";
  }

  /**
   * Looks in the original String given, for an occurrence of any of
   * the String elements of textToFind.<br>
   * @param original the String that might be split.
   * @param tofind   the String that tells us where to split, if it occurs.
   * @return         index of the earliest occurring text found, or -1 if it does not occur.
   */
  private static int indexOfText(final String original, final String tofind) {

    if ((tofind == null) || (original == null)) {
      return -1;
    }

    // Markers are separated by commas, so a marker cannot itself contain a comma.
    final String[] textToFind = Strings.split(tofind, ',');
    int index = -1;

    for (String element : textToFind) {
      // Each marker contributes its last occurrence, and the earliest of these wins. With
      // "--,Regards" and text holding "--" at 10 and 60 and "Regards" at 40, the cut is at 40.
      int thisindex = original.lastIndexOf(element);
      if ((thisindex != -1) && ((thisindex < index) || (index == -1))) {
        index = thisindex;
      }
    }
    return index;
  }

  /**
   * Removes the footer from a text mail e-mail and replace it
   * by an explanation that points the user to the thread if
   * they want to see the entire email.
   * @param content  email content string to be stripped.
   * @param startTextToFind indicates start of footer.
   * @param endTextToFind indicates end of the footer.
   * @return         New old content, with footer removed or optionally cropped.
   */
  private static String stripMessageFooter(final String content, final String startTextToFind, final String endTextToFind) {

    // Null content, or content with no marker, is returned unchanged.
    int index = content == null ? -1 : indexOfText(content, startTextToFind);

    if (index == -1) {
      return content;
    }

    String newContent = content.substring(0, index);
    newContent += "> See thread to view the rest of this discussion.";
    return newContent;
  }
}
