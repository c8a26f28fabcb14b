package com.mirirel.utils;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Quick little trick to quickly access files within the package.
 * Particularly useful for loading all project related dtds.
 */
public final class ValidationEntityResolver implements EntityResolver {

  /**
   * Constructs a new Entity Resolver.
   */
  public ValidationEntityResolver() {
  }

  /**
   * Directly working on DTDs and loaded using a ps: path.
   */
  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
    if (systemId.startsWith("ps://")) {
      return new InputSource(ValidationEntityResolver.class.getResourceAsStream('/'+systemId.substring(5)));
    } else {
      return null;
    }
  }

}
