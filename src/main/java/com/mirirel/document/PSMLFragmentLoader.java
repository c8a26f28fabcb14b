package com.mirirel.document;

import com.mirirel.commons.UnforeseenException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A content handler that collects the content, labels and notes of each fragment
 * of a PSML document.
 */
public class PSMLFragmentLoader extends DefaultHandler implements PSMLContentBuilder.FragmentDetailsLoader {

  /**
   * Fragments of the document by ID.
   */
  private final Map<String, FragmentDetails> fragments = new HashMap<>();

  /**
   * Current fragment being processed
   */
  private String currentFragID = null;

  /**
   * Current XMLWriter
   */
  private XMLWriter myOutput = null;

  /**
   * Is in locator
   */
  private boolean inLocator = false;

  /**
   * Is in Notes area
   */
  private boolean inNotes = false;

  // Implementation of SAX content handler
  // ----------------------------------------------------------------------------------------------

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // Check if this is a fragment element
    if (!this.inNotes && PSMLContentUtils.isFragmentElement(localName)) {
      // Each fragment element gets a new buffer, so the captured content includes the fragment
      // element itself and its attributes.
      this.currentFragID = atts.getValue("id");
      this.myOutput = new XMLStringWriter(XML.NamespaceAware.No);

    } else if ("locator".equals(localName)) {
      this.inLocator = true;
      // Store key in fragment map
      this.currentFragID = atts.getValue("fragment");
      if (this.currentFragID != null) {
        // A new entry replaces any earlier one for the same ID. Later fragment, labels and notes
        // lookups rely on this entry existing.
        this.fragments.put(this.currentFragID, new FragmentDetails());
      }
    } else if (this.inLocator && "notes".equals(localName)) {
      this.myOutput = new XMLStringWriter(XML.NamespaceAware.No);
      this.inNotes = true;
    }

    // Open the element
    if (this.myOutput != null) {
      try {
        this.myOutput.openElement(localName);
        for (int i = 0; i < atts.getLength(); i++) {
          // Need to ignore new ID in locator note otherwise we lose old ID
          if (!(this.inLocator && "note".equals(localName) && "id".equals(atts.getLocalName(i))))
            this.myOutput.attribute(atts.getLocalName(i), atts.getValue(i));
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element " + localName, ex);
      }
    }
    // The buffer is created after the labels start tag is handled, so it holds only the inner
    // content, not the labels element. getLocatorContent wraps it again.
    if (this.inLocator && !this.inNotes && "labels".equals(localName)) {
      this.myOutput = new XMLStringWriter(XML.NamespaceAware.No);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.myOutput != null) {
      try {
        this.myOutput.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // If we're inside a locator's labels, store content
    if (inLocator && !this.inNotes && "labels".equals(localName) && this.currentFragID != null) {
      // Get the label content
      String labels = this.myOutput.toString();
      this.myOutput = null;
      // Empty labels are not stored, so getLabels returns null rather than an empty string.
      if (!labels.isEmpty()) {
        // Get the current set of content for the current fragment
        FragmentDetails details = this.fragments.get(this.currentFragID);
        // currentFragID can only be non-null here if the locator start stored an entry for it.
        details.labels = labels;
      }
    }
    if (this.myOutput != null) {
      try {
        this.myOutput.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element " + localName, ex);
      }
      // If we're at the end of a fragment element, store content
      if (!this.inNotes && PSMLContentUtils.isFragmentElement(localName) && this.currentFragID != null) {
        // Get the current set of content for the current fragment
        FragmentDetails details = this.fragments.get(this.currentFragID);
        // The first time we encounter this ID
        if (details == null) {
          // A fragment with no locator earlier in the document still gets an entry.
          details = new FragmentDetails();
        }
        details.xmlContent = this.myOutput.toString();
        // Store back in fragments
        this.fragments.put(this.currentFragID, details);
        // Reset
        this.myOutput = null;
        this.currentFragID = null;
      } else if (this.inLocator && "notes".equals(localName) && this.currentFragID != null) {
        // Get the current set of content for the current fragment
        FragmentDetails details = this.fragments.get(this.currentFragID);
        // The notes buffer opened only inside a locator whose entry exists, so details is not null
        // here.
        details.xmlNotes = this.myOutput.toString();
        // Reset
        this.myOutput = null;
        this.inNotes = false;
      }
      // End of locator
    } else if ("locator".equals(localName)) {
      // Ending the locator clears the ID, so later labels or notes are not filed under it.
      this.inLocator = false;
      this.currentFragID = null;
    }
  }

  // Getters
  // ----------------------------------------------------------------------------------------------

  @Override
  public final String getFragmentContent(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    // Empty content is reported as null, the same as an unknown fragment.
    return details == null ? null : details.xmlContent != null && !details.xmlContent.isEmpty() ? details.xmlContent : null;
  }

  @Override
  public final String getLocatorContent(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    if (details == null) return null;
    // Without labels, the notes are returned as they are, possibly null. Otherwise a labels
    // element comes first, followed by the notes.
    if (details.labels == null)
      return details.xmlNotes;
    else {
      XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      try {
        xml.element("labels", details.labels);
        if (details.xmlNotes != null) {
          xml.writeXML(details.xmlNotes);
        }
      } catch (IOException ex) {
        // The writer is string-backed, so an IOException here is not expected.
        throw new UnforeseenException(ex);
      }
      return xml.toString();
    }
  }

  @Override
  public final String getLabels(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    return details == null ? null : details.labels;
  }

  @Override
  public final Collection<String> getFragments() {
    // HashMap.keySet is a live view in no particular order, and it reflects fragments added after
    // the call.
    return this.fragments.keySet();
  }

  // Private classes
  // ----------------------------------------------------------------------------------------------

  /**
   * The attributes for a fragment.
   */
  private static class FragmentDetails {

    /**
     * The content of the fragment from the XML.
     */
    protected String xmlContent;

    /**
     * The labels for this fragment.
     */
    protected String labels;

    /**
     * The notes from the locator of this fragment.
     */
    protected String xmlNotes;

  }

}
