/*
 * Copies every SAX event to a namespace-aware writer and, at the end of each ps:versions element,
 * adds a ps:diff element comparing two captured documentation versions. While the copy runs, the
 * text of ps:content (as serialised XML), ps:xlinkid and ps:status is captured into buffers. When
 * a ps:documentation ends, its content and xlinkid are filed as the compare pair if its status is
 * "Compare", otherwise as the original pair. These children must therefore end before their
 * ps:documentation ends, and both documentations must end before ps:versions ends.
 */
package com.mirirel.document;

import com.mirirel.GlobalSettings;
import com.mirirel.diffx.ObvaVikDiffTool;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.obvavik.diffx.DiffXException;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler copying its input and adding a diff of the original and compared documentation.
 */
public class XMLComparatorParser extends DefaultHandler {

  /** Private Logger instance. */
  private static final Logger LOGGER = LoggerFactory.getLogger(XMLComparatorParser.class);

  /** Default maximum number of events we can give to DiffX before things get crazy. */
  private static final int MAX_DIFFX_EVENTS_ALLOWED = 4000000;

  /** ObvaVik namespace */
  private static final String PS_NAMESPACE  = "http://www.obvavik.com/editing/2.0";

  /** ps:content element */
  private static final String ELEMENT_CONTENT = "content";

  /** ps:xlinkid element */
  private static final String ELEMENT_XLINKID = "xlinkid";

  /** ps:status element */
  private static final String ELEMENT_STATUS = "status";

  /** ps:documentation element */
  private static final String ELEMENT_DOCUMENTATION = "documentation";

  /** ps:versions element */
  private static final String ELEMENT_VERSIONS = "versions";

  private final XMLWriter output;

  // Current element
  private XMLStringWriter currentContent = null;

  /**
   * Serialised XML of the last ps:content, held until the enclosing ps:documentation ends.
   */
  private String content = null;

  private String xlinkID = null;

  /**
   * Content of the non-compare documentation, kept until the next ps:versions ends.
   */
  private String originalContent = null;

  private String compareContent = null;

  private String originalXLinkID = null;

  private String compareXLinkID = null;

  private String status = null;

  /**
   * Non-null only while inside a ps:status element; the same holds for the xlinkid buffer below.
   */
  private StringBuilder currentStatus = null;

  private StringBuilder currentXLinkID = null;

  /**
   * Create the handler
   *
   * @param out Where to write the content
   */
  public XMLComparatorParser(Writer out) {
    this.output = new XMLWriterNSImpl(out, false);
    // Elements and attributes in the ObvaVik namespace are written with the ps prefix.
    this.output.setPrefixMapping(PS_NAMESPACE, "ps");
  }


  /**
   * PI present in the source
   *
   * @see org.xml.sax.helpers.DefaultHandler#processingInstruction(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    try {
      this.output.writePI(target, data);
    } catch (IOException ex) {
      LOGGER.error("Failed to write PI {}", target, ex);
      throw new SAXException("Failed to write Processing Instruction", ex);
    }
  }

  /** At the start of the Element */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

    // Preserve original
    if (this.currentContent != null) {
      // Mirrors nested elements into the content buffer; ps:content itself is not mirrored because
      // the buffer is only created after this block.
      this.currentContent.openElement(uri, localName, true);
      for (int i = 0; i < atts.getLength(); i++) {
        this.currentContent.attribute(atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
      }
    }

    // Keep a copy of the documentation
    if (PS_NAMESPACE.equals(uri)) {
      // Only elements in the ObvaVik namespace start a capture; the same local names in other
      // namespaces are just copied.
      if (ELEMENT_CONTENT.equals(localName)) {
        this.currentContent = new XMLStringWriter(XML.NamespaceAware.Yes);

      } else if (ELEMENT_XLINKID.equals(localName)) {
        this.currentXLinkID = new StringBuilder();

      } else if (ELEMENT_STATUS.equals(localName)) {
        this.currentStatus = new StringBuilder();
      }
    }

    try {
      this.output.openElement(uri, localName, true);
      for (int i = 0; i < atts.getLength(); i++) {
        this.output.attribute(atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to open {} element", localName, ex);
      throw new SAXException("Failed to open element " + localName, ex);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {

    if (PS_NAMESPACE.equals(uri)) {

      if (ELEMENT_CONTENT.equals(localName)) {
        // Ends the capture; from here on events are no longer mirrored into a buffer.
        this.content = this.currentContent.toString();
        this.currentContent = null;

      } else if (ELEMENT_XLINKID.equals(localName)) {
        this.xlinkID = this.currentXLinkID.toString();
        this.currentXLinkID = null;

      } else if (ELEMENT_STATUS.equals(localName)) {
        this.status = this.currentStatus.toString();
        this.currentStatus = null;

      } else if (ELEMENT_DOCUMENTATION.equals(localName)) {
        // The match is exact and uses the raw text, so "compare" or " Compare" file the
        // documentation as the original.
        if ("Compare".equals(this.status)) {
          this.compareContent = this.content;
          this.compareXLinkID = this.xlinkID;
        } else {
          this.originalContent = this.content;
          this.originalXLinkID = this.xlinkID;
        }
        this.content = null;
        this.xlinkID = null;
        this.status = null;

      } else if (ELEMENT_VERSIONS.equals(localName)) {
        // Now we know we generate the tag
        // We diff
        try {
          // Equal non-null link IDs mean the same version, so an empty diff is written without
          // running DiffX; if both are null, DiffX still runs.
          if (this.compareXLinkID != null && this.compareXLinkID.equals(this.originalXLinkID)) {
            this.output.emptyElement(PS_NAMESPACE, "diff");
          } else {
            // The diff is written before the ps:versions end tag below, so it becomes the last
            // child of ps:versions.
            this.output.openElement(PS_NAMESPACE, "diff", true);
            runDiffX();
            this.output.closeElement();
          }
        } catch (IOException ex) {
          LOGGER.error("Failed to write comparison element", ex);
          throw new SAXException("Failed to write comparison element", ex);
        }
        // Cleared so the next versions element does not compare with these documentations.
        this.originalContent = null;
        this.compareContent = null;
        this.originalXLinkID = null;
        this.compareXLinkID = null;
      }
    }

    // For the ps:content end tag the buffer is already null here, so its closing tag is not
    // mirrored, matching the missing start tag.
    if (this.currentContent != null) {
      this.currentContent.closeElement();
    }

    try {
      this.output.closeElement();
    } catch (IOException ex) {
      LOGGER.error("Failed to close {} element", localName, ex);
      throw new SAXException("Failed to close element " + localName, ex);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text goes to at most one buffer, the content buffer first, and is always copied to the
    // output as well.
    if (this.currentContent != null) {
      this.currentContent.writeText(ch, start, length);
    } else if (this.currentXLinkID != null) {
      this.currentXLinkID.append(ch, start, length);
    } else if (this.currentStatus != null) {
      this.currentStatus.append(ch, start, length);
    }
    try {
      this.output.writeText(ch, start, length);
    } catch (IOException ex) {
      LOGGER.error("Failed to write XML text", ex);
      throw new SAXException("Failed to write XML text", ex);
    }
  }

  /**
   * Calculate the differences.
   */
  private void runDiffX() throws IOException {

    // A missing or empty version is replaced by an empty body element, so DiffX always gets a root
    // element; for example, a first version compared with nothing diffs against "<body />".
    Reader original = new StringReader(this.originalContent != null && !this.originalContent.isEmpty() ? this.originalContent : "<body />");
    Reader compare = new StringReader(this.compareContent != null && !this.compareContent.isEmpty() ? this.compareContent : "<body />");

    // If this document has too many diffs/events for DiffX it must be rejected
    // completely and a message presented to the users.
    int maxEvents = GlobalSettings.get("diffXMaxEvents", MAX_DIFFX_EVENTS_ALLOWED);
    // The event limit comes from the diffXMaxEvents setting, defaulting to 4000000.
    ObvaVikDiffTool tool = new ObvaVikDiffTool(maxEvents);
    tool.setWhiteSpaceProcessing(WhiteSpaceProcessing.PRESERVE);
    StringWriter out = new StringWriter();
    try {
      tool.diff(original, compare, out);

    } catch (DiffXException ex) {
      // On failure an error element with the exception message is written inside ps:diff, and
      // whatever text out already holds is still written below.
      LOGGER.error("Failed to compute diffX", ex);
      this.output.openElement("error");
      this.output.writeText(ex.getMessage());
      this.output.closeElement();
    }

    String result = out.toString();
    // Drops an XML declaration up to its first '>' so the result can be embedded inside ps:diff.
    if (result.startsWith("<?xml ")) {
        result = result.substring(result.indexOf('>') + 1);
    }

    // Written as raw markup, not escaped text, so the diff elements appear in the output.
    this.output.writeXML(result);
  }

}
