package com.mirirel.layout.core;

import com.mirirel.commons.xml.SAXErrorCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The abstract base implementation for a UI configuration handler.
 *
 */
abstract class UIConfigHandler extends DefaultHandler {

  /** The logger. */
  private final static Logger LOGGER = LoggerFactory.getLogger(UIConfigHandler.class);

  /** The model being built by this handler. */
  private final UIModel _model;

  /** The registry of UI patterns. */
  private final UIPatternRegistry _registry;

  /** The list of mappings as URL patterns to scopes for a component. */
  private final List<UIScopedPath> _urls = new ArrayList<UIScopedPath>();

  /**
   * The URLs used so far.
   */
  private final Set<UIScopedPath> _uniqueURLs = new HashSet<UIScopedPath>();

  /** The stack of elements to know whether we are looking at the right context. */
  private final List<Element> _elements = new ArrayList<Element>(8);

  /** The locator as reported by the SAX parser (used for warnings). */
  private Locator locator;

  /** Marker interface. */
  public interface Element {}

  /** The collector. */
  private final SAXErrorCollector _collector;

  /**
   * Creates a new handler for the UI configuration.
   *
   * @param model    The model being built by this handler.
   * @param registry The UI pattern registry.
   * @param collector The exceptions collector.
   */
  public UIConfigHandler(UIModel model, UIPatternRegistry registry, SAXErrorCollector collector) {
    this._model = model;
    this._registry = registry;
    this._collector = collector;
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  /**
   * Add a new mapped URL pattern.
   *
   * @param path   The path pattern also know as a URL pattern.
   * @param scopes The scopes the path is mapped to.
   */
  public void add(String path, Set<UIScope> scopes) {
    // Each scope becomes its own scoped path, so a path with two scopes adds two entries. Entries
    // wait in _urls until the next component is added.
    for (UIScope scope : scopes) {
      this._urls.add(new UIScopedPath(path, scope));
    }
  }

  public void resetUniqueURLs() {
    // After clearing, the same path and scope can be registered again without a duplicate warning.
    this._uniqueURLs.clear();
  }

  /**
   * Add a UI menu to the model.
   *
   * @param menu the UI menu to add.
   */
  public void addToModel(UIMenu menu) {
    this._model.add(menu);
  }

  /**
   * Add a UI block set to the model.
   *
   * @param set the UI block set to add.
   */
  public void addToModel(UIBlockSet set) {
    this._model.add(set);
  }

  /**
   * Add the content security policy for the application.
   *
   * @param csp the content security policy
   */
  public void addToModel(UIContentSecurityPolicy csp) {
    this._model.setContentSecurityPolicy(csp);
  }

  /**
   * Adds a component to the model without performing any validations.
   *
   * @param component A component option to add.
   */
  public void addToModel(UIComponent component) {
    if (component == null) return;
    // Only the first component with a given ID is registered. Later ones are logged and skipped,
    // and their pending URLs are discarded.
    if (!this._model.hasComponent(component.getId())) {
      LOGGER.debug("Registering {}:{}", component.type(), component.getId());
      this._model.add(component);

      // Also register in the pattern registry
      for (UIScopedPath sp : this._urls) {
        // A pending path is registered only for the scopes this component is used in.
        if (component.useIn(sp.scope())) {
          // A duplicate path and scope is logged but is still passed to the registry.
          checkUnique(this._uniqueURLs, sp);
          this._registry.register(component, sp.path(), sp.scope());
        }
      }
      // Pending URLs apply to a single component, so they are cleared whether or not any scope
      // matched.
      this._urls.clear();
    } else {
      LOGGER.warn("A UI component has already been registered with the same ID {}", component.getId());
      this._urls.clear();
    }
  }

  // SAX Handler specific methods
  // ----------------------------------------------------------------------------------------------

  @Override
  public final void fatalError(SAXParseException ex) throws SAXParseException {
    // Fatal errors are handed to the collector rather than thrown here. hasError() reports them
    // afterwards.
    this._collector.error(ex);
  }

  @Override
  public final void error(SAXParseException ex) throws SAXParseException {
    this._collector.error(ex);
  }

  @Override
  public final void warning(SAXParseException ex) throws SAXParseException {
    this._collector.warning(ex);
  }

  /**
   * Report a configuration warning.
   *
   * @param message The message.
   *
   * @throws SAXException If an error occurred when reporting the SAXParseException.
   */
  public void warning(String message) throws SAXException {
    // The locator supplies the current position in the document. It is null if the parser never
    // called setDocumentLocator.
    SAXParseException warning = new SAXParseException(message, this.locator);
    warning(warning);
  }

  /**
   * Report a configuration warning.
   *
   * @param message The message.
   * @param ex The exception that triggered the warning.
   *
   * @throws SAXException If an error occurred when reporting the SAXParseException.
   */
  public void warning(String message, Exception ex) throws SAXException {
    SAXParseException warning = new SAXParseException(message, this.locator, ex);
    warning(warning);
  }

  /**
   * @return <code>true</code> if an error has occurred during parsing; <code>false</code> otherwise.
   */
  public final boolean hasError() {
    return this._collector.hasError();
  }

  /**
   * push an element to the stack.
   *
   * @param el The element to push.
   */
  public final void push(Element el) {
    this._elements.add(el);
  }

  /**
   * Pops the last element.
   */
  public final void pop() {
    // Must follow a matching push. Popping an empty stack throws IndexOutOfBoundsException.
    this._elements.remove(this._elements.size() - 1);
  }

  /**
   * Whether the last element read matches the specified parent.
   *
   * @param parent The element to match.
   *
   * @return <code>true</code> if the last element registered matches the specified parent.
   */
  public final boolean isChildOf(Element parent) {
    if (this._elements.isEmpty()) return false;
    // This is an identity comparison, and only the innermost element counts, not any ancestor.
    if (parent == this._elements.get(this._elements.size() - 1)) return true;
    return false;
  }

  /**
   * Checks for conflicts in path-scope mapping.
   *
   * @param list list of patterns.
   * @param sp   the scoped pattern.
   */
  private static void checkUnique(Set<UIScopedPath> list, UIScopedPath sp) {
    // Relies on UIScopedPath equality. The set keeps the first mapping, and a repeat only logs a
    // warning.
    boolean duplicate = list.contains(sp);
    if (duplicate) {
      LOGGER.warn("Another UI component is already mapped to {}", sp);
    } else {
      list.add(sp);
    }
  }

}
