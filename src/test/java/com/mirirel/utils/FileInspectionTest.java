package com.mirirel.utils;

import com.mirirel.TestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File inspection, its cache and media types.
 */
public class FileInspectionTest {

  private static final File DIR = new File("test/tmp/inspection");

  @BeforeClass
  public static void init() {
    TestSupport.init();
    DIR.mkdirs();
  }

  private static File write(String name, String content) throws IOException {
    File f = new File(DIR, name);
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  @Test
  public void testInspectAndCache() throws Exception {
    File psml = write("report.psml", "<document type='references' level='portable'><documentinfo>"
        + "<uri title='Annual report' mediatype='application/xml' docid='rep-1'"
        + " decodedpath='/ps/docs/annual.report.psml'><description>The report</description>"
        + "<labels>a,b</labels></uri></documentinfo><section id='s'/></document>");
    Map<String, String> atts = FileInspection.inspect(psml, null);
    Assert.assertEquals("psml-references-", atts.get(FileAttributes.BEHAVIOR_ATTRIBUTE));
    Assert.assertEquals("Annual report", atts.get(FileAttributes.USERTITLE_ATTRIBUTE));
    Assert.assertEquals("rep-1", atts.get(FileAttributes.DOCUMENTID_ATTRIBUTE));
    Assert.assertEquals("annual.report.psml", atts.get(FileAttributes.FILENAME_ATTRIBUTE));
    Assert.assertEquals("psml", atts.get(FileAttributes.EXTENSION_ATTRIBUTE));
    Assert.assertEquals("The report", atts.get(FileAttributes.DESCRIPTION_ATTRIBUTE));
    Assert.assertEquals("a,b", atts.get(FileAttributes.LABELS_ATTRIBUTE));
    Assert.assertEquals("application/xml", atts.get(FileAttributes.TYPE_ATTRIBUTE));
    // The cache keeps them while the file is unchanged
    FileAttributes.putAttributes(psml, atts);
    Assert.assertSame(atts, FileAttributes.getAttributes(psml));
    psml.setLastModified(psml.lastModified() - 5000);
    Assert.assertNull(FileAttributes.getAttributes(psml));
    FileAttributes.putAttributes(psml, atts);
    FileAttributes.clear(psml);
    Assert.assertNull(FileAttributes.getAttributes(psml));
  }

  @Test
  public void testInspectionRules() throws Exception {
    // XML files: the stylesheet processing instruction
    File xml = write("page.xml", "<?xml version='1.0'?><?stylesheet href='page.xsl' type=\"text/xsl\"?><page/>");
    Assert.assertEquals("page.xsl", FileInspection.inspect(xml, null).get("href"));
    // Other files: the metadata PSML without its file-specific attributes
    File meta = write("image.png.psml", "<document type='metadata'><documentinfo><uri title='Logo'"
        + " decodedpath='/ps/docs/image.png.psml'/></documentinfo></document>");
    Map<String, String> atts = FileInspection.inspect(write("image.png", "x"), meta);
    Assert.assertEquals(Collections.singletonMap("title", "Logo"), atts);
    // External URI: the URL, not a file name
    File external = write("external.psml", "<document><documentinfo><uri external='true' scheme='http'"
        + " host='example.org' port='80' decodedpath='/a b' folder='true' size='12'/></documentinfo></document>");
    atts = FileInspection.inspect(external, null);
    Assert.assertEquals("http://example.org:80/a b", atts.get(FileAttributes.URL_ATTRIBUTE));
    Assert.assertEquals("true", atts.get("folder"));
    Assert.assertEquals("psml--", atts.get(FileAttributes.BEHAVIOR_ATTRIBUTE));
    Assert.assertNull(atts.get(FileAttributes.FILENAME_ATTRIBUTE));
    // Missing files, unknown types and broken XML
    Assert.assertTrue(FileInspection.inspect(new File(DIR, "none.psml"), null).isEmpty());
    Assert.assertTrue(FileInspection.inspect(write("a.txt", "x"), null).isEmpty());
    Assert.assertEquals("psml-x-", FileInspection.inspect(write("broken.psml", "<document type='x'><documentinfo>"), null)
        .get(FileAttributes.BEHAVIOR_ATTRIBUTE));
  }

  @Test
  public void testMediaTypes() {
    Assert.assertEquals("image/png", MediaUtils.getMediaType(new File("a.PNG")));
    Assert.assertEquals("application/xml", MediaUtils.getMediaType("XML"));
    Assert.assertEquals(MediaUtils.getUnknownMediaType(), MediaUtils.getMediaType(new File("a.unknown")));
    Assert.assertNull(MediaUtils.getMediaType(new File("README")));
    Assert.assertNull(MediaUtils.getMediaType((File) null));
    for (String text : new String[] {"text/plain", "image/svg+xml", "application/javascript", "application/json"})
      Assert.assertTrue(text, MediaUtils.isText(text));
    for (String binary : new String[] {"image/png", "application/octet-stream", null})
      Assert.assertFalse(binary, MediaUtils.isText(binary));
  }

}
