/*
 * Stand-in for XMLWriterNSImpl of the outside XML-writer library (org.obvavik.xmlwriter), which no
 * package registry serves: the namespace-aware writer.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes XML to a {@link Writer}, turning namespace URIs into prefixes.
 *
 * <p>Elements take the prefix mapped to their URI, or the default namespace when none is mapped;
 * attributes take the mapped prefix or a generated one. The prefixes mapped are declared on each
 * top-level element; any other namespace is declared on the element where it is first needed. A
 * declaration stays in scope for the element's descendants.
 */
public class XMLWriterNSImpl extends XMLWriterImpl {

  /** The XML namespace, always bound to the prefix "xml". */
  private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

  /** Namespace URI to prefix. */
  private final Map<String, String> prefixes = new LinkedHashMap<>();

  /** Prefix to URI declared on each open element, innermost first. */
  private final Deque<Map<String, String>> scopes = new ArrayDeque<>();

  /** Count of generated prefixes. */
  private int generated = 0;

  /**
   * @param writer Where to write the XML.
   * @param indent Whether to indent elements.
   */
  public XMLWriterNSImpl(Writer writer, boolean indent) {
    super(writer, indent);
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    this.prefixes.put(uri, prefix == null ? "" : prefix);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    openElement("", name, hasChildren);
  }

  @Override
  public void openElement(String uri, String name, boolean hasChildren) throws IOException {
    String ns = uri == null ? "" : uri;
    String prefix = ns.isEmpty() ? "" : this.prefixes.getOrDefault(ns, "");
    startTag(prefix.isEmpty() ? name : prefix + ':' + name);
    this.scopes.push(new HashMap<>());
    declare(prefix, ns);
    if (this.scopes.size() == 1) {
      for (Map.Entry<String, String> mapping : this.prefixes.entrySet()) {
        String p = mapping.getValue();
        if (!p.isEmpty() && !this.scopes.peek().containsKey(p)) declare(p, mapping.getKey());
      }
    }
  }

  @Override
  public void attribute(String uri, String name, String value) throws IOException {
    if (value == null) return;
    if (uri == null || uri.isEmpty()) {
      writeAttribute(name, value);
    } else if (XML_NAMESPACE.equals(uri)) {
      writeAttribute("xml:" + name, value);
    } else {
      String prefix = this.prefixes.get(uri);
      if (prefix == null || prefix.isEmpty()) {
        prefix = "ns" + (++this.generated);
        this.prefixes.put(uri, prefix);
      }
      declare(prefix, uri);
      writeAttribute(prefix + ':' + name, value);
    }
  }

  @Override
  public void closeElement() throws IOException {
    super.closeElement();
    this.scopes.pop();
  }

  /**
   * Declares the prefix on the open element unless it is already bound to the URI in scope.
   */
  private void declare(String prefix, String uri) throws IOException {
    if (!uri.equals(inScope(prefix))) {
      writeAttribute(prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, uri);
      this.scopes.peek().put(prefix, uri);
    }
  }

  private String inScope(String prefix) {
    for (Map<String, String> scope : this.scopes) {
      String uri = scope.get(prefix);
      if (uri != null) return uri;
    }
    return prefix.isEmpty() ? "" : null;
  }
}
