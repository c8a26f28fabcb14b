package com.mirirel.document;

import com.mirirel.FoundationException;
import com.mirirel.TemplateConstants;
import com.mirirel.commons.xml.XMLUtils;
import com.mirirel.customizable.URIFetcher;
import com.mirirel.customizable.URIFetcherStatus;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Predicates;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.InternalURIFetcher;
import com.mirirel.rule.SiteXTemplateLoader;
import com.mirirel.rule.URIRule;
import com.mirirel.utils.RuleUtils;
import com.mirirel.utils.XmlUtils;
import com.mirirel.web.UserDetails;
import com.mirirel.web.XTemplate;
import com.mirirel.web.XTemplateException;
import com.mirirel.web.XTemplateNode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A content resolver for XML documents.
 */
public final class XMLContentResolver {

  /** The UTF-8 encoding name. */
  private static final String UTF8 = "UTF-8";

  /** Error logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(XMLContentResolver.class);

  /** Transformer error listener for XSLT transformations. */
  private static final TransformerListener ERROR_LISTENER = new TransformerListener();

  /** A reasonable initial buffer size for reading an XML document. */
  private static final int XML_BUFFER_SIZE = 2048;

  /** Resolve this URI. */
  private final URI uri;

  /** Use a group with this name. */
  private final String groupName;

  /** This release id. */
  private Long releaseId;

  /** Compared to this release id. */
  private Long compareId;

  /** If we need to highlight the difference. */
  private boolean runCompareDiffX = false;

  /** If we want the raw document. */
  private boolean xdata = false;

  /** If we want the formatted document. */
  private boolean xformat = true;

  /** If we want document info (XML variation). */
  private boolean documentinfo = false;

  /** If we want document info (XSL variation). */
  private boolean xsldocumentinfo = false;

  /** If we want fragment info. */
  private boolean fragmentinfo = false;

  /** If reverse xrefs are required in the output. */
  private boolean reversexrefs = false;

  /** User details for transclusions. */
  private UserDetails userDetails = null;

  /** Whether the document is transcluded or not. */
  private boolean istranscluded = false;

  /** If unresolved xrefs are required in the output. */
  private boolean unresolvedxrefs = false;

  /** The path to the data XSL stylesheet. */
  private String dataXslPath;

  /** The site/owner name. */
  private String styleOwner;

  /** The URI fetcher. */
  private URIFetcher uriFetch;

  /** The format stylesheet name. */
  private String styleFormat;

  /** The configuration stylesheet. */
  private String styleConfig;

  /** The fragment to transform. */
  private String fragment = null;

  /** Stylesheet parameters. */
  private final Map<String, String> xslParams = new HashMap<String, String>();

  /** Stylesheet cache. */
  private static Map<String, Templates> cache = new Hashtable<String, Templates>();

  /** The database reference. */
  private final Database db;

  /** The user's name */
  private String username = null;


  /**
   * Creates a new XML content resolver.
   *
   * <p>Use this constructor if you don't want to provide a {@link URIFetcher}.
   *
   * @param d
   * @param u
   * @param gn The name of the group to use.
   */
  public XMLContentResolver(Database d, URI u, String gn) {
    // Without a fetcher, getContent creates and runs an internal one. External URIs are rejected
    // in that case.
    this.db = d;
    this.uri = u;
    this.groupName = gn;
  }

  /**
   * Creates a new XML content resolver.
   *
   * <p>Use this constructor if you have provide a {@link URIFetcher}.
   *
   * @param d
   * @param u
   * @param gn The name of the group to use.
   */
  public XMLContentResolver(Database d, URI u, URIFetcher uf, String gn) {
    this.db = d;
    this.uri = u;
    this.uriFetch = uf;
    this.groupName = gn;
  }

  //
  // Resolver method
  // ----------------------------------------------------------------------------------------

  public void setReleaseId(Long releaseid) {
    this.releaseId = releaseid;
  }

  /**
   * The diff flag has no effect unless compareid is non-null.
   */
  public void setCompareId(Long compareid, boolean runDiffX) {
    this.compareId = compareid;
    this.runCompareDiffX = runDiffX;
  }

  public void setXFormat(boolean xFormat) {
    this.xformat = xFormat;
  }

  public void setXData(boolean xData) {
    this.xdata = xData;
  }

  public void setDocumentInfo(boolean documentInfo) {
    this.documentinfo = documentInfo;
  }

  public void setXslDocumentInfo(boolean xsldocumentInfo) {
    this.xsldocumentinfo = xsldocumentInfo;
  }

  public void setFragmentInfo(boolean fragmentInfo) {
    this.fragmentinfo = fragmentInfo;
  }

  public void setReverseXRefs(boolean reversexr) {
    this.reversexrefs = reversexr;
  }

  public void setTransclude(UserDetails user_details) {
    this.userDetails = user_details;
  }

  public void setIsTranscluded(boolean istr) {
    this.istranscluded = istr;
  }

  public void setUnresolvedXRefs(boolean unresolvedxr) {
    this.unresolvedxrefs = unresolvedxr;
  }

  public void setFragment(String frag) {
    this.fragment = frag;
  }

  /**
   * The name is passed to the stylesheet as "username" and to the XLink edit predicate only
   * through the release/compare check.
   */
  public void includeDraftContent(String un) {
    this.username = un;
  }

  // -------------------------------------------------------------------------

  /**
   * Do the resolution.
   */
  public InputStream getContent() throws URIException {

    // Every checked failure below, from database, parsing, transform or I/O, leaves this method as
    // a URIException. The order matters: the group's owner directory must be known before the
    // document is loaded, because stylesheet lookup during loading reads it.
    try {
      // create the URIFetcher if none has been set
      if (this.uriFetch == null) {
        // If external, throw an error
        if (URIRule.isExternal(this.uri)) {
          throw new URIException("Content resolver doesn't support external document uriid="+this.uri.getId());
        } else {
          // get document from filesystem
          this.uriFetch = new InternalURIFetcher(URIRule.getURIString(this.uri), null);
          // Only a fetcher created here is told to fetch. A fetcher passed to the constructor must
          // already hold its document, since loading reads its content straight away.
          this.uriFetch.getDocument();
          // if no content then return error -  maybe not found
          if (this.uriFetch.getStatus() != URIFetcherStatus.SUCCESS) {
            throw new URIException("URIFetcher Status: " + this.uriFetch.getStatus() + " Message: " + this.uriFetch.getStatusMessage());
          }
        }
      }
      Group mgrp = DatabaseQuery.getGroupByName(this.db, this.groupName);
      if (mgrp == null) {
        throw new DatabaseException("Group name="+this.groupName+" does not exist");
      }
      this.styleOwner = mgrp.getOwnerDirectory();
      // This sets dataXslPath only when the behavior splits into exactly three parts, has a
      // format, and a matching stylesheet exists. Otherwise the branch below returns the
      // untransformed document.
      StringBuffer xml_doc = this.loadOriginalDocument();
      // if no format is specified at this point  just return the data with the XMl Declation added
      if (this.dataXslPath == null) {
        // Loading strips the original declaration, so one is put back. It carries no encoding,
        // which fits the UTF-8 bytes produced here.
        xml_doc.insert(0, "<?xml version=\"1.0\"?>" );
        return new ByteArrayInputStream( xml_doc.toString().getBytes(StandardCharsets.UTF_8) );
      }
      xml_doc = this.loadXLinks(xml_doc);
      // if xdata then return data without further processing
      if (this.xdata) {
        return new ByteArrayInputStream(xml_doc.toString().getBytes(StandardCharsets.UTF_8));
      }
      Writer out = this.resolveContent(xml_doc);
      // If no fragment is requested then simply return
      if (this.fragment == null) {
        return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
      }
      // Looks up "Common/DocumentEditXML.xsl" for the owner and format. If that file is absent,
      // the fragment is ignored and the full output is returned.
      String fragment_xsl_path = this.getXslFormatPath("EditXML", "");
      // if fragment file is not found then do not transform
      if (fragment_xsl_path != null) {
        Writer frag_out = this.getFragmentContent(out, fragment_xsl_path, this.fragment);
        return new ByteArrayInputStream(frag_out.toString().getBytes(StandardCharsets.UTF_8));
      }
      return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
    } catch (DatabaseException | SAXException | TransformerException | IOException ex) {
      throw new URIException(ex);
    }
  }

  /**
   * Get the fragment content.
   *
   * @param out
   * @param fragmentXslPath
   * @return
   * @throws TransformerException
   */
  private Writer getFragmentContent(Writer out, String fragmentXslPath, String frag) throws TransformerException {
    Templates frag_xsl_tmpl = tryCacheXSLT(fragmentXslPath);
    Transformer frag_transformer = frag_xsl_tmpl.newTransformer();
    frag_transformer.setErrorListener(ERROR_LISTENER);
    Writer frag_out = new StringWriter();
    frag_transformer.setParameter("fragment", frag);
    frag_transformer.setParameter("fragmentinfo", this.fragmentinfo?"true":"false");
    try {
      // The fragment stylesheet parses the text produced by the main transformation, not the
      // source document.
      Source source = new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(new StringReader(out.toString())));
      frag_transformer.transform(source, new StreamResult(frag_out));
      return frag_out;
    } catch (SAXException e) {
      throw new TransformerException("Failed to create XML Reader for XSLT transformation", e);
    }
  }

  private Writer resolveContent(StringBuffer xmlDocument) throws TransformerException {

    String filename = RuleUtils.getFilename(this.uri.getPath());
    Templates xsl_tmpl = tryCacheXSLT(this.dataXslPath);
    Transformer transformer = xsl_tmpl.newTransformer();
    transformer.setErrorListener(ERROR_LISTENER);
    // Processing-instruction parameters are set first, so any fixed parameter set below under the
    // same name replaces them. For example, an "xsl-documentInfo" attribute is always overridden.
    addXslParameters(transformer);

    transformer.setParameter("anchorprefix", TemplateConstants.get("anchorPrefix"));
    if (TemplateConstants.get("customFolder") != null) {
      transformer.setParameter("customfolder", TemplateConstants.get("customFolder"));
    }
    if (this.styleOwner != null) {
      transformer.setParameter("styleowner", this.styleOwner);
    }
    if (this.styleFormat != null) {
      transformer.setParameter("styleformat", this.styleFormat);
    }
    if (this.styleConfig != null) {
      transformer.setParameter("styleconfig", this.styleConfig);
    }
    transformer.setParameter("filename", filename);
    Date date = new Date();
    // Milliseconds since the epoch, taken per transformation.
    transformer.setParameter("timestamp", String.valueOf(date.getTime()));
    if (this.releaseId != null) {
      transformer.setParameter("release-id", String.valueOf(this.releaseId));
    }
    if (this.compareId != null) {
      transformer.setParameter("compare-id", String.valueOf(this.compareId));
    }
    if (this.unresolvedxrefs) {
      transformer.setParameter("ps-unresolved-xrefs", "true");
    }
    if (this.username != null) {
      transformer.setParameter("username", this.username);
    }
    if (this.fragment != null) {
      transformer.setParameter("frag", this.fragment);
    }
    transformer.setParameter("ps-documentinfo", Boolean.toString(this.documentinfo));
    transformer.setParameter("ps-fragmentinfo", Boolean.toString(this.fragmentinfo));
    transformer.setParameter("ps-reversexrefs", Boolean.toString(this.reversexrefs));
    transformer.setParameter("ps-istranscluded", Boolean.toString(this.istranscluded));
    // This is the same condition that chose the "XLink" over the "XMLXLink" stylesheet during
    // loading. Both places must change together.
    transformer.setParameter("xsl-documentInfo", Boolean.toString(this.xsldocumentinfo || (this.xformat && !this.documentinfo && !this.fragmentinfo)));
    Writer out = new StringWriter();
    try {
      XMLReader reader = XMLReaderFactory.createXMLReader();
      // Namespace-aware parsing without xmlns attributes reported as ordinary attributes.
      reader.setFeature("http://xml.org/sax/features/namespaces", true);
      reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
      transformer.transform(new SAXSource(reader, new InputSource(new StringReader(xmlDocument.toString()))), new StreamResult(out));

      // If transclusions are allowed then resolve them within the written document
      if (this.userDetails != null) {
        // Get the handler for this content type
        TransclusionResolver resolver = TransclusionManager.getInstance().getHandler(this.uriFetch.getContentType());
        String outs = out.toString();
        // A failed transclusion pass is only logged. The transformed output without transclusions
        // is kept.
        if (resolver != null && resolver.hasTransclusions(outs)) {
          try {
            StringWriter tout = new StringWriter();
            resolver.resolveTransclusions(new StringReader(outs), tout, this.db, this.userDetails);
            out = tout;
          } catch (IOException ex) {
            LOGGER.error("Failed to load transclusions for {}", filename, ex);
          }
        }
      }
    } catch (SAXException ex) {
      throw new TransformerException("Failed to create XML Reader for XSLT transformation", ex);
    }

    // The diff runs only when it was requested and a compare id is set. If parsing the output
    // fails, the output without highlighting is returned.
    if (this.runCompareDiffX && compareId != null) {
      StringWriter newout = new StringWriter();
      try {
        XmlUtils.parse(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)), new XMLComparatorParser(newout));
        return newout;
      } catch (FoundationException ex) {
        LOGGER.error("Failed to load comparison for {}", filename, ex);
        return out;
      }
    }

    return out;
  }

  private StringBuffer loadXLinks(StringBuffer xmlDocument) throws IOException {

    // create template nodes for user info and document info
    XTemplateNode doc_node = new XTemplateNode();
    XTemplateNode custom_node = new XTemplateNode();
    try {
      // set the xml document as an object
      doc_node.setObject(xmlDocument.toString());
      // we need to turn Make Safe off as we will be storing an XML document
      // and do not want its text escaped
      doc_node.setMakeSafe(false);
      XTemplate tmpl = new XTemplate(null, null);    // this is just to create XTemplate node construct
      tmpl.addObject("currentDate", new java.util.Date());
      // Add a list of xlinks and identify user's own xlinks
      // Retrieve the group collection
      Collection<String> grps = new ArrayList<String>();
      grps.add(this.groupName);

      Collection<XLink> releaseReplies = new ArrayList<XLink>();

      // Collects, for every XLink on the document's release root, the replies visible to this
      // resolver's group.
      try {
        // Add all xlinks from release
        Collection<XLink> releases = DatabaseQuery.getXLinksByURIRootReleaseAllGroups(db, uri);
        Iterator<XLink> releasesi = releases.iterator();
        while (releasesi.hasNext()) {
          XLink xl = releasesi.next();
          // Get any replies that are current to that version
          Collection<XLink> replies = DatabaseQuery.getRepliesByGroups(db, xl, grps);
          if (replies != null && !replies.isEmpty()) {
            releaseReplies.addAll(replies);
          }
        }
      } catch(QueryFailedException ex) {
        // Wrapped so the failure surfaces through getContent as a URIException.
        throw new IOException(ex);
      }

      //
      // Set the UniverseXLinks with URI being the parent record of what is returned
      String xlinkPaths = "Host | XLink | " +
        "Locators[$1]/XLinksForLocator[$2]/XLink/Member |" +
        "Locators[$1]/XLinksForLocator[$2]/XLink/AssignedTo |" +
        "Locators[$1]/XLinksForLocator[$2]/XLink/StatusChangedBy |" +
        "Locators[$1]/XLinksForLocator[$2]/XLink/ModifiedBy |" +
        "Locators[$1]/XLinksForLocator[$2]/XLink/Contents |" +
        "Locators[$1]/XLinksForLocator[$2]/XLink/LocatorsForXLink[$4]/Locator/URI/Host | " +
        "Locators[$1]/XLinksForLocator[$2]/XLink/Replies[$3]/Member |" +
        "Locators[$1]/XLinksForLocator[$2]/XLink/Replies[$3]/Contents |" +
        "Locators[$1]/XLinksForLocator[$2]/XLink/Replies[$3]/LocatorsForXLink[$4]/Locator/URI/Host";
      //
      // Add resolvers to XLinks that are present in the document including:-
      // Members and AssignedTo Roles, ModifiedBy, XLinkGroup
      // Note that groups other than the user's are excluded
      tmpl.addObject("documentXLinks", this.uri, xlinkPaths,
        new Object[] {
          Predicates.predicateLocatorFragmentFragmentStart(this.db, this.fragment, null, null),
          Predicates.predicateXLinkForLocatorEdits(this.db, this.groupName, this.releaseId != null || this.compareId != null),
          Predicates.predicateXLinkByGroups(this.db, grps, false),
          Predicates.predicateXLinkForLocatorRoleContains(this.db, "link")
        }, true);

      tmpl.addObject("releasereplies", releaseReplies.iterator(), "Member|AssignedTo|Contents");

      // add doc node to template
      tmpl.addObject("document", doc_node);
      // remove and replace xlink placeholders - fully resolve xml to doc (no xsl yet)
      return tmpl.resolveToDoc();
    } finally {
      // clear the DB objects
      doc_node.setObject(null);
      custom_node.setObject(null);
    }
  }

  private StringBuffer loadOriginalDocument()
      throws IOException, TransformerException, SAXException {
    int b_size = XML_BUFFER_SIZE;
    // -1 means the length is unknown, and then the 2048-char default is kept. Lengths that do not
    // fit an int also fall back to the default.
    if (this.uriFetch.getContentLength() != -1 && this.uriFetch.getContentLength() < Integer.MAX_VALUE) {
      b_size = (int)this.uriFetch.getContentLength();
    }
    StringBuffer xml_doc = new StringBuffer( b_size );
    String encoding = this.uriFetch.getCharacterEncoding();
    if(encoding==null) encoding = UTF8;
    InputStream content = this.uriFetch.getContent();
    InputStreamReader xml_r;
    try {
      xml_r = new InputStreamReader( content, encoding );
    } catch ( IOException ex ) {
      try {
        content.close();
      } finally {
        this.uriFetch.close();
      }
      throw ex;
    }
    BufferedReader xml_br = new BufferedReader( xml_r );
    String line = null;
    String behavior = null;
    try {
      line = xml_br.readLine();
      while ( line != null ) {
        // Every line ends up terminated by "\n", so "\r\n" is normalised and a final newline is
        // added even if the source had none.
        xml_doc.append( line + "\n" );
        line = xml_br.readLine();
      }
    } finally {
      // Closing happens even when reading fails, and the fetcher is released last.
      xml_br.close();
      xml_r.close();
      this.uriFetch.close();
    }
    XMLUtils.removeXMLDeclaration( xml_doc );
    // remove any doctype delcarations so that they won't be resolved during parsing
    XMLUtils.removeDoctypes( xml_doc );
    // PSML documents take their behavior from the URI. Others read it from the stylesheet
    // processing instruction. The URI's behavior is overwritten whenever the two differ, and that
    // includes being set to null when the document has no instruction.
    if ( URIRule.isPSML( this.uri ) ) {
      behavior = this.uri.getBehavior();
    } else {
      behavior = this.getBehavior( xml_doc.toString() );
      String uri_behavior = this.uri.getBehavior();
      if ( behavior == null && uri_behavior != null ||
          behavior != null && ! behavior.equals( uri_behavior ) ) {
        this.uri.setBehavior(behavior);
      }
    }

    if ( behavior != null ) {
      // behavior: style format, style config
      String[] beh = RuleUtils.delimitedEmptyToArray( behavior, "-", null );
      if ( beh.length != 3 ) {
        LOGGER.warn( "Behavior invalid: " + behavior );
      } else {
        this.styleFormat = beh[0];
        this.styleConfig = beh[1];
        if ( this.styleFormat != null ) {
          // Resolves to "Common/DocumentXLink.xsl" or "Common/DocumentXMLXLink.xsl", falling back
          // to "Common/DocumentFragment.xsl".
          this.dataXslPath = this.getXslFormatPath( null, this.xformat && !this.documentinfo && !this.fragmentinfo ? "XLink" : "XMLXLink" );
          if ( this.dataXslPath == null ) {
            this.dataXslPath = this.getXslFormatPath( null, "Fragment" );
          }
        }
      }
    }
    return xml_doc;
  }

  private String getXslFormatPath(String prefix, String suffix) {
    String xsl_path = null;
    try {
      SiteXTemplateLoader loader = new SiteXTemplateLoader(null, this.styleOwner, this.styleFormat);
      // A null prefix or suffix counts as empty: (null, "Fragment") gives
      // "Common/DocumentFragment.xsl". Returns null when the template loader cannot be created.
      xsl_path = loader.tryTemplatePath( "Common/Document" + (prefix==null?"":prefix) + (suffix==null?"":suffix) + ".xsl" );
    } catch ( XTemplateException ex ) {
      LOGGER.warn("Unable to load the XTemplate for " + this.styleOwner+" "+this.styleFormat);
    }
    return xsl_path;
  }

  private void addXslParameters(Transformer transformer) {
    for (Map.Entry<String, String> p : this.xslParams.entrySet()) {
      transformer.setParameter(p.getKey(), p.getValue());
    }
  }

  /**
   * Try to cache the XSLT if it has not been loaded yet.
   *
   * @param url The path to the XSLT stylesheet. This cannot be <code>null</code>.
   *
   * @return The compiled templates.
   */
  public static synchronized Templates tryCacheXSLT(String url) throws TransformerException {

    if (url == null) throw new TransformerException("Cannot find null Stylesheet not found");

    // Stylesheets are compiled once per path and shared across instances and threads. Each caller
    // creates its own Transformer from them. Edits to a stylesheet file are not seen until
    // clearCacheXSLT is called.
    final Templates templates = cache.get(url);
    if (templates == null) {
      final TransformerFactory factory = TransformerFactory.newInstance();
      final Templates xsl = factory.newTemplates(new StreamSource(new File(url)));
      cache.put(url, xsl);
      return xsl;
    }

    return templates;
  }

  /**
   * Flush the cache to ensure we get new load the latest stylesheets.
   */
  public static synchronized void clearCacheXSLT() {
    // The map is replaced rather than emptied. Lookups take the same lock, so none sees it
    // half-cleared.
    cache = new Hashtable<String, Templates>();
  }

  // Stylesheet/Behavior related methods
  // ----------------------------------------------------------------------------------------

  /**
   * Return the Behavior String that has been found or did exist (retrieved
   * from the URI table).
   *
   * @param content The content.
   *
   * @return The associated behavior.
   */
  public String getBehavior(String content) {
    if (content == null) {
      return null;
    }
    // load stylesheet processing instruction
    Map<String, String> atts = URIRule.loadStylesheetProcessingInstruction(content.getBytes(StandardCharsets.UTF_8));
    String behavior = null;
    if (!atts.isEmpty()) {
      // Example: format="book", config="default", no css gives "book-default-". A missing format
      // attribute yields the text "null" as the first part.
      behavior = atts.get("format") + "-" + (atts.containsKey("config") ? atts.get("config") : "") + "-" + (atts.containsKey("css") ? atts.get("css") : "");
      // doc-edit
      if ("false".equals(atts.get("edit"))) {
        // Only the exact value "false" disables editing. Any other value leaves the parameter
        // unset.
        this.xslParams.put("doc-edit", "false");
      }
      // These parameters accumulate in this instance and are never removed, so repeated calls keep
      // earlier values.
      for (Map.Entry<String, String> entry : atts.entrySet()) {
        final String name = entry.getKey();
        if (name.startsWith("xsl-")) {
          this.xslParams.put(name, entry.getValue());
        }
      }
    }
    return behavior;
  }

// --[Static Classes]----------------------------------------------------------

  /**
   * A simple implementation of the ErrorListener which simply reports errors
   * to the log and goes on.
   */
  private static class TransformerListener implements ErrorListener {

    @Override
    public void error(TransformerException te) throws TransformerException {
      // Errors, including fatal ones, are logged but not rethrown, so the listener itself never
      // aborts the transformation.
      LOGGER.error("ERROR: {}", te.getMessageAndLocation());
    }

    @Override
    public void fatalError(TransformerException te) throws TransformerException {
      LOGGER.error("FATAL: {}", te.getMessageAndLocation());
    }

    @Override
    public void warning(TransformerException te) throws TransformerException {
      LOGGER.error("WARNING: {}", te.getMessageAndLocation());
    }

  }
}
