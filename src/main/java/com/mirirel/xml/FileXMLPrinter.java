package com.mirirel.xml;

import com.mirirel.Settings;
import com.mirirel.commons.io.CharsetDetector;
import com.mirirel.commons.io.Files;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.utils.MediaUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * An XML printer for files.
 *
 */
public final class FileXMLPrinter implements XMLPrinter<File> {

  /**
   * A filter to select only readable and visible files.
   */
  protected final static FileFilter READABLE_AND_VISIBLE = new FileFilter() {
    @Override
    public boolean accept(File file) {
      // Names starting with a dot are excluded even where the platform does not treat them as
      // hidden.
      if (file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0) return true;
      return false;
    }
  };

  /**
   * Where to print the XML.
   */
  private final PrintWriter _out;

  /**
   * The depth to recurse
   */
  private final int _recurse;

  /**
   * <code>true</code> to output content if recognised as text
   */
  private final boolean _content;

  // Constructors
  // ------------------------------------------------------------------------------------------

  /**
   * Creates a new File XML printer.
   *
   * @param out An open print writer to where the XML content should be written.
   */
  public FileXMLPrinter(PrintWriter out) {
    // With the defaults there is no recursion and no content, so only the given file or folder
    // itself is described.
    this._out = out;
    this._recurse = 0;
    this._content = false;
  }

  /**
   * Creates a new File XML printer.
   *
   * @param out   An open print writer to where the XML content should be written.
   * @param recurse The number of sub-directories to recurse through
   * @param content <code>true</code> to include the content of text files
   */
  public FileXMLPrinter(PrintWriter out, int recurse, boolean content) {
    this._out = out;
    // A zero or negative recurse lists no children.
    this._recurse = recurse;
    this._content = content;
  }

  // Generate XML for implementation
  // ------------------------------------------------------------------------------------------

  /**
   * Prints files to XML using the recurse and content parameters passed to the constructor.
   *
   * @see com.mirirel.generator.XMLPrinter#serialise(java.util.List)
   */
  @Override
  public void serialise(List<File> files) throws IOException {
    // The whole XML is built in memory first, so nothing is printed if toXML throws partway
    // through.
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("files");
    for (File f : files) {
      toXML(f, xml, this._recurse, this._content, null);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * Prints files to XML using the recurse and content parameters passed to the constructor.
   *
   * @see com.mirirel.generator.XMLPrinter#serialise(java.util.Iterator)
   */
  @Override
  public void serialise(Iterator<File> files) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("files");
    while (files.hasNext()) {
      File f = files.next();
      toXML(f, xml, this._recurse, this._content, null);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * Prints a file to XML using the recurse and content parameters passed to the constructor.
   *
   * @see com.mirirel.generator.XMLPrinter#serialise(java.lang.Object)
   */
  @Override
  public void serialise(File f) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    toXML(f, xml, this._recurse, this._content, null);
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * Prints a file to XML.
   *
   * @param f       The file to print to XML.
   * @param xml     The XML writer to which the XML content should be written.
   * @param recurse The number of sub-directories to recurse through
   * @param content <code>true</code> to include the content of text files
   * @throws IOException Should an error occur whilst trying to write to the XML writer.
   */
  public static void toXML(File f, XMLWriter xml, int recurse, boolean content) throws IOException {
    toXML(f, xml, recurse, content, null);
  }

  /**
   * Prints a file to XML.
   *
   * @param f       The file to print to XML.
   * @param xml     The XML writer to which the XML content should be written.
   * @param recurse The number of sub-directories to recurse through
   * @param content <code>true</code> to include the content of text files
   * @param atts    Additional attributes to write for each file, may be <code>null</code>
   * @throws IOException Should an error occur whilst trying to write to the XML writer.
   */
  public static void toXML(File f, XMLWriter xml, int recurse, boolean content, FileAttributes atts) throws IOException {
    // The web application root is resolved once on first use. Every later call reuses that value,
    // and all paths are made relative to it.
    if (webapp == null) {
      webapp = new File(Settings.getContextPath());
    }
    toXML(f, xml, webapp, recurse, content, atts);
  }

  /**
   * Prints a file to XML.
   *
   * @param f       The file to print to XML.
   * @param xml     The XML writer to which the XML content should be written.
   * @param from    The path which the file contents should be relative to
   * @param recurse The number of sub-directories to recurse through
   * @param content <code>true</code> to include the content of text files
   * @param atts    Additional attributes to write for each file, may be <code>null</code>
   * @throws IOException Should an error occur whilst trying to write to the XML writer.
   */
  public static void toXML(File f, XMLWriter xml, File from, int recurse, boolean content, FileAttributes atts) throws IOException {
    // The path always starts with "/". For example, if Files.path gives "docs/a.txt", the path is
    // "/docs/a.txt".
    String location = new StringBuilder("/").append(Files.path(from, f)).toString();
    xml.openElement("file");
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (f.exists()) {
      if (f.isDirectory()) {
        xml.attribute("type", "folder");
        // Extra attributes are written before any child elements, since attributes cannot follow
        // content.
        if (atts != null) {
          atts.toXML(xml, f, location);
        }
        // Each level decrements recurse, so a value of 1 lists direct children but not their
        // contents.
        if (recurse > 0) {
          File[] files = f.listFiles(READABLE_AND_VISIBLE);
          // listFiles returns null on an I/O error. This is reported as an exception instead of
          // being shown as an empty folder.
          if (files == null) {
            throw new IllegalStateException("Unable to list file in directory");
          }
          for (File x : files) {
            toXML(x, xml, from, recurse - 1, content, atts);
          }
        }
      } else {
        xml.attribute("type", "file");
        String type = MediaUtils.getMediaType(f);
        boolean isText = MediaUtils.isText(type);
        if (type != null) {
          xml.attribute("media-type", type);
        }
        xml.attribute("length", Long.toString(f.length()));
        xml.attribute("modified", ISO8601.format(f.lastModified(), ISO8601.DATETIME));
        xml.attribute("text", Boolean.toString(isText));
        // Extra attributes must come before the text content is written.
        if (atts != null) {
          atts.toXML(xml, f, location);
        }
        // Content is written only for text media types, decoded with the detected charset.
        if (content && isText && f.canRead()) {
          CharBuffer cs = CharsetDetector.decode(f);
          xml.writeText(cs.toString());
        }
      }
    } else {
      // A missing file still yields an element with its name and path, marked not-found. Length
      // and modified date are left out.
      xml.attribute("status", "not-found");
      String type = MediaUtils.getMediaType(f);
      if (type != null) {
        boolean isText = MediaUtils.isText(type);
        xml.attribute("media-type", type);
        xml.attribute("text", Boolean.toString(isText));
      }
      if (atts != null) {
        atts.toXML(xml, f, location);
      }
    }
    xml.closeElement();
  }

  /**
   * Writes additional attributes for a file element.
   */
  public static interface FileAttributes {
    public void toXML(XMLWriter xml, File f, String location) throws IOException;
  }

  /**
   * Cached web application root, set on the first call and never reset.
   */
  private static File webapp;
}
