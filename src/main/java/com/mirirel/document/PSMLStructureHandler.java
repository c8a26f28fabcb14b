package com.mirirel.document;

import com.mirirel.FoundationException;
import com.mirirel.customizable.URIFetcher;
import com.mirirel.db.Database;
import com.mirirel.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that supports the TOC sections.
 *
 * <p>This contentHandler sends the elements through to the XMLWriter, replacing each
 * <code>fragment-ref</code> with the content of the fragment.
 *
 * <p>Metadata are added in the appropriate place only if the conversion generates
 * a section.
 *
 * <p>This handler is built as follows:
 *
 * <pre>
 *    TransformerHandler in = tFactory.newTransformerHandler(xslt);
 *    PSMLStructureHandler out = new PSMLStructureHandler(doc, xml, uri, db);
 *    in.setResult(new SAXResult(out));
 *    XMLReader reader = XMLReaderFactory.createXMLReader();
 *    reader.setContentHandler(in);
 * </pre>
 *
 *
 * <p>The <code>uri</code> is used to check the original fragments
 *
 */
public final class PSMLStructureHandler extends DefaultHandler implements PSMLContentBuilder.FragmentDetailsLoader {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLStructureHandler.class);

  /**
   * The URI fetcher created for generating the content from a URI.
   */
  private final URIFetcher uriFetcher;

  /**
   * The XMLWriter used to output the PSML.
   */
  private final XMLWriter output;

  /**
   * The PSML builder used to add static elements.
   */
  private final PSMLContentBuilder psmlBuilder;

  /**
   * Set to true after calling "fragmentRef" so that end elements are not closed
   * until the end of the "fragment-ref" element.
   */
  private boolean ignore = false;

  /**
   * Set to true once the metadata has been output for the first section.
   */
  private boolean firstSectionGone = false;

  /**
   * Loader for fragment content, labels and locators.
   */
  private PSMLFragmentLoader originalFragments = null;

  /**
   * Creates a new PSML content handler.
   *
   * @param builder The PSML builder to use for the static elements.
   * @param xml     The XML writer.
   * @param urifetcher    The URI fetcher for the original content
   * @param db      The database
   */
  public PSMLStructureHandler(PSMLContentBuilder builder, XMLWriter xml, URIFetcher urifetcher, Database db) {
    this.output = xml;
    this.psmlBuilder = builder;
    this.uriFetcher = urifetcher;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

    // Display metadata when we see a top level section
    if ("section".equals(localName) || "toc".equals(localName)) {
      // Metadata are written once, just before the first section or toc element is opened, so they
      // sit ahead of it in its parent. A document with neither gets no metadata.
      if (!this.firstSectionGone) {
        // We ignore cases where there is no section
        try {
          this.psmlBuilder.documentInfo(this.output, this);
          this.psmlBuilder.fragmentInfo(this.output, this, true);
          this.psmlBuilder.metadata(this.output, this);
        } catch (IOException ex) {
          LOGGER.error("Failed to output metadata elements", ex);
          throw new SAXException("Failed to output metadata elements", ex);
        }
        // Set only after all three blocks are written; an IOException aborts the parse through the
        // SAXException instead.
        this.firstSectionGone = true;
      }
    }

    if ("fragment-ref".equals(localName)) {
      String id = attributes.getValue("id");
      // A fragment-ref without an id stops the whole conversion rather than being skipped.
      if (id == null) {
        LOGGER.error("Invalid fragment has no 'id' attribute");
        throw new SAXException("Invalid fragment has no 'id' attribute");
      }
      try {
        // The builder writes the fragment content itself; no fragment-ref element is opened on the
        // output.
        this.psmlBuilder.fragment(id, this, true, true, this.output);
        // While set, end tags are not closed. This covers the fragment-ref's own end tag, which
        // has no matching open element.
        this.ignore = true;
      } catch (IOException ex) {
        LOGGER.error("Failed to output content for fragment {}", id, ex);
        throw new SAXException("Failed to output content for fragment " + id, ex);
      }

    } else {
      try {
        if ("document".equals(localName)) {
          // The document element is opened through the builder instead of having its attributes
          // copied here. Its end tag is still closed in endElement.
          this.psmlBuilder.document(attributes, this.output);
        } else {
          this.output.openElement(localName);
          for (int i = 0; i < attributes.getLength(); i++) {
            // Attributes are copied by local name only, so any namespace URI on them is dropped.
            this.output.attribute(attributes.getLocalName(i), attributes.getValue(i));
          }
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content start element {}", localName, ex);
        throw new SAXException("Failed to output PSML content start element " + localName, ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (!this.ignore) {
      try {
        this.output.closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content end element {}", localName, ex);
        throw new SAXException("Failed to output PSML content end element " + localName, ex);
      }
    }
    // Reset after the closing check, so the fragment-ref end tag itself is still skipped.
    if ("fragment-ref".equals(localName)) {
      this.ignore = false;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      // Text is passed through unconditionally, including text inside a fragment-ref.
      this.output.writeText(ch, start, length);
    } catch (IOException ex) {
      LOGGER.error("Failed to output PSML text content", ex);
      throw new SAXException("Failed to output PSML text content", ex);
    }
  }

  // Called to retrieve the fragment content as raw XML
  @Override
  public String getFragmentContent(String fragmentID) {

    // Load fragment content from content
    if (this.originalFragments == null) {
      // Loaded lazily on the first lookup. All four getters share the one fetch and parse.
      loadFragmentsFromContent();
    }

    String xmlContent = this.originalFragments.getFragmentContent(fragmentID);

    return xmlContent;

  }

  // Called to retrieve the locator content as raw XML
  @Override
  public String getLocatorContent(String fragmentID) {

    // Load fragment content from content
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }

    return this.originalFragments.getLocatorContent(fragmentID);

  }

  // Get labels for a fragment.
  @Override
  public final String getLabels(String fragmentID) {

    // Load and parse the content if necessary
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }

    // Retrieve the labels from the loaded fragments
    return this.originalFragments.getLabels(fragmentID);

  }

  // Get all fragment IDs defined in the original document
  @Override
  public Collection<String> getFragments() {
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getFragments();
  }

  // load fragment information
  private void loadFragmentsFromContent() {
    // Assigned before parsing, so the load is attempted only once. On a fetch or parse error the
    // error is only logged, and later lookups use whatever the loader holds.
    this.originalFragments = new PSMLFragmentLoader();

    try {
      InputStream in = this.uriFetcher.getContent();
      try {
        // The stream is closed in the finally block even when parsing throws.
        XmlUtils.parse(in, this.originalFragments);
      } finally {
        in.close();
      }
    } catch (FoundationException ex) {
      LOGGER.error("Failed to load content from file system", ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to write content from file system", ex);
    }
  }

}
