package com.mirirel.document;

import com.mirirel.db.Database;

import java.io.IOException;
import java.util.ArrayDeque;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A wrapper around the PSMLContentBuilder that builds the content from an
 * existing PSML XML document.
 */
public final class PSMLContentHandler extends PSMLFragmentLoader {

  /**
   * Slf4j logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentHandler.class);

  /**
   * The current fragment ID
   */
  private String currentFragmentID = null;

  /**
   * The destination XML
   */
  private XMLWriter output;

  /**
   * A temporary XMLWriter containing the content
   */
  private XMLWriter temporaryXML;

  /**
   * The PSML content builder
   */
  private final PSMLContentBuilder psmlBuilder;

  /**
   * The fragment to load, null for the whole document
   */
  private String fragment = null;

  /**
   * Whether the current content is ignored
   */
  private boolean ignore = false;

  /**
   * Whether the first section or toc has been reached
   */
  private boolean firstSectionGone = false;

  /**
   * Whether fragment content is loaded from the database
   */
  private boolean loadDBContent = true;

  /**
   * A stack of elements
   */
  private ArrayDeque<String> elements = new ArrayDeque<>();

  /**
   * Creates a new instance of this content handler.
   *
   * @param builder The builder to use.
   * @param xml     The destination xml
   * @param db      The database
   */
  public PSMLContentHandler(PSMLContentBuilder builder, XMLWriter xml, Database db) {
    this.output = xml;
    this.psmlBuilder = builder;
  }

  /**
   * Sets the fragment to load.
   *
   * @param frag The fragment ID (null for the whole document)
   */
  public void setFragment(String frag) {
    this.fragment = frag;
    // When a single fragment is requested, output starts suppressed and stays so until that
    // fragment's closing tag, so only the builder's rendering of it reaches the output.
    this.ignore = (this.fragment != null);
  }

  /**
   * Sets whether fragment content is loaded from the database.
   *
   * @param loadDatabaseContent <code>true</code> to load from the database; <code>false</code> to use the original content
   */
  public void setLoadDBContent(boolean loadDatabaseContent) {
    this.loadDBContent = loadDatabaseContent;
  }

  // SAX handling
  // ---------------------------------------------------------------------------------------------

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // Append to tree
    super.startElement(uri, localName, qName, attributes);

    // Special element management
    boolean isSection = "section".equals(localName);
    // These three blocks are always dropped because endDocument regenerates them through the
    // builder. When only one fragment is wanted, sections and the toc are dropped too.
    if (("documentinfo".equals(localName)) ||
        ("fragmentinfo".equals(localName)) ||
        ("metadata".equals(localName)) ||
        ((isSection || "toc".equals(localName)) && this.fragment != null)) {
      this.ignore = true;
    } else if ((isSection || "toc".equals(localName)) && !this.firstSectionGone && this.fragment == null) {
      // Trigger the mechanism that puts all generated content in a temporary XML
      this.firstSectionGone = true;
      // From the first section or toc on, everything goes to a buffer. This lets endDocument write
      // documentinfo, fragmentinfo and metadata ahead of it, although they are generated last.
      this.temporaryXML = new XMLStringWriter(XML.NamespaceAware.No);
    } else if (PSMLContentUtils.isFragmentElement(localName)) {
        // The fragment's own markup is skipped. endElement writes its content in its place, either
        // from the builder or from the captured original.
        this.ignore = true;
        this.currentFragmentID = attributes.getValue("id");
      if (this.currentFragmentID == null) {
        LOGGER.error("Invalid fragment has no 'id' attribute");
        throw new SAXException("Invalid fragment has no 'id' attribute");
      }
    }

    // Write output
    if (!this.ignore) {
      try {
        if (!"document".equals(localName)) {
          // The "document" element is opened by the builder, and endDocument closes it, so it is
          // neither opened nor closed here.
          currentOutput().openElement(localName);
          for (int i = 0; i < attributes.getLength(); i++) {
            currentOutput().attribute(attributes.getLocalName(i), attributes.getValue(i));
          }
        } else {
          this.psmlBuilder.document(attributes, currentOutput());
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content start element {}", localName, ex);
        throw new SAXException("Failed to output PSML content start element " + localName, ex);
      }
    }

    // Store current element
    this.elements.push(localName);
  }

  /**
   * The stack is popped before anything else, so peek() below returns the parent of the element
   * being closed.
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Pop the current element
    this.elements.pop();

    // Append to tree
    super.endElement(uri, localName, qName);

    // Handle the closing
    if (!this.ignore && !"document".equals(localName)) {
      try {
        currentOutput().closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content end element {}", localName, ex);
        throw new SAXException("Failed to output PSML content end element " + localName, ex);
      }
    }

    // Special handling
    if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragmentID != null) {
      // With no requested fragment, every fragment is written. Otherwise only the one whose ID
      // matches is written.
      if (this.fragment == null || this.currentFragmentID.equals(this.fragment)) {
        if (this.loadDBContent) {
          try {
            this.psmlBuilder.fragment(this.currentFragmentID, this, true, false, currentOutput());
          } catch (IOException ex) {
            LOGGER.error("Failed to output fragment {}", this.currentFragmentID, ex);
            throw new SAXException("Failed to output fragment " + this.currentFragmentID, ex);
          }
        } else {
          // super.endElement has already run, so the original content of this fragment was
          // captured just before this lookup. A missing or empty fragment writes nothing.
          String content = getFragmentContent(this.currentFragmentID);
          if (content != null) {
            try {
              currentOutput().writeXML(content);
            } catch (IOException ex) {
              LOGGER.error("Failed to output original fragment {}", this.currentFragmentID, ex);
              throw new SAXException("Failed to output original fragment " + this.currentFragmentID, ex);
            }
          }
        }
      }
      // Output resumes after each fragment. In single-fragment mode it is suppressed again just
      // below.
      this.currentFragmentID = null;
      this.ignore = false;
    }

    // Only a metadata element directly under "document" turns output back on. A nested metadata
    // element leaves the flag as it is.
    if ("documentinfo".equals(localName) ||
        "fragmentinfo".equals(localName) ||
        ("metadata".equals(localName) &&
        "document".equals(this.elements.peek()))) {
      this.ignore = false;

    } else if (this.fragment != null && PSMLContentUtils.isFragmentElement(localName)) {
      // We need to go into this mode ONLY if a fragment is being loaded
      //(for example if we don't do this then xml in metadata gets deleted)
      this.ignore = true;
    }
  }

  /**
   * Text is passed to the superclass first, so fragment content is still captured while output is
   * suppressed.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    super.characters(ch, start, length);

    // Write output
    if (!this.ignore) {
      try {
        currentOutput().writeText(ch, start, length);
      } catch (IOException ex) {
        LOGGER.error("Failed to output text content", ex);
        throw new SAXException("Failed to output text content", ex);
      }
    }
  }

  /**
   * Prints out the document XML
   */
  @Override
  public void endDocument() throws SAXException {
    // Order matters: document info, fragment info and metadata first, then the buffered sections,
    // then the closing tag of the "document" element opened in startElement.
    try {
      // Output content of the document
      this.psmlBuilder.documentInfo(this.output, this);
      this.psmlBuilder.fragmentInfo(this.output, this, this.loadDBContent);
      this.psmlBuilder.metadata(this.output, this);

      // Push the generated XML first
      if (this.temporaryXML != null) {
        this.output.writeXML(this.temporaryXML.toString());
      }

      // Close the document
      this.output.closeElement();
    } catch (IOException ex) {
      LOGGER.error("Failed to output entire content", ex);
      throw new SAXException("Failed to output entire content", ex);
    }
  }

  // Private helpers
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the temporary writer if set or the main output otherwise.
   *
   * @return the current output writer to use.
   */
  private XMLWriter currentOutput() {
    // The buffer, once created, stays the target for the rest of the parse.
    return this.temporaryXML == null ? this.output : this.temporaryXML;
  }

}
