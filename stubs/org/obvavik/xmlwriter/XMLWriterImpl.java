/*
 * Stand-in for XMLWriterImpl of the outside XML-writer library (org.obvavik.xmlwriter), which no
 * package registry serves: a writer that is not namespace aware.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes XML to a {@link Writer}, names as given (namespace URIs are ignored).
 */
public class XMLWriterImpl implements XMLWriter {

  /** Where the XML goes. */
  private final Writer writer;

  /** Whether to put each element on its own indented line. */
  private final boolean indent;

  /** The open elements, innermost first. */
  private final Deque<Open> open = new ArrayDeque<>();

  /** Whether a start tag is written up to its attributes and still lacks its '>'. */
  private boolean startTagOpen = false;

  /** Whether anything was written yet. */
  private boolean started = false;

  /**
   * @param writer Where to write the XML.
   */
  public XMLWriterImpl(Writer writer) {
    this(writer, false);
  }

  /**
   * @param writer Where to write the XML.
   * @param indent Whether to indent elements.
   */
  public XMLWriterImpl(Writer writer, boolean indent) {
    this.writer = writer;
    this.indent = indent;
  }

  @Override
  public void openElement(String name) throws IOException {
    openElement(name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    startTag(name);
  }

  @Override
  public void openElement(String uri, String name, boolean hasChildren) throws IOException {
    openElement(name, hasChildren);
  }

  @Override
  public void emptyElement(String uri, String name) throws IOException {
    openElement(uri, name, false);
    closeElement();
  }

  @Override
  public void element(String name, String text) throws IOException {
    openElement(name, false);
    writeText(text);
    closeElement();
  }

  @Override
  public void attribute(String name, String value) throws IOException {
    if (value != null) writeAttribute(name, value);
  }

  @Override
  public void attribute(String name, int value) throws IOException {
    writeAttribute(name, Integer.toString(value));
  }

  @Override
  public void attribute(String uri, String name, String value) throws IOException {
    attribute(name, value);
  }

  @Override
  public void writeText(String text) throws IOException {
    if (text == null) return;
    endStartTag();
    markText();
    this.writer.write(XML.escapeText(text));
  }

  @Override
  public void writeText(char[] text, int start, int length) throws IOException {
    writeText(new String(text, start, length));
  }

  @Override
  public void writeXML(String xml) throws IOException {
    if (xml == null) return;
    endStartTag();
    markText();
    this.writer.write(xml);
  }

  @Override
  public void writePI(String target, String data) throws IOException {
    endStartTag();
    this.writer.write("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>");
  }

  @Override
  public void closeElement() throws IOException {
    if (this.open.isEmpty()) throw new IllegalStateException("No open element to close");
    Open element = this.open.pop();
    if (this.startTagOpen) {
      this.writer.write("/>");
      this.startTagOpen = false;
    } else {
      if (this.indent && element.hasChildElements && !element.hasText) newLine();
      this.writer.write("</" + element.name + ">");
    }
  }

  @Override
  public void flush() throws IOException {
    this.writer.flush();
  }

  /** Namespaces are not handled here: the mapping is ignored. */
  @Override
  public void setPrefixMapping(String uri, String prefix) {
  }

  /**
   * Writes a start tag up to its name and leaves it open for attributes.
   *
   * @param qname The name as written.
   */
  protected final void startTag(String qname) throws IOException {
    endStartTag();
    Open parent = this.open.peek();
    if (parent != null) parent.hasChildElements = true;
    if (this.indent && this.started && (parent == null || !parent.hasText)) newLine();
    this.writer.write("<" + qname);
    this.open.push(new Open(qname));
    this.startTagOpen = true;
    this.started = true;
  }

  /**
   * Writes an attribute into the open start tag.
   */
  protected final void writeAttribute(String qname, String value) throws IOException {
    if (!this.startTagOpen) throw new IllegalStateException("Attribute " + qname + " outside a start tag");
    this.writer.write(" " + qname + "=\"" + XML.escapeAttr(value) + "\"");
  }

  private void endStartTag() throws IOException {
    if (this.startTagOpen) {
      this.writer.write('>');
      this.startTagOpen = false;
    }
    this.started = true;
  }

  private void markText() {
    Open current = this.open.peek();
    if (current != null) current.hasText = true;
  }

  private void newLine() throws IOException {
    this.writer.write('\n');
    for (int i = 0; i < this.open.size(); i++) this.writer.write("  ");
  }

  /** An open element. */
  private static final class Open {
    private final String name;
    private boolean hasChildElements = false;
    private boolean hasText = false;

    Open(String name) {
      this.name = name;
    }
  }
}
