package com.mirirel.web;

import com.mirirel.Settings;
import com.mirirel.TestSupport;
import com.mirirel.db.Content;
import com.mirirel.db.XLink;
import com.mirirel.rule.SiteXTemplateLoader;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages made of the objects given to a template, as XML, through XSLT.
 */
public class XTemplateTest {

  @BeforeClass
  public static void init() {
    TestSupport.init();
  }

  /** What the rules do to tell a user something. */
  private static String messagePage(HttpServletRequest req, HttpServletResponse res) throws Exception {
    XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
    tmpl.addObject("title", "Group name invalid");
    tmpl.addObject("status", "invalid-parameter");
    tmpl.addObject("message", "Group name <a&b> is invalid.");
    tmpl.addObject("link", "javascript:history.back()");
    tmpl.addObject("linkLabel", "Back");
    tmpl.resolve(Settings.messagePage);
    return TestSupport.output(res);
  }

  @Test
  public void testMessagePage() throws Exception {
    HttpServletResponse res = TestSupport.response();
    String html = messagePage(TestSupport.request(), res).replaceAll(">\\s+<", "><");
    Assert.assertEquals("text/html; charset=utf-8", res.getContentType());
    Assert.assertTrue(html, html.contains("<body class=\"invalid-parameter\"><h1>Group name invalid</h1>"));
    Assert.assertTrue(html, html.contains("<p>Group name &lt;a&amp;b&gt; is invalid.</p>"));
    Assert.assertTrue(html, html.contains("<a href=\"javascript:history.back()\">Back</a>"));
    // The same objects as XML: constants, "xsl-" parameters, then the objects
    res = TestSupport.response();
    String xml = messagePage(TestSupport.request("xformat", "xml", "xsl-Mode", "a<b"), res);
    Assert.assertEquals("text/xml; charset=utf-8", res.getContentType());
    Assert.assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root><wo-constant>"));
    Assert.assertTrue(xml, xml.contains("<siteprefix>/ps</siteprefix>"));
    Assert.assertTrue(xml, xml.contains("</wo-constant><wo-request><xsl-mode>a&lt;b</xsl-mode></wo-request><title>Group name invalid</title>"));
    Assert.assertTrue(xml, xml.endsWith("<link>javascript:history.back()</link><linklabel>Back</linklabel></root>"));
    // A parameter name with a space is left out, and the page still renders
    html = messagePage(TestSupport.request("xsl-my mode", "x"), TestSupport.response());
    Assert.assertTrue(html, html.contains("<h1>Group name invalid</h1>"));
  }

  @Test
  public void testTemplateCacheAndErrors() throws Exception {
    File xsl = new File(Settings.getContextPath(), "WEB-INF/template/default/test/Page.xsl");
    xsl.getParentFile().mkdirs();
    XTemplateDoc doc = new XTemplateDoc("test/Page.xsl");
    write(xsl, "one");
    Assert.assertEquals("one", render(doc, TestSupport.request()));
    // Compiled once, until a reload is asked for
    write(xsl, "two");
    Assert.assertEquals("one", render(doc, TestSupport.request()));
    Assert.assertEquals("two", render(doc, TestSupport.request("ps-reload", "true")));
    // A broken template
    Files.write(xsl.toPath(), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:bad/></xsl:stylesheet>"
        .getBytes(StandardCharsets.UTF_8));
    try {
      render(doc, TestSupport.request("ps-reload", "true"));
      Assert.fail();
    } catch (XTemplateException ex) {
      Assert.assertTrue(ex.getMessage(), ex.getMessage().contains("rror: "));
    }
    // A missing one
    try {
      render(new XTemplateDoc("test/None.xsl"), TestSupport.request());
      Assert.fail();
    } catch (XTemplateException ex) {
      Assert.assertTrue(ex.getMessage(), ex.getMessage().contains("name=[test/None.xsl]"));
    }
  }

  private static void write(File xsl, String text) throws Exception {
    Files.write(xsl.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:param name='p'/><xsl:template match='/'>" + text
        + "<xsl:value-of select='$p'/></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
  }

  private static String render(XTemplateDoc doc, HttpServletRequest req) throws Exception {
    StringWriter out = new StringWriter();
    XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, new PrintWriter(out), (String) null, null));
    tmpl.resolve(doc);
    return out.toString();
  }

  /** A bean whose getter takes a predicate. */
  public static final class Shelf {
    public String getName() { return "shelf"; }
    public Iterator<String> getItems(Object predicate) { return Arrays.asList("a-" + predicate, "b-" + predicate).iterator(); }
  }

  @Test
  public void testSerialize() throws Exception {
    XLink xl = XLink.create(null);
    xl.setContentTitle("Title <1>");
    xl.setDate(new Date(0));
    Content xmlContent = Content.create(null);
    xmlContent.setType("application/xml");
    xmlContent.setData("<p>x</p>");
    xl.addContents(xmlContent);
    Content text = Content.create(null);
    text.setType("text/plain");
    text.setData("a<b");
    xl.addContents(text);
    XTemplateNode node = new XTemplateNode();
    node.setName("Doc");
    node.setAttribute("Kind", "Say \"hi\" & bye");
    node.setObject("<x/>");
    node.setMakeSafe(false);
    XTemplateNode child = new XTemplateNode();
    child.setName("Part");
    child.setObject("p<");
    node.addChild(child);

    XTemplate tmpl = new XTemplate(null, null);
    tmpl.setTimezoneOffset("+600");
    tmpl.addObject("XLink", xl, "Contents", false);
    tmpl.addObject("Document", node);
    tmpl.addObject("Shelf", new Shelf(), "Items[$2]", new Object[] {"x", "y"}, true);
    tmpl.addObject("ignored", null);
    String xml = tmpl.resolveToDoc().toString();
    // Simple properties in lower case, dates at the client's offset, XML content unescaped
    Assert.assertTrue(xml, xml.contains("<contenttitle>Title &lt;1&gt;</contenttitle>"));
    Assert.assertTrue(xml, xml.contains("<date>1970-01-01T10:00:00+10:00</date>"));
    Assert.assertTrue(xml, xml.contains("<data><p>x</p></data>"));
    Assert.assertTrue(xml, xml.contains("<data>a&lt;b</data>"));
    Assert.assertFalse(xml, xml.contains("<contents>"));
    // A node: its attributes and object, then its children; its own name only where none is given
    Assert.assertTrue(xml, xml.contains("<document kind=\"Say &quot;hi&quot; &amp; bye\"><x/><part>p&lt;</part></document>"));
    // A predicate passed to the getter; the iterator element is kept
    Assert.assertTrue(xml, xml.contains("<shelf><name>shelf</name><items><string>a-y</string><string>b-y</string></items></shelf>"));
    Assert.assertFalse(xml, xml.contains("ignored"));

    // A page of the node renders, and its attribute reads back intact
    File xsl = new File(Settings.getContextPath(), "WEB-INF/template/default/test/Node.xsl");
    xsl.getParentFile().mkdirs();
    write(xsl, "<xsl:value-of select='//document/@kind'/>");
    StringWriter out = new StringWriter();
    XTemplate page = new XTemplate(new SiteXTemplateLoader(TestSupport.request(), new PrintWriter(out), (String) null, null));
    page.addObject("Document", node);
    page.resolve(new XTemplateDoc("test/Node.xsl"));
    Assert.assertEquals("Say \"hi\" & bye", out.toString());
  }

}
