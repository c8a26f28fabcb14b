/*
 * Resolves the content of one URI as a stream. It looks up the group by name, loads the URI record
 * into a DocumentMetadata and checks any requested release. PSML content is taken from a shared
 * ehcache when a current copy exists; otherwise it is fetched, resolved or compared, and stored.
 * After a fresh load it can also fill cache entries for matching releases and for groups that
 * share edits. Other media types are streamed straight from a URIFetcher. The setters are read
 * during getContent, and they decide both whether caching applies and which key is used.
 */
package com.mirirel.document;

import com.mirirel.GroupProperties;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.customizable.URIFetcher;
import com.mirirel.customizable.URIFetcherStatus;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForURI;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.ExternalURIFetcher;
import com.mirirel.rule.GroupRule;
import com.mirirel.rule.InternalURIFetcher;
import com.mirirel.rule.URIRule;
import com.mirirel.rule.XLinkRule;
import com.mirirel.web.UserDetails;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the raw contents for a uriid, including PSML and DiffX compare
 * processing, and caches results.
 *
 */
public class DocumentContentResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentContentResolver.class);

  /**
   * Content of this media type, or any content once setPSMLFormat(true) is called, goes through
   * the cached PSML path in getContent.
   */
  public static final String PSML_MEDIA_TYPE = "application/vnd.obvavik.psml+xml";
  /**
   * The markers from here down are located by plain text search in modifyVersion and modifyStatus,
   * and only their first occurrence is used.
   */
  public static final String CURRENT_VERSION = "version=\"current\"";
  public static final String DATE_START = "date=\"";
  public static final String MODIFIED_START = "modified=\"";
  public static final String DISPLAYTITLE_START = "<displaytitle>";
  public static final String VERSIONS_START = "<versions>";
  public static final String VERSIONS_END = "</versions>";

  private final Long uriid;
  private final String groupName;
  /**
   * Null until getContent or clearCacheDocument resolves it from groupName, unless the
   * three-argument constructor supplies it; it is the first part of every cache key.
   */
  private Long groupid;
  private Long releaseId;
  private Long compareId;
  /**
   * When true, it is passed to PSMLCompareHandler; it only matters when compareId is set.
   */
  private boolean runCompareDiffX = false;
  private Long draftMemberId = null;
  private String fragment = null;
  /**
   * Created on first use by loadMetadata and reused afterwards, so getContent keeps updating the
   * same object.
   */
  private DocumentMetadata metadata;

  private URIFetcher fetcher;
  /**
   * Makes loadFetcher call getDocument at most once per instance, even though getContent and
   * loadMetadata can both reach it.
   */
  private boolean fetcherPrimed = false;
  private boolean xdata = false;
  private boolean xformat = true;
  private boolean documentinfo = false;
  private UserDetails userDetails = null;
  private boolean fragmentinfo = false;
  private boolean reversexrefs = false;
  private boolean unresolvedxrefs = false;
  private boolean psmlformat = false;

  /**
   * Obtained from the CacheManager singleton, so every resolver instance reads and writes the same
   * "xml-documents" cache.
   */
  private Cache xmlCache;

  /**
   * groupid stays null here, so modifyStatusInCache throws until getContent or clearCacheDocument
   * has looked the group up.
   */
  public DocumentContentResolver(Long uid, String groupname) {
    this.uriid = uid;
    this.groupName = groupname;

    CacheManager manager = CacheManager.getInstance();
    this.xmlCache = manager.getCache("xml-documents");
  }

  /**
   * Supplying the group id lets modifyStatusInCache build its cache key without a group lookup.
   */
  public DocumentContentResolver(Long uid, String groupname, Long groupid) {
    this.uriid = uid;
    this.groupName = groupname;
    this.groupid = groupid;

    CacheManager manager = CacheManager.getInstance();
    this.xmlCache = manager.getCache("xml-documents");
  }

  /**
   * Empties the shared cache for every document and group, not only the entries of one resolver.
   */
  public static void clearCacheAllDocuments() {
    CacheManager manager = CacheManager.getInstance();
    LOGGER.debug("Clear XMLDocument Cache ALL");
    manager.getCache("xml-documents").removeAll();
  }

  /**
   * The group id is looked up first because the cache key starts with it. Only the key for the
   * current releaseId is removed, or the latest key when none is set; release variants and copies
   * under other groups are left in place.
   */
  public final void clearCacheDocument(Database db) throws URIException {
    try {
      Group group = DatabaseQuery.getGroupByName(db, this.groupName);
      if (group == null) {
        throw new URIException("Unable to find group: " + this.groupName);
      }
      this.groupid = group.getId();
      if (this.groupid == null) {
        throw new URIException("Unable to find group: " + this.groupName);
      }
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }

    String key = getCacheKey();
    LOGGER.debug("Clear XMLDocument Cache with key={}", key);
    this.xmlCache.remove(key);
  }

  public final void includeDraftContent(Long id) {
    this.draftMemberId = id;
  }

  public final void setFragment(String frag) {
    this.fragment = frag;
  }

  public final void setReleaseId(Long releaseid) {
    this.releaseId = releaseid;
  }

  /**
   * A non-null compareId turns caching off in getContent and makes it return the output of
   * comparePSMLContent.
   */
  public final void setCompareId(Long compareid, boolean runDiffX) {
    this.compareId = compareid;
    this.runCompareDiffX = runDiffX;
  }

  public final void setXFormat(boolean xFormat) {
    this.xformat = xFormat;
  }

  public final void setXData(boolean xData) {
    this.xdata = xData;
  }

  /**
   * This also turns xformat off, which is one of the conditions in the flag combination checked by
   * isCacheFormat.
   */
  public final void setDocumentInfo(boolean documentInfo) {
    this.documentinfo = documentInfo;
    this.xformat = false;
  }

  public final void setTransclude(UserDetails userdetails) {
    this.userDetails = userdetails;
  }

  public final void setUnresolvedXRefs(boolean unresolvedxr) {
    this.unresolvedxrefs = unresolvedxr;
  }

  public final void setFragmentInfo(boolean fragmentInfo) {
    this.fragmentinfo = fragmentInfo;
    this.xformat = false;
  }

  public final void setReverseXRefs(boolean reverseXrefs) {
    this.reversexrefs = reverseXrefs;
  }

  public final void setPSMLFormat(boolean psmlformat) {
    this.psmlformat = psmlformat;
  }

  /**
   * Override the 'default' URIFetcher for a URI
   *
   * @param fetcher fetcher for URI
   */
  public void setFetcher(URIFetcher fetcher) {
    this.fetcher = fetcher;
  }

  /**
   * Only the MIME type, and the description if the fetcher was primed, are filled here; size and
   * last-modified keep their defaults until getContent runs.
   */
  public final DocumentMetadata getMetadata(Database db) throws URIException {
    if (this.metadata == null) {
      loadMetadata(db);
    }
    return this.metadata;
  }

  public final InputStream getContent(Database db) throws URIException {

    Group group = null;
    try {
      group = DatabaseQuery.getGroupByName(db, this.groupName);
      if (group == null) {
        throw new URIException("Unable to find group: " + this.groupName);
      }
      this.groupid = group.getId();
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }

    // This sets the metadata MIME type and primes the fetcher if the stored type is null or
    // "unverified".
    URI uri = loadMetadata(db);

    if (this.releaseId != null) {
      try {
        // A result of -1 means the release does not belong to this URI and group.
        Long validRelease = XLinkRule.getValidRelease(db, uri, group, this.releaseId, null);
        if (validRelease.longValue() == -1L) {
          throw new URIException("Not a valid version id " + this.releaseId);
        }
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find version id " + this.releaseId, ex);
      }
    }

    String mime_type = this.metadata.getMimeType();
    // Forced PSML is how comparePSMLContent makes its two sub-resolvers take this path whatever
    // the stored type.
    boolean psml = PSML_MEDIA_TYPE.equals(mime_type) || this.psmlformat;
    if (psml) {
      InputStream is = null;

      String cache_key = getCacheKey();
      // Comparison output is never cached. The write lock on the key makes concurrent callers for
      // the same document wait, so one thread loads and stores while the others then find the
      // entry.
      boolean cache_format = isCacheFormat(mime_type) && this.compareId == null;
      if (cache_format) {
        this.xmlCache.acquireWriteLockOnKey(cache_key);
      }
      try {
        XMLDocument doc = null;
        if (cache_format) {
          doc = getCachedContent(cache_key);
        }

        Date last_mod_date = uri.getLastModified();
        // For external URIs, the group's own modified date wins when it is later, so edits made in
        // the group make the cached copy stale.
        if (uri.getExternal()) {
          try {
            GroupForURI gfu = DatabaseQuery.getGroupForURI(db, group.getId(), uri.getId());
            if ((gfu != null) && (gfu.getModified() != null)
                    && gfu.getModified().after(last_mod_date)) {
              last_mod_date = gfu.getModified();
            }
          } catch (QueryFailedException ex) {
            throw new URIException(ex);
          }
        }

        // Reload when there is no cached copy, when comparing, or, for the latest version only,
        // when the cached date differs from the effective date. For example, a copy cached at
        // 10:00 with a URI now modified at 10:05 is reloaded. Release entries are never checked
        // for staleness.
        if ((doc == null) || (this.compareId != null) || ((this.releaseId == null)
                && (last_mod_date != null) && !last_mod_date.equals(doc.lastModified))) {
          loadFetcher(db, uri);

          if (last_mod_date != null) {
            this.metadata.setLastModified(last_mod_date);
          } else {
            // This falls back to the fetcher's own timestamp when neither the URI nor the group
            // gives a date.
            this.metadata.setLastModified(new Date(this.fetcher.getLastModified()));
          }
          this.metadata.setSize(this.fetcher.getContentLength());

          if (this.compareId != null) {
            is = comparePSMLContent(db, uri);
          } else {

            LOGGER.debug("Resolving PSML content for uriid={}, fragment={}, releaseId={}",
                    this.uriid, this.fragment, this.releaseId);
            PSMLContentResolver resolver = new PSMLContentResolver(db, uri, this.fetcher, this.groupName);
            resolver.setFragment(this.fragment, this.draftMemberId, this.fragmentinfo);
            resolver.setReleaseId(this.releaseId);
            is = resolver.getContent();
          }

          // The stream is read fully into bytes and closed, because the same bytes are both stored
          // and returned through a new stream.
          if (cache_format) {
            try {
              try {
                doc = new XMLDocument(last_mod_date, IOUtils.toByteArray(is));
              } finally {
                is.close();
              }
              putCachedContent(getCacheKey(), doc);

              // For the latest content, each release link of this group dated at the same
              // last-modified time gets its own cache entry, built by rewriting the version
              // markers instead of fetching again.
              if (psml && (this.releaseId == null) && (last_mod_date != null)) {
                Collection<XLink> xlinks = DatabaseQuery.getReleaseXLinksByDateAllGroups(db,
                        uri, last_mod_date);
                Iterator<XLink> xli = xlinks.iterator();
                while (xli.hasNext()) {
                  XLink xl = xli.next();

                  Collection<Group> gg = XLinkRule.getGroups(xl);
                  if (GroupRule.getGroupNames(gg).contains(this.groupName)) {

                    String content = modifyVersion(doc.xmlContent, xl);

                    // A null result means the markers are missing from this content; every link
                    // would give the same result, so the loop stops.
                    if (content == null) {
                      break;
                    }

                    putCachedContent(getCacheKey(xl.getId()),
                            new XMLDocument(last_mod_date, content.getBytes(StandardCharsets.UTF_8)));
                  }
                }

              }

              Collection<Group> uri_groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
              // Copies are shared only when the URI is in more than one group and the default
              // group, or this group if there is none, enables both sharing properties. Each other
              // group must then either have a default group present or enable both properties
              // itself.
              if (psml && (uri_groups.size() > 1) && (this.releaseId == null)) {
                Group pgroup = group;
                Group def = URIRule.getDefaultGroupForURI(uri);
                if (def != null) {
                  pgroup = def;
                }
                Properties props = GroupProperties.get(db, pgroup);
                if ("true".equals(props.getProperty("shareDocumentEdits", "false"))
                        && "true".equals(props.getProperty("shareXrefsWithTarget", "false"))) {

                  for (Group share_group : uri_groups) {
                    if (share_group == group) { continue; }

                    Properties share_props = GroupProperties.get(db, share_group);
                    if ((def != null) || ("true".equals(share_props.getProperty("shareDocumentEdits", "false"))
                            && "true".equals(share_props.getProperty("shareXrefsWithTarget", "false")))) {
                      // releaseId is null here, so this key has the form "otherGroupId-uriid-".
                      putCachedContent(getCacheKeyForGroup(share_group.getId()), doc);
                    }
                  }
                }
              }

            } catch (DatabaseException ex) {
              throw new URIException(ex);
            } catch (IOException ex) {
              throw new URIException(ex);
            }

            is = new ByteArrayInputStream(doc.xmlContent);
          }
        } else {
          is = new ByteArrayInputStream(doc.xmlContent);
          // On a cache hit nothing is fetched, and the size is the length of the cached bytes.
          this.metadata.setLastModified(last_mod_date);
          this.metadata.setSize(doc.xmlContent.length);
        }

      } finally {
        // The lock is released even when loading or storing throws, so later callers for this key
        // are not blocked.
        if (cache_format) {
          this.xmlCache.releaseWriteLockOnKey(cache_key);
        }
      }

      // Transclusions are resolved after caching, so the cache always holds the untransformed text
      // and each request resolves it for its own user.
      if (psml && (this.userDetails != null)) {
        TransclusionResolver tresolver = TransclusionManager.getInstance().getHandler(mime_type);

        if (tresolver != null) {

          String outs = null;
          try {
            outs = IOUtils.toString(is, StandardCharsets.UTF_8);
          } catch (IOException ex) {
            // If reading fails, outs stays null and neither branch below replaces the stream.
            LOGGER.error("Failed to read content when loading transclusions for {}", uri.getPath(), ex);
          }

          if ((outs != null) && tresolver.hasTransclusions(outs)) {
            try {
              StringWriter tout = new StringWriter();
              tresolver.resolveTransclusions(new StringReader(outs), tout, db, this.userDetails);
              is = new ByteArrayInputStream(tout.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
              // If resolving fails, the content is still served, only without transclusions.
              LOGGER.error("Failed to load transclusions for {}", uri.getPath(), ex);
              is = new ByteArrayInputStream(outs.getBytes(StandardCharsets.UTF_8));
            }
          } else if (outs != null) {
            is = new ByteArrayInputStream(outs.getBytes(StandardCharsets.UTF_8));
          }
        }
      }
      return is;
    }

    // Non-PSML content has no cache; metadata comes from the fetcher and its stream is returned as
    // is.
    loadFetcher(db, uri);
    this.metadata.setLastModified(new Date(this.fetcher.getLastModified()));
    this.metadata.setSize(this.fetcher.getContentLength());
    try {
      return this.fetcher.getContent();
    } catch (IOException ex) {
      throw new URIException(ex);
    }
  }

  /**
   * Modify the latest version content to reflect the actual version.
   *
   */
  protected static String modifyVersion(byte[] psml, XLink version) throws IOException{

    StringBuilder content = new StringBuilder(new String(psml, StandardCharsets.UTF_8));
    int curversion = content.indexOf(CURRENT_VERSION);
    if (curversion == -1) {
      return null;
    }

    int verstart = content.indexOf(VERSIONS_START);
    if (verstart == -1) {
      return null;
    }
    int verend = content.indexOf(VERSIONS_END);
    if (verend == -1) {
      return null;
    }

    XMLWriter verelement = new XMLStringWriter(XML.NamespaceAware.No);
    PSMLContentBuilder.version(version, verelement);
    // Only the text between the tags is replaced, so the versions start and end tags stay in
    // place.
    content.replace(verstart+VERSIONS_START.length(), verend , verelement.toString());

    String verattrs = "version=\""+XML.escapeAttr(version.getContentTitle())+"\"";
    content.replace(curversion, curversion + CURRENT_VERSION.length(), verattrs);

    return content.toString();
  }

  /**
   * Updates the cached latest copy in place after a status change, but only when the cached date
   * equals modified. In every other case nothing is done, and the next getContent reloads when
   * dates differ. Release requests are ignored because only the latest copy carries the current
   * status.
   */
  public void modifyStatusInCache(Database db, String status, Date modified, Date lastmodified)
          throws IOException, URIException {

    if (this.groupid == null) {
      throw new URIException("Group ID is not set");
    }

    if (this.releaseId != null) { return; }

    String cache_key = getCacheKey();
    this.xmlCache.acquireWriteLockOnKey(cache_key);
    try {

      XMLDocument doc = getCachedContent(cache_key);
      // The date check makes sure the edit is applied to the version the caller last saw, not to a
      // copy that was replaced meanwhile.
      if ((doc == null) || (modified == null) || !modified.equals(doc.lastModified)) {
        return;
      }

      String content = modifyStatus(doc.xmlContent, status, lastmodified);
      if (content != null) {
        // The entry is stamped with the new date, so getContent keeps it only if the URI's
        // last-modified date equals lastmodified.
        doc = new XMLDocument(lastmodified, content.getBytes(StandardCharsets.UTF_8));
        putCachedContent(getCacheKey(), doc);
        LOGGER.debug("Modfied status of document with key={}", cache_key);
      }

    } finally {
      this.xmlCache.releaseWriteLockOnKey(cache_key);
    }
  }

  /**
   *  Modify the status and date of the document.
   *
   * @param psml      document content
   * @param status    the status of the document
   * @param lastmodified new last modified date
   *
   */
  protected static String modifyStatus(byte[] psml, String status, Date lastmodified)
          throws IOException {

    StringBuilder content = new StringBuilder(new String(psml, StandardCharsets.UTF_8));
    int datestart = content.indexOf(DATE_START);
    if (datestart == -1) {
      return null;
    }
    int curversion = content.indexOf(CURRENT_VERSION);
    if ((curversion == -1) || (datestart > curversion)) {
      return null;
    }

    int modstart = content.indexOf(MODIFIED_START, curversion);
    if (modstart == -1) {
      return null;
    }
    // The search starts one character into the attribute value; the closing quote is left in place
    // and reused by the replacement.
    int modend = content.indexOf("\"", modstart+MODIFIED_START.length()+1);
    if (modend == -1) {
      return null;
    }
    int dispstart = content.indexOf(DISPLAYTITLE_START);
    if ((dispstart == -1) || (modstart > dispstart) || (modend > dispstart)) {
      return null;
    }

    String lastmod = ISO8601.format(lastmodified.getTime(), ISO8601.DATETIME);
    String modifiedattr = MODIFIED_START + lastmod;
    // The modified attribute comes after version="current", so it is replaced first; datestart and
    // curversion, which lie earlier in the text, stay valid for the second replacement.
    content.replace(modstart, modend, modifiedattr);

    String statusattrs = DATE_START+lastmod+"\" ";
    if (status != null) {
      statusattrs = statusattrs + "status=" + "\"" + XML.escapeAttr(status) + "\" ";
    }

    // Everything from date=" up to version="current" is rewritten, so a null status drops any
    // existing status attribute.
    content.replace(datestart, curversion , statusattrs);

    return content.toString();
  }

  /**
   * Runs two fresh resolvers through the normal PSML path, so both can use the cache. The old side
   * reads compareId and the new side reads releaseId, where null means latest. The handler then
   * merges them into one PSML document.
   */
  private InputStream comparePSMLContent(Database db, URI uri) throws URIException {

    DocumentContentResolver oldResolver = new DocumentContentResolver(uri.getId(), this.groupName);
    oldResolver.setReleaseId(this.compareId);
    oldResolver.setPSMLFormat(true);
    InputStream oldContent = oldResolver.getContent(db);
    if (oldContent == null) { return null; }

    PSMLCompareHandler handler = new PSMLCompareHandler(uri, this.groupid, this.runCompareDiffX, db);
    handler.parseOldContent(oldContent, this.compareId);

    DocumentContentResolver newResolver = new DocumentContentResolver(uri.getId(), this.groupName);
    newResolver.setReleaseId(this.releaseId);
    newResolver.setPSMLFormat(true);
    InputStream newContent = newResolver.getContent(db);

    XMLStringWriter psml = new XMLStringWriter(XML.NamespaceAware.No);
    handler.parseNewContent(newContent, this.releaseId, psml);

    return new ByteArrayInputStream(psml.toString().getBytes(StandardCharsets.UTF_8));
  }

  private boolean isCacheFormat(String mimetype) {
    // Within getContent this is only called when the media type is PSML or psmlformat is set, so
    // there the result depends only on whether a fragment is requested.
    if ((this.fragment == null) && (PSML_MEDIA_TYPE.equals(mimetype) || this.psmlformat ||
        (!this.xformat && !this.xdata && this.documentinfo && this.fragmentinfo &&
         this.reversexrefs && this.unresolvedxrefs && (this.userDetails == null)))) {
      return true;
    }
    return false;
  }

  private void putCachedContent(String key, XMLDocument doc) {
    LOGGER.debug("Put XMLDocument cache with key={}", key);
    this.xmlCache.put(new Element(key, doc));
  }

  private XMLDocument getCachedContent(String key) {
    LOGGER.debug("Get XMLDocument cache with key={}", key);
    Element el = this.xmlCache.get(key);
    if (el == null) { return null; }

    // Cast to XMLDocument; only XMLDocument values are put into this cache by this class.
    return (XMLDocument)el.getObjectValue();
  }

  /**
   * Keys have the form "groupid-uriid-releaseid", for example "5-42-" for the latest content and
   * "5-42-7" for release 7. A group id that was never set appears as "null".
   */
  private String getCacheKey() {
    String key = this.groupid + "-" + this.uriid + "-";
    if (this.releaseId != null) {
      key += this.releaseId;
    }
    return key;
  }

  /**
   * Same form as getCacheKey but for another group, used when one document copy is shared across
   * groups.
   */
  private String getCacheKeyForGroup(Long grpid) {
    String key = grpid + "-" + this.uriid + "-";
    if (this.releaseId != null) {
      key += this.releaseId;
    }
    return key;
  }

  /**
   * Get the cache key for the given release
   */
  private String getCacheKey(Long releaseid) {
    String key = this.groupid + "-" + this.uriid + "-";
    if (releaseid != null) {
      key += releaseid;
    }
    return key;
  }

  /**
   * The URI record is queried on every call, and its stored type replaces the metadata MIME type.
   * When that type is null or "unverified", the fetcher is primed, which overwrites it with the
   * fetched content type.
   */
  private URI loadMetadata(Database db) throws URIException {
    LOGGER.debug("Loading MIME type for uriid={}", this.uriid);
    URI uri;
    try {
      uri = DatabaseQuery.getURIById(db, this.uriid);
    } catch (QueryFailedException ex) {
      throw new URIException("Unable to load URI "+this.uriid, ex);
    }

    if (uri == null) {
      throw new URIException("URI not found for uriid="+this.uriid);
    }

    if (this.metadata == null) {
      this.metadata = new DocumentMetadata();
    }
    this.metadata.setMimeType(uri.getType());

    if ((this.metadata.getMimeType() == null) || "unverified".equals(this.metadata.getMimeType())) {
      loadFetcher(db, uri);
    }

    return uri;
  }

  /**
   * The default fetcher is external or internal depending on the URI, unless setFetcher supplied
   * one. The document is fetched once, and any status other than SUCCESS becomes a URIException.
   */
  private void loadFetcher(Database db, URI uri) throws URIException {
    if (this.fetcher == null) {
      LOGGER.debug("Loading fetcher for uriid={}", uri.getId());
      if (URIRule.isExternal(uri)) {
        this.fetcher = new ExternalURIFetcher(URIRule.getURIString(uri), null);
      } else {
        this.fetcher = new InternalURIFetcher(URIRule.getURIString(uri), null);
      }
    }

    if (this.fetcherPrimed) { return; }

    this.fetcher.getDocument();
    this.fetcherPrimed = true;

    if (this.fetcher.getStatus()!=URIFetcherStatus.SUCCESS) {
      throw new URIException("URIFetcher Status: "+this.fetcher.getStatus()+" Message: "+this.fetcher.getStatusMessage());
    }

    // The fetched content type replaces the stored one, and for internal URIs it is also set on
    // the URI object when it differs.
    this.metadata.setMimeType(this.fetcher.getContentType());
    this.metadata.setDescription(uri.getDescription());
    if ((!URIRule.isExternal(uri) && (this.metadata.getMimeType() != null)) && (!this.metadata.getMimeType().equals(uri.getType()))) {
      if (this.metadata.getMimeType()!=null) {
        uri.setType(this.metadata.getMimeType());
      }
    }
  }

  /**
   * Cache value pairing the effective last-modified date with the resolved bytes. The date is
   * copied so that later changes to the caller's Date do not alter the entry.
   */
  private static final class XMLDocument implements Serializable {
    private static final long serialVersionUID = 8704232243442685176L;
    private final Date lastModified;
    private final byte[] xmlContent;

    private XMLDocument(Date lastmodified, byte[] xml) {
      this.lastModified = lastmodified == null ? null : new Date(lastmodified.getTime());
      this.xmlContent = xml;
    }
  }
}
