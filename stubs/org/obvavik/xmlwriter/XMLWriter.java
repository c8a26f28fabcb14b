/*
 * Stand-in for the XMLWriter interface of the outside XML-writer library (org.obvavik.xmlwriter),
 * which no package registry serves. Declares only the methods the project calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * Writes well-formed, escaped XML element by element.
 *
 * <p>A start tag stays open after {@link #openElement(String)} so that attributes can be added; it
 * is completed by the first content written or closed as an empty element by
 * {@link #closeElement()}.
 */
public interface XMLWriter {

  /** Opens an element with no namespace. */
  void openElement(String name) throws IOException;

  /**
   * Opens an element with no namespace.
   *
   * @param hasChildren Whether child elements follow (a layout hint for indenting writers).
   */
  void openElement(String name, boolean hasChildren) throws IOException;

  /**
   * Opens an element in a namespace; writers that are not namespace aware ignore the URI.
   */
  void openElement(String uri, String name, boolean hasChildren) throws IOException;

  /** Writes an empty element in a namespace. */
  void emptyElement(String uri, String name) throws IOException;

  /** Writes an element holding only the given text. */
  void element(String name, String text) throws IOException;

  /** Adds an attribute to the open start tag; a <code>null</code> value writes nothing. */
  void attribute(String name, String value) throws IOException;

  /** Adds a numeric attribute to the open start tag. */
  void attribute(String name, int value) throws IOException;

  /**
   * Adds an attribute in a namespace; writers that are not namespace aware ignore the URI.
   */
  void attribute(String uri, String name, String value) throws IOException;

  /** Writes escaped text; <code>null</code> writes nothing. */
  void writeText(String text) throws IOException;

  /** Writes escaped text from a character buffer. */
  void writeText(char[] text, int start, int length) throws IOException;

  /** Writes XML as given, without escaping. */
  void writeXML(String xml) throws IOException;

  /** Writes a processing instruction. */
  void writePI(String target, String data) throws IOException;

  /** Closes the element opened last. */
  void closeElement() throws IOException;

  /** Flushes the underlying writer. */
  void flush() throws IOException;

  /**
   * Maps a namespace URI to the prefix to write it with (the empty prefix means the default
   * namespace); writers that are not namespace aware ignore it.
   */
  void setPrefixMapping(String uri, String prefix);

}
