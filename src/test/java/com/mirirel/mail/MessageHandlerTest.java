package com.mirirel.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirirel.TestSupport;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageHandlerTest {

  private static final String THREAD = "http://localhost:8080/ps/grp/thread/12";

  @BeforeClass
  public static void start() {
    TestSupport.init();
  }

  @Test
  public void replyFooterStrippedFromTextAndHTML() throws Exception {
    String text = "Agreed.\n\n-- \nYou received this from the group grp";
    String html = "<html><body><p>Agreed.</p><div><p>--<br/>You received <b>this</b> from the group grp</p></div></body></html>";

    // A reply with only text: the footer goes, an XHTML version is made from the rest
    MessageReceived plain = handler(true).handleMessage(message(text, null), "");
    assertEquals("Agreed.\n\n> See thread to view the rest of this discussion.", plain.getTextMailPart());
    assertTrue(plain.getXHTMLMailPart(), plain.getXHTMLMailPart().contains("<p>Agreed.</p>"));

    // A reply with text and HTML: the HTML footer gives way to a link to the thread, tags closed
    MessageReceived both = handler(true).handleMessage(message(text, html), "");
    assertEquals(plain.getTextMailPart(), both.getTextMailPart());
    String xhtml = both.getXHTMLMailPart();
    assertTrue(xhtml, xhtml.contains("<p>Agreed.</p><div><p></p></div><p>Click <a href=\"" + THREAD + "\">here</a>"));
    assertFalse(xhtml, xhtml.contains("You received"));

    // Not a reply: kept whole
    MessageReceived first = handler(false).handleMessage(message(text, html), "");
    assertEquals(text, first.getTextMailPart());
    assertTrue(first.getXHTMLMailPart().contains("You received"));
  }

  private static MessageHandler handler(boolean reply) {
    MessageHandler handler = new MessageHandler(null, false, reply, false, THREAD);
    handler.setFooterDetails(true, "-- ,--<br", null);
    return handler;
  }

  /** A text message, or a multipart/alternative with the text and the HTML. */
  private static MimeMessage message(String text, String html) throws Exception {
    MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
    msg.setSubject("Re: [grp] Plans");
    if (html == null) {
      msg.setText(text, "UTF-8");
    } else {
      MimeMultipart alternative = new MimeMultipart("alternative");
      MimeBodyPart textPart = new MimeBodyPart();
      textPart.setText(text, "UTF-8");
      alternative.addBodyPart(textPart);
      MimeBodyPart htmlPart = new MimeBodyPart();
      htmlPart.setContent(html, "text/html; charset=UTF-8");
      alternative.addBodyPart(htmlPart);
      msg.setContent(alternative);
    }
    msg.saveChanges();
    return msg;
  }
}
