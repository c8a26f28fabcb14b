/*
 * Pairs an empty DOM Document with a list of objects. addObject appends an object and returns its
 * index, which getObject later uses to look it up. If the XML parser cannot be configured, the
 * error is logged and the document stays null, but the list is still created.
 */
package com.mirirel.web;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * An object that stores the objects that have been converted into XML
 * and need to keep some references to their sub-objects.
 * 
 */
public final class XTemplateObjects {

  private static final Logger LOGGER = LoggerFactory.getLogger(XTemplateObjects.class);

  private Document xdoc = null;

  private List<Object> tobj = null;

  public XTemplateObjects() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      DocumentBuilder b = factory.newDocumentBuilder();
      this.xdoc = b.newDocument();
    } catch (ParserConfigurationException ex) {
      LOGGER.error("Unable to create XTemplate", ex);
    }
    this.tobj = new ArrayList<Object>();
  }

  @Deprecated
  public Object getObject(int id) {
    return this.tobj.get(id);
  }

  public Document getDocument() {
    return xdoc;
  }

  /**
   * Ids start at 0 and rise by one per call. Adding the same object twice gives it two ids.
   */
  public int addObject(Object o) {
    int i = this.tobj.size();
    this.tobj.add(o);
    return i;
  }
}
