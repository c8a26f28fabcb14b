package com.mirirel.document;

import static com.mirirel.document.Documents.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirirel.TestSupport;
import com.mirirel.customizable.Permissions;
import com.mirirel.customizable.URIFetcher;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.CustomFactory;
import com.mirirel.rule.URIRule;
import com.mirirel.security.SecurityUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serving documents: their bytes and their view through XSLT with comments.
 */
public final class DocumentProcessorTest {

  private static Documents docs;

  private static URI doc;

  private static String member;

  @BeforeClass
  public static void setUp() throws Exception {
    docs = new Documents("processor");
    URI target = docs.store("target.psml", "<document level=\"portable\"/>", "standard--");
    doc = docs.store("doc.psml", sample(target), "standard--");
    XLink remark = docs.comment(doc, "2", "A remark", "Please check the target");
    docs.comment(doc, "1", "Another remark", "The title is long");
    docs.comment(doc, "2", remark, "An answer", "Checked");
    member = docs.member("reader");
  }

  @AfterClass
  public static void tearDown() throws Exception {
    docs.close();
  }

  @Test
  public void testServeBytes() throws Exception {
    HttpServletRequest req = TestSupport.request();
    HttpServletResponse res = TestSupport.response();
    GenericProcessor processor = new GenericProcessor();
    assertTrue(processor.init(docs.db, req, res, permissions(req), fetcher(req, res), doc));
    assertTrue(processor.serveDocument());
    assertEquals(DocumentContentResolver.PSML_MEDIA_TYPE, res.getContentType());
    String file = URIRule.getRealPath(doc.getPath());
    assertEquals(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"), TestSupport.output(res));
  }

  @Test
  public void testDocumentView() throws Exception {
    HttpServletRequest req = TestSupport.request("xsl", "HTML", "ps-group", Documents.GROUP);
    HttpServletResponse res = TestSupport.response();
    XMLProcessor processor = new XMLProcessor();
    assertTrue(processor.init(docs.db, req, res, permissions(req), fetcher(req, res), doc));
    assertTrue(processor.serveDocument());
    String html = TestSupport.output(res);
    assertTrue(res.getContentType().startsWith("text/html"));
    assertTrue(html, html.contains("<h2>Original title</h2>"));
    assertTrue(html, html.contains("<h3>A remark</h3>"));
    assertTrue(html, html.contains("Please check the target"));
    // The reply stands inside its comment, after the comment's text
    assertTrue(html, html.matches("(?s).*<h3>A remark</h3>[^/]*</p>\\s*<div class=\"content\">Please check the target</div>"
        + "\\s*<div class=\"comment\" id=\"comment-\\d+\">\\s*<h3>An answer</h3>.*"));
    assertTrue(html, html.contains("<h3>Another remark</h3>"));
  }

  @Test
  public void testDocumentData() throws Exception {
    // Without a view, the resolved PSML itself
    HttpServletRequest req = TestSupport.request("ps-group", Documents.GROUP);
    HttpServletResponse res = TestSupport.response();
    XMLProcessor processor = new XMLProcessor();
    assertTrue(processor.init(docs.db, req, res, permissions(req), fetcher(req, res), doc));
    assertTrue(processor.serveDocument());
    String psml = TestSupport.output(res);
    assertEquals(String.valueOf(doc.getId()), Documents.xpath(psml, "/document/@id"));

    // With the data view, the data the views are given, comments included
    req = TestSupport.request("xsl", "HTML", "xformat", "data.xsl", "ps-group", Documents.GROUP);
    res = TestSupport.response();
    processor = new XMLProcessor();
    assertTrue(processor.init(docs.db, req, res, permissions(req), fetcher(req, res), doc));
    assertTrue(processor.serveDocument());
    String data = TestSupport.output(res);
    assertEquals("A remark", Documents.xpath(data, "/view/comments/comment[@fragment='2']/title"));
    assertEquals(String.valueOf(doc.getId()), Documents.xpath(data, "/view/document/@id"));
  }

  /** The permissions of a member of the group who logged in, as the servlets load them. */
  private static Permissions permissions(HttpServletRequest req) throws Exception {
    SecurityUtils.login(docs.db, member, req);
    Permissions perm = CustomFactory.getPermissions();
    perm.setRequest(req);
    perm.setUriId(doc.getId());
    perm.loadPermissions(docs.db);
    return perm;
  }

  /** The fetcher of the document, as the servlets get it. */
  private static URIFetcher fetcher(HttpServletRequest req, HttpServletResponse res) throws Exception {
    URIFetcher fetcher = URIRule.getURIFetcher(req, res, doc);
    fetcher.getDocument();
    return fetcher;
  }
}
