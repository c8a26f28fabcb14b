package com.mirirel.web;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps an object for XTemplateExtensions.serialize, overriding its element name, attributes,
 * escaping and selected properties, and adding child objects that are written after it.
 */
public final class XTemplateNode {

  private final List<Object> children;

  private final Map<String, String> attributes;

  private Object obj;

  private boolean makeSafe = true;

  /**
   * null lets the element name come from the wrapped object's class.
   */
  private String _name;

  private Object[] _predicates;

  private String _xpath;

  public XTemplateNode() {
    this.children = new ArrayList<Object>();
    this.attributes = new HashMap<String, String>();
  }

  /**
   * Set a new attribute for this node.
   *
   * @param name
   * @param value
   */
  public void setAttribute(String name, String value) {
    // Setting the same name again replaces the value.
    this.attributes.put(name, value);
  }

  /**
   * @return the attributes
   */
  public Map<String, String> getAttributes() {
    // The live map is returned, so changes made through it show up in the output.
    return this.attributes;
  }

  /**
   * Returns the children for this node.
   *
   * @return The children.
   */
  public List<Object> getChildren() {
    return this.children;
  }

  /**
   * The reference object.
   *
   * @return The reference object.
   */
  public Object getObject() {
    return this.obj;
  }

  /**
   * Add a new child for this node.
   *
   * @param child
   */
  public void addChild(Object child) {
    this.children.add(child);
  }

  /**
   * Add a new set of children for this node.
   *
   * @param col
   */
  public void addChildren(Collection<Object> col) {
    this.children.addAll(col);
  }

  /**
   * Change the reference object.
   *
   * @param object
   */
  public void setObject(Object object) {
    this.obj = object;
  }

  public Object[] getPredicates() {
    return this._predicates;
  }

  public String getXpath() {
    return this._xpath;
  }

  /**
   * Indexed 1-based by "[$n]" steps in this node's xpath.
   */
  public void setPredicates(Object[] predicates) {
    this._predicates = predicates;
  }

  public void setXpath(String xpath) {
    this._xpath = xpath;
  }

  public String getName() {
    return this._name;
  }

  public void setName(String name) {
    this._name = name;
  }

  /**
   * @return the makeSafe
   */
  public boolean isMakeSafe() {
    return this.makeSafe;
  }

  /**
   * @param escape the makeSafe to set
   */
  public void setMakeSafe(boolean escape) {
    // false writes the wrapped object's values without escaping.
    this.makeSafe = escape;
  }

}
