package com.mirirel.layout.core;

import com.mirirel.commons.util.ImmutableList;
import com.mirirel.commons.xml.SAXErrorCollector;

import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The SAX handler to load the configuration for v1.4 of the layout.
 */
final class UIConfigHandler14 extends UIConfigHandler {

  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIConfigHandler14.class);

  /**
   * Constants for the attribute names
   */
  private static final String ID         = "id";
  private static final String IDREF      = "idref";
  private static final String SCOPE      = "scope";
  private static final String METHOD     = "method";
  private static final String NAME       = "name";
  private static final String ROLE       = "role";
  private static final String SHARED     = "shared";
  private static final String TITLE      = "title";
  private static final String PERMISSION = "permission";

  /**
   * Constants values for boolean attributes
   */
  private static final String TRUE = "true";

  /**
   * Builders for the UI model objects being defined.
   *
   * <p>The handler keeps only one builder for each object type.
   */
  private transient UIPage.Builder _page;
  private transient UIDialog.Builder _dialog;
  private transient UIBlock.Builder _block;
  private transient UIBlockSet.Builder _set;
  private transient UIMenu.Builder _menu;
  private transient UIContentDefinition.Builder _definition;
  private transient UIContentSecurityPolicy.Builder _csp;

  /**
   * Used to keep track of the identifier of the block when adding a block to a blockset or page.
   */
  private transient String _refId = null;

  /**
   * The list of parameters that may be encountered when processing references to blocks.
   */
  private final ImmutableList.Builder<UIParameter> _refParams = new ImmutableList.Builder<UIParameter>();

  /**
   * Creates a new SAX Handler from the specified name.
   *
   * @param model     The layout to populate.
   * @param registry  Used to register all the patterns defined
   * @param collector SAX error collector to report configuration errors
   */
  public UIConfigHandler14(UIModel model, UIPatternRegistry registry, SAXErrorCollector collector) {
    super(model, registry, collector);
  }

  /**
   * Each recognised element is handled first and pushed last, so isChildOf during handling refers
   * to the enclosing element. Unrecognised elements are neither handled nor pushed.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // Get the element associated with the name
    Element14 element = Element14.get(localName);
    // Ignore elements we don't care about
    if (element == null) return;
    // Handle the element
    switch (element) {
      // Containers --------------------------------------------------------------
      case PAGE:
        this._page = makePage(atts);
        break;
      case DIALOG:
        this._dialog = makeDialog(atts);
        break;
      case BLOCK:
        this._block = makeBlock(atts);
        break;
      case BLOCKSET:
        this._set = makeBlockSet(atts);
        break;
      // Components --------------------------------------------------------------
      case BLOCK_REF:
      case BLOCKSET_REF:
        // Block and blockset references share one _refId. The end tag of the reference consumes it
        // and resets it.
        this._refId = atts.getValue(IDREF);
        break;
      case GENERATOR:
      case SERVLET:
        // A generator or servlet with no attributes leaves _definition null. At its end tag that
        // null switches chainDefinitions off on the enclosing page, block or dialog.
        if (atts.getLength() != 0){
          this._definition = makeDefinition(element, atts);
        }
        break;
      case PARAMETER:
        UIParameter p = newParameter(atts);
        // Runs before push(element), so isChildOf sees the parent of this parameter. A parameter
        // under a blockset-ref or any other element is built and then dropped.
        if (isChildOf(Element14.SERVLET) && this._definition != null) {
          this._definition.parameter(p);
        } else if (isChildOf(Element14.GENERATOR) && this._definition != null) {
          this._definition.parameter(p);
        } else if (isChildOf(Element14.BLOCK_REF)) {
          this._refParams.add(p);
        }
        break;
      // Models -------------------------------------------------------------------
      case VAR:
        addVariableToComponent(atts);
        break;
      // Script -----------------------------------------------------------------------
      case SCRIPT:
        // Scripts go to the first open builder in the order page, block, dialog. Only the src
        // attribute is read, and a script with no attributes adds nothing.
        UIComponentBase.ComponentBuilder component = getComponentBuilder();
        if (atts.getLength() != 0 && component != null){
          component.addScript(atts.getValue("src"));
        }
        break;
      // Navigation --------------------------------------------------------------
      case MENU:
        this._menu = makeMenu(atts);
        break;
      case LINK:
        if (this._menu != null) {
          this._menu.addLink(makeLink(atts));
        }
        break;
      // URLs --------------------------------------------------------------------
      case URL:
        addURLToComponent(atts);
        break;
      // Grouping elements reset the unique URLs
      case BLOCKS:
      case PAGES:
      case DIALOGS:
        // Each grouping element starts a fresh set of unique URLs, so URL uniqueness is checked
        // only within one group.
        resetUniqueURLs();
        break;
      // ContentSecurityPolicy
      case CONTENT_SECURITY_POLICY:
        // Each content-security-policy element starts a new builder. Directives before it are
        // warned about and dropped.
        this._csp = new UIContentSecurityPolicy.Builder();
        break;
      case DIRECTIVE:
        addCSPDirective(atts);
        break;
      default:
        break;
    }
    // Push the current element on to the stack
    push(element);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Get the element associated with the name
    Element14 element = Element14.get(localName);
    // Ignore elements we don't care about
    if (element == null) return;
    // Update the stack
    pop();
    // Handle the end of elements
    switch (element) {
      // The stack was already popped above, so isChildOf here tests the element that encloses this
      // generator or servlet, not the generator or servlet itself.
      case GENERATOR:
      case SERVLET:
        if (isChildOf(Element14.BLOCK) && this._block != null) {
          if (this._definition == null) {
            this._block.chainDefinitions(false);
          } else {
            this._block.addDefinition(this._definition.build());
          }
        } else if (isChildOf(Element14.PAGE) && this._page != null) {
          if (this._definition == null) {
            this._page.chainDefinitions(false);
          } else {
            this._page.addContentDefinition(this._definition.build());
          }
        } else if (isChildOf(Element14.DIALOG) && this._dialog != null) {
          if (this._definition == null) {
            this._dialog.chainDefinitions(false);
          } else {
            this._dialog.addContentDefinition(this._definition.build());
          }
        }
        // Cleared so that parameters after this element are not attached to a finished definition.
        this._definition = null;
        break;
      case BLOCK:
        if (this._block != null) {
          addToModel(this._block.build());
          this._block = null;
        }
        break;
      case BLOCKSET:
        addToModel(this._set.build());
        this._set = null;
        break;
      case PAGE:
        if (this._page != null) {
          addToModel(this._page.build());
          this._page = null;
        }
        break;
      case DIALOG:
        if (this._dialog != null) {
          addToModel(this._dialog.build());
          this._dialog = null;
        }
        break;
      case BLOCK_REF:
        addBlockToPageOrSet();
        break;
      case BLOCKSET_REF:
        setBlockSetToPage();
        break;
      case SCRIPT:
        UIComponentBase.ComponentBuilder builder = getComponentBuilder();
        if (builder != null) {
          builder.noScript();
        }
        break;
      case MENU:
        if (this._menu != null) {
          addToModel(this._menu.build());
          this._menu = null;
        }
        break;
      case CONTENT_SECURITY_POLICY:
        addToModel(this._csp.build());
        break;
      default:
        break;
    }
  }

  // Private helpers
  // ------------------------------------------------------------------------------

  /**
   * Add a content security directive to the appropriate builder.
   *
   * @param atts the XML attributes.
   *
   * @throws SAXException If an error occurs adding the directive.
   */
  private void addCSPDirective(Attributes atts) throws SAXException {
    // A directive is added only when it sits inside a policy and both its name and value pass
    // validation. Otherwise it produces a warning and is skipped.
    if (this._csp != null) {
      String name = atts.getValue(NAME);
      if (UIContentSecurityPolicy.isValidName(name)) {
        String value = atts.getValue("value");
        if (UIContentSecurityPolicy.isValidValue(value)) {
          this._csp.addDirective(name, value);
        } else {
          warning("The CSP directive value must match [!-~\\x20]+ and cannot contain ';' or ','");
        }
      } else {
        warning("The CSP directive name must match [a-z0-9-]+ (lower-case only)");
      }
    } else {
      warning("The CSP directive must be enclosed in 'content-security-policy'");
    }
  }

  /**
   * Add a URL to the appropriate builder.
   *
   * @param atts the XML attributes.
   *
   * @throws SAXException If an error occurs adding the URL.
   */
  private void addURLToComponent(Attributes atts) throws SAXException {
    String path = atts.getValue("pattern");
    try {
      // An invalid scope list raises IllegalArgumentException. The URL is then skipped with a
      // warning instead of stopping the parse.
      Set<UIScope> scopes = UIScope.toScopeSet(atts.getValue(SCOPE));
      add(path, scopes);
    } catch (IllegalArgumentException ex) {
      warning("The specified scope(s) is not valid: "+atts.getValue(SCOPE));
    }
  }

  /**
   * Adds a variable to the current Component builder.
   *
   * @param atts the XML attributes
   */
  private void addVariableToComponent(Attributes atts) {
    UIComponentBase.ComponentBuilder component = getComponentBuilder();
    if (component != null) {
      UIVariable.Builder var = new UIVariable.Builder(atts.getValue(NAME));
      var.type(atts.getValue("type")).value(atts.getValue("value"));
      component.addVariable(var.build());
    }
  }

  /**
   * Adds a block reference to the current Page or BlockSet as indicated by the current builders.
   *
   * @see #_refId
   * @see #_page
   * @see #_set
   */
  private void addBlockToPageOrSet() {
    // A blockset builder takes precedence over a page. References inside a set keep only the id,
    // and any collected parameters are discarded by the reset below.
    if (this._set != null) {
      this._set.addBlock(this._refId);
      LOGGER.debug("Added referenced Block: {} to BlockSet: {}", this._refId, this._set.id());
    } else if (this._page != null) {
      this._page.addBlock(this._refId, this._refParams.build());
      LOGGER.debug("Added referenced Block: {} to Page: {}", this._refId, this._page.id());
    }
    // Reset the reference ID
    this._refId = null;
    // Clearing here stops the parameters of one block-ref from leaking into the next one.
    this._refParams.reset();
  }

  /**
   * Sets the block set reference to the current page.
   * @see #_refId
   * @see #_page
   */
  private void setBlockSetToPage() {
    if (this._page == null) return;
    this._page.setBlockSet(this._refId);
    LOGGER.debug("Added referenced BlockSet:{} to Page:{}", this._refId, this._page.id());
    // Reset the reference ID
    this._refId = null;
  }

  /**
   * Creates a parameter from the specified attributes.
   *
   * @param atts the XML attributes.
   */
  private UIParameter newParameter(Attributes atts) {
    UIParameterImpl.Builder p = new UIParameterImpl.Builder(atts.getValue(NAME));
    p.value(atts.getValue("value")).fallback(atts.getValue("default"));
    return p.build();
  }

  private static UIContentDefinition.Builder makeDefinition(Element14 element, Attributes atts) {
    // Any element other than GENERATOR produces a SERVLET definition.
    UIContentDefinition.Type type = element == Element14.GENERATOR? UIContentDefinition.Type.GENERATOR :
                                                                    UIContentDefinition.Type.SERVLET;
    UIContentDefinition.Builder def = new UIContentDefinition.Builder(type, atts.getValue("class"));
    def.tunnel(atts.getValue("tunnel"));
    return def;
  }

  private static UIBlockSet.Builder makeBlockSet(Attributes atts) {
    return new UIBlockSet.Builder(atts.getValue(ID));
  }

  /**
   * On IllegalArgumentException this warns and returns null, and the null builder makes later
   * content for this block be skipped.
   */
  private UIBlock.Builder makeBlock(Attributes atts) throws SAXException {
    try {
      UIBlock.Builder block = new UIBlock.Builder(atts.getValue(ID));
      block.title(atts.getValue(TITLE));
      handleCommonAttributes(block, atts);
      return block;
    } catch (IllegalArgumentException ex) {
      warning("Block:"+atts.getValue(ID)+" could not be created", ex);
      return null;
    }
  }

  private UIPage.Builder makePage(Attributes atts) throws SAXException {
    try {
      UIPage.Builder page = new UIPage.Builder(atts.getValue(ID));
      page.title(atts.getValue(TITLE));
      handleCommonAttributes(page, atts);
      return page;
    } catch (IllegalArgumentException ex) {
      warning("Page:"+atts.getValue(ID)+" could not be created", ex);
      return null;
    }
  }

  private UIDialog.Builder makeDialog(Attributes atts) throws SAXException {
    try {
      UIDialog.Builder dialog = new UIDialog.Builder(atts.getValue(ID));
      dialog.title(atts.getValue(TITLE));
      handleCommonAttributes(dialog, atts);
      return dialog;
    } catch (IllegalArgumentException ex) {
      warning("Dialog:"+atts.getValue(ID)+" could not be created", ex);
      return null;
    }
  }

  private UIMenu.Builder makeMenu(Attributes atts) throws SAXException {
    try {
      UIMenu.Builder menu = new UIMenu.Builder(atts.getValue(NAME), atts.getValue(TITLE));
      menu.permission(atts.getValue(PERMISSION));
      menu.scope(atts.getValue(SCOPE));
      menu.role(atts.getValue(ROLE));
      menu.behaviour(atts.getValue("behaviour"));
      return menu;
    } catch (IllegalArgumentException ex) {
      warning("Navigation menu could not be created.", ex);
      return null;
    }
  }

  private UILink makeLink(Attributes atts) throws SAXException {
    try {
      UILink.Builder link = new UILink.Builder(atts.getValue(NAME), atts.getValue(TITLE));
      link.idRef(atts.getValue(IDREF));
      link.permission(atts.getValue(PERMISSION));
      link.scope(atts.getValue(SCOPE));
      link.role(atts.getValue(ROLE));
      String also = atts.getValue("also");
      // Names are split on runs of spaces and commas, so "a, b c" gives ["a", "b", "c"]. A leading
      // separator yields an empty first entry.
      if (also != null) { link.also(also.split("[ ,]+")); }
      // Only the exact string "true" sets the flag. Values such as "TRUE" or "yes" leave it unset.
      if (TRUE.equals(atts.getValue("default"))) { link.isDefault(true); }
      if (TRUE.equals(atts.getValue("optional"))) { link.isOptional(true); }
      return link.build();
    } catch (IllegalArgumentException ex) {
      warning("A Navigation link could not be created", ex);
      return null;
    }
  }

  /**
   * Handles the <code>style-id</code>, <code>method</code>, <code>shared</code>, <code>permission</code>
   * and <code>scope</code> attributes for the component builder provided.
   *
   * @param component The component builder
   * @param atts      The SAX attributes
   */
  private static void handleCommonAttributes(UIComponentBase.ComponentBuilder component, Attributes atts) {
    // Picking up the style identifier
    String styleId = atts.getValue("style-id");
    // The style-id attribute sets both style and template. Without it neither is set here.
    if (styleId != null) {
      component.style(styleId);
      component.template(styleId);
    }
    // Filter the list of HTTP methods
    String methods = atts.getValue(METHOD);
    if (methods != null && methods.length() > 0) {
      // The value is lower-cased and split on non-word characters, so "GET, Post" gives ["get",
      // "post"].
      component.methods(methods.toLowerCase(Locale.ROOT).split("\\W+"));
    }
    // Set additional properties
    component.shared(atts.getValue(SHARED));
    component.permission(atts.getValue(PERMISSION));
    component.scope(atts.getValue(SCOPE));
  }

  /**
   * @return the first non-null component builder (page, block then dialog).
   */
  private UIComponentBase.ComponentBuilder getComponentBuilder() {
    // Page wins over block, and block over dialog, when more than one builder is open.
    if (this._page != null) return this._page;
    if (this._block != null) return this._block;
    if (this._dialog != null) return this._dialog;
    return null;
  }

  /**
   * An helper enum type for the elements.
   */
  private enum Element14 implements UIConfigHandler.Element {
    PARAMETER, URL, BLOCK_REF, BLOCKSET_REF, GENERATOR, SERVLET, PAGE, DIALOG, BLOCK, BLOCKSET, SCRIPT, VAR, MENU, LINK,
    PAGES, DIALOGS, BLOCKS, NAVIGATION, CONTENT_SECURITY_POLICY, DIRECTIVE, LAYOUT_CONFIG;

    /** The default name. */
    private final String _name = name().toLowerCase(Locale.ROOT).replace('_', '-');

    /**
     * Find the element associated with the specified name, or returns <code>null</code> if none found.
     *
     * @param name The name of the element.
     *
     * @return The element corresponding to the name specified.
     */
    public static Element14 get(String name) {
      // Linear scan over the constants. Unknown names are logged and return null, which callers
      // treat as "ignore".
      for (Element14 element : values()) {
        if (element._name.equals(name)) return element;
      }
      LOGGER.warn("Ignoring unrecognised element: {}", name);
      return null;
    }

    /**
     * Returns the element name.
     *
     * @return The element name.
     */
    @Override
    public String toString() {
      return this._name;
    }

  }

}
