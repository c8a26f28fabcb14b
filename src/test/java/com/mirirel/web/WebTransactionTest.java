package com.mirirel.web;

import com.mirirel.TestSupport;
import com.mirirel.db.QueryFailedException;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transactions kept in the session across requests; request parameters and error output.
 */
public class WebTransactionTest {

  @BeforeClass
  public static void init() {
    TestSupport.init();
  }

  @Test
  public void testSessionTransaction() throws Exception {
    HttpSession session = TestSupport.request().getSession();
    // First request: a form step stores what was entered
    WebTransaction wtr = new WebTransaction(session, "Upload", true, 3600);
    wtr.add("Title", "Draft <1>");
    wtr.add("Nothing", null);
    // Next request: the same transaction, shown to the page as "wo-upload"
    WebTransaction next = new WebTransaction(session, "Upload", false, 60);
    Assert.assertEquals("Draft <1>", next.get("Title"));
    Assert.assertEquals(1, next.getObjects().size());
    Date expires = (Date) session.getAttribute("mirirel.Upload.expires");
    Assert.assertTrue(expires.getTime() > System.currentTimeMillis() + 3000 * 1000);
    XTemplate tmpl = new XTemplate(null, TestSupport.request());
    tmpl.addTransaction(next);
    String xml = tmpl.resolveToDoc().toString();
    Assert.assertTrue(xml, xml.contains("</wo-constant><wo-upload><title>Draft &lt;1&gt;</title></wo-upload><wo-request></wo-request></root>"));
    // Closed once done
    next.close();
    Assert.assertNull(session.getAttribute("mirirel.Upload"));
    Assert.assertNull(new WebTransaction(session, "Upload", false).get("Title"));
  }

  @Test
  public void testExpiredAndNewTransactions() {
    HttpSession session = TestSupport.request().getSession();
    WebTransaction wtr = new WebTransaction(session, "Edit", true, 3600);
    wtr.add("a", "1");
    // Opening with create replaces it
    Assert.assertNull(new WebTransaction(session, "Edit", true).get("a"));
    wtr = new WebTransaction(session, "Old", true, -1);
    wtr.add("a", "1");
    // An expired transaction starts empty and gets a new expiry
    wtr = new WebTransaction(session, "Old", false, 60);
    Assert.assertNull(wtr.get("a"));
    Assert.assertTrue(((Date) session.getAttribute("mirirel.Old.expires")).after(new Date()));
    Assert.assertEquals(2, WebTransaction.listAll(session).size());
    WebTransaction.closeAll(session, TestSupport.response());
    Assert.assertFalse(session.getAttributeNames().hasMoreElements());
  }

  /** A response that keeps the message of the error sent. */
  private static HttpServletResponse response(String[] message) {
    return new HttpServletResponseWrapper(TestSupport.response()) {
      @Override public void sendError(int sc, String msg) throws java.io.IOException {
        message[0] = msg;
        super.sendError(sc, msg);
      }
    };
  }

  @Test
  public void testRequestParameters() throws Exception {
    String[] message = new String[1];
    HttpServletResponse res = response(message);
    WebRequest wr = new WebRequest(TestSupport.request("size", "12", "bad", "x", "flag", "No", "empty", ""), res);
    Assert.assertEquals(12, wr.getIntParameter("size", true, 5));
    Assert.assertEquals(5, wr.getIntParameter("empty", false, 5));
    Assert.assertEquals(5, wr.getIntParameter("none", false, 5));
    Assert.assertFalse(wr.getLazyBooleanParameter("flag", true));
    Assert.assertTrue(wr.getLazyBooleanParameter("other", true));
    Assert.assertFalse(wr.hasError());
    // The first error is sent, later ones are not
    Assert.assertEquals(5, wr.getIntParameter("bad", false, 5));
    Assert.assertTrue(wr.hasError());
    Assert.assertNull(wr.getLongParameter("none", true));
    Assert.assertEquals(400, res.getStatus());
    Assert.assertEquals("Parameter 'bad' must be an integer", message[0]);
    // A required parameter
    Assert.assertNull(new WebRequest(TestSupport.request(), response(message)).getLongParameter("id", true));
    Assert.assertEquals("Parameter 'id' is required", message[0]);
  }

  @Test
  public void testErrorOutput() throws Exception {
    // Database failures are bad gateways, anything else a server error
    HttpServletRequest req = TestSupport.request();
    HttpServletResponse res = TestSupport.response();
    new WebRequest(req, res).sendError(new QueryFailedException("lost"));
    Assert.assertEquals(502, res.getStatus());
    Assert.assertTrue(req.getAttribute("javax.servlet.error.exception") instanceof QueryFailedException);
    res = TestSupport.response();
    WebRequest wr = new WebRequest(req, res);
    wr.sendError(new IllegalStateException("x"));
    wr.sendError(new QueryFailedException("later"));
    Assert.assertEquals(500, res.getStatus());
    res = TestSupport.response();
    WebRequest.sendError(req, res, new IllegalArgumentException("bad"));
    Assert.assertEquals(500, res.getStatus());
    Assert.assertEquals("/", req.getAttribute("javax.servlet.error.request_uri"));
    // Errors for the templates
    Error error = new Error("Invalid <data>", "<?xml version='1.0'?><form a='1'/>");
    String xml = error.toXML();
    Assert.assertTrue(xml, xml.startsWith("<error>\n<data><form a='1'/></data>\n<message>Invalid &lt;data&gt;</message>\n<date>"));
    String html = error.toHTML();
    Assert.assertTrue(html, html.contains("<p>Invalid &lt;data&gt;</p>") && html.contains("<pre>&lt;?xml"));
    xml = new Error(new IllegalStateException("broken & lost")).toXML();
    Assert.assertTrue(xml, xml.contains("<stacktrace>java.lang.IllegalStateException: broken &amp; lost"));
  }

}
