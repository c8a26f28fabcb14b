package com.mirirel.document;

import com.mirirel.FoundationException;
import com.mirirel.GlobalSettings;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.commons.util.Strings;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForURI;
import com.mirirel.db.Locator;
import com.mirirel.db.LocatorForXLink;
import com.mirirel.db.Member;
import com.mirirel.db.Predicates;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.label.LabelUtils;
import com.mirirel.rule.MemberRule;
import com.mirirel.rule.URIRule;
import com.mirirel.utils.RuleUtils;
import com.mirirel.utils.XmlUtils;
import com.mirirel.xml.URIXMLPrinter;
import com.mirirel.xref.XRef;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class to handle building the PSML content from the database.
 */
public final class PSMLContentBuilder {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentBuilder.class);

  /**
   * Labels element.
   */
  private static final String LABELS_ELEMENT = "labels";

  /**
   * Schema attribute.
   */
  private static final String SCHEMA_VERSION_ATTRIBUTE = "schemaversion";

  /**
   * Schema value.
   */
  private static final String SCHEMA_VERSION_VALUE = "0.10";

  /**
   * Type attribute.
   */
  private static final String TYPE_ATTRIBUTE = "type";

  /**
   * ID attribute.
   */
  private static final String ID_ATTRIBUTE = "id";

  /**
   * This is set on document element to pass document level in.
   */
  private static final String LEVEL_ATTRIBUTE = "level";

  /**
   * Version element.
   */
  private static final String VERSION_ELEMENT = "version";

  /**
   * This is the uri that the generation relates to.
   */
  private final URI uri;

  /**
   * This is the group we are going to be using.
   */
  private final Group group;

  /**
   * This is the Database we are using.
   */
  private final Database database;

  /**
   * Only show drafts by that member, retrieve the draft for main fragment.
   */
  private Long draftMemberId = null;

  /**
   * Specific version to load if not null.
   */
  private XLink version = null;

  /**
   * True if we just want the original version.
   */
  private boolean originalVersion = false;

  /**
   * Reverse xrefs for this doc.
   */
  private ReverseXRefs loadedReverseXRefs = null;

  /**
   * Outgoing xrefs.
   */
  private Map<String, Collection<Long>> loadedOutgoingXRefs = null;

  /**
   * Last edits already loaded from the DB, keyed by fragment and draft flag.
   */
  private Map<String, LoadedXLink> fragmentsInTheDB = new HashMap<>();

  /**
   * Configures a new generator ready to generate a single PSML for the specified document in the
   * specified context.
   *
   * @param u  The uri of the document being generated for.
   * @param grp The group the document belongs to.
   * @param db The database to use to generate the document.
   */
  public PSMLContentBuilder(URI u, Group grp, Database db) {
    this.uri = u;
    this.group = grp;
    this.database = db;
  }

  /**
   * Set the version to generate content for.
   *
   * @param release The version to use.
   */
  public void setVersion(XLink release) {
    this.version = release;
  }

  /**
   * Set flag indicating that the original version of the PSML is wanted.
   */
  public void setOriginalVersion() {
    this.originalVersion = true;
  }

  /**
   * Set only show drafts by that member.
   *
   * @param id The id of the member to use.
   */
  public void setDraftMemberId(Long id) {
    this.draftMemberId = id;
  }

  /**
   * Get reverse xrefs for a fragment, using cache if possible.
   * @param fragment  The fragment to use.
   *
   * @return The reverse xrefs (xlink ids) for this fragment.
   *
   * @throws QueryFailedException if it failed.
   */
  private Collection<Long> getReverseXRefs(String fragment) throws QueryFailedException {
    if (this.loadedReverseXRefs == null) {
      // The cutoff date is the version's date, or the creation date when the original is wanted,
      // or null for the current state. The same date is passed as both the creation-before and the
      // status-changed-after bound.
      Date d = this.version != null ? this.version.getDate() : this.originalVersion ? this.uri.getDateCreated() : null;
      // One more than the configured maximum is requested, so with the default 1000 up to 1001
      // rows come back. The whole-document result is loaded once and then reused for every
      // fragment.
      this.loadedReverseXRefs = DatabaseQuery.getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter(this.database, this.uri, this.group, d, d, 1, GlobalSettings.get("maxReverseXRefs", ReverseXRefs.MAX_REVERSE_XREFS) +1);
    }
    return this.loadedReverseXRefs.getReverseXRefs(fragment);
  }

  /**
   * Get outgoing xrefs for a fragment, using cache if possible.
   * @param fragment  The fragment to use.
   *
   * @return The outgoing xrefs (xlink ids) for this fragment.
   *
   * @throws QueryFailedException if it failed.
   */
  private Collection<Long> getOutgoingXRefs(String fragment) throws QueryFailedException {
    if (this.loadedOutgoingXRefs == null) {
      Date d = this.version != null ? this.version.getDate() : this.originalVersion ? this.uri.getDateCreated() : null;
      this.loadedOutgoingXRefs = DatabaseQuery.getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter(this.database, this.uri, this.group, d, d);
    }
    return this.loadedOutgoingXRefs.get(fragment);
  }

  /**
   * Output the document element details.
   *
   * @param attributes The attributes for the documents element.
   * @param output     Where to place the resulting psml.
   *
   * @throws IOException if failed.
   */
  public void document(Attributes attributes, XMLWriter output) throws IOException {
    output.openElement("document");
    output.attribute(ID_ATTRIBUTE, String.valueOf(this.uri.getId()));
    output.attribute(SCHEMA_VERSION_ATTRIBUTE, SCHEMA_VERSION_VALUE);

    // Add document type
    String type = URIRule.getStyleConfig(this.uri);
    if (type != null)
      output.attribute(TYPE_ATTRIBUTE, type);

    // Add date
    Date date = this.uri.getLastModified() != null ? this.uri.getLastModified(): this.uri.getDateCreated();
    // Date precedence is: original creation date, then the requested version's date, then last
    // modified, then creation date.
    if (this.originalVersion) {
      date = this.uri.getDateCreated();
    } else if (this.version != null) {
      date = this.version.getDate();
    }
    if (date != null)
      output.attribute("date", ISO8601.format(date.getTime(), ISO8601.DATETIME));

    // Add status
    try {
      List<XLink> workflows = URIRule.getWorkflowsForURI(this.database, this.uri, this.group.getName());
      // This walks the workflows from the end of the list backwards and writes at most one status.
      // With no version the last entry wins. With a version it is the last entry whose id is below
      // the version's id.
      ListIterator<XLink> workflowi = workflows.listIterator(workflows.size());
      while (workflowi.hasPrevious()) {
        XLink workflow = workflowi.previous();
        if (this.version == null || workflow.getId() < this.version.getId()) {
          output.attribute("status", workflow.getStatus());
          break;
        }
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load status", ex);
    }

    // Add version
    if (this.version != null)
      output.attribute(VERSION_ELEMENT, this.version.getContentTitle());
    else if (this.originalVersion)
      output.attribute(VERSION_ELEMENT, "original");
    else
      output.attribute(VERSION_ELEMENT, "current");

    // Add properties to attributes
    if (attributes != null) {
      // Attributes that this method has already written are skipped, so none is emitted twice. Any
      // other attribute from the source document is copied through by its local name.
      for (int i = 0; i < attributes.getLength(); i++) {
        String name = attributes.getLocalName(i);
        // Exclude document attributes
        if (!ID_ATTRIBUTE.equals(name) && !SCHEMA_VERSION_ATTRIBUTE.equals(name) && !VERSION_ELEMENT.equals(name) &&
                !TYPE_ATTRIBUTE.equals(name) && !LEVEL_ATTRIBUTE.equals(name) && !"status".equals(name) &&
                !"date".equals(name)) {
          output.attribute(name, attributes.getValue(i));
        }
      }
      // A non-null attribute set marks portable output, and null marks metadata-only output.
      output.attribute(LEVEL_ATTRIBUTE, "portable");
    } else {
      output.attribute(LEVEL_ATTRIBUTE, "metadata");
    }
  }

  /**
   * Output the fragment with the specified fragment in psml. This will output either the last edit
   * in the database if it exists, else the content from the loader (or the draft if requested).
   * It can also resolve xrefs against the database.
   */
  public void fragment(String fragment, FragmentDetailsLoader loader, boolean resolveXRefs, boolean includeDraft, XMLWriter output)
          throws IOException {
    // The non-draft last edit from the database takes priority over the loader. A draft is only
    // tried when the database has no edit, the loader has no content and includeDraft is set.
    XLink lastedit = loadLastEditFragmentFromDB(fragment, false);
    if (lastedit == null) {
      // The content is not in the DB
      String content = loader.getFragmentContent(fragment);
      // The default fragment never takes labels from the loader.
      String labels = "default".equalsIgnoreCase(fragment) ? null : loader.getLabels(fragment);
      if (content != null && resolveXRefs) {
        resolveXRefs(fragment, content, labels, output);
      } else if (content != null) {
        output.writeXML(content);
      } else if (includeDraft)
        draft(fragment, resolveXRefs, output);
      return;
    } else if ("Documentation-Hidden".equals(lastedit.getContentRole())) {
      return; // don't process fragment is hidden
    }

    Iterator<Content> contents = lastedit.getContents();
    // Only the first content item of the last edit is used; any others are ignored.
    if (contents.hasNext()) {
      Content c = contents.next();
      String mediatype = c.getType();
      // Labels are joined with commas and only written when non-empty.
      String labels = Strings.join(LabelUtils.getLabels(lastedit), ',');
      if ("application/vnd.obvavik.psml+xml".equals(mediatype)) {
        // Look for xrefs
        if (resolveXRefs)
          resolveXRefs(fragment, c.getData(), labels, output);
        else
          output.writeXML(c.getData());
      } else {
        // Non PSML so turn into media-fragment element
        output.openElement("media-fragment");
        output.attribute("id", fragment);
        String type = PSMLContentUtils.getFragmentType(lastedit);
        if (type != null)
          output.attribute(TYPE_ATTRIBUTE, type);
        if (labels != null && !labels.isEmpty())
          output.attribute(LABELS_ELEMENT, labels);
        if (mediatype != null) {
          output.attribute("mediatype", mediatype);
          // XML media types are written as markup, and every other type, or a missing type, as
          // escaped text.
          if (RuleUtils.isXMLMediaType(mediatype)) {
            output.writeXML(c.getData());
          } else {
            output.writeText(c.getData());
          }
        } else {
          output.writeText(c.getData());
        }
        output.closeElement();
      }
    }
  }

  /**
   * Output the draft for the specified fragment.
   */
  private boolean draft(String fragment, boolean resolveXRefs, XMLWriter output) throws IOException {
    XLink lastdraft = loadLastEditFragmentFromDB(fragment, true);
    // Only a last edit whose status is Documentation-Draft is written here. The method returns
    // true whenever that draft has a content item, even if the pattern below does not match.
    if (lastdraft != null && "Documentation-Draft".equals(lastdraft.getStatus())) {
      Iterator<Content> contents = lastdraft.getContents();
      if (contents.hasNext()) {
        Content c = contents.next();
        String mediatype = c.getType();
        String labels = Strings.join(LabelUtils.getLabels(lastdraft), ',');
        // For a non-PSML draft only an empty media-fragment element with id, type and mediatype is
        // written, without the data.
        if (mediatype != null && "application/vnd.obvavik.psml+xml".equals(mediatype)) {
          Matcher m = PSMLContentUtils.FRAGMENT_PATTERN.matcher(c.getData());
          if (m.find()) {
            // When group 3 ends with "/", no end tag is added. Otherwise one is built from group
            // 2, so a group 2 of "fragment" appends "</fragment>".
            String endTag = m.group(3).endsWith("/") ? "" : "</"+m.group(2)+'>';
            if (resolveXRefs)
              resolveXRefs(fragment, m.group(1) + endTag, labels, output);
            else
              output.writeXML(m.group(1) + endTag);
          }
        } else {
          // Non PSML so turn into media-fragment element
          output.openElement("media-fragment");
          output.attribute("id", fragment);
          String type = PSMLContentUtils.getFragmentType(lastdraft);
          if (type != null)
            output.attribute(TYPE_ATTRIBUTE, type);
          if (mediatype != null)
            output.attribute("mediatype", mediatype);
          output.closeElement();
        }
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Resolve xrefs on a fragment.
   */
  public void resolveXRefs(String fragment, String xmlContent, String labels, XMLWriter output) throws IOException {
    // Null or empty content writes nothing.
    if (xmlContent == null || xmlContent.isEmpty())
      return;

    try {
      List<XRef> xrefs = new ArrayList<>();
      Collection<Long> xlids = getOutgoingXRefs(fragment);
      if (xlids != null) {
        for (Long xlid : xlids) {
          // An xlink id that cannot be turned into an XRef is logged and skipped, and the
          // remaining ids are still processed.
          try {
            xrefs.add(new XRef(DatabaseQuery.getXLinkById(this.database, xlid)));
          } catch (IllegalArgumentException ex) {
            LOGGER.error("Found invalid XRef XLink {}: {}", xlid, ex.getMessage());
          }
        }
      }
      // The ids loaded from the database become XRef objects. The handler matches xrefs found in
      // the content against these objects.
      XRefCreator xrefCreator = new XRefCreator(this.database, this.uri, fragment, this.group, xrefs, labels, output);
      List<String> errors = new ArrayList<>();
      try {
        // The content is parsed as UTF-8 bytes. The handler writes to the output as events arrive,
        // so part of the fragment may already be written when an error is thrown.
        XmlUtils.parse(new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8)), xrefCreator, errors, null);
      } catch (FoundationException ex) {
        LOGGER.error("Failed to parse PSML from DB for fragment {}", fragment, ex);
        throw new IOException("Failed to parse PSML from DB", ex);
      }
      // Only the first collected parse error is reported.
      if (!errors.isEmpty())
        throw new IOException("Failed to parse PSML from DB: "+errors.get(0));
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load content from DB for fragment {}", fragment, ex);
      throw new IOException("Failed to load content from DB", ex);
    }
  }

  /**
   * Output the document info element.
   *
   * @param output The output to write the result to.
   */
  public void documentInfo(XMLWriter output, FragmentDetailsLoader fragmentDetailsLoader) throws IOException {
    output.openElement("documentinfo");

    uri(output);

    // Add all releases or just the ones asked for
    if (this.version != null) {
      // Just the version asked for.
      output.openElement("versions");
      version(this.version, output);
      output.closeElement();
    } else if (!this.originalVersion) {
      try {
        Collection<XLink> versions = URIRule.getReleasesForURI(this.database, this.uri, this.group.getName());
        if (versions != null && !versions.isEmpty()) {
          output.openElement("versions");
          for (XLink vers : versions) {
            version(vers, output);
          }
          output.closeElement();
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load versions", ex);
      }
    }

    // Add reverse xrefs on the whole document.
    try {
      // Reverse xrefs on the default fragment stand for the whole document.
      Collection<Long> reverseXRefs = getReverseXRefs("default");
      if (reverseXRefs != null && !reverseXRefs.isEmpty()) {
        output.openElement("reversexrefs");
        // This flags that the reverse xref query hit its configured limit.
        if (this.loadedReverseXRefs != null && this.loadedReverseXRefs.isLimitReached())
          output.attribute("limitreached", "true");
        for (Long reverse : reverseXRefs) {
          // Each reverse xref is loaded by id in its own query.
          reverseXRef(DatabaseQuery.getXLinkById(this.database, reverse), output);
        }
        output.closeElement();
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load main reverse XRefs", ex);
    }

    output.closeElement();
  }

  /**
   * Output the URI in the documentinfo element.
   *
   * @param output  Where to output the results.
   *
   * @throws IOException if failed.
   */
  public void uri(XMLWriter output) throws IOException {
    // External URIs are printed by a separate printer and return early. If the group link cannot
    // be loaded it is passed on as null.
    if (URIRule.isExternal(this.uri)) {
      GroupForURI gfu = null;
      try {
        gfu = DatabaseQuery.getGroupForURI(this.database, this.group.getId(), this.uri.getId());
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load GroupForURI object for Group {} and URI {}", this.group.getId(), this.uri.getId(), ex);
      }
      URIXMLPrinter.toXMLExternal(this.uri, gfu, output);
      return;
    }
    output.openElement("uri", true);
    output.attribute("id", this.uri.getId().toString());
    output.attribute("scheme", this.uri.getScheme());
    output.attribute("host", this.uri.getHost().getName());
    output.attribute("port", this.uri.getPort().toString());
    output.attribute("path", this.uri.getPath());
    output.attribute("decodedpath", this.uri.getDecodedPath());
    output.attribute("external", "false");
    if (this.uri.getBehavior() != null && this.uri.getBehavior().startsWith("standard-"))
      output.attribute("mediatype", "application/vnd.obvavik.psml+xml");
    else
      output.attribute("mediatype", this.uri.getType());
    // Add document type
    String doctype = URIRule.getStyleConfig(this.uri);
    if (this.uri.getSize() != null)
      output.attribute("size", String.valueOf(this.uri.getSize()));
    if (doctype != null)
      output.attribute("documenttype", doctype);
    if (this.uri.getDateCreated() != null)
      output.attribute("created", ISO8601.format(this.uri.getDateCreated().getTime(), ISO8601.DATETIME));
    // For a version or the original, titles, docid, description and labels come from that point's
    // xlink rather than the current URI fields.
    if (this.version != null || this.originalVersion) {
      if (this.version != null && this.version.getDate() != null)
        output.attribute("modified", ISO8601.format(this.version.getDate().getTime(), ISO8601.DATETIME));
      // The original version is looked up with id 0.
      Long id = this.version != null ? this.version.getId().longValue() : 0L;
      XLink xl = URIRule.getURIXLink(this.uri, id, this.database);
      String userTitle = xl == null ? null : xl.getContentTitle();
      if (userTitle != null && !userTitle.isEmpty())
        output.attribute("title", xl.getContentTitle());
      Map<String, List<String>> props = RuleUtils.propertiesToMap(xl == null ? null : xl.getProperties());
      if (props.containsKey("docid"))
        output.attribute("docid", props.get("docid").get(0));
      // Add display title
      if (userTitle != null && !userTitle.isEmpty()) {
        output.element("displaytitle", userTitle);
      } else {
        String apath = this.uri.getDecodedPath();
        // Without a user title the display title is the last path segment, so "/a/b/doc.psml"
        // gives "doc.psml".
        if (apath.indexOf('/') == -1)
          output.element("displaytitle", apath);
        else
          output.element("displaytitle", apath.substring(apath.lastIndexOf('/')+1));
      }
      if (props.containsKey("description"))
        output.element("description", props.get("description").get(0));
      List<String> labels = props.get("label");
      if (labels != null) {
        StringBuilder labs = new StringBuilder();
        // Labels are joined with commas and no trailing comma, so ["a", "b"] gives "a,b".
        for (int i = 0; i < labels.size(); i++) {
          labs.append(labels.get(i)).append(i < labels.size()-1 ? "," : "");
        }
        output.element(LABELS_ELEMENT, labs.toString());
      }
    } else {
      if (this.uri.getLastModified() != null)
        output.attribute("modified", ISO8601.format(this.uri.getLastModified().getTime(), ISO8601.DATETIME));
      if (this.uri.getDocID() != null)
        output.attribute("docid", this.uri.getDocID());
      if (this.uri.getUserTitle() != null)
        output.attribute("title", this.uri.getUserTitle());
      // Add display title
      output.element("displaytitle", this.uri.getDisplayTitle());
      if (this.uri.getDescription() != null)
        output.element("description", this.uri.getDescription());

      // Add labels
      String labels = this.uri.getLabels();
      if (labels != null)
        output.element(LABELS_ELEMENT, labels);
    }
    output.closeElement();
  }

  /**
   * Output the fragment info elements.
   * This is mainly the locators
   *
   * @param output The output to write the result to.
   */
  public void fragmentInfo(XMLWriter output, FragmentDetailsLoader fragmentDetailsLoader, boolean useDB) throws IOException {
    output.openElement("fragmentinfo");
    Collection<String> alreadyDone = new ArrayList<>();
    // Database locators are written first. Each fragment is recorded even when it has no content,
    // so the loader pass below never writes it again.
    if (useDB) {
      Collection<Locator> locs = this.uri.getLocatorsCol();
      for (Locator loc : locs) {
        alreadyDone.add(loc.getFragment());
        if (fragmentHasContent(loc.getFragment(), fragmentDetailsLoader))
          locator(loc, loc.getFragment(), fragmentDetailsLoader, output);
      }
    }
    // Now do all locators which are not in the DB
    for (String fragment : fragmentDetailsLoader.getFragments()) {
      // Loader fragments already handled from the database are skipped.
      if (alreadyDone.contains(fragment))
        continue;
      String locatorContent = fragmentDetailsLoader.getLocatorContent(fragment);
      if (locatorContent != null) {
        output.openElement("locator", true);
        output.attribute("fragment", fragment);
        output.writeXML(locatorContent);
        output.closeElement();
      }
    }
    output.closeElement();
  }

  /**
   * Return true if we can actually produce the fragment's content
   *
   * @param fragment  The fragment to check.
   *
   * @return  true if can produce the content, false otherwise
   */
  private boolean fragmentHasContent(String fragment, FragmentDetailsLoader loader) throws IOException {
    // The default fragment is never listed here because metadata() handles it.
    if ("default".equals(fragment))
      return false;
    // The draft-inclusive lookup is used, so a fragment that has only a draft still counts as
    // having content.
    XLink lastedit = loadLastEditFragmentFromDB(fragment, true);
    if (lastedit != null)
      return true;
    if (loader.getFragmentContent(fragment) != null)
      return true;
    return false;
  }

  /**
   * Output the metadata element for the default fragment, including its content and notes.
   */
  public void metadata(XMLWriter output, FragmentDetailsLoader loader) throws IOException {
    String fragment = "default";
    Locator loc = null;
    // If several locators match the default fragment, the last one wins.
    Iterator<Locator> i = this.uri.getLocators(Predicates.predicateLocatorFragment(this.database, fragment));
    while (i.hasNext()) {
      Locator aloc = i.next();
      if (aloc.getFragment().equals(fragment)) {
        loc = aloc;
      }
    }
    output.openElement("metadata", true);
    XLink lastedit = null;
    // Notes are only loaded when the database has a last edit. Otherwise the loader's locator
    // content is used instead.
    if (loc != null) {
      lastedit = loadLastEditFragmentFromDB(loc.getFragment(), false);
    }
    if (lastedit != null) {
      output.attribute("editid", String.valueOf(lastedit.getId()));
      // Add date of last edit.
      output.attribute("modified", ISO8601.format(lastedit.getDate().getTime(), ISO8601.DATETIME));
    }
    // The default fragment is written inside metadata with xrefs resolved and drafts excluded.
    fragment(fragment, loader, true, false, output);
    if (lastedit != null) {
      Date d = this.version != null ? this.version.getDate() : this.originalVersion ? this.uri.getDateCreated() : null;
      Collection<XLink> notes = null;
      try {
        notes = DatabaseQuery.getRepliesByGroupContentRoleDates(this.database, lastedit, this.group.getId(), new String[]{"Documentation-Note"}, null, d, null);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load replies to last edit as notes", ex);
      }
      if (notes != null && !notes.isEmpty()) {
        // Export replies
        output.openElement("notes");
        for (XLink note : notes) {
          note(note, output);
        }
        output.closeElement();
      }
    } else if (loader != null) {
      // Add the locator content from the loader
      String locatorContent = loader.getLocatorContent(fragment);
      if (locatorContent != null)
        output.writeXML(locatorContent);
    }
    output.closeElement();
  }

  /**
   * Output the locator in XML to the passed XMLWriter.
   *
   * @param loc The locator to output in XML.
   * @param fragment  The fragment to output the locator for.
   * @param output The XMLWriter to write the output to.
   *
   * @throws IOException if failed.
   */
  public void locator(Locator loc, String fragment, FragmentDetailsLoader loader, XMLWriter output) throws IOException {
    output.openElement("locator", true);
    XLink lastedit = null;
    if (loc != null) {
      output.attribute("id", String.valueOf(loc.getId()));
      // Without a locator no database edit, notes or reverse xrefs are looked up, and only loader
      // content can be written.
      lastedit = loadLastEditFragmentFromDB(loc.getFragment(), false);
    }
    output.attribute("fragment", fragment);

    if (lastedit != null) {
      // Add last edit id
      output.attribute("editid", String.valueOf(lastedit.getId()));
      // Add date of last edit.
      output.attribute("modified", ISO8601.format(lastedit.getDate().getTime(), ISO8601.DATETIME));
      // Add labels
      String labels = Strings.join(LabelUtils.getLabels(lastedit), ',');
      if (!Strings.isEmpty(labels))
        output.element(LABELS_ELEMENT, labels);

      // Notes are limited by the same version or original cutoff date as the content.
      Date d = this.version != null ? this.version.getDate() : this.originalVersion ? this.uri.getDateCreated() : null;
      Collection<XLink> notes = null;
      try {
        notes = DatabaseQuery.getRepliesByGroupContentRoleDates(this.database, lastedit, this.group.getId(), new String[]{"Documentation-Note"}, null, d, null);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load replies to last edit as notes", ex);
      }
      if (notes != null && !notes.isEmpty()) {
        // Export replies
        output.openElement("notes");
        for (XLink note : notes) {
          note(note, output);
        }
        output.closeElement();
      }

    } else if (loader != null) {
      // Add the locator content from the loader
      String locatorContent = loader.getLocatorContent(fragment);
      if (locatorContent != null)
        output.writeXML(locatorContent);
    }

    // Add reverse xrefs on just the locator
    if (loc != null) {
      try {
        Collection<Long> reverseXRefs = getReverseXRefs(fragment);
        if (reverseXRefs != null && !reverseXRefs.isEmpty()) {
          output.openElement("reversexrefs");
          for (Long reverse : reverseXRefs) {
            reverseXRef(DatabaseQuery.getXLinkById(this.database, reverse), output);
          }
          output.closeElement();
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to output reverse xrefs for fragment {}", loc.getFragment(), ex);
      }
    }

    output.closeElement();
  }

  /**
   * Output a note.
   *
   * @param note   The note to output.
   * @param output The XMLWriter to write to results to.
   *
   * @throws IOException if failed.
   */
  public static void note(XLink note, XMLWriter output) throws IOException {
    // The modified date falls back to the note's creation date when it has no modified date.
    output.openElement("note");
    // Add the title
    output.attribute("title", note.getContentTitle());
    // Add the id
    output.attribute("id", String.valueOf(note.getId()));

    // Add date of last edit.
    output.attribute("modified",
            ISO8601.format((note.getModifiedDate() == null ? note.getDate() : note.getModifiedDate()).getTime(),
                    ISO8601.DATETIME));

    // Add content
    for (Iterator<Content> contenti = note.getContentsCol().iterator(); contenti.hasNext(); ) {
      // Each content item of the note becomes its own content element.
      Content content = contenti.next();
      output.element("content", content.getData());
    }
    // Add labels
    String labels = Strings.join(LabelUtils.getLabels(note), ',');
    if (!Strings.isEmpty(labels))
      output.element(LABELS_ELEMENT, labels);
    output.closeElement();
  }

  /**
   * Export a version of the document.
   *
   * @param theversion The version to output.
   * @param output     The XMLWriter to write to results to.
   *
   * @throws IOException if failed.
   */
  public static void version(XLink theversion, XMLWriter output) throws IOException {
    output.openElement(VERSION_ELEMENT);
    output.attribute("id", String.valueOf(theversion.getId()));
    output.attribute("name", theversion.getContentTitle());
    output.attribute("created", ISO8601.format(theversion.getDate().getTime(), ISO8601.DATETIME));
    // The author element appears only when the version has a member.
    if (theversion.getMember() != null) {
      Member author = theversion.getMember();
      output.openElement("author");
      // Output author details
      output.attribute("id", String.valueOf(author.getId()));
      output.attribute("firstname", author.getFirstName());
      output.attribute("surname", author.getSurname());
      output.element("fullname", MemberRule.getFullName(author));
      output.closeElement();
    }
    // Add description
    for (Iterator<Content> contenti = theversion.getContentsCol().iterator(); contenti.hasNext(); ) {
      Content content = contenti.next();
      String data = content.getData();
      // Empty version contents are skipped, so no empty description element is written.
      if (data != null && !data.isEmpty())
        output.element("description", content.getData());
    }
    // Add labels
    String labels = Strings.join(LabelUtils.getLabels(theversion), ',');
    if (!Strings.isEmpty(labels))
      output.element(LABELS_ELEMENT, labels);
    output.closeElement();
  }

  /**
   * Output the reverse xref to output in XML.
   *
   * @param reverse Reverse xref to output.
   * @param output  The XMLWriter to write to results to.
   *
   * @throws IOException if failed.
   */
  private static void reverseXRef(XLink reverse, XMLWriter output) throws IOException {
    URI target = null;
    URI source = null;
    String targetFrag = null;
    String sourceFrag = null;
    String revType = null;
    String thetype = null;
    String title = null;
    String revTitle = null;
    // Now look at the locators used in forward xrefs
    Iterator<LocatorForXLink> lfxs = reverse.getLocatorsForXLink();
    while (lfxs.hasNext()) {
      LocatorForXLink lfx = lfxs.next();
      // Locator links with no role are ignored. A role starting with "xref-source" is the source,
      // and any other role is the target. If several match, the last one seen wins.
      if (lfx.getRole() == null)
        continue;
      Locator loc = lfx.getLocator();
      // This is the source locator.
      if (lfx.getRole().startsWith("xref-source")) {
        source = loc.getURI();
        sourceFrag = loc.getFragment();
        thetype = lfx.getLabel();
        revTitle = lfx.getTitle();
        // This is the target
      } else {
        target = loc.getURI();
        targetFrag = loc.getFragment();
        revType = lfx.getLabel();
        title = lfx.getTitle();
      }
    }
    // Target is required.
    if (target == null)
      throw new IllegalArgumentException("Target URI not found.");
    output.openElement("reversexref");
    // Add source details if found
    if (source != null) {
      output.attribute("uriid", String.valueOf(source.getId()));
      output.attribute("href", source.getPath());
      output.attribute("frag", sourceFrag);
      output.attribute("urititle", source.getDisplayTitle());
      if (source.getDocID() != null)
        output.attribute("docid", source.getDocID());
    }
    // Add the id
    output.attribute("id", String.valueOf(reverse.getId()));
    output.attribute("title", revTitle);
    output.attribute(TYPE_ATTRIBUTE, XRef.normaliseTypeForPSML(revType));
    output.attribute("forwardtype", XRef.normaliseTypeForPSML(thetype));
    if (title != null && !title.isEmpty())
      output.attribute("forwardtitle", title);
    // The first five characters of the content role are dropped. A role of five characters or
    // fewer gives no forwarddisplay attribute.
    String display = reverse.getContentRole() != null && reverse.getContentRole().length() > 5 ? reverse.getContentRole().substring(5) : null;
    if (display != null)
      output.attribute("forwarddisplay", display);
    output.attribute("forwardfrag", targetFrag);

    // Add level (empty for full doc)
    String level = getLevelFromXlink(reverse);
    if (level != null)
      output.attribute(LEVEL_ATTRIBUTE, level);

    String labels = Strings.join(LabelUtils.getLabels(reverse), ',');
    if (!Strings.isEmpty(labels))
      output.attribute(LABELS_ELEMENT, labels);

    output.closeElement();
  }

  /**
   * Loads the last edit of a fragment from the database.
   * The result is cached per fragment and draft flag.
   *
   * @param fragment  The name of the fragment to load.
   * @param includeAnyDraft   If true any draft is loaded, if false only non-draft content is loaded.
   *
   * @return  The xlink object or null if not found.
   */
  private XLink loadLastEditFragmentFromDB(String fragment, boolean includeAnyDraft) {
    // Results are cached under a key joining the fragment and the draft flag, for example
    // "body-true" or "body-false". A failed query leaves the holder empty and is still cached, so
    // it is not retried for this builder.
    String key = fragment+'-'+includeAnyDraft;
    LoadedXLink loaded = this.fragmentsInTheDB.get(key);
    if (loaded == null) {
      loaded = new LoadedXLink();
      Date d = this.version != null ? this.version.getDate() : this.originalVersion ? this.uri.getDateCreated() : null;
      try {
        loaded.xl = DatabaseQuery.getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(this.database, this.uri, this.group, fragment, true, includeAnyDraft, this.draftMemberId, d, d);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load fragment '{}' edits", fragment, ex);
      }
      this.fragmentsInTheDB.put(key, loaded);
      // A non-draft result is also valid for the non-draft lookup
      if (includeAnyDraft && (loaded.xl == null || (loaded.xl != null && !"Documentation-Draft".equals(loaded.xl.getStatus()))))
        this.fragmentsInTheDB.put(fragment+"-false", loaded);
    }
    return loaded.xl;
  }

  /**
   * The lookbehind requires "level=" at the start of the properties or right after a "|". The
   * value is taken lazily up to the next "|", so "a=1|level=2|b=3|" gives "2". A level that is the
   * last property with no trailing "|" is not matched.
   */
  private static final Pattern LEVEL_MATCHER = Pattern.compile("(?<=(^|\\|))level=(.*?)\\|");

  private static String getLevelFromXlink(XLink xl) {
    if (xl.getProperties() != null) {
      Matcher matcher = LEVEL_MATCHER.matcher(xl.getProperties());
      if (matcher.find())
        return matcher.group(2);
    }
    return null;
  }

  /**
   * This interface defines the details used or required to load when building a document and it's fragments.
   */
  public interface FragmentDetailsLoader {
    /**
     * @return the main content of the fragment, always an XML element
     */
    String getFragmentContent(String fragment);

    /**
     * @return the locator
     */
    String getLocatorContent(String fragment);

    /**
     * @return the content of the labels file.
     */
    String getLabels(String fragment);

    /**
     * @return the fragments loaded
     */
    Collection<String> getFragments();
  }

  /**
   * Holder for a loaded XLink, which may be null.
   */
  private static final class LoadedXLink {
    /**
     * This holder lets a null result be cached, so "already looked up and none found" is told
     * apart from "not yet looked up" by the map's own null.
     */
    private XLink xl = null;
  }

  /**
   * This replaces xrefs with the target fragment's details from the database.
   */
  private static final class XRefCreator extends DefaultHandler {

    /**
     * This is the Database we are using.
     */
    private final Database database;
    /**
     * This is the group we are using.
     */
    private Group group;
    /**
     * List of xrefs.
     */
    private final List<XRef> xrefs;
    /**
     * Fragment labels.
     */
    private final String labels;
    /**
     * The source URI
     */
    private final URI sourceURI;
    /**
     * The source fragment
     */
    private final String sourceFragment;
    /**
     * The XMLWriter to write to results to.
     */
    private final XMLWriter xml;
    /**
     * If currently in an xref.
     */
    private boolean inXRef;
    /**
     * The current xref.
     */
    private XRef xref;
    /**
     * Text for a single xref.
     */
    private StringBuilder text = new StringBuilder();

    /**
     * Creates a new xrefcreator for the specified document.
     *
     * @param db     The database to use.
     * @param uri    The URI the document uri.
     * @param fragment The fragment.
     * @param gp     The group we are producing for.
     * @param xr     the xrefs already loaded.
     * @param labels The labels per fragment.
     * @param xml    The xml writer to write results to.
     */
    public XRefCreator(Database db, URI uri, String fragment, Group gp, List<XRef> xr, String labels, XMLWriter xml) {
      this.database = db;
      this.group = gp;
      this.xrefs = xr;
      this.sourceURI = uri;
      this.sourceFragment = fragment;
      this.labels = labels;
      this.xml = xml;
    }

    @Override
    public void startElement(String uri, String lname, String qname, org.xml.sax.Attributes atts) throws org.xml.sax.SAXException {
      // xref, blockxref and image elements are not copied as they open. They are rebuilt as an
      // XRef, and their text is buffered until the end tag.
      if ("xref".equals(lname) || "blockxref".equals(lname) || "image".equals(lname)) {
        // Make xref object
        this.xref = new XRef(this.sourceURI, this.sourceFragment, atts, lname, false, false);
        // Each new XRef starts unmarked. A loaded XRef is only marked once it has been matched in
        // endElement.
        this.xref.setAdd(false);
        this.inXRef = true;
      } else {
        try {
          // Write element
          xml.openElement(qname);
          // Add atts
          for (int i = 0; i < atts.getLength(); i++) {
            this.xml.attribute(atts.getLocalName(i), atts.getValue(i));
          }
          // Add labels
          if (this.labels != null && !this.labels.isEmpty() && PSMLContentUtils.isFragmentElement(lname) && atts.getValue("labels") == null) {
            this.xml.attribute("labels", this.labels);
          }
        } catch (IOException ex) {
          LOGGER.error("Failed to open element {}", lname, ex);
          throw new SAXException("Failed to open element "+lname, ex);
        }
      }
    }

    @Override
    public void endElement(String uri, String lname, String qname) throws org.xml.sax.SAXException {
      if ("xref".equals(lname) || "blockxref".equals(lname) || "image".equals(lname)) {
        this.xref.setContent(this.text.toString());
        try {
          // A target that cannot be resolved is only logged at debug level, and the xref is still
          // written.
          this.xref.retrieveTargetWithURIID(this.database);
        } catch (FoundationException ex) {
          LOGGER.debug("Failed to resolve XRef/image with {}", ex.getMessage());
        }
        // The xref is looked up among those loaded from the database. On a match it takes that
        // xlink and the loaded entry is marked as added.
        int index = this.xrefs.indexOf(this.xref);
        if (index >= 0) {
          XRef found = this.xrefs.get(index);
          this.xref.setXLink(found.getXLink());
          found.setAdd(true);
        } else {
          // Not a known xref: clear the target URI
          this.xref.setTargetUri(null);
        }
        try {
          this.xref.xRefToPSML(this.xml, this.database, this.group.getId(), true, false);
        } catch (IOException ex) {
          LOGGER.error("Failed to output XRef", ex);
          throw new SAXException("Failed to output XRef", ex);
        }
        // The buffer is cleared so the next xref does not inherit this text.
        this.text.setLength(0);
        this.inXRef = false;
      } else {
        try {
          this.xml.closeElement();
        } catch (IOException ex) {
          LOGGER.error("Failed to close element {}", lname, ex);
          throw new SAXException("Failed to close element "+lname, ex);
        }
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
      // Text inside an xref is buffered to become its content, and all other text is written
      // straight through.
      if (this.inXRef) {
        this.text.append(ch, start, length);
      } else {
        try {
          this.xml.writeText(ch, start, length);
        } catch (IOException ex) {
          LOGGER.error("Failed to write text", ex);
          throw new SAXException("Failed to write text", ex);
        }
      }
    }
  }
}
