package com.mirirel.diffx;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.diffx.DiffXException;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

/**
 * Compares two XML texts and writes them merged, with the differences marked.
 *
 * <p>The first text, the newer, is compared to the second, the base: what only the newer holds is
 * inserted, what only the base holds is deleted. Everything else is copied once. The marks use three
 * namespaces, written with the prefixes the readers of the result expect:
 * <ul>
 *   <li><code>dfx</code> ({@value #DIFFX_NS}): inserted or deleted text is wrapped in a
 *   <code>dfx:ins</code> or <code>dfx:del</code> element; an inserted or deleted element carries
 *   <code>dfx:insert="true"</code> or <code>dfx:delete="true"</code>, and its whole content is part
 *   of the change;</li>
 *   <li><code>ins</code> ({@value #INSERT_NS}) and <code>del</code> ({@value #DELETE_NS}): an
 *   attribute inserted or deleted on an element kept in both texts (a changed value gives both).</li>
 * </ul>
 *
 * <p>Text is compared word by word; white space is preserved and compared as tokens of its own.
 * Comments and processing instructions are neither compared nor copied. The comparison of sequences
 * is done by java-diff-utils: identical subtrees first, then elements of the same name, whose
 * attributes and content are compared in turn.
 */
public final class ObvaVikDiffTool {

  /** Namespace of the diff elements and attributes. */
  public static final String DIFFX_NS = "http://www.topologi.com/2005/Diff-X";

  /** Namespace of deleted attributes. */
  public static final String DELETE_NS = "http://www.topologi.com/2005/Diff-X/Delete";

  /** Namespace of inserted attributes. */
  public static final String INSERT_NS = "http://www.topologi.com/2005/Diff-X/Insert";

  /** Namespace of namespace declarations, which are not compared as attributes. */
  private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

  /** Words, runs of white space and runs of other characters. */
  private static final Pattern TOKEN = Pattern.compile("\\s+|[\\p{L}\\p{N}]+|[^\\s\\p{L}\\p{N}]+");

  /** The largest number of events (element starts and ends, attributes, text tokens) compared. */
  private final int maxEvents;

  /** How white space is processed. */
  private WhiteSpaceProcessing whiteSpace = WhiteSpaceProcessing.PRESERVE;

  /**
   * @param maxEvents The largest number of events both texts together may have.
   */
  public ObvaVikDiffTool(int maxEvents) {
    this.maxEvents = maxEvents;
  }

  /**
   * @param whiteSpace How white space is processed (preserved: compared as text).
   */
  public void setWhiteSpaceProcessing(WhiteSpaceProcessing whiteSpace) {
    this.whiteSpace = whiteSpace;
  }

  /**
   * Compares two XML texts and writes the merged result.
   *
   * @param xml1 The newer text, compared to the second.
   * @param xml2 The base text.
   * @param out  Where to write the result.
   *
   * @throws DiffXException If a text is not well-formed XML or the texts have too many events.
   * @throws IOException    If reading or writing fails.
   */
  public void diff(Reader xml1, Reader xml2, Writer out) throws DiffXException, IOException {
    Map<String, String> prefixes = new LinkedHashMap<>();
    Node second = Node.element(parse(xml1).getDocumentElement(), prefixes, this.whiteSpace);
    Node first = Node.element(parse(xml2).getDocumentElement(), prefixes, this.whiteSpace);
    int events = first.events + second.events;
    if (events > this.maxEvents)
      throw new DiffXException("Too many events to compare: " + events + " (at most " + this.maxEvents + ")");

    XMLWriter xml = new XMLWriterNSImpl(out, false);
    for (Map.Entry<String, String> p : prefixes.entrySet()) {
      xml.setPrefixMapping(p.getKey(), p.getValue());
    }
    xml.setPrefixMapping(DIFFX_NS, "dfx");
    xml.setPrefixMapping(DELETE_NS, "del");
    xml.setPrefixMapping(INSERT_NS, "ins");
    compare(Collections.singletonList(first), Collections.singletonList(second), xml);
    xml.flush();
  }

  /**
   * Compares two sequences of sibling nodes: identical subtrees are copied, the rest is merged.
   */
  private static void compare(List<Node> first, List<Node> second, XMLWriter xml) throws IOException {
    int i = 0;
    for (AbstractDelta<Node> delta : DiffUtils.diff(first, second, Node::same).getDeltas()) {
      for (; i < delta.getSource().getPosition(); i++) {
        copy(first.get(i), xml);
      }
      merge(delta.getSource().getLines(), delta.getTarget().getLines(), xml);
      i += delta.getSource().size();
    }
    for (; i < first.size(); i++) {
      copy(first.get(i), xml);
    }
  }

  /**
   * Merges two sequences with no identical subtree in common: elements of the same name are kept
   * and compared inside, the rest is deleted or inserted.
   */
  private static void merge(List<Node> deleted, List<Node> inserted, XMLWriter xml) throws IOException {
    if (deleted.isEmpty() || inserted.isEmpty()) {
      mark(deleted, false, xml);
      mark(inserted, true, xml);
      return;
    }
    int i = 0;
    int j = 0;
    for (AbstractDelta<Node> delta : DiffUtils.diff(deleted, inserted, Node::sameName).getDeltas()) {
      while (i < delta.getSource().getPosition()) {
        mergeElement(deleted.get(i++), inserted.get(j++), xml);
      }
      mark(delta.getSource().getLines(), false, xml);
      mark(delta.getTarget().getLines(), true, xml);
      i += delta.getSource().size();
      j += delta.getTarget().size();
    }
    while (i < deleted.size()) {
      mergeElement(deleted.get(i++), inserted.get(j++), xml);
    }
  }

  /**
   * Writes an element kept in both texts, with its attribute changes, and compares its content.
   */
  private static void mergeElement(Node first, Node second, XMLWriter xml) throws IOException {
    if (first.isText()) {
      xml.writeText(first.text);
      return;
    }
    xml.openElement(second.uri, second.name, !first.children.isEmpty() || !second.children.isEmpty());
    for (Map.Entry<String, Att> a : first.attributes.entrySet()) {
      Att other = second.attributes.get(a.getKey());
      Att att = a.getValue();
      if (other != null && other.value.equals(att.value)) {
        xml.attribute(att.uri, att.name, att.value);
      } else {
        xml.attribute(DELETE_NS, att.name, att.value);
      }
    }
    for (Map.Entry<String, Att> a : second.attributes.entrySet()) {
      Att other = first.attributes.get(a.getKey());
      Att att = a.getValue();
      if (other == null || !other.value.equals(att.value)) {
        xml.attribute(INSERT_NS, att.name, att.value);
      }
    }
    compare(first.children, second.children, xml);
    xml.closeElement();
  }

  /**
   * Writes nodes found in one text only: runs of text in a dfx:ins or dfx:del element, elements with
   * a dfx:insert or dfx:delete attribute.
   */
  private static void mark(List<Node> nodes, boolean insert, XMLWriter xml) throws IOException {
    StringBuilder text = new StringBuilder();
    for (Node node : nodes) {
      if (node.isText()) {
        text.append(node.text);
      } else {
        markText(text, insert, xml);
        xml.openElement(node.uri, node.name, !node.children.isEmpty());
        xml.attribute(DIFFX_NS, insert ? "insert" : "delete", "true");
        copyContent(node, xml);
        xml.closeElement();
      }
    }
    markText(text, insert, xml);
  }

  private static void markText(StringBuilder text, boolean insert, XMLWriter xml) throws IOException {
    if (text.length() > 0) {
      xml.openElement(DIFFX_NS, insert ? "ins" : "del", false);
      xml.writeText(text.toString());
      xml.closeElement();
      text.setLength(0);
    }
  }

  /**
   * Writes a node as it is.
   */
  private static void copy(Node node, XMLWriter xml) throws IOException {
    if (node.isText()) {
      xml.writeText(node.text);
    } else {
      xml.openElement(node.uri, node.name, !node.children.isEmpty());
      copyContent(node, xml);
      xml.closeElement();
    }
  }

  private static void copyContent(Node node, XMLWriter xml) throws IOException {
    for (Att att : node.attributes.values()) {
      xml.attribute(att.uri, att.name, att.value);
    }
    for (Node child : node.children) {
      copy(child, xml);
    }
  }

  /**
   * Parses an XML text, namespace aware, without loading external entities.
   */
  private static Document parse(Reader xml) throws DiffXException, IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setXIncludeAware(false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new ErrorHandler() {
        @Override
        public void warning(SAXParseException ex) {
        }

        @Override
        public void error(SAXParseException ex) throws SAXException {
          throw ex;
        }

        @Override
        public void fatalError(SAXParseException ex) throws SAXException {
          throw ex;
        }
      });
      return builder.parse(new InputSource(xml));
    } catch (SAXException ex) {
      throw new DiffXException("Unable to parse XML to compare: " + ex.getMessage(), ex);
    } catch (ParserConfigurationException ex) {
      throw new DiffXException("Unable to configure the XML parser: " + ex.getMessage(), ex);
    }
  }

  /**
   * An attribute.
   */
  private static final class Att {
    private final String uri;
    private final String name;
    private final String value;

    private Att(String uri, String name, String value) {
      this.uri = uri;
      this.name = name;
      this.value = value;
    }
  }

  /**
   * An element or a text token.
   */
  private static final class Node {

    /** Namespace URI and local name of an element, null for text. */
    private final String uri;
    private final String name;

    /** The text of a text token, null for an element. */
    private final String text;

    /** Attributes by "{uri}name". */
    private final Map<String, Att> attributes;

    private final List<Node> children;

    /** Hash of the whole subtree. */
    private final int hash;

    /** Events in the subtree. */
    private final int events;

    private Node(String text) {
      this.uri = null;
      this.name = null;
      this.text = text;
      this.attributes = Collections.emptyMap();
      this.children = Collections.emptyList();
      this.hash = text.hashCode();
      this.events = 1;
    }

    private Node(String uri, String name, Map<String, Att> attributes, List<Node> children) {
      this.uri = uri;
      this.name = name;
      this.text = null;
      this.attributes = attributes;
      this.children = children;
      int h = Objects.hash(uri, name);
      int count = 2 + attributes.size();
      for (Map.Entry<String, Att> a : attributes.entrySet()) {
        h += a.getKey().hashCode() ^ a.getValue().value.hashCode();
      }
      for (Node child : children) {
        h = 31 * h + child.hash;
        count += child.events;
      }
      this.hash = h;
      this.events = count;
    }

    private boolean isText() {
      return this.text != null;
    }

    /** Identical subtrees. */
    private static boolean same(Node a, Node b) {
      if (a.hash != b.hash || a.isText() != b.isText()) return false;
      if (a.isText()) return a.text.equals(b.text);
      if (!sameName(a, b) || a.children.size() != b.children.size()
          || a.attributes.size() != b.attributes.size()) return false;
      for (Map.Entry<String, Att> att : a.attributes.entrySet()) {
        Att other = b.attributes.get(att.getKey());
        if (other == null || !other.value.equals(att.getValue().value)) return false;
      }
      for (int i = 0; i < a.children.size(); i++) {
        if (!same(a.children.get(i), b.children.get(i))) return false;
      }
      return true;
    }

    /** Elements of the same name, or equal text tokens. */
    private static boolean sameName(Node a, Node b) {
      if (a.isText() || b.isText()) return a.isText() && b.isText() && a.text.equals(b.text);
      return a.uri.equals(b.uri) && a.name.equals(b.name);
    }

    /**
     * Builds the tree of an element, recording the prefix of each namespace met.
     */
    private static Node element(Element e, Map<String, String> prefixes, WhiteSpaceProcessing whiteSpace) {
      String uri = namespace(e.getNamespaceURI(), e.getPrefix(), prefixes);
      Map<String, Att> attributes = new LinkedHashMap<>();
      NamedNodeMap atts = e.getAttributes();
      for (int i = 0; i < atts.getLength(); i++) {
        Attr a = (Attr) atts.item(i);
        if (XMLNS_NS.equals(a.getNamespaceURI())) continue;
        String auri = namespace(a.getNamespaceURI(), a.getPrefix(), prefixes);
        String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
        attributes.put('{' + auri + '}' + name, new Att(auri, name, a.getValue()));
      }
      List<Node> children = new ArrayList<>();
      StringBuilder text = new StringBuilder();
      for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
          tokens(text, children, whiteSpace);
          children.add(element((Element) n, prefixes, whiteSpace));
        } else if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE
            || n.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
          text.append(n.getNodeValue());
        }
      }
      tokens(text, children, whiteSpace);
      String name = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
      return new Node(uri, name, attributes, children);
    }

    private static String namespace(String uri, String prefix, Map<String, String> prefixes) {
      if (uri == null) return "";
      prefixes.putIfAbsent(uri, prefix == null ? "" : prefix);
      return uri;
    }

    /**
     * Splits pending text into tokens; white space is kept as tokens when preserved, else reduced to
     * one space between words.
     */
    private static void tokens(StringBuilder text, List<Node> children, WhiteSpaceProcessing whiteSpace) {
      Matcher m = TOKEN.matcher(text);
      while (m.find()) {
        if (whiteSpace == WhiteSpaceProcessing.PRESERVE || !m.group().isBlank()) {
          children.add(new Node(m.group()));
        } else if (m.start() > 0 && m.end() < text.length()) {
          children.add(new Node(" "));
        }
      }
      text.setLength(0);
    }
  }
}
