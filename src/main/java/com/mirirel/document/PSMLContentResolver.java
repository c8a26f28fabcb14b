package com.mirirel.document;

import com.mirirel.FoundationException;
import com.mirirel.customizable.URIFetcher;
import com.mirirel.customizable.URIFetcherStatus;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Locator;
import com.mirirel.db.Predicates;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.ExternalURIFetcher;
import com.mirirel.rule.InternalURIFetcher;
import com.mirirel.rule.URIRule;
import com.mirirel.utils.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load a document's content and generate appropriate XML.
 */
public final class PSMLContentResolver {

  /**
   * Slf4j logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentResolver.class);

  // class attributes
  // ----------------------------------------------------------------------------------------------
  
  /**
   * Database Handler.
   */
  private final Database db;
  
  /**
   * The URI we are resolving.
   */
  private final URI uri;
  
  /**
   * The URI Fetcher
   */
  private URIFetcher uriFetch;
  
  /**
   * The name of the group that the URI belongs to.
   */
  private final String groupName;
  
  /**
   * The version to display, can be a database id, null or 0
   */
  private Long releaseId;
  
  /**
   * The fragment to display
   */
  private String fragment = null;
  
  /**
   * Add fragment metadata if true.
   */
  private boolean fragmentinfo = false;
  
  /**
   * The member id of the draft
   */
  private Long draftMemberId = null;

  /**
   * Whether fragment content is loaded from the database
   */
  private boolean loadDBContent = true;

  // Constructors
  // ----------------------------------------------------------------------------------------------

  /**
   * Create a new Obvavik content resolver
   *
   * @param d the Database
   * @param u the URI
   * @param gn the group name that the URI belongs to
   */
  public PSMLContentResolver(Database d, URI u, String gn) {
    // No fetcher is given here, so getContent creates and loads one from the URI.
    this.db = d;
    this.uri = u;
    this.groupName = gn;
  }

  /**
   * Create a new Obvavik content resolver, with supplied fetcher
   *
   * @param d the Database connection
   * @param u the URI
   * @param uf the URIFetcher
   * @param gn the group name that the URI belongs to
   */
  public PSMLContentResolver(Database d, URI u, URIFetcher uf, String gn) {
    this.db = d;
    this.uri = u;
    this.uriFetch = uf;
    this.groupName = gn;
  }

  // Setter
  // ----------------------------------------------------------------------------------------------

  /**
   * Set the version of this URI to display.
   *
   * @param releaseid The release id, 0 for the original version, null for the current one
   */
  public void setReleaseId(Long releaseid) {
    this.releaseId = releaseid;
  }

  /**
   * Set the fragment of this URI to display.
   *
   * @param frag     The fragment (null is default)
   * @param memberid The member ID in case the connection is to a draft (null otherwise)
   * @param fraginfo If fragment info is required
   */
  public void setFragment(String frag, Long memberid, boolean fraginfo) {
    this.fragment = frag;
    this.draftMemberId = memberid;
    this.fragmentinfo = fraginfo;
  }

  /**
   * Sets whether fragment content is loaded from the database.
   *
   * @param loadDatabaseContent <code>true</code> to load from the database; <code>false</code> to use the original content
   */
  public void setLoadDBContent(boolean loadDatabaseContent) {
    this.loadDBContent = loadDatabaseContent;
  }

  // ----------------------------------------------------------------------------------------------

  /**
   * Get the content for this uri.
   *
   * @return an InputStream.
   * @throws URIException if any problems occur.
   */
  public InputStream getContent() throws URIException {

    try {

      // Open URI Fetcher
      if (this.uriFetch == null) {
        // A fetcher is created only when none was supplied. A supplied fetcher is used as is, and
        // its status is not checked.
        if (URIRule.isExternal(this.uri))
          uriFetch = new ExternalURIFetcher(URIRule.getURIString(this.uri), null);
        else
          uriFetch = new InternalURIFetcher(URIRule.getURIString(this.uri), null);
        // The document is fetched up front. Any status other than SUCCESS aborts before the
        // database is queried.
        uriFetch.getDocument();
        // Check if data was read successfully
        if (uriFetch.getStatus() != URIFetcherStatus.SUCCESS)
          throw new URIException("URIFetcher Status: " + uriFetch.getStatus() + " Message: " + uriFetch.getStatusMessage());
      }

      // Get current Group name
      Group mgrp = DatabaseQuery.getGroupByName(this.db, this.groupName);
      // An unknown group name fails the whole request, wrapped as a URIException.
      if (mgrp == null)
        throw new DatabaseException("Group name=" + this.groupName + " does not exist");

      // Get release
      PSMLContentBuilder builder = new PSMLContentBuilder(this.uri, mgrp, this.db);
      XLink release = null;
      // A release ID of 0 selects the original version. Any other non-null ID is looked up as an
      // XLink. Null keeps the current version. In both the 0 and null cases, release stays null.
      if ((this.releaseId != null) && (this.releaseId == 0L)) {
        builder.setOriginalVersion();
      }else if (this.releaseId != null) {
        release = DatabaseQuery.getXLinkById(this.db, this.releaseId);
        builder.setVersion(release);
      }

      // Determine version to retrieve
      if (this.draftMemberId != null) {
        builder.setDraftMemberId(this.draftMemberId);
      }

      // Prepare the content
      XMLWriter psml = new XMLStringWriter(XML.NamespaceAware.No);

      try {
        // The "default" fragment has no original markup. It yields either the metadata block, when
        // fragment info is requested, or the fragment itself, built from metadata.
        if ("default".equals(this.fragment)) {
          // default fragment
          MetadataFragmentLoader loader = new MetadataFragmentLoader();
          if (this.fragmentinfo)
            builder.metadata(psml, loader);
          else
            builder.fragment(this.fragment, loader, true, false, psml);
        } else if (this.fragment != null) {
          // For PSML documents, fragment details come from the original XML, which is parsed
          // lazily through the fetcher. Other types rely on metadata only.
          PSMLContentBuilder.FragmentDetailsLoader loader = "application/vnd.obvavik.psml+xml".equals(this.uri.getType()) ? new FragmentLoader(this.uriFetch) : new MetadataFragmentLoader();
          // PSML document and particular fragments (with fragmentinfo if required)
          if (this.fragmentinfo) {
            // Write fragment information
            psml.openElement("document-fragment");
            // Only the first locator matching the fragment is used. If none matches, null is
            // passed.
            Iterator<Locator> locs = this.uri.getLocators(Predicates.predicateLocatorFragment(this.db, this.fragment));
            builder.locator(locs.hasNext() ? locs.next() : null, this.fragment, loader, psml);
          }
          // Write fragment content
          builder.fragment(this.fragment, loader, true, false, psml);
          // This closes the "document-fragment" element opened above, so the fragment content sits
          // inside it.
          if (this.fragmentinfo) {
            // Close fragment information
            psml.closeElement();
          }
        } else if (!"application/vnd.obvavik.psml+xml".equals(this.uri.getType())) {
          // Generate PSML from METADATA (default fragment equivalent)
          MetadataFragmentLoader loader = new MetadataFragmentLoader();
          // Document
          builder.document(null, psml);
          // Non-PSML documents are assembled entirely from metadata, in the same order as
          // PSMLContentHandler.endDocument.
          builder.documentInfo(psml, loader);
          builder.fragmentInfo(psml, loader, true);
          builder.metadata(psml, loader);
          Collection<Locator> locs = this.uri.getLocatorsCol();
          // The "fragments" element is written only if some locator other than "default" exists.
          // For example, locators {default} give none, and {default, 2} give a "fragments" element
          // holding only fragment 2.
          if (!locs.isEmpty() && (!(locs.size() == 1 && "default".equals(locs.iterator().next().getFragment())))) {
            // Write other locators
            psml.openElement("fragments");
            for (Locator loc : locs) {
              if (!"default".equals(loc.getFragment())) {
                builder.fragment(loc.getFragment(), loader, true, true, psml);
              }
            }
            psml.closeElement();
          }
          // Close document
          psml.closeElement();
        } else {
          // Default fragment
          XLink structure = !this.loadDBContent ? null : DatabaseQuery.getXLinkURIStructure(this.db, this.uri, mgrp, 
                                    release != null ? release.getDate() : 
                                    (this.releaseId != null) ? this.uri.getDateCreated() : null);
          // No stored structure is looked up when database content is disabled. Otherwise it is
          // looked up as of the release date, as of the URI creation date for the original version
          // (release ID 0), or with no date for the current version. If none is found, the
          // original PSML is parsed instead.
          if (structure == null) {
            // Fully generate content from locators and original content
            parsePSML(builder, psml);
          } else {
            // Generate content from stored structure
            parseStructure(builder, psml, structure.getContents().next().getData());
          }
        }
      } finally {
        // Close Fetcher
        uriFetch.close();
      }

      // All done, return as an inputstream
      return new ByteArrayInputStream(psml.toString().getBytes(StandardCharsets.UTF_8));

    } catch (DatabaseException ex) {
      // Database and I/O failures both reach the caller as URIException.
      throw new URIException(ex);
    } catch (IOException ex) {
      throw new URIException(ex);
    }
  }

  /**
   * Generate content by parsing original PSML and loading fragments
   *
   * @param builder The builder
   * @param psml The destination XML
   *
   * @throws URIException if an error occured while reading the file
   */
  private void parsePSML(PSMLContentBuilder builder, XMLWriter psml) throws IOException, URIException {
    PSMLContentHandler handler = new PSMLContentHandler(builder, psml, this.db);
    // The handler must know whether fragment bodies come from the database or from the original
    // markup it captures itself.
    handler.setLoadDBContent(this.loadDBContent);
    try {
      // Parse file and return result
      XmlUtils.parse(this.uriFetch.getContent(), handler);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse original XML: {}", ex.getMessage(), ex);
      throw new URIException(ex);
    }
  }

  /**
   * Generate content by parsing saved structure and loading fragments
   *
   * @param builder The builder
   * @param psml The destination XML
   * @param structure The saved structure XML
   *
   * @throws URIException if an error occured while reading structure
   */
  private void parseStructure(PSMLContentBuilder builder, XMLWriter psml, String structure) throws IOException, URIException {
    // The structure handler gets the fetcher, unlike parsePSML, which reads the fetcher's content
    // directly.
    PSMLStructureHandler handler = new PSMLStructureHandler(builder, psml, this.uriFetch, this.db);
    try {
      // Parse file and return result
      XmlUtils.parse(new ByteArrayInputStream(structure.getBytes(StandardCharsets.UTF_8)), handler);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse structure XML: {}", ex.getMessage(), ex);
      throw new URIException(ex);
    }
  }


  // Private subclasses
  // ---------------------------------------------------------------------------------------------

  /**
   * Loader that reads the fragment details from the original XML.
   */
  private static class FragmentLoader implements PSMLContentBuilder.FragmentDetailsLoader {

    /**
     * State of the current parsing
     */
    private final PSMLFragmentLoader loader = new PSMLFragmentLoader();

    /**
     * URIFetcher to use if needed
     */
    private final URIFetcher fetcher;

    /**
     * Whether the original XML has been parsed
     */
    private boolean loaded = false;

    /**
     * Create a new loader
     *
     * @param uriFetcher the URIFetcher to ensure content if needed
     */
    public FragmentLoader(URIFetcher uriFetcher) {
      this.fetcher = uriFetcher;
    }

    /**
     * Ensures the current loader has loaded the content.
     *
     * This implies that the parsing is only done when needed and only in one go.
     */
    private void ensureLoaded() {
      // loaded is set even when parsing fails, so a broken document is parsed only once. Later
      // lookups return whatever was collected before the failure, often null.
      if (!this.loaded) {
        try {
          XmlUtils.parse(this.fetcher.getContent(), this.loader);
        } catch (FoundationException ex) {
          LOGGER.error("Failed to parse original XML: {}", ex.getMessage(), ex);
        } catch (IOException ex) {
          LOGGER.error("Failed to read original XML: {}", ex.getMessage(), ex);
        }
        this.loaded = true;
      }
    }

    /**
     * Load the XML content of a fragment.
     */
    @Override
    public String getFragmentContent(String fragmentID) {
      ensureLoaded();
      return this.loader.getFragmentContent(fragmentID);
    }

    /**
     * Load the XML content of a locator.
     */
    @Override
    public String getLocatorContent(String fragmentID) {
      ensureLoaded();
      return this.loader.getLocatorContent(fragmentID);
    }

    /**
     * Load the labels of a fragment.
     */
    @Override
    public String getLabels(String fragmentID) {
      ensureLoaded();
      return this.loader.getLabels(fragmentID);
    }

    /**
     * Returns the IDs of the fragments.
     */
    @Override
    public Collection<String> getFragments() {
      ensureLoaded();
      return this.loader.getFragments();
    }

  }

}
