package com.mirirel.document;

import com.mirirel.customizable.Permissions;
import com.mirirel.customizable.URIFetcher;
import com.mirirel.db.Database;
import com.mirirel.db.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each URI rule type needs to have a document processor to serve the document appropriately.
 *
 */
public interface DocumentProcessor {

  /**
   * Initialises the processor with the objects needed to serve the document.
   *
   */
  boolean init(Database db, HttpServletRequest req, HttpServletResponse res, Permissions perm, URIFetcher uriFetch, URI uri) throws URIException;

  /**
   *
   * @return true the doc has successfully been served.
   * @throws URIException if the document could not be served.
   */
  boolean serveDocument() throws URIException;
}
