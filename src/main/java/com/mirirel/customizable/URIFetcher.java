package com.mirirel.customizable;

import com.mirirel.document.URIException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An interface for the retrieving documents.
 */
public interface URIFetcher {

  /**
   * Close the connection
   *
   * @throws IOException If impossible to close the connection
   */
  void close() throws IOException;

  /**
   * @return true if access to uri is cached
   */
  boolean getCachedAccess();

  /**
   * @return an InputStream for the contents of the document.
   *
   * @throws IOException If impossible to open InputStream
   */
  InputStream getContent() throws IOException;

  /**
   * @return a local file copy of the document.
   */
  File getFile();

  /**
   * @return the character encoding of the contents for this document.
   */
  String getCharacterEncoding();

  /**
   * @return the length of the contents of this document.
   */
  long getContentLength();

  /**
   * @return the type of the contents for this document.
   */
  String getContentType();

  /**
   * @return a title for a document (may be null).
   */
  String getDocumentTitle();

  /**
   * @return the date the document was last modified.
   */
  long getLastModified();

  /**
   * @return the password used to access the resource
   */
  String getPassword();

  /**
   * @return the fetcher status.
   */
  URIFetcherStatus getStatus();

  /**
   * @return the error message in case of error.
   */
  String getStatusMessage();

  /**
   * @return the URI string for the document
   */
  String getURIString();

  /**
   * @return the username used to access the resource
   */
  String getUsername();

  /**
   * @return the id of the XLink
   */
  Long getXLinkId();

  /**
   * Get document and set the status
   *
   * @throws URIException If impossible to fetch the document
   */
  void getDocument() throws URIException;

}
