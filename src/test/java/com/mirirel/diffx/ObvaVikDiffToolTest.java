/*
 * Runs the XML comparison on two versions of a fragment and checks the merged output: changed
 * words inside a paragraph are marked with ins and del elements, and a paragraph found only in the
 * base is kept with a delete attribute.
 */
package com.mirirel.diffx;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Test of the XML comparison.
 */
public final class ObvaVikDiffToolTest {

  @Test
  public void testInsertionAndDeletion() throws Exception {
    String base = "<fragment id=\"1\"><para>The old text</para><para>Gone</para></fragment>";
    String newer = "<fragment id=\"1\"><para>The new text</para></fragment>";
    StringWriter out = new StringWriter();
    // The newer text first, the base second, as the callers pass them
    new ObvaVikDiffTool(1000).diff(new StringReader(newer), new StringReader(base), out);

    // Namespace awareness is needed so the lookups in the DIFFX_NS namespace find the marks.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document merged = factory.newDocumentBuilder().parse(new InputSource(new StringReader(out.toString())));
    NodeList paras = merged.getElementsByTagName("para");
    assertEquals(2, paras.getLength());
    // The text content joins the del and ins children, so "The " + "old" + "new" + " text" gives
    // this value.
    assertEquals("The oldnew text", paras.item(0).getTextContent());
    assertEquals("old", text(merged, "del"));
    assertEquals("new", text(merged, "ins"));
    assertEquals("true", ((Element) paras.item(1)).getAttributeNS(ObvaVikDiffTool.DIFFX_NS, "delete"));
    assertEquals("Gone", paras.item(1).getTextContent());
  }

  private static String text(Document merged, String name) {
    // Exactly one mark of that name is expected, and its text is returned.
    NodeList marks = merged.getElementsByTagNameNS(ObvaVikDiffTool.DIFFX_NS, name);
    assertEquals(1, marks.getLength());
    return marks.item(0).getTextContent();
  }
}
