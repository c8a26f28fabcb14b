package com.mirirel.document;

import com.mirirel.TemplateConstants;
import com.mirirel.customizable.Permissions;
import com.mirirel.customizable.URIFetcher;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.LocatorRule;
import com.mirirel.rule.URIRule;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A slightly generic document processor which processes a document by simply
 * copying a binary stream straight to the client.
 *
 */
public class GenericProcessor implements DocumentProcessor {

  /**
   * Size of the buffer used to copy the document.
   */
  protected static final int BUFFER_SIZE = 2 * 1024;

  protected HttpServletRequest req;
  protected HttpServletResponse res;
  protected Permissions perm;
  protected URIFetcher uriFetch;
  protected URL url;
  // a boolean to determine if the document requires filtering
  protected boolean filter;
  protected String uriFilterPath;
  protected String uriType;
  protected String uriUserTitle;
  protected String uriBehavior;
  protected String uriDocumentId;
  protected Long uriId;
  protected Long xlinkId;
  protected String fragment;

  public GenericProcessor() {
    super();
  }

  @Override
  public boolean init(Database db, HttpServletRequest req, HttpServletResponse res, Permissions perm, URIFetcher uriFetch, URI uri)
          throws URIException {
    this.req = req;
    this.res = res;
    this.perm = perm;
    this.uriFetch = uriFetch;
    // initialise the URL so we can open it and read the contents
    try {
      this.url = new URL(uriFetch.getURIString());
    } catch (MalformedURLException mue) {
      throw new URIException("Unable to parse url " + uriFetch.getURIString(), mue);
    }
    // are we being asked to filter the document?
    this.filter = this.req.getRequestURI().startsWith(TemplateConstants.get("sitePrefix") + "/filter/");
    // get the filepath
    this.uriFilterPath = URIRule.getURIString(uri);
    this.uriId = uri.getId();
    // is there a fragment identifier on the end of the URI?
    this.xlinkId = this.uriFetch.getXLinkId();
    // With an xlink, the fragment comes from its locator. Without one it comes from the "frag"
    // parameter, which may be null.
    if (this.xlinkId != null) {
      try {
        // we don't need get everything from the xlink, usually just the fragment identifier
        XLink xl = DatabaseQuery.getXLinkById(db, this.xlinkId);
        this.fragment = LocatorRule.getLocatorByXLink(db, xl).getFragment();
      } catch (QueryFailedException qfe) {
        throw new URIException("Unable to get xlink " + this.xlinkId, qfe);
      }
    } else {
      this.fragment = req.getParameter("frag");
    }
    this.uriType = URIRule.getContentType(uri);
    this.uriUserTitle = uri.getUserTitle();
    this.uriBehavior = uri.getBehavior();
    this.uriDocumentId = uri.getDocID();
    // Every failure throws, so init() returns true whenever it returns.
    return true;
  }

  @Override
  public boolean serveDocument() throws URIException {
    // The request is only assigned by init(), so a null request means init() has not run yet.
    if (this.req == null) throw new IllegalStateException("init() must be called first");
    this.res.setContentType(this.uriFetch.getContentType());
    // only set the content length when it is known
    if (this.uriFetch.getContentLength() != -1) {
      this.res.setContentLengthLong(this.uriFetch.getContentLength());
    }
    // TODO: if unsuccessful return an error
    boolean successful = true;
    try {
      InputStream ins = this.uriFetch.getContent();
      ServletOutputStream outs = this.res.getOutputStream();
      try {
        int i = 0;
        byte[] buff = new byte[BUFFER_SIZE];
        boolean reading = true;
        while (reading) {
          // when filtering, the document is read byte by byte
          i = 0;
          // When filtering, single-byte reads fill the buffer and stop early only at end of
          // stream.
          if (this.filter) {
            int buf = 0;
            while (i < BUFFER_SIZE && (buf = ins.read()) != -1) buff[i++] = (byte) buf;
          } else {
            i = ins.read(buff, 0, BUFFER_SIZE);
          }
          // A read can return -1 at end of stream or 0, and neither count is written.
          if (i > 0) {
            outs.write(buff, 0, i);
          }
          // if we've got to the end stop
          if (this.filter ? i != BUFFER_SIZE : i == -1) {
            reading = false;
          }
        }
      } finally {
        // Only the input stream is closed here, even when writing fails.
        ins.close();
      }
    } catch (IOException ioe) {
      throw new URIException("Unable to serve document", ioe);
    }
    return successful;
  }
}
