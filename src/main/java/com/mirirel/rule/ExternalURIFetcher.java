/*
 * Presents an external URI as a fetched document whose content is just the URI text, typed
 * "text/url". The optional request supplies the session-cached access flag and the "xl" parameter;
 * with no request, both report nothing. getDocument performs no retrieval and only marks the
 * status as successful.
 */
package com.mirirel.rule;

import com.mirirel.customizable.URIFetcher;
import com.mirirel.customizable.URIFetcherStatus;
import com.mirirel.document.URIException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A URI Fetcher for external URIs.
 */
public final class ExternalURIFetcher implements URIFetcher {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExternalURIFetcher.class);

  private final HttpServletRequest req;

  private final String uriString;
  protected URIFetcherStatus status = URIFetcherStatus.UNDEFINED;
  protected String statusMessage = null;
  /**
   * Created lazily by getContent and released by close. Repeated getContent calls return the same
   * stream, so a second reader continues where the first stopped.
   */
  private InputStream uriIS = null;

  public ExternalURIFetcher(String uristring, HttpServletRequest req) {
    this.uriString = uristring;
    this.req = req;
  }

  @Override
  public void close() throws IOException {
    if (uriIS != null) {
      uriIS.close();
    }
  }

  @Override
  public boolean getCachedAccess() {
    if (req == null) {
      return false;
    } else {
      // getSession(false) creates no session; a request without one is passed on to GroupURIRule
      // as null.
      return GroupURIRule.getCachedAccess(req.getSession(false), this.uriString);
    }
  }

  @Override
  public InputStream getContent() throws IOException {
    if (uriIS == null) {
      // US-ASCII turns any non-ASCII character into '?', which keeps the stream consistent with
      // getContentLength.
      uriIS = new ByteArrayInputStream(uriString.getBytes(StandardCharsets.US_ASCII));
    }
    return uriIS;
  }

  @Override
  public File getFile() {
    return null;
  }

  @Override
  public String getCharacterEncoding() {
    return null;
  }

  @Override
  public long getContentLength() {
    return uriString.getBytes(StandardCharsets.US_ASCII).length;
  }

  @Override
  public String getContentType() {
    return "text/url";
  }

  @Override
  public String getDocumentTitle() {
    return null;
  }

  @Override
  public Long getXLinkId() {
    if (req == null) {
      return null;
    }
    Long res = null;
    String id = null;
    try {
      id = req.getParameter("xl");
      if (id == null || "".equals(id)) {
        res = null;
      } else {
        // A missing or empty parameter yields null; a non-numeric one such as "abc" is logged and
        // also yields null.
        res = Long.parseLong(id);
      }
    } catch (NumberFormatException ex) {
      LOGGER.warn("Invalid parameter 'xl', expected a number but got {}", id);
    }
    return res;
  }

  @Override
  public long getLastModified() {
    return 0;
  }

  @Override
  public String getPassword() {
    return null;
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Override
  public String getStatusMessage() {
    return this.statusMessage;
  }

  @Override
  public String getURIString() {
    return this.uriString;
  }

  @Override
  public String getUsername() {
    return null;
  }

  @Override
  public void getDocument() throws URIException {
    this.status = URIFetcherStatus.SUCCESS;
  }
}
