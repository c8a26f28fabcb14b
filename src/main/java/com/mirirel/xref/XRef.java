/*
 * Models one cross-reference between two stored URIs (a forward xref, reverse xref, block xref or
 * image) and writes it back out as XML. An instance is built either from the attributes of a
 * parsed element or from a stored XLink. Instances built from elements start with only raw target
 * hints (href or src, docid, uriid). retrieveTarget resolves those hints against the Database into
 * targetUri, recording a warning and the wasModified flag as it goes. The output methods write
 * resolved URI data when targetUri is set and fall back to the raw hints otherwise, while equals
 * and hashCode compare the visible link properties so that parsed links can be matched against
 * stored ones.
 */
package com.mirirel.xref;

import com.mirirel.FoundationException;
import com.mirirel.TemplateConstants;
import com.mirirel.commons.UnforeseenException;
import com.mirirel.commons.util.Strings;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.GroupForURI;
import com.mirirel.db.Locator;
import com.mirirel.db.LocatorForXLink;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.label.LabelUtils;
import com.mirirel.rule.URIRule;
import com.mirirel.utils.RuleUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.Attributes;

/**
 * Instances are mutable: equals reads targetUri and the add flag, and hashCode reads the title,
 * and all of these have setters, so changing one of them alters how an instance compares after it
 * has been stored in a hash-based collection.
 */
public class XRef {

  /**
   * Kind of element the xref came from. UNKNOWN is what the XLink constructor gives every
   * non-image link, and both element-name methods map it to "xref".
   */
  public static enum XREF_TYPE {
    UNKNOWN, XREF, REVERSEXREF, BLOCKXREF, IMAGE;

    /**
     * Matching ignores case, so "BlockXRef" gives BLOCKXREF; any other tag, including null, gives
     * UNKNOWN.
     */
    public static XREF_TYPE fromString(String tag) {
      if ("xref".equalsIgnoreCase(tag))
        return XREF;
      if ("reversexref".equalsIgnoreCase(tag))
        return REVERSEXREF;
      if ("blockxref".equalsIgnoreCase(tag))
        return BLOCKXREF;
      if ("image".equalsIgnoreCase(tag))
        return IMAGE;
      return UNKNOWN;
    }

    public String toPSMLElement() {
      if (this == BLOCKXREF)
        return "blockxref";
      else if (this == XREF)
        return "xref";
      else if (this == REVERSEXREF)
        return "reversexref";
      else if (this == IMAGE) return "image";
      return "xref";
    }

    /**
     * Same mapping as toPSMLElement except that BLOCKXREF is written as "blockXref" rather than
     * "blockxref".
     */
    public String toStandardElement() {
      if (this == BLOCKXREF)
        return "blockXref";
      else if (this == XREF)
        return "xref";
      else if (this == REVERSEXREF)
        return "reversexref";
      else if (this == IMAGE) return "image";
      return "xref";
    }


  }

  /** XRef Image element. */
  private static final String IMAGE = "image";

  /**
   * Pattern for finding a level in an XLink's properties field.
   */
  @SuppressWarnings("nls")
  private static final Pattern LEVEL_MATCHER = Pattern.compile("(?<=(^|\\|))level=(.*?)\\|");

  /**
   * Element id attribute, read only when the caller asks for it; output prefers the stored XLink's
   * id over this value.
   */
  private String id;

  /**
   * Document holding the forward link; a reverse xref written from this object points back to it.
   */
  private URI sourceURI;

  private final String sourceFragment;

  /**
   * Set only by the reversexref constructor; reverseXRefToPSML uses it as the document title when
   * no group title replaces it.
   */
  private final String sourceUriTitle;

  private final XREF_TYPE xrefType;

  /**
   * Forward title; setTitle and the XLink constructor turn an empty string into null so that
   * equals and hashCode see no title.
   */
  private String targetTitle;

  /**
   * Resolved target, null until retrieveTarget or setTargetUri supplies it; getUriid, equals and
   * most output prefer it over the raw hints below.
   */
  private URI targetUri;

  /**
   * Raw uriid attribute text, kept as a string so it can be compared with the resolved id when
   * wasModified is computed.
   */
  private String targetUriid;

  private String targetDocid;

  /**
   * href or src attribute with one leading "./" removed, e.g. "./a/b.psml" becomes "a/b.psml".
   */
  private String targetHref;

  private final String targetFragment;

  /**
   * Defaults to true for element-built links; only the exact attribute value "false" turns it off.
   */
  private final boolean reverseLink;

  private final String reverseTitle;

  /**
   * Level from the element attribute, or parsed from the XLink properties by getLevelFromXlink.
   */
  private String level;

  private final String display;

  private final String type;

  private final String reverseType;

  /**
   * Both element constructors give an empty array rather than null when there is no labels
   * attribute.
   */
  private final String[] labels;

  /**
   * Caller-supplied element text, used as output text only when no title-based text is chosen
   * first.
   */
  private String content;

  /**
   * Add flag: true for links parsed from an element, false for links read from an XLink. equals
   * compares it.
   */
  private boolean isNew;

  /**
   * Delete flag: false after the parsing constructors, copied by the copy constructor, and not
   * read by equals or hashCode.
   */
  private boolean isOld;

  /**
   * Stored link this xref was read from or matched to; when set, its id is written as the id
   * attribute in place of the element id.
   */
  private XLink xlink;

  /**
   * True when a href or docid lookup resolved to a URI whose id differs from the uriid attribute,
   * or when there was no uriid attribute.
   */
  private boolean wasModified = false;

  /**
   * Message built by the last retrieveTarget call; null when every attempted lookup succeeded or
   * none failed.
   */
  private String warning = null;

  /**
   * Entries of the form "name=value" for width, height and alt. Output splits each entry at its
   * first '=', so a value containing '=' stays whole. Non-image links built from elements leave
   * this null.
   */
  private List<String> imageAttributes = null;

  /**
   * Parses a forward xref, blockxref or image element. type names the element and selects the
   * branch; readId controls whether the id attribute is kept, and ignoreURIID drops the uriid hint
   * so that resolution relies on href or docid.
   */
  public XRef(URI source, String fragment, Attributes atts, String type, boolean readId,
      boolean ignoreURIID) {
    this.sourceURI = source;
    this.id = (readId ? getAttributeValue("id", null, atts) : null);

    this.sourceFragment = fragment;
    this.sourceUriTitle = null;
    this.xrefType = XREF_TYPE.fromString(type);
    this.targetDocid = getAttributeValue("docid", null, atts);
    if (ignoreURIID == true) {
      this.targetUriid = null;
    } else {
      this.targetUriid = getAttributeValue("uriid", null, atts);
    }
    this.isNew = true;
    this.isOld = false;
    // Images take their path from src and use fixed values for type, reverse link and fragment.
    // They return early, so the href, title and label attributes are never read for them.
    if (this.xrefType == XREF_TYPE.IMAGE) {
      this.targetHref = getAttributeValue("src", null, atts);
      if (this.targetHref != null)
        this.targetHref = this.targetHref.replaceAll("(^\\./)", "");
      this.type = "image";
      this.reverseLink = true;
      this.reverseTitle = null;
      this.reverseType = "none";
      this.targetFragment = "default";
      this.imageAttributes = new ArrayList<String>();
      // getLocalName is used, so a namespace-prefixed width, height or alt attribute still matches
      // by its local part.
      for (int i = 0; i < atts.getLength(); i++) {
        String name = atts.getLocalName(i);
        if ("width".equals(name) || "height".equals(name) || "alt".equals(name)) {
          this.imageAttributes.add(name + "=" + atts.getValue(i));
        }
      }
      this.targetTitle = null;
      this.display = null;
      this.labels = new String[0];
      this.level = null;
      return;
    }
    String target_fragment = getAttributeValue("frag", null, atts);
    // A "DEFAULT" value in any case is stored as "default", so equals, which compares fragments
    // case-sensitively, treats the spellings alike.
    if ("default".equalsIgnoreCase(target_fragment)) {
      this.targetFragment = "default";
    } else {
      this.targetFragment = target_fragment;
    }
    this.type = getAttributeValue("type", "none", atts);
    // atts.getValue is used directly, so an absent attribute gives null, which is not "false", and
    // the link keeps its reverse side.
    this.reverseLink = !"false".equals(atts.getValue("reverselink"));
    this.reverseTitle = getAttributeValue("reversetitle", null, atts);
    this.reverseType = getAttributeValue("reversetype", "none", atts);
    this.targetTitle = getAttributeValue("title", null, atts);
    this.display = getAttributeValue("display", "document", atts);
    // Split at commas, so "a,b" gives two entries. The order is kept, and equals compares labels
    // in that order.
    this.labels =
        atts.getValue("labels") == null ? new String[0] : Strings.split(atts.getValue("labels"),
            ',');
    this.level = getAttributeValue("level", null, atts);
    this.targetHref = getAttributeValue("href", null, atts);
    if (this.targetHref != null)
      this.targetHref = this.targetHref.replaceAll("(^\\./)", "");
  }

  /**
   * Parses a reversexref element found in the target document, so the fragment argument becomes
   * the target fragment and the element's frag becomes the source fragment.
   */
  public XRef(URI source, String fragment, Attributes atts) {
    this.sourceURI = source;
    this.id = getAttributeValue("id", null, atts);
    this.targetFragment = fragment;
    this.xrefType = XREF_TYPE.REVERSEXREF;
    this.sourceFragment = getAttributeValue("frag", null, atts);
    this.sourceUriTitle = getAttributeValue("urititle", null, atts);
    this.reverseLink = true;
    this.display = null;
    // The attribute names are seen from the reverse side: "type" and "title" describe this reverse
    // link, while "forwardtype" and "forwardtitle" hold the forward link's values.
    this.reverseType = getAttributeValue("type", "none", atts);
    this.reverseTitle = getAttributeValue("title", null, atts);
    this.type = getAttributeValue("forwardtype", "none", atts);
    this.targetTitle = getAttributeValue("forwardtitle", null, atts);
    this.labels =
        atts.getValue("labels") == null ? new String[0] : Strings.split(atts.getValue("labels"),
            ',');
    this.level = getAttributeValue("level", null, atts);
    this.isNew = true;
    this.isOld = false;
  }

  /**
   * Copies every field except the element id. The labels array and the imageAttributes list are
   * shared by reference with the original rather than duplicated.
   */
  public XRef(XRef xref) {
    sourceURI = xref.sourceURI;
    sourceFragment = xref.sourceFragment;
    sourceUriTitle = xref.sourceUriTitle;
    xrefType = xref.xrefType;
    targetTitle = xref.targetTitle;
    targetFragment = xref.targetFragment;
    reverseLink = xref.reverseLink;
    display = xref.display;
    type = xref.type;
    reverseType = xref.reverseType;
    reverseTitle = xref.reverseTitle;
    labels = xref.labels;
    targetDocid = xref.targetDocid;
    targetHref = xref.targetHref;
    level = xref.level;
    targetUriid = xref.targetUriid;
    isNew = xref.isNew;
    isOld = xref.isOld;
    content = xref.content;
    targetUri = xref.targetUri;
    wasModified = xref.wasModified;
    xlink = xref.xlink;
    imageAttributes = xref.imageAttributes;
  }

  /**
   * Rebuilds an xref from a stored XLink by scanning its locators. A locator whose role starts
   * with "xref-source" gives the source side; any other locator with a role gives the target side.
   * Locators without a role are skipped. If several locators match one side, the last one wins.
   */
  public XRef(XLink xl) {
    URI target = null;
    URI source = null;
    String sourceFrag = null;
    String targetFrag = null;
    String revType = null;
    String thetype = null;
    String title = null;
    String revTitle = null;
    Iterator<LocatorForXLink> lfxs = xl.getLocatorsForXLink();
    boolean reverseXRef = false;
    while (lfxs.hasNext()) {
      LocatorForXLink lfx = lfxs.next();
      if (lfx.getRole() == null)
        continue;
      Locator loc = lfx.getLocator();
      if (lfx.getRole().startsWith("xref-source")) {
        source = loc.getURI();
        sourceFrag = loc.getFragment();
        // On the source locator, the label holds the forward type and the title holds the reverse
        // title; the target locator holds the opposite pair.
        thetype = lfx.getLabel();
        revTitle = lfx.getTitle();
        // A source role ending in "-link" marks a link that also has a reverse side.
        reverseXRef = lfx.getRole().endsWith("-link");
      } else {
        target = loc.getURI();
        targetFrag = loc.getFragment();
        revType = lfx.getLabel();
        title = lfx.getTitle();
      }
    }
    sourceFragment = sourceFrag;
    sourceUriTitle = null;
    targetUri = target;
    targetTitle = "".equals(title) ? null : title;
    targetFragment = "".equals(targetFrag) ? null : targetFrag;
    reverseLink = reverseXRef;
    // Drops the first five characters of the content role, so a role such as "xxxxxdocument" gives
    // "document"; a role of five characters or fewer gives null.
    display =
        xl.getContentRole() != null && xl.getContentRole().length() > 5 ? xl.getContentRole()
            .substring(5) : null;
    type = thetype == null ? "none" : thetype;
    reverseType = revType == null ? "none" : revType;
    isNew = false;
    isOld = false;
    reverseTitle = revTitle;
    labels = LabelUtils.getLabels(xl);
    // Only a forward type of exactly "image" makes an image xref; its attribute list starts empty
    // because the XLink keeps no width, height or alt values.
    if ("image".equals(thetype)) {
      xrefType = XREF_TYPE.IMAGE;
      imageAttributes = new ArrayList<String>();
    } else
      xrefType = XREF_TYPE.UNKNOWN;
    content = null;
    sourceURI = source;
    // Level is parsed from the XLink properties string, where it is stored as "level=value|".
    level = getLevelFromXlink(xl);
    xlink = xl;
  }

  /**
   * Returns the attribute value with tabs and line breaks replaced by spaces,
   * or the default if the attribute is missing or empty.
   */
  private static String getAttributeValue(String name, String def, Attributes atts) {
    String v = atts.getValue(name);
    if (v != null && !v.isEmpty()) {
      // Tabs and line breaks become single spaces, e.g. "A\tB\nC" becomes "A B C", so multi-line
      // attribute values compare and serialise as one line.
      return v.replaceAll("[\t\n\r]", " ");
    }
    return def;
  }

  public void setContent(String cont) {
    this.content = cont;
  }

  public URI getTargetURI() {
    return this.targetUri;
  }

  public String getTargetURIId() {
    return this.targetUriid;
  }

  public URI getSourceURI() {
    return this.sourceURI;
  }

  /**
   * Tries three lookups in a fixed order: href (or src), then docid, then uriid. Each lookup runs
   * only while targetUri is still null, so the first success stops the rest. A lookup that throws
   * clears nothing else and lets the next one try. searched records whether any hint was present.
   * The outcome is summarised in warning.
   */
  public void retrieveTarget(Database db, String scheme, String host, Integer port, String basePath) {
    warning = null;
    boolean searched = false;
    String hrefFailed = null;
    String docidFailed = null;
    String uriidFailed = null;
    boolean hrefSuccess = false;
    boolean docidSuccess = false;
    boolean uriidSuccess = false;
    // The href lookup returns false without a query when there is no href; a thrown
    // FoundationException still counts as a search.
    if (targetUri == null)
      try {
        searched = retrieveTargetWithHRef(db, scheme, host, port, basePath);
        hrefSuccess = (targetUri != null);
      } catch (FoundationException ex) {
        hrefFailed = ex.getMessage();
        searched = true;
      }
    if (targetUri == null)
      try {
        searched = retrieveTargetWithDocID(db, host) || searched;
        docidSuccess = (targetUri != null);
      } catch (FoundationException ex) {
        docidFailed = ex.getMessage();
        searched = true;
      }
    if (targetUri == null)
      try {
        searched = retrieveTargetWithURIID(db) || searched;
        uriidSuccess = (targetUri != null);
      } catch (FoundationException ex) {
        uriidFailed = ex.getMessage();
        searched = true;
      }
    // No hint of any kind was given, so the warning names the attribute that was expected; images
    // are told about src rather than href.
    if (!searched) {
      String pathAtt = xrefType == XREF_TYPE.IMAGE ? "src" : "href";
      warning =
          "Failed to retrieve document, one of docid, " + pathAtt + " or uriid must be specified";
      if (sourceURI != null)
        warning += " (URIID " + sourceURI.getId() + ")";
    } else if (hrefFailed != null || uriidFailed != null || docidFailed != null) {
      // Failures are listed in lookup order, e.g. a failed relative path followed by a docid
      // success gives "Failed to retrieve document with relative path 'x.psml' but succeeded using
      // docid D (URIID 5)".
      warning =
          "Failed to retrieve " + (xrefType == XREF_TYPE.IMAGE ? "image" : "document") + " with ";
      boolean comma = false;
      if (hrefFailed != null) {
        warning += hrefFailed;
        comma = true;
      }
      if (docidFailed != null) {
        if (comma)
          warning += ", ";
        warning += docidFailed;
        comma = true;
      }
      if (uriidFailed != null) {
        // The uriid failure is joined with " and ", while the href and docid failures are joined
        // with ", ".
        if (comma)
          warning += " and ";
        warning += uriidFailed;
      }
      if (hrefSuccess)
        warning += " but succeeded using path " + targetHref;
      if (docidSuccess)
        warning += " but succeeded using docid " + targetDocid;
      if (uriidSuccess)
        warning += " but succeeded using uriid " + targetUriid;
      if (sourceURI != null)
        warning += " (URIID " + sourceURI.getId() + ")";
    }
  }

  /**
   * Looks the docid up within the given host; returns false only when there is no docid. It throws
   * when the query fails or nothing matches.
   */
  private boolean retrieveTargetWithDocID(Database db, String host) throws FoundationException {
    if (targetDocid == null)
      return false;
    try {
      targetUri = DatabaseQuery.getUriByHostDocumentID(db, host, targetDocid);
    } catch (QueryFailedException ex) {
      throw new FoundationException("ID '" + targetDocid + "': " + ex.getMessage(), null);
    }
    if (targetUri == null)
      throw new FoundationException("ID '" + targetDocid + '\'');
    // For image xrefs this throws and clears targetUri when the document is not an image, so
    // retrieveTarget goes on to the uriid lookup.
    checkForImage("ID '" + targetDocid + '\'');
    // The resolved id is compared as text, e.g. a uriid attribute "12" with a resolved id of 12
    // leaves wasModified false.
    wasModified = (targetUriid == null || !targetUriid.equals(String.valueOf(targetUri.getId())));
    return true;
  }

  /**
   * Resolves the uriid hint directly. It does not set wasModified, because the resolved id is by
   * definition the one given.
   */
  public boolean retrieveTargetWithURIID(Database db) throws FoundationException {
    if (targetUriid == null)
      return false;
    try {
      // A uriid that is not a number, e.g. "abc", raises NumberFormatException; this is caught
      // here and reported the same way as a query failure.
      targetUri = DatabaseQuery.getURIById(db, Long.parseLong(targetUriid));
    } catch (QueryFailedException | NumberFormatException ex) {
      throw new FoundationException("URIID '" + targetUriid + "': " + ex.getMessage());
    }
    if (targetUri == null)
      throw new FoundationException("URIID '" + targetUriid + "'");
    checkForImage("URIID '" + targetUriid + '\'');
    return true;
  }

  /**
   * Resolves the href by its form: "#" means the source document itself, other "#..." values are
   * rejected, image paths under the site prefix's "/uri/" carry an id, paths starting with "/" are
   * looked up on the given scheme, host and port, full http(s) URLs go through URL normalisation,
   * and anything else is taken as relative to basePath.
   */
  private boolean retrieveTargetWithHRef(Database db, String scheme, String host, Integer port,
      String basePath) throws FoundationException {
    if (targetHref == null)
      return false;
    String siteprefix = TemplateConstants.get("sitePrefix");
    if ("#".equals(targetHref)) {
      targetUri = sourceURI;
    } else if (targetHref.startsWith("#")) {
      // A bare fragment reference other than "#" cannot be resolved to a document, so it fails
      // straight away.
      throw new FoundationException("relative path '" + targetHref + "'");
    } else if (xrefType == XREF_TYPE.IMAGE
        && targetHref.startsWith(siteprefix + "/uri/")) {
      // The 5 skips the characters of "/uri/" after the site prefix, so an href of the prefix
      // followed by "/uri/123.png" gives "123".
      String uriid = targetHref.substring(siteprefix.length() + 5);
      // Only a dot after the first character is cut, e.g. "123.png" becomes "123".
      if (uriid.indexOf('.') > 0)
        uriid = uriid.substring(0, uriid.indexOf('.'));
      try {
        targetUri = DatabaseQuery.getURIById(db, Long.parseLong(uriid));
      } catch (QueryFailedException ex) {
        throw new FoundationException("image path '" + targetHref + "': " + ex.getMessage());
      }
      if (targetUri == null)
        throw new FoundationException("image path '" + targetHref + "'", null);
      checkForImage("full path '" + targetHref + '\'');
    } else if (targetHref.startsWith("/")) {
      try {
        targetUri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, targetHref);
      } catch (QueryFailedException ex) {
        throw new FoundationException("full path '" + targetHref + "': " + ex.getMessage());
      }
      if (targetUri == null)
        throw new FoundationException("full path '" + targetHref + "'", null);
      checkForImage("full path '" + targetHref + '\'');
    } else if (targetHref.startsWith("http://") || targetHref.startsWith("https://")) {
      try {
        // The URL is normalised and encoded before lookup, so differently escaped spellings of one
        // URL can find the same stored URI.
        targetUri = URIRule.getURIByURL(db, RuleUtils.URLEncodeNormalize(targetHref));
      } catch (DatabaseException e) {
        throw new FoundationException("URL '" + targetHref + "': " + e.getMessage());
      } catch (MalformedURLException e) {
        throw new FoundationException("URL '" + targetHref + "': " + e.getMessage());
      }
      if (targetUri == null)
        throw new FoundationException("URL '" + targetHref + "'");
      checkForImage("URL '" + targetHref + '\'');
    } else {
      try {
        // The relative href is joined to basePath, and "../" segments are collapsed before the
        // lookup.
        targetUri =
            DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, computeURIFullPath(
                basePath, targetHref));
      } catch (DatabaseException ex) {
        throw new FoundationException("relative path '" + targetHref + "': " + ex.getMessage());
      }
      if (targetUri == null)
        throw new FoundationException("relative path '" + targetHref + "'");
      checkForImage("relative path '" + targetHref + '\'');
    }
    // Same modification check as the docid lookup; reached only when a URI was found, because
    // every failing branch throws first.
    wasModified = (targetUriid == null || !targetUriid.equals(String.valueOf(targetUri.getId())));
    return true;
  }

  /**
   * Applies only to image xrefs. A target is accepted only when its media type starts with
   * "image/"; a URI with no type also fails.
   */
  private void checkForImage(String prefix) throws FoundationException {
    if (targetUri != null && xrefType == XREF_TYPE.IMAGE) {
      if (targetUri.getType() != null && targetUri.getType().startsWith("image/")) {
        return;
      }
      // Clearing targetUri before throwing keeps the null checks in retrieveTarget true, so the
      // next lookup is still tried.
      targetUri = null;
      throw new FoundationException(prefix + ": the target is not an image");
    }

  }

  public String getWarning() {
    return warning;
  }

  public String getSourceFragment() {
    return this.sourceFragment;
  }

  public boolean wasModified() {
    return this.wasModified;
  }

  /**
   * Marks the link as one to be added; equals compares this flag, so it should be set before
   * instances are matched.
   */
  public void setAdd(boolean add) {
    isNew = add;

  }

  public boolean getAdd() {
    return isNew;
  }

  public void setDel(boolean del) {
    isOld = del;

  }

  public boolean getDel() {
    return isOld;
  }

  public void setXLink(XLink xl) {
    this.xlink = xl;

  }

  public void setTargetUri(URI turi) {
    this.targetUri = turi;

  }

  public XLink getXLink() {
    return this.xlink;
  }

  public String getType() {
    return type;

  }

  public boolean isImage() {
    if (xrefType == XREF_TYPE.IMAGE)
      return true;
    return false;
  }

  /**
   * Compares case-sensitively, so a type of "Alternate" does not count.
   */
  public boolean isAlternate() {
    return "alternate".equals(this.type);
  }

  public String getReverseType() {
    return this.reverseType;
  }

  public String getDisplay() {
    return this.display;
  }

  public boolean getReverseLink() {
    return this.reverseLink;
  }

  public String getReverseTitle() {
    return this.reverseTitle;
  }

  public String getLevel() {
    return this.level;
  }

  public String getTargetFragment() {
    return this.targetFragment;
  }

  public String getTitle() {
    return this.targetTitle;
  }

  /**
   * Stores an empty title as null, matching how the XLink constructor treats titles.
   */
  public void setTitle(String title) {
    this.targetTitle = "".equals(title) ? null : title;
  }

  /**
   * Id of the resolved target, not the uriid attribute; null until the target is resolved.
   */
  public Long getUriid() {
    return this.targetUri == null ? null : this.targetUri.getId();
  }

  public String[] getLabels() {
    return this.labels;
  }

  /**
   * Each nullable property must be null on both sides or equal on both sides. The title is ignored
   * when display is "document", because that display shows the document title instead. Types match
   * ignoring case, with the extra pairings handled below. The add flag is compared, but the delete
   * flag, the ids and the source are not.
   */
  @Override
  public boolean equals(Object x) {
    if (x == null || !(x instanceof XRef))
      return false;
    XRef xr = (XRef) x;
    if (xr.getTargetFragment() != null && targetFragment != null) {
      if (!xr.getTargetFragment().equals(targetFragment))
        return false;
    } else if (xr.getTargetFragment() != null || targetFragment != null)
      return false;
    if (xr.getDisplay() != null && display != null) {
      if (!xr.getDisplay().equals(display))
        return false;
    } else if (xr.getDisplay() != null || display != null)
      return false;
    // Compares resolved target ids, so two unresolved links match here while a resolved and an
    // unresolved one do not.
    if (xr.getUriid() != null && this.getUriid() != null) {
      if (!xr.getUriid().equals(this.getUriid()))
        return false;
    } else if (xr.getUriid() != null || this.getUriid() != null)
      return false;
    if (!"document".equals(display)) {
    	if (xr.getTitle() != null && targetTitle != null) {
          if (!xr.getTitle().equals(targetTitle))
            return false;
        } else if (xr.getTitle() != null || targetTitle != null)
          return false;
    }
    if (xr.getReverseTitle() != null && reverseTitle != null) {
      if (!xr.getReverseTitle().equals(reverseTitle))
        return false;
    } else if (xr.getReverseTitle() != null || reverseTitle != null)
      return false;
    // Besides a case-insensitive match, "Replace" pairs with "embed" or "none", and "Transclude"
    // or "Embed" pairs with "none". These pairings are checked case-sensitively, so "Embed" with
    // "none" is equal while "embed" with "none" is not.
    if (xr.getType() != null && type != null) {
      if (!xr.getType().equalsIgnoreCase(type))
        if (!("Replace".equals(type) && ("embed".equals(xr.getType()) || "none".equals(xr.getType())))) {
          if (!("Replace".equals(xr.getType()) && ("embed".equals(type) || "none".equals(type)))) {
            if (!(("Transclude".equals(type) || "Embed".equals(type)) && "none".equals(xr.getType()))) {
              if (!(("Transclude".equals(xr.getType()) || "Embed".equals(xr.getType())) && "none"
                  .equals(type)))
                return false;
            }
          }
        }
    } else if (xr.getType() != null || type != null)
      return false;
    if (xr.getReverseType() != null && reverseType != null) {
      if (!xr.getReverseType().equalsIgnoreCase(reverseType))
        return false;
    } else if (xr.getReverseType() != null || reverseType != null)
      return false;
    // Labels must match in the same order, so "a,b" and "b,a" are different.
    if (xr.getLabels() != null && labels != null) {
      if (!Arrays.equals(xr.getLabels(), labels))
        return false;
    } else if (xr.getLabels() != null || labels != null)
      return false;
    if (xr.getLevel() != null && level != null) {
      if (!level.equals(xr.getLevel()))
        return false;
    } else if (xr.getLevel() != null || level != null)
      return false;
    if (reverseLink != xr.getReverseLink())
      return false;
    if (xr.getAdd() != isNew)
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Uses only properties that equals compares in the same way. The title counts only when
    // display is not "document", as in equals. reverseType is case-folded to match
    // equalsIgnoreCase. type adds a fixed 3 whenever it is present, because equals lets different
    // type strings match.
    return (display != null ? (display.hashCode() * 11) : 0)
        + (targetFragment != null ? (targetFragment.hashCode() * 13) : 0)
        + (targetTitle != null && !"document".equals(display) ? (targetTitle.hashCode() * 7) : 0)
        + (reverseLink ? 5 : 0)
        + (reverseType != null
            ? (reverseType.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode() * 1) : 0)
        + (type != null ? 3 : 0) + (level != null ? (level.hashCode() * 17) : 0)
        + (reverseTitle != null ? (reverseTitle.hashCode() * 23) : 0);
  }

  @Override
  public String toString() {
    return xrefType + " xref with target_title = " + targetTitle + " target_uriid = " + targetUriid
        + " target_loc_frag = " + targetFragment + " target_docid = " + targetDocid
        + " target_href = " + targetHref + " target_reverselink = " + reverseLink
        + " reverse_title = " + reverseTitle + " target_display = " + display + " target_type = "
        + type + " level = " + level + " labels = " + Arrays.toString(labels) + " labels.length = "
        + labels.length + " reverse_target_type = " + reverseType + " target_add = " + isNew
        + " target_del = " + isOld;
  }

  /**
   * Writes through the deprecated xRefToXML into an in-memory writer; an IOException is not
   * expected here, so it is rethrown unchecked.
   */
  public StringBuffer toXML() {
    StringWriter writer = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(writer);
    try {
      xRefToXML(xml);
    } catch (IOException ex) {
      throw new UnforeseenException(ex);
    }
    return writer.getBuffer();
  }

  /**
   * Output a reverse XRef to the given XML Writer.
   */
  public void reverseXRefToPSML(XMLWriter xml) throws IOException {
    reverseXRefToPSML(xml, null, null, true);
  }

  /**
   * Output a reverse XRef to the given XML Writer.
   */
  public void reverseXRefToPSML(XMLWriter xml, Database db, Long contextGroupID, boolean close) throws IOException {
    // Links without a reverse side produce no output at all, not even an empty element.
    if (!reverseLink)
      return;
    xml.openElement("reversexref");
    if (sourceURI != null) {
      xml.attribute("uriid", String.valueOf(sourceURI.getId()));
      xml.attribute("href", sourceURI.getPath());
      xml.attribute("frag", sourceFragment);
      String docTitle = sourceUriTitle;
      // A group title replaces the stored title only when both a database and a group are given.
      // If the group lookup fails or yields no title, the document's display title is used
      // instead. Without a database, sourceUriTitle is written as it is.
      if (db != null && contextGroupID != null) {
        try {
          GroupForURI gfu = DatabaseQuery.getGroupForURI(db, contextGroupID, sourceURI.getId());
          if (gfu != null && gfu.getTitle() != null)
            docTitle = gfu.getTitle();
        } catch (QueryFailedException ex) {
          docTitle = null;
        }
        if (docTitle == null)
          docTitle = sourceURI.getDisplayTitle();
      }
      xml.attribute("urititle", docTitle);
      if (sourceURI.getDocID() != null)
        xml.attribute("docid", sourceURI.getDocID());
      if (sourceURI.getType() != null)
        xml.attribute("mediatype", sourceURI.getType());
      // Uses the source document's style configuration as its document type; an empty result is
      // left out.
      String doctype = URIRule.getStyleConfig(sourceURI);
      if (doctype != null && !doctype.isEmpty())
        xml.attribute("documenttype", doctype);
    }
    if (xlink != null) {
      xml.attribute("id", String.valueOf(xlink.getId()));
    } else if (id != null) {
      xml.attribute("id", id);
    }
    xml.attribute("title", reverseTitle);
    // Types are normalised here, so a stored "Replace" is written as "embed".
    xml.attribute("type", normaliseTypeForPSML(reverseType));
    xml.attribute("forwardtype", normaliseTypeForPSML(type));
    xml.attribute("forwardtitle", targetTitle);
    xml.attribute("forwarddisplay", display);
    xml.attribute("forwardfrag", targetFragment);
    if (level != null)
      xml.attribute("level", level);
    if (labels != null && labels.length > 0)
      xml.attribute("labels", Strings.join(labels, ','));

    // With close false the element stays open, so the caller can add content and must close it.
    if (close)
      xml.closeElement();
  }


  /**
   * Lower-cases the type and keeps only none, image, embed, transclude and alternate; any other
   * value becomes "embed" (e.g. "Replace" gives "embed"), and null or empty gives "none".
   */
  public static String normaliseTypeForPSML(String type) {
    String newtype;
    if (type == null || type.isEmpty()) {
      newtype = "none";
    } else {
      newtype = type.toLowerCase();
      if (!("none".equals(newtype) || "image".equals(newtype) || "embed".equals(newtype)
          || "transclude".equals(newtype) || "alternate".equals(newtype))) {
        newtype = "embed";
      }
    }
    return newtype;
  }

  /**
   * Output an XRef to the given XML Writer.
   */
  @Deprecated
  public void xRefToXML(XMLWriter xml) throws IOException {
    // Unlike the PSML writers, types are written unnormalised and the element name comes from
    // toStandardElement.
    xml.openElement(this.xrefType.toStandardElement());
    if (sourceURI != null) {
      xml.attribute("sourceuriid", String.valueOf(sourceURI.getId()));
      xml.attribute("sourcefrag", sourceFragment);
    }

    if (xlink != null) {
      xml.attribute("id", String.valueOf(xlink.getId()));
    }
    xml.attribute("title", targetTitle);
    xml.attribute("frag", targetFragment);
    if (reverseLink) {
      xml.attribute("reverselink", "true");
      xml.attribute("reversetitle", reverseTitle);
      if (reverseType != null)
        xml.attribute("reversetype", reverseType);
    } else {
      xml.attribute("reverselink", "false");
    }
    xml.attribute("display", display);
    if (type != null) {
      xml.attribute("type", type);
    }
    if (level != null)
      xml.attribute("level", level);
    if (labels != null && labels.length > 0) {
      xml.attribute("labels", Strings.join(labels, ','));
    }
    // A resolved target supplies href, uriid and title from the database; otherwise only the raw
    // href and docid hints are written.
    if (targetUri != null) {
      String uritype = URIRule.getContentType(targetUri);
      if (uritype != null && !uritype.isEmpty())
        xml.attribute("uritype", uritype);
      String doctype = URIRule.getStyleConfig(targetUri);
      if (doctype != null && !doctype.isEmpty())
        xml.attribute("uriconfig", doctype);
      xml.attribute("href", targetUri.getPath());
      xml.attribute("uriid", String.valueOf(targetUri.getId()));
      String urititle = targetUri.getUserTitle();
      // Without a user title, the file name and its extension from URIRule.getFilename are joined
      // to form the title.
      if (urititle == null) {
        String[] fn = URIRule.getFilename(targetUri);
        urititle = fn[0] + fn[1];
      }
      xml.attribute("urititle", urititle);
    } else {
      if (targetHref != null) {
        xml.attribute("href", targetHref);
      }
      if (targetDocid != null)
        xml.attribute("docid", targetDocid);
    }
    // Text is chosen in this order: caller content, then the forward title, then the document's
    // display title when display is "document".
    if (content != null && !content.isEmpty()) {
      xml.writeText(content);
    } else if (targetTitle != null) {
      xml.writeText(targetTitle);
    } else if (targetUri != null && "document".equals(display)) {
      xml.writeText(targetUri.getDisplayTitle());
    }
    xml.closeElement();
  }

  /**
   * Output the xref to the given XML Writer in PSML format.
   */
  public void xRefToPSML(XMLWriter xml) throws IOException {
    // Delegates with xrefElement true, so even an image is written as a plain xref element.
    xRefToPSML(xml, null, null, true);
  }

  /**
   * Output the xref to the given XML Writer in PSML format.
   */
  public void xRefToPSML(XMLWriter xml, Database db, Long contextGroupID, boolean close)
      throws IOException {
    xRefToPSML(xml, db, contextGroupID, close, false, true);
  }

  /**
   * Output the xref to the given XML Writer in PSML format.
   */
  public void xRefToPSML(XMLWriter xml, Database db, Long contextGroupID, boolean close,
      boolean dbformat) throws IOException {
    // Unlike the four-argument form, this one passes xrefElement false, so images keep their own
    // element.
    xRefToPSML(xml, db, contextGroupID, close, dbformat, false);
  }

  /**
   * Output the xref to the given XML Writer in PSML format.
   */
  public void xRefToPSML(XMLWriter xml, Database db, Long contextGroupID, boolean close,
      boolean dbformat, boolean xrefElement) throws IOException {
    // Forcing "xref" also sends images down the non-image branch, because that branch is chosen by
    // the same flag.
    xml.openElement(xrefElement ? "xref" : this.xrefType.toPSMLElement());
    if (this.xrefType == XREF_TYPE.IMAGE && !xrefElement) {
      if (targetUri != null) {
        xml.attribute("src", targetUri.getPath());
        xml.attribute("uriid", String.valueOf(targetUri.getId()));
        if (targetUri.getDocID() != null)
          xml.attribute("docid", targetUri.getDocID());
      } else {
        // dbformat leaves out attributes that are only meaningful when displaying the document:
        // unresolved, id, reversefrag, urititle, mediatype and documenttype.
        if (!dbformat)
          xml.attribute("unresolved", "true");
        if (targetHref != null) {
          xml.attribute("src", targetHref);
        }
        if (targetDocid != null)
          xml.attribute("docid", targetDocid);
      }
      // Each stored entry is split at its first '=', e.g. "alt=a=b" writes alt with the value
      // "a=b".
      for (String att : imageAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
    } else {
      // A link with neither a stored XLink nor an element id is flagged as unresolved.
      if (!dbformat) {
        if (xlink != null) {
          xml.attribute("id", String.valueOf(xlink.getId()));
        } else if (id != null) {
          xml.attribute("id", id);
        } else {
          xml.attribute("unresolved", "true");
        }
      }
      xml.attribute("title", targetTitle);
      xml.attribute("frag", targetFragment);
      if (!dbformat && sourceFragment != null)
        xml.attribute("reversefrag", sourceFragment);
      if (reverseLink) {
        xml.attribute("reversetitle", reverseTitle);
        xml.attribute("reverselink", "true");
        if (reverseType != null) {
          xml.attribute("reversetype", normaliseTypeForPSML(reverseType));
        }
      } else {
        xml.attribute("reverselink", "false");
      }
      xml.attribute("display", display);
      if (level != null)
        xml.attribute("level", level);
      if (type != null) {
        xml.attribute("type", normaliseTypeForPSML(type));
      }
      if (labels != null && labels.length > 0) {
        xml.attribute("labels", Strings.join(labels, ','));
      }
      // docTitle is set only for resolved targets. A group title replaces the display title only
      // for external URIs when a database and a group are given.
      String docTitle = null;
      if (targetUri != null) {
        xml.attribute("uriid", String.valueOf(targetUri.getId()));
        // External targets are written with their full URI string, while internal ones are written
        // with their path.
        if (URIRule.isExternal(targetUri)) {
          xml.attribute("external", "true");
          xml.attribute("href", URIRule.getURIString(targetUri));
        } else {
          xml.attribute("href", targetUri.getPath());
        }
        if (targetUri.getDocID() != null)
          xml.attribute("docid", targetUri.getDocID());
        if (db != null && contextGroupID != null && URIRule.isExternal(targetUri)) {
          try {
            GroupForURI gfu = DatabaseQuery.getGroupForURI(db, contextGroupID, targetUri.getId());
            if (gfu != null && gfu.getTitle() != null)
              docTitle = gfu.getTitle();
          } catch (QueryFailedException ex) {
            docTitle = null;
          }
        }
        if (docTitle == null)
          docTitle = targetUri.getDisplayTitle();
        if (!dbformat) {
          xml.attribute("urititle", docTitle);
          String uritype = targetUri.getType();
          if (uritype != null && !uritype.isEmpty())
            xml.attribute("mediatype", uritype);
          String doctype = URIRule.getStyleConfig(targetUri);
          if (doctype != null && !doctype.isEmpty())
            xml.attribute("documenttype", doctype);
        }
      } else {
        if (targetHref != null) {
          xml.attribute("href", targetHref);
        }
        if (targetDocid != null)
          xml.attribute("docid", targetDocid);
      }
      // Text is written only when the element will be closed here. Displays starting with
      // "document" build it from the document title, e.g. "document+fragment" with title T and
      // fragment f gives "T: f". Otherwise the forward title of a resolved target is used, and
      // then caller content.
      if (close) {
        if (display != null && display.startsWith("document") && targetUri != null) {
          if ("document".equals(display)) {
            xml.writeText(docTitle);
          } else if ("document+manual".equals(display) && targetTitle != null) {
            xml.writeText(docTitle + ": " + targetTitle);
          } else if ("document+fragment".equals(display)) {
            xml.writeText(docTitle + ": " + targetFragment);
          } else if (targetTitle != null) {
            xml.writeText(targetTitle);
          }
        } else if (targetUri != null && targetTitle != null) {
          xml.writeText(targetTitle);
        } else if (content != null && !content.isEmpty()) {
          xml.writeText(content);
        }
      }
    }

    if (close)
      xml.closeElement();
  }

  /**
   * Output the xref to the given XML Writer in PSML format without any contents.
   */
  public void xRefToPSMLForComparison(XMLWriter xml) throws IOException {
    // Writes the same attributes as xRefToPSML but no id, title text or display-only attributes,
    // and it includes the raw uriid hint when unresolved, so two unresolved links with different
    // uriid values serialise differently.
    xml.openElement(this.xrefType.toPSMLElement());
    if (this.xrefType == XREF_TYPE.IMAGE) {
      if (targetUri != null) {
        xml.attribute("src", targetUri.getPath());
        xml.attribute("uriid", String.valueOf(targetUri.getId()));
        if (targetUri.getDocID() != null)
          xml.attribute("docid", targetUri.getDocID());
      } else {
        if (targetHref != null) {
          xml.attribute("src", targetHref);
        }
        if (targetUriid != null)
          xml.attribute("uriid", targetUriid);
        if (targetDocid != null)
          xml.attribute("docid", targetDocid);
      }
      for (String att : imageAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
    } else {
      xml.attribute("title", targetTitle);
      xml.attribute("frag", targetFragment);
      if (reverseLink) {
        xml.attribute("reverselink", "true");
        xml.attribute("reversetitle", reverseTitle);
        if (reverseType != null) {
          xml.attribute("reversetype", normaliseTypeForPSML(reverseType));
        }
      } else {
        xml.attribute("reverselink", "false");
      }
      xml.attribute("display", display);
      if (type != null) {
        xml.attribute("type", normaliseTypeForPSML(type));
      }
      if (level != null)
        xml.attribute("level", level);
      if (labels != null && labels.length > 0) {
        xml.attribute("labels", Strings.join(labels, ','));
      }
      if (targetUri != null) {
        xml.attribute("uriid", String.valueOf(targetUri.getId()));
        if (URIRule.isExternal(targetUri)) {
          xml.attribute("href", URIRule.getURIString(targetUri));
        } else {
          xml.attribute("href", targetUri.getPath());
        }
        if (targetUri.getDocID() != null)
          xml.attribute("docid", targetUri.getDocID());
      } else {
        if (targetUriid != null)
          xml.attribute("uriid", targetUriid);
        if (targetHref != null) {
          xml.attribute("href", targetHref);
        }
        if (targetDocid != null)
          xml.attribute("docid", targetDocid);
      }
    }
    xml.closeElement();
  }

  /**
   * Joins basePath and href with "/", then repeatedly removes each "/../" together with the
   * segment before it. For example, "/docs/a" and "../b.psml" give "/docs/a/../b.psml", which
   * becomes "/docs/b.psml".
   */
  private static String computeURIFullPath(String basePath, String hRef) {
    String fullpath = basePath + "/" + hRef;
    int doubledot = fullpath.indexOf("/../");
    while (doubledot != -1) {
      // The last slash before the "/../" marks the start of the segment to drop; the text kept
      // from doubledot + 3 onward begins with the slash that follows "..".
      int previousSlash = fullpath.substring(0, doubledot).lastIndexOf('/');
      fullpath =
          fullpath.substring(0, previousSlash) + fullpath.substring(doubledot + 3);
      doubledot = fullpath.indexOf("/../");
    }
    return fullpath;
  }

  /**
   * Extracts the level from the XLink's properties using a regex.
   * @param xl the XLink to extract it from
   * @return the level or <code>null</code> if it is not set
   */
  public static String getLevelFromXlink(XLink xl) {
    // The lookbehind requires the key to start the string or follow a "|", so "xlevel=1|" is not
    // matched, and the trailing "|" is required, so "type=a|level=2|" gives "2" while "level=2"
    // alone gives null.
    if (xl.getProperties() != null) {
      Matcher matcher = LEVEL_MATCHER.matcher(xl.getProperties());
      if (matcher.find()) {
        // Group 1 is the lookbehind alternative, so the value is in group 2; the lazy match stops
        // at the first following "|".
        return matcher.group(2);
      }
    }
    return null;
  }

}
