package com.mirirel.logback;

import com.mirirel.utils.WrappingReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class has methods to simplify working with XLogs.
 *
 */
public final class XLogs {

  /**
   * Parse the specified XLog file with the specified SAX parser and handler.
   *
   * @param xlog    The XLog file to parse.
   * @param parser  The SAX parser to use.
   * @param handler The SAX handler.
   *
   * @throws SAXException If the file is not a Logback XML log.
   * @throws IOException  If one of the methods of the handler is raising an exception or if there
   *                      is a problem reading the file.
   */
  public static void parse(File xlog, SAXParser parser, DefaultHandler handler)
      throws SAXException, IOException {

    // Declared outside the try so the finally block can close the stream even when parsing throws.
    FileInputStream in = null;
    try {
      // Read from file
      in = new FileInputStream(xlog);

      // Wrap so we can parse
      Reader reader = new WrappingReader(new InputStreamReader(in, StandardCharsets.UTF_8),
          "<events>", "</events>");
      // An xlog holds a series of top-level event elements and comments, so it is parsed inside a
      // synthetic events root.
      InputSource source = new InputSource(reader);
      parser.parse(source, handler);
    } finally {
      if (in != null) {
        // Closing the file stream releases the file; the reader wrapping it is not closed
        // separately.
        in.close();
      }
    }

  }

  /**
   * Not used
   */
  private XLogs() {
  }
}
