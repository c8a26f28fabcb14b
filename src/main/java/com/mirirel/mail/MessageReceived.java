package com.mirirel.mail;

import com.mirirel.commons.util.Strings;
import com.mirirel.utils.EmailUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * Represents a message received from a message server.
 *
 */
public final class MessageReceived {

  /**
   * The mail text multipart to include in the message.
   * This part MUST NOT be null in a MixedMultipart.
   */
  private String textMailPart = null;

  /**
   * The XHTML multipart to include in the message.
   * This part MUST NOT be null in a MixedMultipart.
   */
  private String xhtmlMailPart = null;

  /**
   * These are potential mail text parts that could be used instead of the
   * standard textMailPart
   */
  private final List<String> textContents = new ArrayList<String>();

  private final List<BodyPart> relatedParts = new ArrayList<BodyPart>();

  private final List<BodyPart> mixedParts   = new ArrayList<BodyPart>();

  private MimeMultipart multipart = null;

  private final Map<String, String> attachmentURIs = new HashMap<String, String>();

  private boolean _announce = false;
  private boolean _preserve = false;
  private boolean _reply    = false;
  private boolean _hasAttachments = false;
  private boolean _stripFooter = true;
  private String _footerStart = null;
  private String _footerEnd = null;

  private String preserveSubject = null;

  /**
   * Creates a new message received with no attributes.
   */
  public MessageReceived() {
    // Nothing to do
  }

  /**
   * Creates a new message received.
   *
   * @param theMultipart The MimeMultipart from this message.
   * @param thePreserveSubject The preserve subject.
   */
  public MessageReceived(MimeMultipart theMultipart, String thePreserveSubject) {
    this.multipart = theMultipart;
    this.preserveSubject = thePreserveSubject;
  }

  public void setAnnounce(boolean b) {
    this._announce = b;
  }

  public void setPreserve(boolean b) {
    this._preserve = b;
  }

  public boolean isAnnounce() {
    return _announce;
  }

  public boolean isPreserve() {
    return this._preserve;
  }

  public boolean isReply() {
    return this._reply;
  }

  public void setReply(boolean b){
    this._reply = b;
  }

  public void setStripFooter(boolean b){
    this._stripFooter = b;
  }

  public void setFooterEnd(String s){
    this._footerEnd = s;
  }

  public void setFooterStart(String s){
    this._footerStart = s;
  }

  public boolean shouldStripFooter() {
    return (_stripFooter && _reply);
  }

  public String getFooterStart() {
    return this._footerStart;
  }

  public String getFooterEnd() {
    return this._footerEnd;
  }

  public MimeMultipart getMultipart() {
    return this.multipart;
  }

  public String getPreserveSubject() {
    return this.preserveSubject;
  }

  public void addTextContent(String content) {
    this.textContents.add(content);
  }

  public void setTextMailPart(String p) {
    this.textMailPart = p;
  }

  public Iterator<String> getTextContents() {
    return this.textContents.iterator();
  }

  public void setXHTMLMailPart(String xhtml) {
    if (!Strings.isEmpty(xhtml)) {
      this.xhtmlMailPart = xhtml;
    }
  }

  public String getTextMailPart() {
    return this.textMailPart;
  }

  public String getXHTMLMailPart() {
    return this.xhtmlMailPart;
  }

  public void addRelatedPart(BodyPart p) {
    this.relatedParts.add(p);
  }

  public boolean isRelatedMultipart() {
    return (!relatedParts.isEmpty());
  }

  public Iterator<BodyPart> getRelatedParts() {
    return this.relatedParts.iterator();
  }

  public void addMixedPart(BodyPart p) {
    this.mixedParts.add(p);
  }

  public boolean isMixedMultipart() {
    return (!this.mixedParts.isEmpty());
  }

  public Iterator<BodyPart> getMixedParts() {
    return this.mixedParts.iterator();
  }

  public void setHasAttachments() {
    this._hasAttachments = true;
  }

  public boolean hasAttachments() {
    return this._hasAttachments;
  }

  public void addAttachmentURI(String uri, String userTitle) {
    this.attachmentURIs.put(uri, userTitle);
  }

  public Iterator<String> getAttachmentURIs() {
    return this.attachmentURIs.keySet().iterator();
  }

  public String getAttachmentUserTitle(String uri) {
    return this.attachmentURIs.get(uri);
  }

  /**
   * Complete this message.
   *
   * @throws MessagingException If a problem occurs.
   */
  public void complete() throws MessagingException {
    // If neither the Text nor the XTHML is set then stop
    if (this.textMailPart == null && this.xhtmlMailPart == null) {
      throw new MessagingException("Email must have a Text part or an HTML part");
    }
    if (this.textMailPart == null && this.xhtmlMailPart != null) {
      // If the Text version was not set but the XHTML version was then create a text version from the XHTML
      this.textMailPart = EmailUtilities.xhtmlToText(this.xhtmlMailPart);
    }
    if (this.xhtmlMailPart == null && this.textMailPart != null) {
      // If the XHTML version was not set but the text version was then create an XHTML version from the text
      try {
        this.xhtmlMailPart = EmailUtilities.textToXHTML(this.textMailPart);
      } catch (IOException ex) {
        throw new MessagingException("Unable to parse text as markdown: " + ex.getMessage(), ex);
      }
    }
  }

}
