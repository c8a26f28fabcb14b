/*
 * Checks that FileXMLPrinter prints a folder under the application's context path and its entries
 * as XML, and a missing file with a not-found status. It also checks that the static toXML can
 * print relative to a root outside the application, with a callback that adds attributes. Files
 * are written to disk first and then printed.
 */
package com.mirirel.xml;

import com.mirirel.Settings;
import com.mirirel.TestSupport;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XML;

/**
 * Files and folders of the web application as XML.
 */
public class FileXMLPrinterTest {

  @BeforeClass
  public static void init() {
    // Runs once, before any test of the class.
    TestSupport.init();
  }

  /**
   * Creates any missing parent folders and writes the content as UTF-8, replacing a file left by
   * an earlier run, so each run sees the same bytes.
   */
  private static File write(File dir, String name, String content) throws Exception {
    dir.mkdirs();
    File f = new File(dir, name);
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  @Test
  public void testPrintFolder() throws Exception {
    File folder = new File(Settings.getContextPath(), "WEB-INF/files-test");
    // "a < b" is five bytes in UTF-8, which gives length="5"; the "<" comes back as &lt; in the
    // inlined text.
    write(folder, "notes.txt", "a < b");
    write(folder, "logo.png", "x");
    write(folder, ".hidden", "x");
    write(new File(folder, "sub"), "deep.txt", "x");
    StringWriter out = new StringWriter();
    // With 1 and true, the asserts below expect only the folder's direct entries and the text of
    // notes.txt inlined in its element.
    new FileXMLPrinter(new PrintWriter(out), 1, true).serialise(folder);
    String xml = out.toString();
    Assert.assertTrue(xml, xml.startsWith("<file name=\"files-test\" path=\"/WEB-INF/files-test\" type=\"folder\">"));
    // The modified value depends on the file's time on disk, so it is matched by pattern only.
    Assert.assertTrue(xml, xml.matches(".*<file name=\"notes.txt\" path=\"/WEB-INF/files-test/notes.txt\" type=\"file\""
        + " media-type=\"text/plain\" length=\"5\" modified=\"[^\"]+\" text=\"true\">a &lt; b</file>.*"));
    // The content "x" is not image data, so the media type follows the file name; a non-text file
    // is self-closed, with no content.
    Assert.assertTrue(xml, xml.matches(".*<file name=\"logo.png\" [^>]* media-type=\"image/png\" [^>]* text=\"false\"/>.*"));
    // One level only, hidden files left out
    Assert.assertTrue(xml, xml.contains("<file name=\"sub\" path=\"/WEB-INF/files-test/sub\" type=\"folder\"/>"));
    // Matching "hidden" also covers ".hidden".
    Assert.assertFalse(xml, xml.contains("hidden") || xml.contains("deep.txt"));
    // A missing file
    out = new StringWriter();
    // The file does not exist, so no length or modified date is printed, but media-type and text
    // are still given from the name alone.
    new FileXMLPrinter(new PrintWriter(out)).serialise(new File(folder, "none.xml"));
    Assert.assertEquals("<file name=\"none.xml\" path=\"/WEB-INF/files-test/none.xml\" status=\"not-found\""
        + " media-type=\"application/xml\" text=\"true\"/>", out.toString());
  }

  @Test
  public void testPrintFromOtherRoot() throws Exception {
    File root = new File("test/tmp/files-root");
    write(new File(root, "a/b"), "c.txt", "c");
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // With root as the base, paths are relative to it ("/a/b"). Depth 2 reaches c.txt inside b,
    // and the callback writes its third argument, which here equals the path.
    FileXMLPrinter.toXML(new File(root, "a"), xml, root, 2, false,
        (w, f, location) -> w.attribute("seen", location));
    String s = xml.toString();
    Assert.assertTrue(s, s.contains("<file name=\"b\" path=\"/a/b\" type=\"folder\" seen=\"/a/b\">"));
    Assert.assertTrue(s, s.contains("<file name=\"c.txt\" path=\"/a/b/c.txt\" type=\"file\""));
  }

}
