package com.mirirel.layout.core;

import com.mirirel.commons.util.CollectedError;
import com.mirirel.commons.xml.SAXErrorCollector;
import com.mirirel.layout.LayoutException;
import com.mirirel.layout.utils.LayoutEntityResolver;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A parser that reads the UI configuration for the page.
 */
public final class UIConfigParser {

  /** Used for logging */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIConfigParser.class);

  /**
   * The SAX parser factory used to create the XML Reader with validation.
   */
  private static SAXParserFactory factory = null;

  // Prevents instantiation
  private UIConfigParser() {
  }

  /**
   * Parses the specified UI configuration file into the model and registry.
   *
   * @throws LayoutException If the configuration could not be loaded.
   */
  public static void parse(File config, UIModel model, UIPatternRegistry registry) throws LayoutException {
    // For a URI such as "file:/app/WEB-INF/config/ui.xml" the logged path is "/config/ui.xml".
    final String configAppPath = toAppPath(config);
    LOGGER.info("Loading UI content configuration from {}", configAppPath);

    // A missing file is not an error: the model and registry are left as they were.
    if (config.exists()) {
      SAXErrorCollector collector = new SAXErrorCollector(LOGGER);
      try {
        // Initialise the factory if necessary
        if (factory == null) {
          // Built once, then reused by every later parse.
          initFactory();
        }
        // Create a XML reader
        SAXParser parser = factory.newSAXParser();
        // Each call gets its own reader because the content handler is replaced while parsing.
        XMLReader reader = parser.getXMLReader();

        // Prepare the collector
        collector.setException(CollectedError.Level.ERROR);
        // The levels are set before the collector is registered as error handler, so they apply
        // from the first problem reported.
        collector.setErrorFlag(CollectedError.Level.WARNING);

        // Depending on the version of the configuration we need to use the appropriate parser
        UIConfigVersionHandler handler = new UIConfigVersionHandler(reader, model, registry, collector);

        // Prepare the parser
        reader.setContentHandler (handler);
        // With validation on, the DTD named in the DOCTYPE is loaded, and the resolver gets the
        // first chance to supply it.
        reader.setEntityResolver(LayoutEntityResolver.getInstance());
        // The version handler later replaces this error handler with the versioned handler, once
        // the root element is read.
        reader.setErrorHandler(collector);

        // Parse the file given its location as URI
        LOGGER.debug("Parsing {}", configAppPath);
        // Parsing from the URI gives the parser a system id, so relative references in the file
        // resolve against the file's own location.
        reader.parse(new InputSource(config.toURI().toString()));

      } catch (SAXException ex) {
        // Only SAX failures carry the collector, so the collected errors and warnings reach the
        // LayoutException.
        throw new LayoutException("Unable to load model for "+model.getLayout(), ex, collector);
      } catch (ParserConfigurationException ex) {
        throw new LayoutException("Unable to load model for "+model.getLayout(), ex);
      } catch (IOException ex) {
        throw new LayoutException("Unable to load model for "+model.getLayout(), ex);
      }
    } else {
      LOGGER.debug("No UI components loaded from {} (no file)", configAppPath);
    }
  }

  // SAX helper methods
  // --------------------------------------------------------------------------------------------

  /**
   * Initialises the sax parser factory to be used to create the XMLReader.
   *
   * <p>The parser is configured to validate all xml configuration files.
   *
   * @see #factory
   */
  private static void initFactory() throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setValidating(true);
    // Namespace awareness is required: the version handler matches on localName, which is only
    // filled in when namespaces are processed.
    f.setNamespaceAware(true);
    f.setFeature ("http://xml.org/sax/features/validation", true);
    f.setFeature ("http://xml.org/sax/features/namespaces", true);
    // With this off, xmlns declarations are not reported among the element attributes.
    f.setFeature ("http://xml.org/sax/features/namespace-prefixes", false);
    UIConfigParser.factory = f;
  }

  /**
   * Returns a path of the file in the application's webapp folder.
   *
   * <p>The <code>file</code> is assumed to be within the context of the main webapp folder
   * and therefore the task for this method is to transform the absolute path on disk to be
   * a relative one.
   *
   * <p>Typically the <code>file</code> would be located within <code>WEB-INF</code>...
   *
   * @param f The absolute file
   *
   * @return The path of the file relative to the application's webapp folder
   */
  private static String toAppPath(File f) {
    if (f == null) return null;
    final String abs = f.toURI().toString();
    // Keeps everything after "WEB-INF", so the leading slash is kept.
    return abs.substring(abs.indexOf("WEB-INF") + "WEB-INF".length());
  }

  // Inner class
  // --------------------------------------------------------------------------------------------

  /**
   * Used to process the layout-config version parsing
   *
   * <p>Checks the version of the config and instantiates the proper model content handler.
   */
  private static final class UIConfigVersionHandler extends DefaultHandler implements ContentHandler {

    /** The XML reader being used - we eventually need to replace its content handler */
    private final XMLReader _reader;

    /** The model being configured */
    private final UIModel _model;

    /** The UI pattern registry populated from the parsed configuration. */
    private final UIPatternRegistry _registry;

    /** To collect any exceptions while parsing */
    private final SAXErrorCollector _collector;

    /**
     * The locator to enable context sensitive error reporting.
     * It will be set every time <code>setDocumentLocator</code> is called.
     */
    private Locator _locator;

    /**
     * Creates an config handler based on the version of the configuration.
     */
    public UIConfigVersionHandler(XMLReader reader, UIModel model, UIPatternRegistry registry, SAXErrorCollector collector) {
      _reader = reader;
      _model = model;
      _registry = registry;
      _collector = collector;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
      // Kept so it can be passed to whichever versioned handler takes over.
      _locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // Only the root element reaches this handler, because it hands itself over on the first
      // match. If the root is not layout-config, this handler stays in place and the rest of the
      // document produces nothing.
      if ("layout-config".equals(localName)) {
        String version = atts.getValue("version");

        if ("1.4".equals(version)) {
          LOGGER.debug("Layout configuration 1.4 detected");
          UIConfigHandler14 handler = new UIConfigHandler14(_model, _registry, _collector);
          // The locator goes first so errors raised by the new handler, even on the root element,
          // report a position.
          handler.setDocumentLocator(_locator);
          // The root start event has already been consumed, so it is forwarded by hand before the
          // new handler is installed for the remaining events.
          handler.startElement(uri, localName, qName, atts);
          _reader.setContentHandler(handler);
          _reader.setErrorHandler(handler);
        } else if ("1.3".equals(version)) {
          LOGGER.debug("Layout configuration 1.3 detected");
          UIConfigHandler13 handler = new UIConfigHandler13(_model, _registry, _collector);
          handler.setDocumentLocator(_locator);
          handler.startElement(uri, localName, qName, atts);
          _reader.setContentHandler(handler);
          _reader.setErrorHandler(handler);
        } else if ("1.2".equals(version)) {
          LOGGER.debug("Layout configuration 1.2 detected");
          throw new SAXException("Layout configuration 1.2 is no longer supported");
        } else if ("1.1".equals(version)) {
          LOGGER.debug("Layout configuration 1.1 detected");
          throw new SAXException("Layout configuration 1.1 is no longer supported");
        } else {
          // Any other value, including a missing version attribute, is reported as 1.0 and
          // rejected.
          LOGGER.debug("Layout configuration 1.0 detected");
          throw new SAXException("Layout configuration 1.0 is no longer supported");
        }
      }
    } // startElement
  } // end: class UIConfigVersionHandler

}
