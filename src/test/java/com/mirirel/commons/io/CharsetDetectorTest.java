/*
 * Checks that CharsetDetector finds the charset of files written with a known encoding, from a
 * byte order mark, from the raw bytes, or from an XML declaration, and that decoding gives back
 * the original text. Each test writes files into DIR with saveTestFile, then calls one detector
 * method and compares its result with what was written. The sample texts live in static maps
 * filled once by the static block.
 */
package com.mirirel.commons.io;

import com.obvavik.layout.test.TestUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests methods of the {@link CharsetDetector}.
 *
 */
public final class CharsetDetectorTest {

  /**
   * Directory receiving every generated file; each test calls mkdirs on it before writing, and a
   * file written again under the same name is overwritten.
   */
  private static final File DIR = TestUtils.tempFor(CharsetDetector.class);

  /**
   * Sample text with one accented character, written under every byte order mark; decoding must
   * return it unchanged.
   */
  private static final String TEST_STRING = "A Caf\u00e9 !";

  /**
   * Maps each charset to the text written in it; the US-ASCII entry uses a plain e because ASCII
   * cannot encode the accented letter, so decoding can reproduce the text exactly.
   */
  private static final Map<Charset, String> CHARSET_TESTS = new Hashtable<Charset, String>();
  /**
   * Maps XML source to the charset used to write it; entries whose root element is invalid may
   * throw, and their output is not checked. Hashtable iteration order is unspecified, so the
   * entries can run in any order.
   */
  private static final Map<String, Charset> XML_TESTS = new Hashtable<String, Charset>();

  static {
    CHARSET_TESTS.put(Charset.forName("US-ASCII"), "A Cafe !");
    CHARSET_TESTS.put(Charset.forName("ISO-8859-1"), "A Caf\u00e9 !");
    CHARSET_TESTS.put(Charset.forName("UTF-8"), "A Caf\u00e9 !");

    XML_TESTS.put("<?xml encoding=\"ISO-8859-1\"?><valid>A Caf\u00e9 !</valid>", Charset
    .forName("ISO-8859-1"));
    XML_TESTS.put("<?xml encoding='ISO-8859-1'?><valid>A Caf\u00e9 !</valid>", Charset
    .forName("ISO-8859-1"));
    XML_TESTS.put("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><valid>A Caf\u00e9 !</valid>",
        Charset.forName("ISO-8859-1"));
    XML_TESTS.put("<?xml  version=\"1.0\"  encoding=\"ISO-8859-1\"  standalone=\"yes\"?><valid>A Caf\u00e9 !</valid>",
        Charset.forName("ISO-8859-1"));
    // No declaration here, so decodeXML must return the whole string unchanged.
    XML_TESTS.put("<valid>A Caf\u00e9 !</valid>", Charset.forName("UTF-8"));
    XML_TESTS.put("<?xml encoding=\"UTF-8\"?><valid>A Caf\u00e9 !</valid>", Charset.forName("UTF-8"));

    // note that for UTF-16 (without BOM or endian), we'll decode with UTF-16BE (Java seems to use
    // this anyways) although technically this would be invalid UTF-16

    XML_TESTS.put("<?xml encoding=\"UTF-16\"?><valid>A Caf\u00e9 !</valid>", Charset.forName("UTF-16BE"));
    XML_TESTS.put("<?xml encoding=\"UTF-16BE\"?><valid>A Caf\u00e9 !</valid>", Charset.forName("UTF-16BE"));
    // the BE is wrong, but we'll assume it is correct
    XML_TESTS.put("<?xml encoding=\"UTF-16LE\"?><invalid>A Caf\u00e9 !</invalid>", Charset.forName("UTF-16BE"));


    // shouldn't work correctly, but here for completeness
    XML_TESTS.put("<?xml encoding=\"UTF-16\"?><invalid>A Caf\u00e9 !</invalid>",
        Charset.forName("UTF-8"));

    // will give us an exception
    XML_TESTS.put("<?xml encoding=\"UTF-8\"?><invalid>A Caf\u00e9 !</invalid>",
        Charset.forName("UTF-16"));
    XML_TESTS.put("<invalid>A Caf\u00e9 !</invalid>",
        Charset.forName("UTF-16"));
  }

  @Test
  public void testGetFromBOM() throws IOException {
    DIR.mkdirs();

    for (CharsetDetector.ByteOrderMark bom : CharsetDetector.ByteOrderMark.values()) {
      // The charset name goes into the file name so each mark gets its own file; getFromBOM must
      // report exactly the charset whose mark was written first.
      File f = new File(DIR, "bom-"+bom.charset().displayName().toLowerCase());
      saveTestFile(f, TEST_STRING, bom.charset(), bom.mark());

      Charset cs = CharsetDetector.getFromBOM(f);
      Assert.assertTrue(bom.charset().displayName().equals(cs.displayName()));
    }
  }

  @Test
  public void testGetFromContent() throws IOException {
    DIR.mkdirs();

    for (Map.Entry<Charset, String> entry : CHARSET_TESTS.entrySet()) {
      Charset cs = entry.getKey();
      String test = entry.getValue();
      File f = new File(DIR, "check-"+cs.displayName().toLowerCase());
      saveTestFile(f, test, cs, null);
      // The content is written without a mark, so the charset has to be inferred from the bytes
      // alone.
      Charset actual = CharsetDetector.getFromContent(f);
      Assert.assertEquals(cs.displayName(), actual.displayName());
    }
  }

  @Test
  public void testDecode() throws IOException {
    DIR.mkdirs();

    for (Map.Entry<Charset, String> entry : CHARSET_TESTS.entrySet()) {
      Charset cs = entry.getKey();
      String test = entry.getValue();
      File f = new File(DIR, "content-"+cs.displayName().toLowerCase());
      saveTestFile(f, test, cs, null);
      CharBuffer cb = CharsetDetector.decode(f);
      Assert.assertEquals(test, cb.toString());
    }
  }

  @Test
  public void testDecodeWithBOM() throws IOException {
    DIR.mkdirs();

    for (CharsetDetector.ByteOrderMark bom : CharsetDetector.ByteOrderMark.values()) {
      File f = new File(DIR, "bom-"+bom.charset().displayName().toLowerCase());
      saveTestFile(f, TEST_STRING, bom.charset(), bom.mark());

      CharBuffer cb = CharsetDetector.decode(f);
      Assert.assertEquals(TEST_STRING, cb.toString());
    }
  }

  @Test
  public void testDecodeXML() throws IOException {
    DIR.mkdirs();

    // Counter put in front of each file name so entries that share a charset still write distinct
    // files.
    int i = 1;
    for (Map.Entry<String, Charset> entry : XML_TESTS.entrySet()) {
      String test = entry.getKey();
      Charset cs = entry.getValue();

      // for some tests, decoding the XML will throw an Exception (good), so we need to grab it.
      boolean invalid = (test.indexOf("<invalid>") != -1);

      File f = new File(DIR, i+"-no-bom-content-"+cs.displayName().toLowerCase());
      saveTestFile(f, test, cs, null);

      // sometimes the test will fail with an Exception.  That's ok, as it's just an invalid test
      try {
        CharBuffer cb = CharsetDetector.decodeXML(f);

        // if we're not looking for an exception, see if the declaration was decoded out
        if (!invalid) {
          // A declaration must be stripped: for "<?xml encoding='ISO-8859-1'?><valid>A Café
          // !</valid>" the expected result is the text after "?>", which is "<valid>A Café
          // !</valid>".
          int j = test.indexOf("?>");
          if (j != -1) {
            Assert.assertEquals(test.substring(j+2), cb.toString());
          } else {
            Assert.assertEquals(test, cb.toString());
          }
        }
      } catch (IOException ex) {
        // ok
        Assert.assertTrue(invalid);
      }

      // with BOM
      for (CharsetDetector.ByteOrderMark bom : CharsetDetector.ByteOrderMark.values()) {
        f = new File(DIR, i+"-"+"bom-"+bom.charset().displayName().toLowerCase()+"-content-"+cs.displayName().toLowerCase());
        // The content is encoded in the mark's charset rather than in cs, so the declared encoding
        // can disagree with the bytes; the catch below then accepts an exception.
        saveTestFile(f, test, bom.charset(), bom.mark());
        try {
          CharBuffer cb = CharsetDetector.decodeXML(f);

          // if we're not looking for an exception, see if the declaration was decoded out
          if (!invalid) {
            int j = test.indexOf("?>");
            if (j != -1) {
              Assert.assertEquals(test.substring(j+2), cb.toString());
            } else {
              Assert.assertEquals(test, cb.toString());
            }
          }
        } catch (IOException ex) {
          // ok
          Assert.assertTrue(invalid || !bom.charset().equals(cs));
        }
      }
      i++;
    }
  }

  /**
   * Writes the optional mark as raw bytes first, then the content encoded in cs after it; closing
   * the writer flushes the encoded text and closes the file stream.
   */
  private static void saveTestFile(File f, String content, Charset cs, byte[] bom) throws IOException {
    OutputStream out = new FileOutputStream(f);
    if (bom != null)
      out.write(bom);
    OutputStreamWriter writer = new OutputStreamWriter(out, cs);
    writer.write(content);
    writer.close();
  }
}
