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
 * A SAX handler implementation for loading the "layoutconfig-12" DTD.
 *
 */
final class UIConfigHandler12 extends UIConfigHandler {

  /** Logger for this class. */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIConfigHandler12.class);

  // Common attribute values (local addressing just make the code look cleaner)
  private static final String ID      = "id";
  private static final String IDREF   = "idref";
  private static final String SCOPE   = "scope";
  private static final String NAME    = "name";
  private static final String ROLE    = "role";
  private static final String TITLE   = "title";
  private static final String PERMISSION = "permission";
  private static final String TRUE    = "true";

  // State attributes (to avoid having to pass references between tags)
  private transient UIPage.Builder _page;
  private transient UIDialog.Builder _dialog;
  private transient UIBlock.Builder _block;
  private transient UIBlockSet.Builder _set;
  private transient UITree.Builder _tree;
  private transient UIMenu.Builder _menu;
  private transient UIContentDefinition.Builder _definition;
  private transient UITreeNodes.Builder _treenodes;

  // Referenced content

  /** The id of a block/blockset/tree being referenced */
  private transient String _refId = null;

  /**
   * A list of parameters to pass on to a block/tree being referenced
   * which will initially be passed on to a the page or tree being defined.
   */
  private final ImmutableList.Builder<UIParameter> _refParams = new ImmutableList.Builder<UIParameter>();

// Constructor ====================================================================================

  /**
   * Creates a new SAX event handler for use when loading a layout config file from XML.
   *
   * @param model     The model to add the model parts to.
   * @param registry  the output filter registry to use.
   * @param collector The SAXErrorCollector used to (optionally) store warnings and errors.
   */
  public UIConfigHandler12(final UIModel model,
                           final UIPatternRegistry registry,
                           final SAXErrorCollector collector) {
    super(model, registry, collector);
  }

// XML nodes handling =============================================================================

  /**
   * This will create and populate the <code>UIPage</code>, <code>UIBlock</code>,
   * <code>UITree</code> and <code>UIMenu</code> objects from the XML
   * description file.
   *
   * {@inheritDoc}
   */
  @Override
  public void startElement(final String uri, final String name,
                           final String qName, final Attributes atts) throws SAXException {

    final Element12 element = Element12.get(name);
    if (element == null) {
      // ignored
      return;
    }
    switch (element) {
      case PARAMETER:
        UIParameter p = newParameter(atts);
        // Branches are tried in order and the first match wins; the servlet and generator branches
        // need a definition built at open, so one with no attributes loses its parameters.
        if (isChildOf(Element12.SERVLET) && _definition != null) {
          // parameter is part of the servlet
          _definition.parameter(p);
        } else if (isChildOf(Element12.GENERATOR) && _definition != null) {
          // parameter is part of the generator
          _definition.parameter(p);
        } else if (isChildOf(Element12.NODES) && _treenodes != null) {
          _treenodes.addParameter(p);
        } else if (isChildOf(Element12.BLOCK_REF) || isChildOf(Element12.TREE_REF)) {
          // Parameters under block-ref or tree-ref are held until the reference closes, where they
          // are attached and the list reset; a parameter under any other parent is dropped.
          _refParams.add(p);
        }
        break;

      case URL:
        addURLToComponent(atts);
        break;

      case BLOCK_REF:
      case BLOCKSET_REF:
      case TREE_REF:
        // Save id so the block can be added in the close tag
        _refId = atts.getValue(IDREF);
        break;

      // Content definition

      case GENERATOR:
      case SERVLET:
        // A generator or servlet with no attributes leaves _definition null; on close that null
        // makes the block, page or dialog call chainDefinitions(false) instead of adding a
        // definition.
        if (atts.getLength() != 0) {
          _definition = makeDefinition(element, atts);
        }
        break;

      // Information architecture

      case PAGE:
        _page = makePage(atts);
        break;
      case DIALOG:
        _dialog = makeDialog(atts);
        break;
      case TREE:
        _tree = makeTree(atts);
        break;
      case BLOCK:
        _block = makeBlock(atts);
        break;
      case BLOCKSET:
        _set = makeBlockSet(atts);
        break;

      case SCRIPT:
        UIComponentBase.ComponentBuilder component = getComponentBuilder();
        if (atts.getLength() != 0 && component != null) {
          component.addScript(atts.getValue("src"));
        }
        break;

      case VAR:
        addVariableToComponent(atts);
        break;

      // Tree Nodes

      case NODES:
        // _tree is the tree currently open, and its id prefixes the id of these nodes.
        if (_tree != null) {
          _treenodes = makeTreeNodes(atts, _tree);
        }
        break;

      // Navigation

      case MENU:
        _menu = makeMenu(atts);
        break;
      case LINK:
        if (_menu != null) _menu.addLink(makeLink(atts));
        break;

      // containers

      case PAGES:
      case DIALOGS:
      case TREES:
      case BLOCKS:
        // Reset when a container opens, before any of its children add URL patterns.
        resetUniqueURLs();
        break;

      default:
        // Ignore
    }
    // Pushed last so that isChildOf in the switch above sees the enclosing element, not this one;
    // unrecognised names return early and are never pushed, which matches endElement skipping them
    // before it pops.
    push(element);
  }

  /**
   * <p>This will set the <code>UIPage</code>, <code>UIBlock</code>,
   * <code>UITree</code> and <code>UIMenu</code> objects to <code>null</code>
   * and push them on the appropriate {@link UIModel}.</p>
   *
   * <p>There is no specific processing to do for the parent <code>&lt;pages/&gt;</code>,
   * <code>&lt;trees/&gt;</code>, <code>&lt;blocks/&gt;</code> and
   * <code>&lt;blocksets/&gt;</code> as the child nodes are tracked individually
   * and all children belong to a single model.</p>
   *
   * {@inheritDoc}
   */
  @Override
  public void endElement(final String uri, final String name, final String qName) throws SAXException {

    final UIConfigHandler12.Element12 element = UIConfigHandler12.Element12.get(name);
    if (element == null) {
      // ignored
      return;
    }

    // The element is popped before the switch, so every isChildOf test below looks at the parent
    // of the closing element, just as the tests in startElement do because the push there happens
    // only after the switch.
    pop();

    switch (element) {

      case BLOCK_REF:
        addBlockToPageOrSet();
        break;

      case BLOCKSET_REF:
        setBlockSetToPage();
        break;

      case TREE_REF:
        // Decided by the parent of tree-ref; under any other parent the reference is ignored and
        // _refId and _refParams keep their values until the next reference.
        if (isChildOf(Element12.PAGE)) {
          addTreeToPage();
        } else if (isChildOf(Element12.BLOCK)) {
          addTreeToBlock();
        } else if (isChildOf(Element12.DIALOG)) {
          addTreeToDialog();
        }
        break;

      // Content definition

      case GENERATOR:
      case SERVLET:
        if (isChildOf(Element12.NODES)) {
          if (_definition != null && _treenodes != null) {
            _treenodes.addContentDefinition(_definition.build());
          }
        } else if (isChildOf(Element12.BLOCK) && _block != null) {
          // A null definition here means the generator or servlet had no attributes.
          if (_definition == null) {
            _block.chainDefinitions(false);
          } else {
            _block.addDefinition(_definition.build());
          }
        } else if (isChildOf(Element12.PAGE) && _page != null) {
          if (_definition == null) {
            _page.chainDefinitions(false);
          } else {
            _page.addContentDefinition(_definition.build());
          }
        } else if (isChildOf(Element12.DIALOG) && _dialog != null) {
          if (_definition == null) {
            _dialog.chainDefinitions(false);
          } else {
            _dialog.addContentDefinition(_definition.build());
          }
        }
        // Cleared on every close so a definition never carries over to the next generator or
        // servlet.
        _definition = null;
        break;

      // Information architecture

      case PAGE:
        // Null when the builder could not be created; the warning was already reported, so the
        // page is left out of the model.
        if (_page != null) {
          addToModel(_page.build());
          _page = null;
        }
        break;

      case DIALOG:
        if (_dialog != null) {
          addToModel(_dialog.build());
          _dialog = null;
        }
        break;

      case TREE:
        if (_tree != null) {
          addToModel(_tree.build());
          _tree = null;
        }
        break;

      case BLOCK:
        if (_block != null) {
          addToModel(_block.build());
          _block = null;
        }
        break;

      case BLOCKSET:
        // makeBlockSet never returns null, so no check is needed here.
        addToModel(_set.build());
        _set = null;
        break;

      case SCRIPT:
        UIComponentBase.ComponentBuilder builder = getComponentBuilder();
        if (builder != null) {
          // Called on every script close, whether or not the open tag added a src.
          builder.noScript();
        }
        break;

      // Tree Nodes
      case NODES:
        if (_tree != null && _treenodes != null) {
          _tree.addNodes(_treenodes.build());
        }
        _treenodes = null;
        break;

      // Rendering
      case MENU:
        if (_menu != null) {
          addToModel(_menu.build());
          _menu = null;
        }
        break;

      default:
        // Ignore
    }
  }

// Helper methods =================================================================================

  /**
   * Adds the URL pattern with its scopes to the current component.
   *
   * @param   atts      The XML attributes
   *
   * @throws SAXException If reporting an invalid scope fails.
   */
  private void addURLToComponent(Attributes atts) throws SAXException {
    String path = atts.getValue("pattern");
    try {
      Set<UIScope> scopes = UIScope.toScopeSet(atts.getValue("scope"));
      add(path, scopes);
    } catch (IllegalArgumentException ex) {
      // An invalid scope is reported as a warning and the URL pattern is not added; parsing
      // continues.
      warning("The specified scope(s) is not valid: "+atts.getValue("scope"));
    }
  }

  /**
   * <p>
   * Creates a new <code>UIVariable</code> instance and add it to the current component.
   * </p>
   *
   * @param   atts      The XML attributes
   */
  private void addVariableToComponent(Attributes atts) {
    UIComponentBase.ComponentBuilder component = getComponentBuilder();
    if (component != null) {
      UIVariable.Builder variable = new UIVariable.Builder(atts.getValue(NAME));
      variable.type(atts.getValue("type")).value(atts.getValue("value"));
      component.addVariable(variable.build());
    }
  }

  /**
   * Add the BlockReference object to the referencing Page or Blockset.
   */
  private void addBlockToPageOrSet() {
    // An open blockset takes precedence over the page; reference parameters are passed only to a
    // page and are discarded for a blockset.
    if (_set != null) {
      _set.addBlock(_refId);
      LOGGER.debug("Added referenced Block: {} to BlockSet: {}", _refId, _set.id());
    } else if (_page != null) {
      _page.addBlock(_refId, _refParams.build());
      LOGGER.debug("Added referenced Block: {} to Page: {}", _refId, _page.id());
    }
    _refId = null;
    // Reset in both cases so parameters never leak into the next reference.
    _refParams.reset();
  }

  /**
   * Add a reference to the current blockset to the current page.
   */
  private void setBlockSetToPage() {
    if (_page == null) return;
    _page.setBlockSet(_refId);
    LOGGER.debug("Added referenced BlockSet:{} to Page:{}", _refId, _page.id());
    _refId = null;
  }

  /**
   * Add the current tree to the page.
   */
  private void addTreeToPage() {
    if (_page == null) return;
    _page.addTree(_refId, _refParams.build());
    LOGGER.debug("Added referenced Tree:{} to Page:{}", _refId, _page.id());
    _refId = null;
    _refParams.reset();
  }

  /**
   * Add the current tree to the block.
   */
  private void addTreeToBlock() {
    if (_block == null) return;
    _block.addTree(_refId, _refParams.build());
    LOGGER.debug("Added referenced Tree:{} to Block:{}", _refId, _block.id());
    _refId = null;
    _refParams.reset();
  }

  /**
   * Add the current tree to the dialog.
   */
  private void addTreeToDialog() {
    if (_dialog == null) return;
    _dialog.addTree(_refId, _refParams.build());
    LOGGER.debug("Added referenced Tree:{} to Dialog:{}", _refId, _dialog.id());
    _refId = null;
    _refParams.reset();
  }

  /**
   * <p>
   * Creates a new <code>UIParameter</code> instance from the specified attributes.
   * </p>
   *
   * @param   atts      The XML attributes
   * @return  A new <code>UIParameter</code> with the attributes specified.
   */
  private UIParameter newParameter(Attributes atts) {
    UIParameterImpl.Builder p = new UIParameterImpl.Builder(atts.getValue(NAME));
    p.value(atts.getValue("value")).fallback(atts.getValue("default"));
    return p.build();
  }

  /**
   * Create a new ContentDefinition Builder from the specified element.
   *
   * @param  element  The element calling this helper.
   * @param  atts     The XML attributes
   * @return A new content definition builder.
   */
  private static UIContentDefinition.Builder makeDefinition(Element12 element, Attributes atts) {
    // Any element other than generator is treated as a servlet.
    UIContentDefinition.Type type = element == Element12.GENERATOR ? UIContentDefinition.Type.GENERATOR : UIContentDefinition.Type.SERVLET;
    UIContentDefinition.Builder def = new UIContentDefinition.Builder(type, atts.getValue("class"));
    def.tunnel(atts.getValue("tunnel"));
    return def;
  }

  /**
   * <p>
   * Creates a new <code>UIBlockSet.Builder</code> for the blockset being defined.
   * </p>
   *
   * @param   atts      The XML attributes
   * @return  A new <code>UIBlockSet.Builder</code> with the attributes specified.
   */
  private static UIBlockSet.Builder makeBlockSet(final Attributes atts) {
    return new UIBlockSet.Builder(atts.getValue(ID));
  }

  /**
   * <p>
   * Creates a new <code>UIBlock.Builder</code> for the block being defined.
   * </p>
   *
   * @param   atts      The XML attributes
   * @return  A new <code>UIBlock.Builder</code> with the attributes specified,
   *          or <code>null</code> if it could not be created.
   *
   * @throws SAXException If reporting the warning fails.
   */
  private UIBlock.Builder makeBlock(Attributes atts) throws SAXException {
    try {
      UIBlock.Builder block = new UIBlock.Builder(atts.getValue(ID));
      block.title(atts.getValue(TITLE));
      handleCommonAttributes(block, atts);
      return block;
    } catch (IllegalArgumentException ex) {
      // A rejected id or attribute becomes a warning and a null builder, so the block is left out
      // of the model.
      warning("Block:"+atts.getValue(ID)+" could not be created", ex);
      return null;
    }
  }

  /**
   * Creates a new <code>UIPage.Builder</code> for the page being defined.
   *
   * @param   atts      The XML attributes.
   * @return  A new <code>UIPage.Builder</code> with the attributes specified,
   *          or <code>null</code> if it could not be created.
   *
   * @throws SAXException If reporting the warning fails.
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
  * Creates a new <code>UIDialog.Builder</code> for the dialog being defined.
  *
  * @param   atts      The XML attributes.
  * @return  A new <code>UIDialog.Builder</code> with the attributes specified,
  *          or <code>null</code> if it could not be created.
  *
  * @throws SAXException If reporting the warning fails.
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
   * Creates a new <code>UITree.Builder</code> for the tree being defined.
   *
   * @param   atts      The XML attributes.
   * @return  A new <code>UITree.Builder</code> with the attributes specified,
   *          or <code>null</code> if it could not be created.
   *
   * @throws SAXException If reporting the warning fails.
   */
  private UITree.Builder makeTree(Attributes atts) throws SAXException {
    try {
      UITree.Builder tree = new UITree.Builder(atts.getValue(ID));
      handleCommonAttributes(tree, atts);
      return tree;
    } catch (IllegalArgumentException ex) {
      warning("Tree:"+atts.getValue(ID)+" could not be created", ex);
      return null;
    }
  }

  /**
   * Creates a new <code>UITreeNodes.Builder</code> for the tree nodes being defined.
   *
   * @param   atts      The XML attributes.
   * @param   tree      The tree the nodes belong to.
   * @return  A new <code>UITreeNodes.Builder</code> with the attributes specified.
   */
  private static UITreeNodes.Builder makeTreeNodes(final Attributes atts,
                                                   final UITree.Builder tree) {
    UITreeNodes.Builder nodes = new UITreeNodes.Builder(atts.getValue("tree-def-id"));
    // Joins the tree id and the tree definition id, e.g. tree "main" with tree-def-id "folders"
    // gives "main-folders"; a tree builder must be open.
    nodes.id(tree.id()+"-"+atts.getValue("tree-def-id"));
    return nodes;
  }

  /**
   * <p>
   * Creates a new <code>UIMenu.Builder</code> for the menu being defined.
   * </p>
   *
   * @param   atts      The XML attributes.
   * @return  A new <code>UIMenu.Builder</code> with the attributes specified,
   *          or <code>null</code> if it could not be created.
   *
   * @throws SAXException If reporting the warning fails.
   */
  private UIMenu.Builder makeMenu(final Attributes atts) throws SAXException {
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
   * <p>
   * Creates a new <code>UILink</code> for the link being defined.
   * </p>
   *
   * @param   atts      The XML attributes.
   * @return  A new <code>UILink</code> with the attributes specified,
   *          or <code>null</code> if it could not be created.
   *
   * @throws  SAXException  If reporting the warning fails.
   */
  private UILink makeLink(final Attributes atts) throws SAXException {
    UILink link = null;
    try {
      UILink.Builder links = new UILink.Builder(atts.getValue(NAME), atts.getValue(TITLE));
      links.idRef(atts.getValue(IDREF));
      links.permission(atts.getValue(PERMISSION));
      links.scope(atts.getValue(SCOPE));
      links.role(atts.getValue(ROLE));
      String also = atts.getValue("also");
      if (also != null) {
        // One or more spaces or commas separate values, e.g. "home, about  help" gives three
        // names; a leading separator yields an empty first entry.
        links.also(also.split("[ ,]+"));
      }
      // Only the exact lower-case string "true" sets the flag; any other value or no attribute
      // leaves the builder's default.
      if (TRUE.equals(atts.getValue("default"))) {
        links.isDefault(true);
      }
      if (TRUE.equals(atts.getValue("optional"))) {
        links.isOptional(true);
      }
      link = links.build();
    } catch (IllegalArgumentException ex) {
      warning( "A Navigation link could not be created", ex);
    }
    // Null when the builder rejected the attributes; the warning has already been reported.
    return link;
  }

  /**
   * Adds the common attributes to the component.
   *
   * @param   page  The builder for the component being configured
   * @param   atts  The XML attributes
   */
  private static void handleCommonAttributes(UIComponentBase.ComponentBuilder page, Attributes atts) {
    String styleId = atts.getValue("style-id");
    // style-id sets both style and template to the same value; without it neither is touched.
    if (styleId != null) {
      page.style(styleId);
      page.template(styleId);
    }
    page.permission(atts.getValue(PERMISSION));
    page.scope(atts.getValue(SCOPE));
  }

  /**
   * @return  The builder for the last component created (non nested)
   */
  private UIComponentBase.ComponentBuilder getComponentBuilder() {
    // Fixed precedence: page, then block, tree and dialog; scripts and variables go to the first
    // open builder in that order.
    if (_page != null) return _page;
    if (_block != null) return _block;
    if (_tree != null) return _tree;
    if (_dialog != null) return _dialog;
    return null;
  }

// Enumerations ===================================================================================

  /**
   * Enumeration representing all of the elements for this version of the DTD.
   *
   */
  private enum Element12 implements UIConfigHandler.Element {
    PARAMETER, URL,
    BLOCK_REF, BLOCKSET_REF, TREE_REF,
    GENERATOR, SERVLET, PAGE, DIALOG, TREE, BLOCK, BLOCKSET, SCRIPT, VAR, NODES, MENU, LINK,
    PAGES, DIALOGS, TREES, BLOCKS, NAVIGATION, LAYOUT_CONFIG;

    /**
     * The XML name is the constant in lower case with underscores turned into hyphens, e.g.
     * BLOCK_REF matches "block-ref" and LAYOUT_CONFIG matches "layout-config".
     */
    private final String _name = name().toLowerCase(Locale.ROOT).replace('_', '-');

    public static Element12 get(String name) {
      for (Element12 element : values()) {
        if (element._name.equals(name)) {
          return element;
        }
      }
      // Returns null for any name not listed; both handlers then skip the element, so an unknown
      // element is logged once when it opens and again when it closes.
      LOGGER.warn("Ignoring unrecognised element: {}", name);
      return null;
    }

    @Override
    public String toString() {
      return _name;
    }
  }
}
