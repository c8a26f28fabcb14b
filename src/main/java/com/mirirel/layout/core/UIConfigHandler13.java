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
 * A handler to create the <code>UILayout</code> object for version 1.3.
 * 
 */
final class UIConfigHandler13 extends UIConfigHandler {

  /**
   * The logger for this class. 
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIConfigHandler13.class);
  
  // Attributes names
  // ----------------------------------------------------------------------------------------------

  private static final String ID = "id";
  private static final String IDREF = "idref";
  private static final String SCOPE = "scope";
  private static final String NAME = "name";
  private static final String ROLE = "role";
  private static final String TITLE = "title";
  private static final String PERMISSION = "permission";
  private static final String TRUE = "true";

  // Temporary objects to keep track of data
  // ----------------------------------------------------------------------------------------------

  private transient UIPage.Builder     _page;
  private transient UIDialog.Builder   _dialog;
  private transient UIBlock.Builder    _block;
  private transient UIBlockSet.Builder _set;
  private transient UIMenu.Builder     _menu;

  private transient UIContentDefinition.Builder _definition;

  /**
   * Holds the idref of the open block-ref or blockset-ref from its start tag until its end tag,
   * where it is consumed and cleared.
   */
  private transient String _refId = null;        // the id of the block or block set referenced
  /**
   * Collects the parameters of the open block-ref. It is emptied after each block-ref in
   * addBlockToPageOrSet, so parameters never carry over to the next reference.
   */
  private final ImmutableList.Builder<UIParameter> _refParams = new ImmutableList.Builder<>();


  // Constructor
  // ----------------------------------------------------------------------------------------------

  /**
   * Creates a new UIConfigHandler without any DocumentLocator.
   *
   * <p>This can occur when the processor does not support the use of SAXLocators
   * or even for testing purposes.
   *
   * @param model    The object model used to construct the UI for each group.
   * @param registry The object used to register pattern matching URLs.
   * @param errors   The object used to collect errors.
   */
  public UIConfigHandler13(UIModel model, UIPatternRegistry registry, SAXErrorCollector errors) {
    super(model, registry, errors);
  }

  // SAX Interface
  // ----------------------------------------------------------------------------------------------

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
    // Matching is on the local name, so a namespace prefix does not matter. Unknown elements
    // return here, before push, and endElement also returns before pop, so the element stack stays
    // balanced.
    Element13 element = Element13.get(localName);
    if (element == null) return;
    switch (element) {
      // special cases first...
      case PARAMETER: {
        // The parameter is always built. It is kept only under a servlet or generator that has
        // attributes, or under a block-ref; anywhere else it is dropped.
        UIParameter p = newParameter(atts); // common to block-ref and content definition
        // The current element is pushed only after this switch, so isChildOf tests the parent
        // element here.
        if (isChildOf(Element13.SERVLET) && _definition != null) {
          _definition.parameter(p);
        } else if (isChildOf(Element13.GENERATOR) && _definition != null) {
          _definition.parameter(p);
        } else if (isChildOf(Element13.BLOCK_REF)) {
          _refParams.add(p);
        }
        break;
      }
      case URL: addURLToComponent(atts); break;
      // references
      case BLOCK_REF: case BLOCKSET_REF:
        _refId = atts.getValue(IDREF);
        break;
      // definition
      case  GENERATOR: case SERVLET:
        // Empty elements are allowed (for testing)
        if (atts.getLength() != 0) _definition = makeDefinition(element, atts);
        break;
      // components
      case PAGE:     _page     = makePage(atts);     break;
      case DIALOG:   _dialog   = makeDialog(atts);   break;
      case BLOCK:    _block    = makeBlock(atts);    break;
      case BLOCKSET: _set      = makeBlockSet(atts); break;
      case SCRIPT:
        // The script goes to the same builder chosen by getComponentBuilder: page first, then
        // block, then dialog.
        UIComponentBase.ComponentBuilder component = getComponentBuilder();
        if (atts.getLength() != 0 && component != null) {
          String src = atts.getValue("src");
          component.addScript(src);
        }
        break;
      case VAR: addVariableToComponent(atts); break;
      // navigation
      case MENU:        _menu = makeMenu(atts); break;
      // A link outside a menu, or inside a menu that failed to build, is dropped.
      case LINK:        if (_menu != null) _menu.addLink(makeLink(atts)); break;
      // reset unique URLs
      case PAGES: case DIALOGS: case BLOCKS:
        // URL uniqueness is tracked separately for each pages, dialogs or blocks section.
        resetUniqueURLs();
        break;
      default:
    }
    // Every recognised element is pushed, including those with no case, such as navigation and
    // layout-config, so isChildOf can see them as parents.
    push(element);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    Element13 element = Element13.get(localName);
    if (element == null) return;
    // Popping before the switch makes isChildOf test the parent of the element being closed.
    pop();
    switch (element) {
      case BLOCK_REF: addBlockToPageOrSet(); break;
      case BLOCKSET_REF: setBlockSetToPage(); break;
      case GENERATOR: case SERVLET:
        if (isChildOf(Element13.BLOCK) && _block != null) {
          // An empty definition turns off chaining for the enclosing component. Otherwise the
          // built definition is added to it.
          if (_definition == null) _block.chainDefinitions(false);
          else _block.addDefinition(_definition.build());
        } else if (isChildOf(Element13.PAGE) && _page != null) {
          if (_definition == null) _page.chainDefinitions(false);
          else _page.addContentDefinition(_definition.build());
        } else if (isChildOf(Element13.DIALOG) && _dialog != null) {
          if (_definition == null) _dialog.chainDefinitions(false);
          else _dialog.addContentDefinition(_definition.build());
        }
        // Cleared so that a later servlet or generator never reuses this builder.
        _definition = null;
        break;
      case PAGE:
        if (_page != null) {
          // Add the object to the group
          UIPage page = _page.build();
          addToModel(page);
          _page = null;
        }
        break;
      case DIALOG:
        if (_dialog != null) {
          // Add the dialog to the group
          UIDialog dialog = _dialog.build();
          addToModel(dialog);
          _dialog = null;
        }
        break;
      case BLOCK:
        if (_block != null) {
          // Add the object to the group
          UIBlock block = _block.build();
          addToModel(block);
          _block = null;
        }
        break;
      case BLOCKSET:
        // Add the object to the group
        UIBlockSet set = _set.build();
        addToModel(set);
        _set = null;
        break;
      case SCRIPT:
        UIComponentBase.ComponentBuilder builder = getComponentBuilder();
        if (builder != null) builder.noScript();
        break;
      case MENU:
        if (_menu != null) {
          addToModel(_menu.build());
          _menu = null;
        }
        break;
      default:
    }
  }

  // Inner methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Add the URL specified in the <code>pattern</code> attribute to the current component.
   *
   * If the scope is not valid, a warning is issued.
   *
   * @param atts The <code>Attributes</code> for this element.
   */
  private void addURLToComponent(Attributes atts) throws SAXException {
    // If a scope is invalid, a warning is issued and the URL is not added to the component.
    String path = atts.getValue("pattern");
    try {
      Set<UIScope> scopes = UIScope.toScopeSet(atts.getValue(SCOPE));
      add(path, scopes);
    } catch (IllegalArgumentException ex) {
      warning("The specified scope(s) is not valid: "+atts.getValue(SCOPE));
    }
  }

  /**
   * Add the UIVariable specified by the attributes
   * to the current component.
   *
   * @param atts The <code>Attributes</code> for this element.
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
   * Add the referenced block to the current block set or page.
   */
  private void addBlockToPageOrSet() {
    // A set is checked before a page, so a block-ref inside a block set goes to the set. Its
    // parameters are discarded, because addBlock on a set takes none.
    if (_set != null) {
      _set.addBlock(_refId);
      LOGGER.debug("Added referenced Block: {} to BlockSet: {}", _refId, _set.id());
    } else if (_page != null) {
      _page.addBlock(_refId, _refParams.build());
      LOGGER.debug("Added referenced Block: {} to Page: {}", _refId, _page.id());
    }
    _refId = null;
    _refParams.reset();
  }

  /**
   * Add the referenced block set to the current page.
   */
  private void setBlockSetToPage() {
    // A blockset-ref outside a page is ignored, and _refId keeps its value until the next
    // reference overwrites it.
    if (_page == null) return;
    _page.setBlockSet(_refId);
    LOGGER.debug("Added referenced BlockSet:{} to Page:{}", _refId, _page.id());
    _refId = null;
  }

  /**
   * Creates the appropriate parameter for the current reference.
   *
   * @param atts The attributes of the TMXML element.
   *
   * @return an appropriate parameter.
   */
  private UIParameter newParameter(Attributes atts) {
    UIParameterImpl.Builder p = new UIParameterImpl.Builder(atts.getValue(NAME));
    // The "default" attribute supplies the fallback value.
    p.value(atts.getValue("value")).fallback(atts.getValue("default"));
    return p.build();
  }

  /**
   * Creates the appropriate content definition based on the specified element.
   *
   * @param element The element type which determines whether to return a generator or servlet.
   * @param atts    The attributes of the TMXML element defining the definition.
   *
   * @return The corresponding content definition.
   */
  private static UIContentDefinition.Builder makeDefinition(Element13 element, Attributes atts) {
    // Only GENERATOR gives the generator type; every other element gives a servlet definition.
    UIContentDefinition.Type type = element == Element13.GENERATOR ? UIContentDefinition.Type.GENERATOR : UIContentDefinition.Type.SERVLET;
    UIContentDefinition.Builder def = new UIContentDefinition.Builder(type, atts.getValue("class"));
    def.tunnel(atts.getValue("tunnel"));
    return def;
  }

  /**
   * Creates a new block set.
   *
   * @param atts The attributes of the TMXML element defining the set.
   *
   * @return A block set object.
   */
  private static UIBlockSet.Builder makeBlockSet(Attributes atts) {
    return new UIBlockSet.Builder(atts.getValue(ID));
  }

  /**
   * Creates a new block.
   *
   * @param atts The attributes of the TMXML element defining the block.
   * @return a Block or <code>null</code> if the block could not be created.
   */
  private UIBlock.Builder makeBlock(Attributes atts) throws SAXException {
    // If the attributes are rejected, a warning is issued and null is returned. The end tag then
    // adds nothing to the model.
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

  /**
   * Creates a new page.
   *
   * @param atts The attributes of the TMXML element defining the page.
   * @return A page object or <code>null</code> if the page could not be created.
   */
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

  /**
   * Creates a new dialog.
   *
   * @param atts The attributes of the TMXML element defining the dialog.
   * @return A dialog object or <code>null</code> if the dialog could not be created.
   */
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

  /**
   * Creates a new menu.
   *
   * @param atts The attributes of the TMXML element defining the menu.
   * @return The builder of a menu object or <code>null</code> if the menu could not be created.
   */
  private UIMenu.Builder makeMenu(Attributes atts)  throws SAXException {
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

  /**
   * Creates a new link.
   *
   * @param atts The attributes of the TMXML element defining the link.
   * @return A link object or <code>null</code> if the link could not be created.
   */
  private UILink makeLink(Attributes atts) throws SAXException {
    try {
      UILink.Builder link = new UILink.Builder(atts.getValue(NAME), atts.getValue(TITLE));
      link.idRef(atts.getValue(IDREF));
      link.permission(atts.getValue(PERMISSION));
      link.scope(atts.getValue(SCOPE));
      link.role(atts.getValue(ROLE));
      String also = atts.getValue("also");
      // Splits on runs of spaces and commas, so "a, b c" gives ["a", "b", "c"]. A leading
      // separator, as in " a", gives an empty first entry: ["", "a"].
      if (also != null) link.also(also.split("[ ,]+"));
      // Only the exact string "true" sets the flag; "TRUE" or "yes" leave it unset.
      if (TRUE.equals(atts.getValue("default"))) link.isDefault(true);
      if (TRUE.equals(atts.getValue("optional"))) link.isOptional(true);
      return link.build();
    } catch (IllegalArgumentException ex) {
      warning("A Navigation link could not be created", ex);
      return null;
    }
  }

  /**
   * Handles the common attributes of a component builder from the specified attributes.
   *
   * @param component The component builder
   * @param atts      The attributes of the TMXML element.
   */
  private static void handleCommonAttributes(UIComponentBase.ComponentBuilder component, Attributes atts) {
    String styleId = atts.getValue("style-id");
    if (styleId != null) {
      // old attribute for both template and style...
      component.style(styleId);
      component.template(styleId);
    }
    component.permission(atts.getValue(PERMISSION));
    component.scope(atts.getValue(SCOPE));
  }

  /**
   * The order gives precedence to the page, then the block, then the dialog, when more than one
   * builder is open.
   */
  private UIComponentBase.ComponentBuilder getComponentBuilder() {
    if (_page != null)   return  _page;
    if (_block != null)  return  _block;
    if (_dialog != null) return  _dialog;
    return null;
  }

  // Enumeration of elements we're interested in
  // ----------------------------------------------------------------------------------------------

  /**
   * Enumeration of the elements that are relevant in LayoutConfig 1.3
   */
  private enum Element13 implements Element {

    PARAMETER,
    URL,
    BLOCK_REF,
    BLOCKSET_REF,
    GENERATOR,
    SERVLET,
    PAGE,
    DIALOG,
    BLOCK,
    BLOCKSET,
    SCRIPT,
    VAR,
    MENU,
    LINK,
    PAGES,
    DIALOGS,
    BLOCKS,
    //global elements
    NAVIGATION,
    LAYOUT_CONFIG
    ;

    /**
     * Maps each constant to its element name: BLOCK_REF becomes "block-ref" and LAYOUT_CONFIG
     * becomes "layout-config".
     */
    private final String _name = name().toLowerCase(Locale.ROOT).replace('_', '-');

    /**
     * Linear search over all constants. It returns null and logs a warning for any name not
     * listed.
     */
    public static Element13 get(String name) {
      for (Element13 element : values()) {
        if (element._name.equals(name)) return element;
      }
      // ignore unsupported elements
      LOGGER.warn("Ignoring unrecognised element: {}", name);
      return null;
    }

    @Override
    public String toString() {
      return this._name;
    }
  }

}
