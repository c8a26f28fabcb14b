package com.mirirel.db;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XML document.
 */
public class XMLDocument {

  /**
   * The document.
   */
  private Document doc;

  /**
   * The name of the document.
   */
  private String name;

   /**
    * @return the document.
    */
   public Document getDocument() {
     return this.doc;
   }

   /**
    * @return the document element of the document.
    */
   public Element getDocumentElement() {
     // Throws NullPointerException when the document could not be created in the constructor.
     return this.doc.getDocumentElement();
   }

   /**
   * Returns the name of the document.
   *
   * @return the name of the document.
   */
  public String getName() {
    return this.name;
  }

   /**
   * Default constructor.
   *
   * @param docName the name of the empty document
   */
  public XMLDocument(String docName) {
    // A parser configuration failure is only logged. The document stays null while the name is
    // still set.
    DocumentBuilderFactory builderf = DocumentBuilderFactory.newInstance();
    try {
      DocumentBuilder builder = builderf.newDocumentBuilder();
      this.doc = builder.newDocument();
    } catch (ParserConfigurationException ex) {
      LoggerFactory.getLogger(XMLDocument.class).error("Unable to parse document", ex);
    }
    this.name = docName;
  }

  /**
   * Constructor.
   *
   * @param document the document
   * @param docName the name of the document
   */
  public XMLDocument(Document document, String docName) {
    // The document is stored as given, with no check for null.
    this.doc = document;
    this.name = docName;
  }
}
