package com.mirirel.document;

import static com.mirirel.document.Documents.heading;
import static com.mirirel.document.Documents.sample;
import static com.mirirel.document.Documents.text;
import static com.mirirel.document.Documents.xpath;
import static org.junit.Assert.assertEquals;

import com.mirirel.db.URI;
import com.mirirel.db.XLink;

import java.util.Date;

import org.junit.Test;

/**
 * Comparing the current content of a PSML document with one of its versions.
 */
public final class PSMLCompareHandlerTest {

  private static final long HOUR = 3600 * 1000L;

  @Test
  public void testCompareWithVersion() throws Exception {
    try (Documents docs = new Documents("compare")) {
      URI target = docs.store("target.psml", "<document level=\"portable\"/>", "standard--");
      URI doc = docs.store("doc.psml", sample(target), "standard--");
      long now = System.currentTimeMillis();
      docs.edit(doc, "1", heading("The old title"), new Date(now - 3 * HOUR));
      XLink version = docs.version(doc, "1.0", new Date(now - 2 * HOUR));
      docs.edit(doc, "1", heading("The new title"), new Date(now - HOUR));

      DocumentContentResolver resolver = new DocumentContentResolver(doc.getId(), Documents.GROUP);
      resolver.setCompareId(version.getId(), true);
      String psml = text(resolver.getContent(docs.db));

      assertEquals("1.0", xpath(psml, "/document/documentinfo/compareto/@version"));
      assertEquals("The new title", xpath(psml, "//section/fragment[@id='1']/heading"));
      String compare = "/document/fragmentinfo/locator[@fragment='1']/compare";
      assertEquals("The old title", xpath(psml, compare + "/content/fragment/heading"));
      // The difference marks the current words inserted and those of the version deleted
      assertEquals("new", xpath(psml, compare + "/diff//*[local-name()='ins']"));
      assertEquals("old", xpath(psml, compare + "/diff//*[local-name()='del']"));
      // The fragment that did not change has no comparison
      assertEquals("0", xpath(psml, "count(/document/fragmentinfo/locator[@fragment='2']/compare)"));
    }
  }
}
