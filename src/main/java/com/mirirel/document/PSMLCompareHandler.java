package com.mirirel.document;

import com.mirirel.FoundationException;
import com.mirirel.GlobalSettings;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.diffx.ObvaVikDiffTool;
import com.mirirel.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.obvavik.diffx.DiffXException;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX Handler to do version comparison of ObvaVik PSML files.
 */
public final class PSMLCompareHandler extends DefaultHandler {

  /**
   * The same instance parses both versions, and state from the old parse feeds the new one.
   * parseOldContent must run before parseNewContent, because the comparison is written when the
   * new document element ends.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLCompareHandler.class);

  /**
   * Maximum number of events for Diff-X.
   */
  private int maxEvents;
  /**
   * 40 * 100 * 1000 = 4,000,000 events, used when the "diffXMaxEvents" setting is absent.
   */
  private static final int DEFAULT_MAX_EVENTS = 40 * 100 * 1000; // 4 million

  /** The version of the document being viewed if any */
  public static final String COMPARETO_ELEMENT = "compareto";

  /** The comparison done for the content */
  public static final String COMPARE_ELEMENT = "compare";


  /**
   * The database used to read old compare based revisions.
   */
  private final Database database;


  /**
   * The URI being compared.
   */
  private final URI uri;

  /**
   * The ID of the notes group to compare.
   */
  private final Long groupid;

  /**
   * Whether to run diffX to perform string compare of versions.
   */
  private final boolean runDiffX;

  /**
   * The output to write the XML to.
   */
  private XMLWriter output = null;

  /**
   * The old fragments to compare with.
   */
  private final Map<String, Fragment> oldFragments = new HashMap<String, Fragment>();

  /**
   * The new fragments to compare to.
   */
  private final Map<String, Fragment> newFragments = new HashMap<String, Fragment>();

  /**
   * The new sections (and fragments in those sections)
   */
  private final Stack<Section> newSections = new Stack<Section>();

  /**
   * The new locators.
   */
  private final Map<String, String> newLocators = new HashMap<String, String>();

  /**
   * A map of existing notes.
   * <p>
   * This is loaded on demand using the compare to and current version.
   */
  private Map<String, List<XLink>> notes = null;
  /**
   * Keyed by locator fragment ID. The serialized note elements of each fragment are concatenated
   * in document order.
   */
  private Map<String, String> originalNotes = new HashMap<String, String>();

  /**
   * Indicates we are comparing to the original content.
   */
  private boolean compareOriginal = false;

  /**
   * The version to compare to or null if comparing to original.
   */
  private XLink compareVersion = null;

  /**
   * The current version to compare to
   */
  private XLink currentVersion = null;

  /**
   * Edit ID of the metadata node.
   */
  private String metadataEditid = null;

  /**
   * Modified date of the metadata node.
   */
  private String metadataModified = null;

  /**
   * The title of the URI
   */
  private String oldTitle = null;

  /**
   * The document ID of the URI
   */
  private String oldDocID = null;

  /**
   * The labels of URI
   */
  private String oldLabels = null;

  /**
   * The description of URI
   */
  private String oldDescription = null;

  /**
   * Used to get the textual content of the uri, labels and description.
   */
  private StringBuilder text = null;

  /**
   * If we are in a URI element
   */
  private boolean inURI = false;

  /**
   * The current locator
   */
  private String currentLocatorFragment = null;

  /**
   * The current fragment we are storing.
   */
  private String currentContentFragment = null;

  /**
   * The XML writer for writing XML elements
   */
  private XMLWriter xml = null;

  /**
   * Whether we are parsing the old content.
   */
  private boolean parseOldContent;

  /**
   * Used to store the structure of the current document
   */
  private XMLWriter structureXML = new XMLStringWriter(XML.NamespaceAware.No);

  /**
   * Create a new compare handler.
   *
   * @param uri      The URI to compare.
   * @param groupid  The ID of the notes group to compare
   * @param runDiffX Whether to run diffx to perform string compare of fragments
   * @param database Database to retrieve XLinks
   */
  public PSMLCompareHandler(URI uri, Long groupid, boolean runDiffX, Database database) {
    this.uri = uri;
    this.groupid = groupid;
    this.database = database;
    this.runDiffX = runDiffX;

    // load max events property; default is 4,000,000
    this.maxEvents = GlobalSettings.get("diffXMaxEvents", DEFAULT_MAX_EVENTS);
  }

  /**
   * Set the old version of the document to compare to.
   *
   * @param content   The content.
   * @param compareId The ID of the version in the DB (0 means original).
   *
   * @throws URIException If an error occurs when parsing.
   */
  public void parseOldContent(InputStream content, Long compareId) throws URIException {
    this.parseOldContent = true;
    // A zero ID means comparing to the original, and no version is looked up. compareId must not
    // be null, since it is unboxed here.
    if (compareId.longValue() == 0) {
      this.compareOriginal = true;
    } else {
      try {
        // If no version is found for a non-zero ID, compareVersion stays null while
        // compareOriginal stays false. That combination makes the handler take notes from the old
        // content and label the comparison "original".
        this.compareVersion = DatabaseQuery.getXLinkById(this.database, compareId);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to parse compare version from DB", ex);
        throw new URIException("Failed to load compare version from DB", ex);
      }
    }
    try {
      XmlUtils.parse(content, this);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse old content for comparison", ex);
      throw new URIException("Failed to parse old content for comparison", ex);
    }
  }

  /**
   * Set the current version of the document to compare to.
   *
   * @param content The content (externalised version).
   * @param newId   The ID of the new version in the DB.
   * @param psml    The XML writer.
   *
   * @throws URIException If an error occurs when parsing.
   */
  public void parseNewContent(InputStream content, Long newId, XMLWriter psml)
      throws URIException {
    // This switches every SAX callback to the new-content branch. Maps filled during the old parse
    // are kept for the comparison.
    this.parseOldContent = false;
    this.output = psml;
    try {
      this.currentVersion = DatabaseQuery.getXLinkById(this.database, newId);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to parse current version from DB", ex);
      throw new URIException("Failed to load current version from DB", ex);
    }
    try {
      XmlUtils.parse(content, this);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse new content for comparison", ex);
      throw new URIException("Failed to parse new content for comparison", ex);
    }
  }

  // SAX Handler methods
  // ====================================================================================

  /**
   * Parsing a start Element.
   *
   * @param uri        The URI.
   * @param localName  The local name.
   * @param qName      The qualified name.
   * @param attributes The XML attributes.
   *
   * @throws SAXException If thrown while writing output.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    if (this.parseOldContent) {
      this.startStructureElement(localName, attributes);
      this.startOldElement(uri, localName, qName, attributes);
    } else
      this.startNewElement(uri, localName, qName, attributes);
  }

  /**
   * Parsing an end Element.
   *
   * @param uri       The URI.
   * @param localName The local name.
   * @param qName     The qualified name.
   *
   * @throws SAXException If thrown while writing output.
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // end the element as appropriate
    if (this.parseOldContent) {
      this.endStructureElement(localName);
      this.endOldElement(uri, localName, qName);
    } else
      this.endNewElement(uri, localName, qName);
  }

  /**
   * Handle occurrences of characters.
   *
   * @param ch     The char buffer.
   * @param start  Where the text starts in the buffer.
   * @param length The number of characters to read from the array.
   *
   * @throws SAXException If thrown by the called methods.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text collection for labels and description takes priority over XML capture. Text outside
    // both is dropped.
    if (this.text != null) {
      this.text.append(ch, start, length);
    } else if (this.xml != null) {
      try {
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }

  /**
   * Parse a start element.
   *
   * @param localName  The local name.
   * @param atts       The XML attributes.
   *
   * @throws SAXException If the structure could not be written.
   */
  public void startStructureElement(String localName, Attributes atts)
      throws SAXException {
    // add fragment to current section
    boolean isFragment = PSMLContentUtils.isFragmentElement(localName);
    // Only fragments that have an id are recorded in the structure.
    if (isFragment) {
      String fragid = atts.getValue("id");
      if (fragid != null) {
        String id = atts.getValue("id");
        if (id != null)
          try {
            structureXML.openElement("fragment-ref");
            structureXML.attribute("id", id);
            structureXML.closeElement();
          } catch (IOException ex) {
            throw new SAXException("Failed to write structure fragment " + id + ": "
                + ex.getMessage(), ex);
          }
      }
    }
    // copy block elements to structure
    if ("section".equals(localName) || "toc".equals(localName)) {
      try {
        // Each section or toc opens a "-ref" element that stays open until its end tag, so the
        // structure keeps the nesting. Fragment refs are written inside whichever ref is open.
        structureXML.openElement(localName + "-ref");
        String id = atts.getValue("id");
        if (id != null)
          structureXML.attribute("id", id);
      } catch (IOException ex) {
        throw new SAXException("Failed to open structure element " + localName
            + ": " + ex.getMessage(), ex);
      }
    }

  }

  /**
   * Parse a end element.
   *
   * @param localName  The local name.
   *
   * @throws SAXException If the structure could not be written.
   */
  public void endStructureElement(String localName)
      throws SAXException {
    // copy block elements to structure
    if ("section".equals(localName) || "toc".equals(localName)) {
      try {
        structureXML.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close structure element " + localName
            + ": " + ex.getMessage(), ex);
      }
    }

  }

  /**
   * Start parsing the new document which IS in the external format.
   * This extracts the sections and fragment structures from the new version.
   *
   * @param ns         The namespace.
   * @param localName  The local name.
   * @param qName      The qualified name.
   * @param attributes The XML attributes.
   *
   * @throws SAXException If a problem occurred writing XML.
   */
  public void startNewElement(String ns, String localName, String qName, Attributes attributes)
      throws SAXException {
    // start of the document (the document element)
    if ("document".equals(localName)) {
      // The document element goes straight to output, with its attributes copied. It is closed
      // only after all sections have been written.
      openElement(this.output, localName, attributes);
    } else // start of external DocumentInfo.
    if ("documentinfo".equals(localName)) {
      // Everything inside documentinfo is copied to the output as it is parsed, including the
      // documentinfo start tag written below.
      xml = this.output;
    } else // from the locator element
    if ("locator".equals(localName)) {
      // The locator's own start tag is captured into a fresh string writer, so it can be emitted
      // later together with its compare element.
      this.currentLocatorFragment = attributes.getValue("fragment");
      Fragment f = new Fragment();
      f.editid = attributes.getValue("editid");
      this.newFragments.put(this.currentLocatorFragment, f);
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    } else // start of the notes element inside a locator
    if ("notes".equals(localName) && this.currentLocatorFragment != null) {
      // The captured locator start tag is saved as it stands, and capture stops. The new
      // document's notes are not copied, because addNotes rebuilds them when the locator ends.
      this.newLocators.put(this.currentLocatorFragment, this.xml.toString());
      this.xml = null;
    } else // handle section
    if ("section".equals(localName)) {
      XMLStringWriter section = new XMLStringWriter(XML.NamespaceAware.No);
      openElement(section, localName, attributes);
      // Only the section start tag is kept as a string. The matching end tag is written by hand
      // when the document ends.
      this.newSections.push(new Section(section.toString()));
    } else // handle fragment
    if (PSMLContentUtils.isFragmentElement(localName) && !this.newSections.isEmpty()) {
      // store the fragment..
      String id = attributes.getValue("id");
      // add it to the section
      Section currentSection = this.newSections.peek();
      // The fragment ID is recorded in document order so the section can be rebuilt later.
      currentSection.fragments.add(id);
      // create the new fragment for output
      Fragment f = this.newFragments.get(id);
      // An entry created earlier by the locator keeps its editid. Only fragments without a locator
      // get a new blank entry.
      if (f == null) {
        this.newFragments.put(id, new Fragment());
      }
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    } else // properties
    if ("properties".equals(localName) && this.currentContentFragment == null) {
      this.currentContentFragment = "default";
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    } else // grab the metadata node
    if ("metadata".equals(localName)) {
      this.metadataEditid = attributes.getValue("editid");
      this.metadataModified = attributes.getValue("modified");
    }
    // write out xml value
    if (this.xml != null) {
      openElement(this.xml, localName, attributes);
    }
  }

  /**
   * End parsing the new document which IS in the external format.
   * This writes out the comparison once the document element ends.
   *
   * @param ns         The namespace.
   * @param localName  The local name.
   * @param qName      The qualified name.
   *
   * @throws SAXException If a problem occurred writing XML.
   */
  public void endNewElement(String ns, String localName, String qName)
      throws SAXException {
    // This closes the documentinfo copied to output, after appending a compareto element that
    // describes the old version.
    if ("documentinfo".equals(localName)) {
      // close old version of documentinfo
      try {
        // Add the compare to attribute
        this.xml.openElement(COMPARETO_ELEMENT);
        if (this.compareOriginal) {
          this.xml.attribute("version", "original");
          if (this.uri.getDateCreated() != null) {
            this.xml.attribute("date", ISO8601.format(this.uri.getDateCreated().getTime(), ISO8601.DATETIME));
          }
        } else if (this.compareVersion != null) {
          if (this.compareVersion.getContentTitle() != null) {
            this.xml.attribute("version", this.compareVersion.getContentTitle());
          }
          if (this.compareVersion.getDate() != null) {
            this.xml.attribute("date", ISO8601.format(this.compareVersion.getDate().getTime(), ISO8601.DATETIME));
          }
        } else // we did try to compare with something and couldn't find it!
        {
          // This branch is reached when a non-zero compare ID matched no version. It is still
          // labelled "original", using the URI creation date.
          this.xml.attribute("version", "original");
          if (this.uri.getDateCreated() != null) {
            this.xml.attribute("date", ISO8601.format(this.uri.getDateCreated().getTime(), ISO8601.DATETIME));
          }
        }
        if (this.oldDocID != null && !this.oldDocID.isEmpty()) {
          this.xml.attribute("docid", this.oldDocID);
        }

        if (this.oldTitle != null && !this.oldTitle.isEmpty()) {
          this.xml.element("title", this.oldTitle);
        }

        if (this.oldDescription != null && !this.oldDescription.isEmpty()) {
          this.xml.element("description", this.oldDescription);
        }

        if (this.oldLabels != null && !this.oldLabels.isEmpty()) {
          this.xml.element("labels", this.oldLabels);
        }

        // add metadata
        Fragment metadata = this.oldFragments.get("default");
        if (metadata != null) {
          this.xml.openElement("metadata");
          this.xml.writeXML(metadata.content);
          this.xml.closeElement();
        }

        this.xml.openElement("structure");
        // The structure holds the section, toc and fragment references recorded from the old
        // content.
        this.xml.writeXML(this.structureXML.toString());
        this.xml.closeElement();

        // The first call closes compareto and the second closes documentinfo.
        this.xml.closeElement();
        this.xml.closeElement();
        this.xml = null;
      } catch (IOException ex) {
        throw new SAXException("Failed to write compareto tag", ex);
      }
    } else // from the locator tag
    if ("locator".equals(localName) && this.currentLocatorFragment != null) {
      // When the locator has a notes element, xml holds only the rebuilt notes. Otherwise it still
      // holds the locator start tag followed by the notes.
      addNotes(this.currentLocatorFragment, this.xml);
      String existing = this.newLocators.get(this.currentLocatorFragment);
      // A captured start tag may lack its closing '>', so it is completed before content is
      // appended.
      if (existing != null && !existing.endsWith(">")) {
        existing += '>';
      }
      // The stored string is an unclosed locator. The closing tag is written by hand at the end of
      // the document.
      this.newLocators.put(this.currentLocatorFragment, (existing == null ? "" : existing) + this.xml.toString());
      this.xml = null;
    } else // clear notes
    if ("notes".equals(localName) && this.currentLocatorFragment != null) {
      // After a notes element ends, capture resumes so that later locator content and the added
      // notes are kept.
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    } else // close fragment
    if (PSMLContentUtils.isFragmentElement(localName) && !this.newSections.isEmpty()) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close fragment tag", ex);
      }
      Section currentSection = this.newSections.peek();
      // The fragment being closed is the last one added to the current section.
      String currentFragment = currentSection.fragments.isEmpty() ? null : currentSection.fragments.peek();
      if (currentFragment != null) {
        Fragment fragment = this.newFragments.get(currentFragment);
        if (fragment != null) {
          // The stored content includes the fragment element itself.
          fragment.content = this.xml.toString();
        }
      }
      this.xml = null;
    } else // end of metadata
    if ("properties".equals(localName) && "default".equals(this.currentContentFragment)) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close fragment tag", ex);
      }
      // create default metadata fragment
      Fragment f = new Fragment();
      this.newFragments.put(this.currentContentFragment, f);
      f.content = this.xml.toString();
      this.currentContentFragment = null;
      this.xml = null;
    } else // at the end of the document output all the sections
    if ("document".equals(localName)) {
      try {
        // do locators
        this.output.openElement("fragmentinfo");
        // Each locator is written from its captured start string, then its compare element, then a
        // hand-written end tag.
        for (String fragment : this.newLocators.keySet()) {
          String start = this.newLocators.get(fragment);
          this.output.writeXML(start);
          if (!start.endsWith(">")) {
            this.output.writeXML(">");
          }
          addCompare(this.newFragments.get(fragment), this.oldFragments.get(fragment), fragment);
          this.output.writeXML("</locator>");
        }
        // deleted fragments
        for (String fragment : this.oldFragments.keySet()) {
          if (!this.newFragments.containsKey(fragment)) {
            this.output.openElement("locator");
            this.output.attribute("fragment", fragment);
            addCompare(null, this.oldFragments.get(fragment), fragment);
            this.output.closeElement();
          }
        }
        this.output.closeElement();

        // add metadata
        Fragment metadata = this.newFragments.get("default");
        if (metadata != null) {
          this.output.openElement("metadata");
          if (this.metadataEditid != null) {
            this.output.attribute("editid", this.metadataEditid);
          }
          if (this.metadataModified != null) {
            this.output.attribute("modified", this.metadataModified);
          }
          this.output.writeXML(metadata.content);
          this.output.closeElement();
        }

      } catch (IOException ex) {
        throw new SAXException("Failed to write fragmentinfo tag", ex);
      }
      // Iterating the Stack runs from the bottom, so sections come out in the order they were
      // pushed, which is document order.
      for (Section section : this.newSections) {
        try {
          this.output.writeXML(section.startTag);
          if (!section.startTag.endsWith(">")) {
            this.output.writeXML(">");
          }
          for (String frag : section.fragments) {
            Fragment f = this.newFragments.get(frag);
            if (f != null) {
              this.output.writeXML(f.content);
            }
          }
          // The section start tag was captured as a string, so the end tag is written by hand to
          // match.
          this.output.writeXML("</section>");
        } catch (IOException ex) {
          throw new SAXException("Failed to write fragmentinfo tag", ex);
        }
      }
      try {
        this.output.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close document tag", ex);
      }
    } else // close the element normally
    if (this.xml != null) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close tag " + localName, ex);
      }
    }
  }

  /**
   * Handle an existing (old) document.
   *
   * @param ns         The namespace.
   * @param localName  The local name.
   * @param qName      The qualified name.
   * @param attributes The XML attributes.
   *
   * @throws SAXException If a problem occurred writing XML.
   */
  public void startOldElement(String ns, String localName, String qName, Attributes attributes)
      throws SAXException {
    // store URI element and labels
    if ("uri".equals(localName)) {
      // labels, title and description differently
      this.oldTitle = attributes.getValue("title");
      this.oldDocID = attributes.getValue("docid");
      this.inURI = true;
    } else // store contents
    if (this.inURI && "labels".equals(localName)) {
      this.text = new StringBuilder();
    } else if (this.inURI && "description".equals(localName)) {
      this.text = new StringBuilder();
    } else // a new locator
    if ("locator".equals(localName)) {
      this.currentLocatorFragment = attributes.getValue("fragment");
      Fragment f = new Fragment();
      f.editid = attributes.getValue("editid");
      this.oldFragments.put(this.currentLocatorFragment, f);
    } else // labels in locator?
    if (this.currentLocatorFragment != null && "labels".equals(localName)) {
      this.text = new StringBuilder();
    } else // the content of a note
    if (this.currentLocatorFragment != null && "note".equals(localName) && this.compareVersion == null
        && !this.compareOriginal) {
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    } else // start of a fragment
    if (PSMLContentUtils.isFragmentElement(localName)) {
      // In the old content, fragments are captured wherever they appear, not only inside sections.
      this.currentContentFragment = attributes.getValue("id");
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    } else // start of properties
    if ("properties".equals(localName) && this.currentContentFragment == null) {
      this.currentContentFragment = "default";
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    }
    // write out the current attributes
    if (this.xml != null) {
      openElement(this.xml, localName, attributes);
    }
  }

  /**
   * End Parsing an old document.
   *
   * @param ns        The namespace.
   * @param localName The local name.
   * @param qName     The qualified name.
   *
   * @throws SAXException If a problem occurred writing XML.
   */
  public void endOldElement(String ns, String localName, String qName)
      throws SAXException {
    // handle labels and description
    if (this.inURI && "labels".equals(localName) && this.text != null) {
      this.oldLabels = this.text.toString();
      this.text = null;
    } else if (this.inURI && "description".equals(localName) && this.text != null) {
      this.oldDescription = this.text.toString();
      this.text = null;
    } else if ("uri".equals(localName)) {
      this.inURI = false;
    } else // labels in locator
    if (this.currentLocatorFragment != null && "labels".equals(localName) && this.text != null) {
      // add labels to the locator
      String labels = this.text.toString();
      // Empty labels are ignored. The locator context of the old content ends at its labels
      // element, not at the locator end.
      if (!labels.isEmpty() && this.oldFragments.containsKey(this.currentLocatorFragment)) {
        this.oldFragments.get(this.currentLocatorFragment).labels = labels;
      }
      this.text = null;
      this.currentLocatorFragment = null;
    } else // close element normally
    if (this.xml != null) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write end tag for " + localName, ex);
      }
    }
    // check the element for content
    if (PSMLContentUtils.isFragmentElement(localName) && this.currentContentFragment != null
        || "properties".equals(localName) && "default".equals(this.currentContentFragment)) {
      // add or create new
      Fragment f = this.oldFragments.get(this.currentContentFragment);
      // A locator seen earlier may have created the entry with its editid, so only its content is
      // filled in here.
      if (f == null) {
        f = new Fragment();
        this.oldFragments.put(this.currentContentFragment, f);
      }
      f.content = this.xml.toString();
      this.currentContentFragment = null;
      this.xml = null;
    } else // end of note
    if ("note".equals(localName) && this.currentLocatorFragment != null && this.compareVersion == null
        && !this.compareOriginal) {
      String existing = this.originalNotes.get(this.currentLocatorFragment);
      String newnotes = (existing == null ? "" : existing) + this.xml.toString();
      this.originalNotes.put(this.currentLocatorFragment, newnotes);
      this.xml = null;
    }
  }

  // Helper methods
  // ====================================================================================

  /**
   * Open an element.
   *
   * @param where      The output stream to write to.
   * @param localname  The element name.
   * @param attributes The attributes to write.
   *
   * @throws SAXException If a problem occurs opening the element.
   */
  private void openElement(XMLWriter where, String localname, Attributes attributes)
      throws SAXException {
    try {
      where.openElement(localname);
      for (int i = 0; i < attributes.getLength(); i++) {
        where.attribute(attributes.getLocalName(i), attributes.getValue(i));
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to write start tag for " + localname, ex);
    }
  }

  /**
   * Add compare element if appropriate.
   *
   * @param newone   The new fragment.
   * @param oldone   The old fragment.
   * @param fragment The fragment ID (required)
   *
   * @throws SAXException If an error occurs.
   */
  private void addCompare(Fragment newone, Fragment oldone, String fragment)
      throws SAXException {
    // don't output if the old content items are the same
    if ((newone == null && oldone != null)
        || (newone != null && oldone == null)
        || (newone != null && oldone != null && newone.editid != null
        && !newone.editid.equals(oldone.editid))) {
      try {
        this.output.openElement(COMPARE_ELEMENT);
        if (oldone != null) {
          if (oldone.labels != null && !oldone.labels.isEmpty()) {
            this.output.element("labels", oldone.labels);
          }
          if (oldone.content != null && !oldone.content.isEmpty()) {
            this.output.openElement("content");
            this.output.writeXML(oldone.content);
            this.output.closeElement();
          } else {
            // Old content that is missing or empty is shown as an empty fragment element that
            // carries the fragment ID.
            this.output.openElement("content");
            this.output.openElement("fragment");
            this.output.attribute("id", fragment);
            this.output.closeElement();
            this.output.closeElement();
          }
        } else {
          this.output.openElement("content");
          this.output.openElement("fragment");
          this.output.attribute("id", fragment);
          this.output.closeElement();
          this.output.closeElement();
        }
        // Diff-X is optional because it can be costly. Its event count is capped by maxEvents.
        if (this.runDiffX) {
          StringWriter diffout = new StringWriter();
          // run diff, process white spaces as in fixed format (i.e. preserved)
          ObvaVikDiffTool tool = new ObvaVikDiffTool(this.maxEvents);
          tool.setWhiteSpaceProcessing(WhiteSpaceProcessing.PRESERVE);
          // A missing side is compared against an empty fragment element, so additions and
          // deletions still produce a diff.
          String newcontent = (newone != null && newone.content != null) ? newone.content : "<fragment />";
          String oldcontent = (oldone != null && oldone.content != null) ? oldone.content : "<fragment />";

          tool.diff(new StringReader(newcontent),
                    new StringReader(oldcontent),
                    diffout);

          String diffx = diffout.toString();
          // The XML declaration is removed so the diff can be embedded inside the diff element.
          if (diffx.startsWith("<?")) {
            diffx = diffx.substring(diffx.indexOf('>') + 1);
          }

          this.output.openElement("diff");
          // These namespace declarations put the dfx, del and ins prefixes used in the diff output
          // in scope.
          this.output.attribute("xmlns:dfx", "http://www.topologi.com/2005/Diff-X");
          this.output.attribute("xmlns:del", "http://www.topologi.com/2005/Diff-X/Delete");
          this.output.attribute("xmlns:ins", "http://www.topologi.com/2005/Diff-X/Insert");
          this.output.writeXML(diffx);
          this.output.closeElement();
        }

        this.output.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write compare tag", ex);
      } catch (DiffXException ex) {
        throw new SAXException("Failed to run diffX", ex);
      }
    }
  }

  /**
   * Writes a notes element for the fragment, but only when there are original notes or stored
   * notes. Stored notes are loaded once, on first use, and cached for all locators.
   */
  private void addNotes(String fragment, XMLWriter where) throws SAXException {
    // check notes
    if (this.notes == null) {
      try {
        // There is no lower date bound when comparing to the original or when the compare version
        // was not found. There is no upper bound when the current version is unknown.
        Date start = this.compareOriginal || this.compareVersion == null ? null : this.compareVersion.getDate();
        Date end = this.currentVersion == null ? null : this.currentVersion.getDate();
        this.notes = DatabaseQuery.getXLinksByURIGroupNotesCreationBeforeAfter(this.database, this.uri,
            this.groupid, start, end);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load notes from DB", ex);
        throw new SAXException("Failed to load notes from DB", ex);
      }
    }

    List<XLink> mynotes = this.notes.get(fragment);
    String originals = this.originalNotes.get(fragment);
    if (mynotes != null || originals != null) {
      try {
        where.openElement("notes");
        // Notes taken from the old content come before the notes loaded from the database.
        if (originals != null) {
          where.writeXML(originals);
        }
        if (mynotes != null) {
          for (XLink note : mynotes) {
            PSMLContentBuilder.note(note, where);
          }
        }
        where.closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to write notes element for {}", fragment, ex);
        throw new SAXException("Failed to write notes element for " + fragment, ex);
      }
    }
  }

  // Inner classes
  // ====================================================================================

  /**
   * A Fragment.
   */
  private static final class Fragment {

    /**
     * The editid decides whether a fragment changed. The labels come only from old locators. The
     * content is serialized XML that includes the fragment element.
     */
    private String editid = null;

    private String labels = null;

    private String content = null;
  }

  /**
   * A simple section.
   */
  private static final class Section {

    /** The XML fragment */
    private final String startTag;

    /** The fragments that are part of the this section. */
    private Stack<String> fragments = new Stack<String>();

    /**
     * Create a new section with an XML start tag.
     *
     * @param tag The XML start.
     */
    public Section(String tag) {
      // The tag is an unclosed start tag whose closing '>' may be missing, so writers check for it
      // before appending content.
      this.startTag = tag;
    }
  }
}
