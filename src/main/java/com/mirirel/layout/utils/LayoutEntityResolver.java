package com.mirirel.layout.utils;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This entity resolver is used when parsing XML layout configuration files.
 * 
 */
public final class LayoutEntityResolver implements EntityResolver {

  private static final String PUBLIC_ID_PREFIX = "-//ObvaVik//DTD::Layout Config";
  private static final String PUBLIC_ID_SUFFIX = "//EN";

  /**
   * The resolver holds no state, so one shared instance serves every parser.
   */
  private static final LayoutEntityResolver SINGLETON = new LayoutEntityResolver();

  private static final Logger LOGGER = LoggerFactory.getLogger(LayoutEntityResolver.class);

  private LayoutEntityResolver() {}

  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
    InputSource source = null;
    String dtd = toFileName(publicId, systemId);
    if (dtd != null) {
      LOGGER.debug("resolved {} to /com/mirirel/layout/library/{}", publicId, dtd);
      InputStream inputStream = LayoutEntityResolver.class.getResourceAsStream(
           new StringBuilder("/com/mirirel/layout/library/").append(dtd).toString());
      source = new InputSource(inputStream);
    } else {
      LOGGER.info("Tried to use the entity resolver on unknown public ID '{}'", publicId);
      // Unmatched public IDs fall back to the system ID, leaving the parser to fetch it.
      source = new InputSource(systemId);
    }
    return source;
  }

  // static utility

  public static LayoutEntityResolver getInstance() {
    return SINGLETON;
  }

  private static String toFileName(String publicId, String systemId) {
    if (publicId == null)
      return null;

    // "-//ObvaVik//DTD::Layout Config 1.0//EN" leaves " 1.0" between prefix and suffix, which
    // becomes "-1.0" and so "layout-config-1.0.dtd".
    if (publicId.startsWith(PUBLIC_ID_PREFIX) && publicId.endsWith(PUBLIC_ID_SUFFIX)) {
      // Process the public ID to extract the DTD version
      // public identifier is: "-//ObvaVik//DTD::Layout Config 1.0//EN"
      String typeVersion = publicId.substring(PUBLIC_ID_PREFIX.length(),
          publicId.length() - PUBLIC_ID_SUFFIX.length()).toLowerCase().replace(' ', '-');
      // The version is empty only when the public ID is exactly the prefix followed by the suffix.
      if (typeVersion.length() > 0) {
        // return the DTD from the classpath at version layout-config-1.0.dtd
        return new StringBuilder("layout-config").append(typeVersion).append(".dtd").toString();
      } else {
        // see if we can use the system ID to get the DTD
        if (systemId != null && systemId.endsWith(".dtd") && systemId.indexOf("layout-config") > 0) {
          LOGGER.warn("Public ID is not setup properly {}, using System ID instead {}",
              publicId, systemId);
          // "layout-config" must not start the system ID; "dtd/layout-config-2.0.dtd" yields
          // "layout-config-2.0.dtd", cut from the last occurrence.
          return systemId.substring(systemId.lastIndexOf("layout-config"));
        } else {
          return null;
        }
      }
    }
    return null;
  }

}
