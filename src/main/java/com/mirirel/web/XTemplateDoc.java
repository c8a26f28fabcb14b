package com.mirirel.web;

import java.util.Hashtable;
import java.util.Map;

/**
 * The Template document.
 */
public class XTemplateDoc {

  /** The template name. */
  private String templateName = null;

  /** The template docs. */
  private Map<String, Object> tdocs = null;

  /**
   * Constructs a new instance of {@link XTemplateDoc} for the given named template.
   *
   * @param name The name of the template.
   */
  public XTemplateDoc(String name) {
    this.templateName = name;
    // A Hashtable rejects null keys and values, so a null path or doc throws NullPointerException
    // in addTemplateDoc and getTemplateDoc.
    this.tdocs = new Hashtable<String,Object>();
  }

  /**
   * Gets the template doc.
   *
   * @param path The path of the template doc.
   * @return The template doc.
   */
  public Object getTemplateDoc(String path) {
    // Returns null when no doc was added under this path.
    return this.tdocs.get(path);
  }

  /**
   * Gets the template name.
   *
   * @return The template name.
   */
  public String getTemplateName() {
    return this.templateName;
  }

  /**
   * Adds a template doc.
   *
   * @param path The path (name) of the template.
   * @param doc  The document for the template.
   */
  public void addTemplateDoc(String path, Object doc) {
    this.tdocs.put(path, doc);
  }

  /**
   * Removes all the doc.
   */
  public void clearTemplateDocs() {
    this.tdocs.clear();
  }

}
