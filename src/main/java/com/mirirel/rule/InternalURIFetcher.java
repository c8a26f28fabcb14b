/*
 * Maps a URI string to a file under the web application's context path and exposes that file's
 * content and metadata through the URIFetcher contract. getDocument must run first because it sets
 * the file and the status. The file-based accessors call checkHasFile and throw
 * IllegalStateException until it has run. getContent opens one stream lazily and hands back that
 * same stream on later calls, and close releases it. Cached access and the xl parameter are read
 * from the servlet request when one was given.
 */
package com.mirirel.rule;

import com.mirirel.Settings;
import com.mirirel.customizable.URIFetcher;
import com.mirirel.customizable.URIFetcherStatus;
import com.mirirel.document.URIException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An internal URI fetcher to retrieve files from the web-application.
 */
public final class InternalURIFetcher implements URIFetcher {

  /**
   * Loggin helper to print out what's happening.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(InternalURIFetcher.class);

  /**
   * The associated servlet request.
   */
  private final HttpServletRequest req;

  /**
   * The URI string.
   */
  private final String uriString;

  /**
   * The good status of the fetch.
   */
  protected URIFetcherStatus status = URIFetcherStatus.UNDEFINED;

  /**
   * message returned by the fetch.
   */
  protected String statusMessage = null;

  /**
   * File used by the document
   */
  private File uriFile = null;

  /**
   * The input stream of the URI.
   */
  private InputStream uriIS = null;

// Constructor ===============================================================

  public InternalURIFetcher(String uristring, HttpServletRequest req) {
    this.uriString = uristring;
    this.req = req;
  }

// Methods ===================================================================

  @Override
  public void close() throws IOException {
    // This does nothing if getContent was never called.
    if (this.uriIS != null)
      this.uriIS.close();
  }

  @Override
  public boolean getCachedAccess() {
    if (this.req == null) return false;
    // Passing false means no new session is created just to check access.
    HttpSession session = this.req.getSession(false);
    // get cached access
    return GroupURIRule.getCachedAccess(session, this.uriString);
  }

  @Override
  public InputStream getContent() throws IOException {
    checkHasFile();
    if (this.uriIS == null) {
      // A directory yields an empty stream, and getContentType reports it as "folder".
      if (this.uriFile.isDirectory()) {
        this.uriIS = new ByteArrayInputStream(new byte[0]);
      } else {
        this.uriIS = new FileInputStream(this.uriFile);
      }
    }
    return this.uriIS;
  }

  @Override
  public File getFile() {
    checkHasFile();
    return this.uriFile;
  }

  @Override
  public String getCharacterEncoding() {
    checkHasFile();
    return null;
  }

  @Override
  public long getContentLength() {
    checkHasFile();
    return this.uriFile.length();
  }

  @Override
  public String getContentType() {
    checkHasFile();
    if (this.uriFile.isDirectory()) return "folder";
    // mime type is looked up from the file extension
    int i = this.uriString.lastIndexOf('/');
    // A URI with no slash at all is rejected here.
    if (i == -1) throw new IllegalStateException("URL is invalid:"+this.uriString);
    String filename = this.uriString.substring(i+1);
    String ext = "";
    i = filename.lastIndexOf('.');
    // A name without a dot leaves ext empty, so the lookup uses "" as the key.
    if (i != -1)
      ext = filename.substring(i + 1).toLowerCase();

    return Settings.get("mime",ext,"application/octet-stream");
  }

  @Override
  public String getDocumentTitle() {
    return null;
  }

  @Override
  public Long getXLinkId() {
    if (this.req == null) return null;
    Long res = null;
    String id = null;
    try {
      id = this.req.getParameter("xl");
      // A missing or empty xl gives null. A non-numeric value is logged below and also gives null.
      if (id != null && !"".equals(id)) res = Long.parseLong(id);
    } catch (NumberFormatException ex) {
      LOGGER.warn("Invalid parameter 'xl', expected a number but got {}",id);
    }
    return res;
  }

  @Override
  public long getLastModified() {
    checkHasFile();
    return this.uriFile.lastModified();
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
    try {
      URL url = new URL(this.uriString);
      // URL.getFile() returns the path together with any query string.
      String real_path = URIRule.getRealPath(Settings.getContextPath(), url.getFile());
      this.uriFile = new File(real_path);
      // The file is assigned before this check, so after NOT_FOUND the accessors still run, and
      // java.io.File reports 0 for a missing file's length and last-modified time.
      if (!this.uriFile.exists()) {
        this.status = URIFetcherStatus.NOT_FOUND;
        this.statusMessage = "The path "+url.getFile()+" could not be found on this web server";
        return;
      }
      this.status = URIFetcherStatus.SUCCESS;
    } catch (IOException e) {
      // A malformed URI throws MalformedURLException, which is an IOException, so it surfaces here
      // as URIException.
      throw new URIException("Unable to retrieve URI", e);
    }
  }

  private void checkHasFile() {
    if (this.uriFile == null) throw new IllegalStateException("getDocument() must be called first");
  }
}
