/*
 * Tests how an XRef finds its target document and prints itself. setUp stores a source and a
 * target portable PSML document once for the whole class, gives the target a docid built from its
 * URI ID, and commits. Each test builds xrefs from fragment 2 of the source and calls
 * retrieveTarget against the store's database and folder. It then checks the resolved URI ID, the
 * warning and the printed forms. Both tests share the same static store, so neither of them
 * changes it.
 */
package com.mirirel.xref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirirel.db.URI;
import com.mirirel.document.DocumentContentResolver;
import com.mirirel.document.Documents;

import java.io.StringWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The XRef model: resolving the target of an xref and printing it.
 */
public final class XRefTest {

  private static Documents docs;

  private static URI source;

  private static URI target;

  private static String docid;

  @BeforeClass
  public static void setUp() throws Exception {
    docs = new Documents("xref");
    source = docs.store("source.psml", "<document level=\"portable\"/>", "standard--");
    target = docs.store("target.psml", "<document level=\"portable\"/>", "standard--");
    // The docid is derived from the target's URI ID. For example, ID 5 gives "xref-5", so it is
    // unique within this store.
    docid = "xref-" + target.getId();
    target.setDocID(docid);
    // The commit comes after setDocID so that the committed target already carries the docid,
    // which testMissingTarget resolves by.
    docs.commit();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    docs.close();
  }

  @Test
  public void testResolveAndPrint() throws Exception {
    XRef xref = xref("href", "target.psml", "frag", "default", "display", "document+manual", "title", "Part");
    xref.retrieveTarget(docs.db, Documents.SCHEME, Documents.HOST, Documents.PORT, docs.folder);
    // A path that resolves gives no warning and yields the target's URI ID.
    assertNull(xref.getWarning());
    assertEquals(target.getId(), xref.getUriid());

    StringWriter psml = new StringWriter();
    xref.xRefToPSML(new XMLWriterImpl(psml));
    // No XLink holds it yet: "unresolved" marks that it is not saved
    assertEquals("<xref unresolved=\"true\" title=\"Part\" frag=\"default\" reversefrag=\"2\" reverselink=\"true\""
        + " reversetype=\"none\" display=\"document+manual\" type=\"none\" uriid=\"" + target.getId() + "\" href=\""
        + target.getPath() + "\" docid=\"" + docid + "\" urititle=\"target.psml\">target.psml: Part</xref>", psml.toString());

    // Unlike the PSML form, toXML names the source (sourceuriid and sourcefrag "2") and adds the
    // media type. It omits unresolved and docid, and its text is the title alone.
    assertEquals("<xref sourceuriid=\"" + source.getId() + "\" sourcefrag=\"2\" title=\"Part\" frag=\"default\""
        + " reverselink=\"true\" reversetype=\"none\" display=\"document+manual\" type=\"none\" uritype=\""
        + DocumentContentResolver.PSML_MEDIA_TYPE + "\" href=\"" + target.getPath() + "\" uriid=\"" + target.getId()
        + "\" urititle=\"target.psml\">Part</xref>", xref.toXML().toString());
  }

  @Test
  public void testMissingTarget() throws Exception {
    // The path fails, the document ID is tried next
    XRef xref = xref("href", "moved.psml", "docid", docid, "frag", "default");
    xref.retrieveTarget(docs.db, Documents.SCHEME, Documents.HOST, Documents.PORT, docs.folder);
    assertEquals(target.getId(), xref.getUriid());
    // Every warning ends with the source's URIID, not the target's, so that the failing link can
    // be located.
    assertEquals("Failed to retrieve document with relative path 'moved.psml' but succeeded using docid " + docid
        + " (URIID " + source.getId() + ")", xref.getWarning());

    // Nothing to find it with
    xref = xref("href", "gone.psml", "frag", "default");
    xref.retrieveTarget(docs.db, Documents.SCHEME, Documents.HOST, Documents.PORT, docs.folder);
    assertNull(xref.getUriid());
    assertEquals("Failed to retrieve document with relative path 'gone.psml' (URIID " + source.getId() + ")", xref.getWarning());
    StringWriter psml = new StringWriter();
    xref.xRefToPSML(new XMLWriterImpl(psml));
    // With no target, the output keeps href as given and has no uriid or title. Display falls back
    // to "document", and the element is written empty.
    assertEquals("<xref unresolved=\"true\" frag=\"default\" reversefrag=\"2\" reverselink=\"true\" reversetype=\"none\""
        + " display=\"document\" type=\"none\" href=\"gone.psml\"/>", psml.toString());

    xref = xref("frag", "default");
    xref.retrieveTarget(docs.db, Documents.SCHEME, Documents.HOST, Documents.PORT, docs.folder);
    assertEquals("Failed to retrieve document, one of docid, href or uriid must be specified (URIID " + source.getId() + ")",
        xref.getWarning());

    // A URI ID that is not a number fails like the others
    xref = xref("uriid", "abc", "frag", "default");
    xref.retrieveTarget(docs.db, Documents.SCHEME, Documents.HOST, Documents.PORT, docs.folder);
    assertNull(xref.getUriid());
    assertTrue(xref.getWarning(), xref.getWarning().startsWith("Failed to retrieve document with URIID 'abc'"));
  }

  /** An xref from fragment 2 of the source, as the editor saves it. */
  private static XRef xref(String... attributes) {
    AttributesImpl atts = new AttributesImpl();
    // The condition i + 1 < length reads name and value pairs, so a trailing name with no value is
    // dropped.
    for (int i = 0; i + 1 < attributes.length; i += 2) {
      atts.addAttribute("", attributes[i], attributes[i], "CDATA", attributes[i + 1]);
    }
    // Every xref comes from source fragment "2", which is why reversefrag and sourcefrag are "2"
    // in the expected output.
    return new XRef(source, "2", atts, "xref", false, false);
  }
}
