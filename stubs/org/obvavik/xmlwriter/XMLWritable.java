/*
 * Stand-in for the XMLWritable interface of the outside XML-writer library (org.obvavik.xmlwriter),
 * which no package registry serves.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * An object that can write itself as XML.
 */
public interface XMLWritable {

  /**
   * Writes this object as XML.
   *
   * @param xml Where to write.
   * @throws IOException If the writer fails.
   */
  void toXML(XMLWriter xml) throws IOException;

}
