package com.mirirel.utils;

import com.mirirel.FoundationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility methods to parse and serialize XML.
 */
public final class XmlUtils {

  /**
   * The SAX parser factory: namespace aware and not validating.
   */
  private static final SAXParserFactory FACTORY = SAXParserFactory.newInstance();
  static {
    FACTORY.setNamespaceAware(true);
    FACTORY.setValidating(false);
  }

  /** Utility class. */
  private XmlUtils() {
  }

  /**
   * Parses the XML from the stream with the specified handler (namespace aware, not validating).
   *
   * <p>The stream is not closed.
   *
   * @param in      The XML to parse.
   * @param handler The handler receiving the SAX events.
   *
   * @throws FoundationException If the XML could not be read or parsed, or if the handler failed.
   */
  public static void parse(InputStream in, DefaultHandler handler) throws FoundationException {
    parse(in, handler, null, null);
  }

  /**
   * Parses the XML from the stream with the specified handler (namespace aware, not validating).
   *
   * <p>When a list of errors is given, the messages of the parse errors (recoverable or fatal)
   * are added to it instead of being thrown: parsing stops at the first fatal error, and the
   * caller inspects the list. Warnings are ignored.
   *
   * <p>Without an entity resolver, external DTDs are not loaded.
   *
   * <p>The stream is not closed.
   *
   * @param in       The XML to parse.
   * @param handler  The handler receiving the SAX events.
   * @param errors   A list to collect the messages of parse errors (may be <code>null</code>).
   * @param resolver The entity resolver to use (may be <code>null</code>).
   *
   * @throws FoundationException If the XML could not be read or parsed, or if the handler failed.
   */
  public static void parse(InputStream in, DefaultHandler handler, List<String> errors, EntityResolver resolver)
      throws FoundationException {
    CollectingErrorHandler collector = errors != null ? new CollectingErrorHandler(errors) : null;
    try {
      SAXParser parser = FACTORY.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      reader.setContentHandler(handler);
      reader.setDTDHandler(handler);
      if (resolver != null) {
        reader.setEntityResolver(resolver);
      } else {
        reader.setEntityResolver(handler);
        try {
          reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
          // Not supported by this parser: external DTDs are resolved by the handler
        }
      }
      reader.setErrorHandler(collector != null ? collector : handler);
      reader.parse(new InputSource(in));
    } catch (SAXParseException ex) {
      // Already collected
      if (collector == null || !collector.reported(ex))
        throw new FoundationException("Unable to parse XML: " + ex.getMessage(), ex);
    } catch (SAXException ex) {
      throw new FoundationException("Unable to parse XML: " + ex.getMessage(), ex);
    } catch (ParserConfigurationException ex) {
      throw new FoundationException("Unable to create XML parser: " + ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new FoundationException("Unable to read XML: " + ex.getMessage(), ex);
    }
  }

  /**
   * Serializes the specified DOM node as XML (without XML declaration) at the end of the buffer.
   *
   * @param node The node to serialize, usually a DOM document.
   * @param xml  The buffer receiving the XML.
   */
  public static void serialize(Node node, StringBuffer xml) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(out));
      xml.append(out.getBuffer());
    } catch (TransformerException ex) {
      throw new IllegalStateException("Unable to serialize XML: " + ex.getMessage(), ex);
    }
  }

  /**
   * Adds the messages of errors and fatal errors to a list.
   */
  private static final class CollectingErrorHandler implements ErrorHandler {

    private final List<String> _errors;

    /** The last fatal error collected. */
    private SAXParseException _fatal = null;

    CollectingErrorHandler(List<String> errors) {
      this._errors = errors;
    }

    @Override
    public void warning(SAXParseException ex) {
      // Ignored
    }

    @Override
    public void error(SAXParseException ex) {
      this._errors.add(toMessage(ex));
    }

    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
      this._errors.add(toMessage(ex));
      this._fatal = ex;
      throw ex;
    }

    boolean reported(SAXParseException ex) {
      return ex == this._fatal;
    }

    private static String toMessage(SAXParseException ex) {
      return ex.getMessage() + " (line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + ")";
    }
  }
}
