package com.mirirel.document;

import com.mirirel.db.Database;
import com.mirirel.web.UserDetails;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * The interface that all Transclusion Handlers must implement
 *
 */
public interface TransclusionResolver {

  /**
   * Returns the list of media types that this handler understands.
   *
   * @return the supported media types.
   */
  List<String> getSupportedMediaTypes();

  /**
   * Check if a document has any transclusions.
   * 
   * @param content The content to check
   *
   * @return <code>true</code> if the document has transclusions;
   *         <code>false</code> otherwise.
   */
  boolean hasTransclusions(String content);

  /**
   * Sets additional elements between the start 'pseudo-elements' and end
   * 'pseudo-elements' with the appropriate content found in the database
   *
   * @param in The input stream
   * @param out The output stream to serialise the resolved content
   * @param db The database
   * @param user The user
   *
   */
  void resolveTransclusions(Reader in, Writer out, Database db, UserDetails user) throws IOException;

}
