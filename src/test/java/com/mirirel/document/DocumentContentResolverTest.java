package com.mirirel.document;

import static com.mirirel.document.Documents.heading;
import static com.mirirel.document.Documents.sample;
import static com.mirirel.document.Documents.text;
import static com.mirirel.document.Documents.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirirel.db.URI;
import com.mirirel.db.XLink;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resolving the content of PSML documents: xrefs, fragments, versions and the cache.
 */
public final class DocumentContentResolverTest {

  private static final long HOUR = 3600 * 1000L;

  private static Documents docs;

  private static URI target;

  @BeforeClass
  public static void setUp() throws Exception {
    docs = new Documents("resolver");
    target = docs.store("target.psml", "<document level=\"portable\"><section id=\"s\"><fragment id=\"1\"><para>Target</para></fragment></section></document>", "standard--");
  }

  @AfterClass
  public static void tearDown() throws Exception {
    docs.close();
  }

  @Test
  public void testResolveDocument() throws Exception {
    URI doc = docs.store("doc.psml", sample(target), "standard--");
    XLink xref = docs.xref(doc, "2", target, "default");
    docs.edit(doc, "1", heading("Edited title"), new Date());

    DocumentContentResolver resolver = new DocumentContentResolver(doc.getId(), Documents.GROUP);
    String psml = text(resolver.getContent(docs.db));

    assertEquals(DocumentContentResolver.PSML_MEDIA_TYPE, resolver.getMetadata(docs.db).getMimeType());
    assertEquals(String.valueOf(doc.getId()), xpath(psml, "/document/@id"));
    assertEquals("current", xpath(psml, "/document/@version"));
    assertEquals("doc.psml", xpath(psml, "/document/documentinfo/uri/displaytitle"));
    assertEquals("alpha,beta", xpath(psml, "/document/fragmentinfo/locator[@fragment='2']/labels"));
    // The edit in the database replaces the fragment of the file
    assertEquals("Edited title", xpath(psml, "//fragment[@id='1']/heading"));
    // The xref to an existing target is resolved with its XLink, the other one is not
    assertEquals(String.valueOf(xref.getId()), xpath(psml, "//fragment[@id='2']//xref[1]/@id"));
    assertEquals(String.valueOf(target.getId()), xpath(psml, "//fragment[@id='2']//xref[1]/@uriid"));
    assertEquals("target.psml", xpath(psml, "//fragment[@id='2']//xref[1]"));
    assertEquals("true", xpath(psml, "//fragment[@id='2']//xref[2]/@unresolved"));
    assertEquals("", xpath(psml, "//fragment[@id='2']//xref[2]/@uriid"));
    // The target lists the xref among its reverse xrefs
    String targetPSML = text(new DocumentContentResolver(target.getId(), Documents.GROUP).getContent(docs.db));
    assertEquals(String.valueOf(doc.getId()), xpath(targetPSML, "/document/documentinfo/reversexrefs/reversexref/@uriid"));
    // A document without any section or toc is loaded and closed as well
    URI empty = docs.store("empty.psml", "<document level=\"portable\"/>", "standard--");
    assertEquals(String.valueOf(empty.getId()), xpath(content(empty), "/document/@id"));
  }

  @Test
  public void testFragments() throws Exception {
    URI doc = docs.store("fragments.psml", sample(target), "standard--");
    docs.xref(doc, "2", target, "default");

    DocumentContentResolver resolver = new DocumentContentResolver(doc.getId(), Documents.GROUP);
    resolver.setFragment("2");
    String fragment = text(resolver.getContent(docs.db));
    assertEquals("alpha,beta", xpath(fragment, "/fragment[@id='2']/@labels"));
    assertEquals(String.valueOf(target.getId()), xpath(fragment, "/fragment//xref[1]/@uriid"));

    PSMLContentResolver info = new PSMLContentResolver(docs.db, doc, Documents.GROUP);
    info.setFragment("2", null, true);
    String withInfo = text(info.getContent());
    assertEquals("2", xpath(withInfo, "/document-fragment/locator/@fragment"));
    assertEquals("2", xpath(withInfo, "/document-fragment/fragment/@id"));

    PSMLContentResolver metadata = new PSMLContentResolver(docs.db, doc, Documents.GROUP);
    metadata.setFragment("default", null, true);
    assertEquals("metadata", xpath(text(metadata.getContent()), "name(/*)"));
  }

  @Test
  public void testVersions() throws Exception {
    URI doc = docs.store("versions.psml", sample(target), "standard--");
    long now = System.currentTimeMillis();
    docs.edit(doc, "1", heading("Old title"), new Date(now - 3 * HOUR));
    XLink version = docs.version(doc, "1.0", new Date(now - 2 * HOUR));
    docs.edit(doc, "1", heading("New title"), new Date(now - HOUR));

    String current = text(new DocumentContentResolver(doc.getId(), Documents.GROUP).getContent(docs.db));
    assertEquals("New title", xpath(current, "//fragment[@id='1']/heading"));
    assertEquals("1.0", xpath(current, "/document/documentinfo/versions/version/@name"));

    DocumentContentResolver resolver = new DocumentContentResolver(doc.getId(), Documents.GROUP);
    resolver.setReleaseId(version.getId());
    String release = text(resolver.getContent(docs.db));
    assertEquals("1.0", xpath(release, "/document/@version"));
    assertEquals("Old title", xpath(release, "//fragment[@id='1']/heading"));

    resolver.setReleaseId(target.getId());
    try {
      resolver.getContent(docs.db);
      fail("Not a version of the document");
    } catch (URIException ex) {
      assertTrue(ex.getMessage().contains("Not a valid version id"));
    }
  }

  @Test
  public void testCache() throws Exception {
    URI doc = docs.store("cached.psml", sample(target), "standard--");
    assertEquals("Original title", xpath(content(doc), "//fragment[@id='1']/heading"));

    // A change of the file alone does not show: the cached content is used
    docs.write("cached.psml", sample(target).replace("Original title", "Changed title"));
    assertEquals("Original title", xpath(content(doc), "//fragment[@id='1']/heading"));

    // Clearing the document from the cache reloads it
    new DocumentContentResolver(doc.getId(), Documents.GROUP).clearCacheDocument(docs.db);
    assertEquals("Changed title", xpath(content(doc), "//fragment[@id='1']/heading"));

    // So does a new modification date of the document
    docs.write("cached.psml", sample(target).replace("Original title", "Dated title"));
    doc.setLastModified(new Date());
    docs.commit();
    assertEquals("Dated title", xpath(content(doc), "//fragment[@id='1']/heading"));
  }

  private static String content(URI doc) throws Exception {
    return text(new DocumentContentResolver(doc.getId(), Documents.GROUP).getContent(docs.db));
  }
}
