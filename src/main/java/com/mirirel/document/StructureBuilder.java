package com.mirirel.document;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Will build the structure XML given a stream of SAX events.
 *
 */
public class StructureBuilder extends DefaultHandler {

  /**
   * The XML Writer that will build the structure.
   */
  private XMLWriter structureXML = new XMLStringWriter(XML.NamespaceAware.No);

  /**
   * Flag to indicate that we are building structure content (the content of the title).
   */
  private boolean outputContentToStructure = false;

  /**
   * Flag to indicate that we are within a compare element
   */
  protected boolean inCompare = false;

  /**
   * Namespace mappings from prefix to URI
   */
  private final Map<String, String> namespaces = new HashMap<String, String>();

  /**
   * Output the structure as a String
   *
   * @return the String holding the structure XML
   */
  public String getStructureXML() {
    return this.structureXML.toString();
  }

  /**
   * Start Prefix Mapping only to resolve the namespace prefixes
   *
   * @param prefix prefix being mapped
   * @param uri namespace that the prefix is being mapped to.
   */
  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    this.namespaces.put(prefix, uri);
  }

  /**
   * End the prefix mapping
   *
   * @param prefix prefix that should get unmapped
   */
  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    this.namespaces.remove(prefix);
  }

  /**
   * Receive Notification of an element's starting tag.
   *
   * @param uri The Namespace URI, or the empty string if the element has no Namespace URI or if
   *        Namespace processing is not being performed.
   * @param localName The local name (without prefix), or the empty string if Namespace processing
   *        is not being performed.
   * @param qName The qualified name (with prefix), or the empty string if qualified names are not
   *        available.
   * @param atts The attributes attached to the element. If there are no attributes, it shall be an
   *        empty Attributes object.
   *
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

    final boolean isFragment = PSMLContentUtils.isFragmentElement(localName);
    // The flag is a boolean, not a depth count, so the first closing compare or compareto ends the
    // suppression.
    if ("compareto".equals(localName) || "compare".equals(localName)) {
      this.inCompare = true;
    }

    // The compare element and everything inside it are left out of the structure, including
    // fragments and titles.
    if (this.inCompare) {
      return;
    }

    // Create an empty <fragment-ref id="..."/>

    if (isFragment) {
      String fragid = atts.getValue("id");
      if (fragid != null) {
        String id = atts.getValue("id");
        if (id != null) {
          try {
            // A fragment is reduced to an empty fragment-ref carrying only its id. Its content is
            // never copied.
            this.structureXML.openElement("fragment-ref");
            this.structureXML.attribute("id", id);
            this.structureXML.closeElement();
          } catch (IOException ex) {
            throw new SAXException("Failed to write structure fragment " + id + ": " + ex.getMessage(), ex);
          }
        }
      }
    }

    // Reset on every start tag, so inside a title only the text before its first child element
    // reaches the structure.
    this.outputContentToStructure = "title".equals(localName);

    // Only output if there is content to output
    final boolean isDocument = "document".equals(localName);
    // Only these four element types appear in the structure. Every other element is dropped, apart
    // from the fragment-ref written above.
    if (isDocument || "section".equals(localName) || "title".equals(localName) || "toc".equals(localName)) {
      try {
        this.structureXML.openElement(localName);

        // Section, title and toc keep all their attributes, copied by local name.
        if (!isDocument) {
          // copy the attributes
          for (int i = 0; i < atts.getLength(); i++) {
            this.structureXML.attribute(atts.getLocalName(i), atts.getValue(i));
          }
          return;
        }

        // Special case for the document element
        final String editable = atts.getValue("edit");
        // The document element keeps only the edit and lockstructure attributes.
        if (editable != null) {
          this.structureXML.attribute("edit", editable);
        }
        final String lockstructure = atts.getValue("lockstructure");
        if (lockstructure != null) {
          this.structureXML.attribute("lockstructure", lockstructure);
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open structure element " + localName + ": " + ex.getMessage(), ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {

    if ("compareto".equals(localName) || "compare".equals(localName)) {
      this.inCompare = false;
      // Nothing is closed here because the matching start did not open an element.
      return;
    }

    if (this.inCompare) {
      // Do not process within compare and compareto
      return;
    }

    this.outputContentToStructure = false;

    // Only close the structure elements
    if (!("document".equals(localName) || "section".equals(localName) || "title".equals(localName) || "toc".equals(localName))) {
      return;
    }
    try {
      this.structureXML.closeElement();
    } catch (IOException ex) {
      throw new SAXException("Failed to close structure element " + localName + ": " + ex.getMessage(), ex);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {

    if (this.outputContentToStructure && this.structureXML != null) {
      try {
        this.structureXML.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to output structure content: " + ex.getMessage(), ex);
      }
    }

  }

}
