package com.mirirel.document;

import static com.mirirel.document.Documents.sample;
import static com.mirirel.document.Documents.text;
import static com.mirirel.document.Documents.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.XLinkRule;
import com.mirirel.security.SecurityUtils;
import com.mirirel.utils.XmlUtils;
import com.mirirel.web.UserDetails;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * XML documents through their data view, the structure of PSML documents and transclusions.
 */
public final class XMLContentResolverTest {

  private static final long HOUR = 3600 * 1000L;

  private static final String NOTE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?stylesheet format=\"standard\"?>\n"
      + "<note><para id=\"p1\">First</para><para id=\"p2\">Second</para></note>\n";

  private static Documents docs;

  @BeforeClass
  public static void setUp() throws Exception {
    docs = new Documents("xml");
  }

  @AfterClass
  public static void tearDown() throws Exception {
    docs.close();
  }

  @Test
  public void testDataView() throws Exception {
    URI note = docs.store("note.xml", NOTE, null);
    XLink edit = edit(note, "p1", "First edited", new Date());

    String xml = text(new XMLContentResolver(docs.db, note, Documents.GROUP).getContent());
    assertEquals("standard--", note.getBehavior());
    String versions = "/note/para[@id='p1']/*[local-name()='versions']";
    assertEquals(String.valueOf(edit.getId()), xpath(xml, versions + "/*[local-name()='documentation']/*[local-name()='xlinkid']"));
    assertEquals("First edited", xpath(xml, versions + "//para"));
    assertEquals("0", xpath(xml, "count(/note/para[@id='p2']/*)"));

    // One fragment of it
    XMLContentResolver resolver = new XMLContentResolver(docs.db, note, Documents.GROUP);
    resolver.setFragment("p2");
    assertEquals("Second", xpath(text(resolver.getContent()), "/para[@id='p2']"));
  }

  @Test
  public void testCompareWithVersion() throws Exception {
    URI note = docs.store("compare.xml", NOTE, null);
    long now = System.currentTimeMillis();
    edit(note, "p1", "First draft", new Date(now - 3 * HOUR));
    XLink version = docs.version(note, "1.0", new Date(now - 2 * HOUR));
    edit(note, "p1", "First final", new Date(now - HOUR));
    edit(note, "p2", "Second final", new Date(now - HOUR));

    XMLContentResolver resolver = new XMLContentResolver(docs.db, note, Documents.GROUP);
    resolver.setCompareId(version.getId(), true);
    String xml = text(resolver.getContent());
    String diff = "//*[local-name()='versions' and @fragment='p1']/*[local-name()='diff']";
    assertEquals("final", xpath(xml, diff + "//*[local-name()='ins']"));
    assertEquals("draft", xpath(xml, diff + "//*[local-name()='del']"));
    // p2 was not edited before the version: nothing of p1 is compared with it
    assertEquals("0", xpath(xml, "count(//*[local-name()='versions' and @fragment='p2']//*[local-name()='del'])"));

    // Indented, with text after the status
    String indented = "<ps:versions xmlns:ps=\"http://www.obvavik.com/editing/2.0\">\n"
        + "<ps:documentation>\n  <ps:xlinkid>1</ps:xlinkid>\n  <ps:content><p>First final</p></ps:content>\n</ps:documentation>\n"
        + "<ps:documentation>\n  <ps:xlinkid>2</ps:xlinkid>\n  <ps:status>Compare</ps:status>\n"
        + "  <ps:content><p>First draft</p></ps:content>\n</ps:documentation>\n</ps:versions>";
    StringWriter out = new StringWriter();
    XmlUtils.parse(new ByteArrayInputStream(indented.getBytes(StandardCharsets.UTF_8)), new XMLComparatorParser(out));
    assertEquals("draft", xpath(out.toString(), "//*[local-name()='diff']//*[local-name()='del']"));
  }

  @Test
  public void testStructure() throws Exception {
    URI target = docs.store("target.psml", "<document level=\"portable\"/>", "standard--");
    URI doc = docs.store("doc.psml", sample(target), "standard--");

    // The skeleton of the document with its sections in another order
    String reordered = sample(target).replaceAll("(?s)(<section id=\"title\">.*?</section>)\n(<section id=\"content\">.*?</section>)", "$2$1");
    StructureBuilder builder = new StructureBuilder();
    XmlUtils.parse(new ByteArrayInputStream(reordered.getBytes(StandardCharsets.UTF_8)), builder);
    String structure = builder.getStructureXML();
    assertEquals("<document edit=\"true\"><section id=\"content\"><fragment-ref id=\"2\"/></section>"
        + "<section id=\"title\"><title>Sample</title><fragment-ref id=\"1\"/></section></document>", structure);

    // Saved as the structure of the document, it orders the content
    XLinkRule.createStructureXLink(doc, docs.group, docs.db, structure, null, new Date(), "Structure");
    docs.commit();
    String psml = text(new DocumentContentResolver(doc.getId(), Documents.GROUP).getContent(docs.db));
    assertEquals("content", xpath(psml, "/document/section[1]/@id"));
    assertEquals("Original title", xpath(psml, "/document/section[2]/fragment[@id='1']/heading"));
  }

  @Test
  public void testTransclusion() throws Exception {
    URI part = docs.store("part.xml", "<part/>", null);
    URI whole = docs.store("whole.xml", NOTE.replace("<para id=\"p2\">Second</para>", "<transclude uriid=\"" + part.getId() + "\"/>"), null);
    TransclusionManager.getInstance().registerHandler(new TitleTransclusion());

    XMLContentResolver resolver = new XMLContentResolver(docs.db, whole, Documents.GROUP);
    assertEquals("1", xpath(text(resolver.getContent()), "count(//transclude)"));
    resolver = new XMLContentResolver(docs.db, whole, Documents.GROUP);
    resolver.setTransclude(SecurityUtils.getDefaultUserDetails());
    String xml = text(resolver.getContent());
    assertEquals("part.xml", xpath(xml, "//transcluded/@title"));
    assertFalse(xml.contains("<transclude "));
  }

  private static XLink edit(URI uri, String fragment, String text, Date date) throws Exception {
    return docs.edit(uri, fragment, "<para id=\"" + fragment + "\">" + text + "</para>", "application/xml", date);
  }

  /**
   * Replaces the transclusions of XML documents by the title of the document they name.
   */
  private static final class TitleTransclusion implements TransclusionResolver {

    private static final Pattern TRANSCLUDE = Pattern.compile("<transclude uriid=\"(\\d+)\"/>");

    @Override
    public List<String> getSupportedMediaTypes() {
      return Collections.singletonList("application/xml");
    }

    @Override
    public boolean hasTransclusions(String content) {
      return TRANSCLUDE.matcher(content).find();
    }

    @Override
    public void resolveTransclusions(Reader in, Writer out, Database db, UserDetails user) throws IOException {
      Matcher m = TRANSCLUDE.matcher(IOUtils.toString(in));
      StringBuffer result = new StringBuffer();
      try {
        while (m.find()) {
          URI uri = DatabaseQuery.getURIById(db, Long.valueOf(m.group(1)));
          m.appendReplacement(result, "<transcluded title=\"" + uri.getDisplayTitle() + "\"/>");
        }
      } catch (Exception ex) {
        throw new IOException(ex);
      }
      m.appendTail(result);
      out.write(result.toString());
    }
  }
}
