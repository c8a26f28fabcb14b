/*
 * Stand-in for XMLStringWriter of the outside XML-writer library (org.obvavik.xmlwriter), which no
 * package registry serves: an XML writer that writes to a string.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/**
 * Writes XML to a string. Its methods throw no checked exception, as a string cannot fail.
 * {@link #toString()} returns what was written so far, as is (an open start tag has no '>' yet).
 */
public final class XMLStringWriter implements XMLWriter {

  /** The buffer. */
  private final StringWriter buffer = new StringWriter();

  /** The writer filling the buffer. */
  private final XMLWriter xml;

  /**
   * @param aware Whether to handle namespaces.
   */
  public XMLStringWriter(XML.NamespaceAware aware) {
    this.xml = aware == XML.NamespaceAware.Yes ? new XMLWriterNSImpl(this.buffer, false)
        : new XMLWriterImpl(this.buffer, false);
  }

  /** A call that cannot fail on a string. */
  private interface Call {
    void run() throws IOException;
  }

  private static void call(Call call) {
    try {
      call.run();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void openElement(String name) {
    call(() -> this.xml.openElement(name));
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    call(() -> this.xml.openElement(name, hasChildren));
  }

  @Override
  public void openElement(String uri, String name, boolean hasChildren) {
    call(() -> this.xml.openElement(uri, name, hasChildren));
  }

  @Override
  public void emptyElement(String uri, String name) {
    call(() -> this.xml.emptyElement(uri, name));
  }

  @Override
  public void element(String name, String text) {
    call(() -> this.xml.element(name, text));
  }

  @Override
  public void attribute(String name, String value) {
    call(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String name, int value) {
    call(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String uri, String name, String value) {
    call(() -> this.xml.attribute(uri, name, value));
  }

  @Override
  public void writeText(String text) {
    call(() -> this.xml.writeText(text));
  }

  @Override
  public void writeText(char[] text, int start, int length) {
    call(() -> this.xml.writeText(text, start, length));
  }

  @Override
  public void writeXML(String text) {
    call(() -> this.xml.writeXML(text));
  }

  @Override
  public void writePI(String target, String data) {
    call(() -> this.xml.writePI(target, data));
  }

  @Override
  public void closeElement() {
    call(this.xml::closeElement);
  }

  @Override
  public void flush() {
    call(this.xml::flush);
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public String toString() {
    return this.buffer.toString();
  }
}
