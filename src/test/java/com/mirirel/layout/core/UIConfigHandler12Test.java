/*
 * Loads the fixture file config-ok.xml into a fresh UIModel through UIConfigHandler12 and a
 * namespace-aware SAX parser, then checks the blocks, trees and pages the handler produced. setUp
 * runs before each test, so every test reads its own newly parsed model, and tearDown clears it
 * afterwards. The parse only happens when the fixture exists. A static parser factory is built on
 * first use and shared by all tests. Component registrations go to a registry that does nothing,
 * so the assertions see only what the handler put into the model.
 */
package com.mirirel.layout.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obvavik.layout.test.TestUtils;
import com.mirirel.commons.xml.SAXErrorCollector;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Test the {@link UIConfigHandler12 } class.
 *
 * @see UIConfigHandler12
 */
public final class UIConfigHandler12Test {

  /**
   * Directory of XML fixtures for UIConfigHandler12, resolved by TestUtils once when the class
   * loads.
   */
  private static final File CONFIG_DIR = TestUtils.dataFor(UIConfigHandler12.class);

  /**
   * Static so the factory is configured once and reused by every parse in the class; it stays null
   * until initFactory runs.
   */
  private static SAXParserFactory factory;

  private UIModel model = null;

  /**
   * The handler needs a registry, but TestRegistry ignores every registration, so only the model
   * is observable.
   */
  private UIPatternRegistry registry = new TestRegistry();

  @Before
  public void setUp() throws Exception {
    File config = new File(CONFIG_DIR, "config-ok.xml");
    if (config.exists()) {
      System.out.println("--- Loading "+config);
      // The model starts from a layout with id "default"; the handler then adds each component it
      // reads from the fixture.
      this.model = new UIModel(new UILayout("default", null));
      // Parse errors go to a SAXErrorCollector that logs under this test's class name rather than
      // aborting the parse.
      UIConfigHandler12 handler = new UIConfigHandler12(model, registry, new SAXErrorCollector(LoggerFactory.getLogger(UIConfigHandler12Test.class)));
      parse(handler, config);
    }
  }

  @After
  public void tearDown() throws Exception {
    // Clearing the model and dropping the registry keeps state from one test out of the next.
    this.model.clear();
    this.registry = null;
  }

  @Test
  public void testBlock() {
    // Check minimal block
    assertNotNull(this.model.getComponent("block-min"));
    // Comparing classes with assertEquals requires the exact type, so a subclass of UIBlock would
    // fail here.
    assertEquals(UIBlock.class, this.model.getComponent("block-min").getClass());
    UIBlock min = (UIBlock)this.model.getComponent("block-min");
    assertEquals(UIComponentType.BLOCK, min.type());
    assertEquals("block-min", min.getId());
    // With nothing set in the fixture, the test expects template and style to fall back to the
    // component id.
    assertEquals("block-min", min.template());
    assertEquals("block-min", min.style());
    // Booleans are boxed so assertEquals compares them as objects and reports both values on
    // failure.
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(min.isGroupSpecific()));
    // Defaults for chain
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(min.chainDefinitions()));
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(min.chainScripts()));
    // Not trees
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(min.hasTree()));
    assertEquals(0, min.definitions().size());
    assertEquals(0, min.scripts().size());
    assertEquals(0, min.trees().size());

    // Check maximal block
    assertNotNull(this.model.getComponent("block-max"));
    assertEquals(UIBlock.class, this.model.getComponent("block-max").getClass());
    UIBlock max = (UIBlock)this.model.getComponent("block-max");
    assertEquals(UIComponentType.BLOCK, max.type());
    assertEquals("block-max", max.getId());
    // The maximal block sets template and style explicitly, so both read "block-other" rather than
    // the id.
    assertEquals("block-other", max.template());
    assertEquals("block-other", max.style());
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(max.isGroupSpecific()));
    // There is a tree
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(max.hasTree()));
    // The fixture gives block-max two content definitions, two scripts and one tree reference, so
    // hasTree is true.
    assertEquals(2, max.definitions().size());
    assertEquals(2, max.scripts().size());
    assertEquals(1, max.trees().size());

    // Check ungrouped block
    assertNotNull(this.model.getComponent("block-nogroup"));
    assertEquals(UIBlock.class, this.model.getComponent("block-nogroup").getClass());
    UIBlock ng = (UIBlock)this.model.getComponent("block-nogroup");
    assertEquals(UIComponentType.BLOCK, ng.type());
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(ng.isGroupSpecific()));
  }

  @Test
  public void testTrees() {
    // Check minimal trees
    assertNotNull(this.model.getComponent("tree-min"));
    assertEquals(UITree.class, this.model.getComponent("tree-min").getClass());
    UITree min = (UITree)this.model.getComponent("tree-min");
    assertEquals(UIComponentType.TREE, min.type());
    assertEquals("tree-min", min.getId());
    assertEquals("tree-min", min.template());
    assertEquals("tree-min", min.style());
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(min.isGroupSpecific()));
    // Defaults for chain
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(min.chainDefinitions()));
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(min.chainScripts()));
    // UITree.definitions() gathers the definitions of every UITreeNodes entry, so zero means no
    // nodes set contributed any.
    assertEquals(0, min.definitions().size());
    assertEquals(0, min.scripts().size());

    // Check maximal tree
    assertNotNull(this.model.getComponent("tree-max"));
    assertEquals(UITree.class, this.model.getComponent("tree-max").getClass());
    UITree max = (UITree)this.model.getComponent("tree-max");
    assertEquals(UIComponentType.TREE, max.type());
    assertEquals("tree-max", max.getId());
    assertEquals("tree-other", max.template());
    assertEquals("tree-other", max.style());
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(max.isGroupSpecific()));
    // The two definitions are the total gathered across all of tree-max's node sets, not the count
    // for one set.
    assertEquals(2, max.definitions().size());
    assertEquals(2, max.scripts().size());
  }

  @Test
  public void testPages() {
    // Check minimal page
    assertNotNull(this.model.getComponent("page-min"));
    assertEquals(UIPage.class, this.model.getComponent("page-min").getClass());
    UIPage min = (UIPage)this.model.getComponent("page-min");
    assertEquals(UIComponentType.PAGE, min.type());
    assertEquals("page-min", min.getId());
    assertEquals("page-min", min.template());
    assertEquals("page-min", min.style());
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(min.isGroupSpecific()));
    // Defaults for chain
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(min.chainDefinitions()));
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(min.chainScripts()));
    // Not trees
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(min.hasTree()));
    assertEquals(0, min.definitions().size());
    assertEquals(0, min.scripts().size());
    assertEquals(0, min.blocks().size());
    assertEquals(0, min.trees().size());

    // Check maximal page
    assertNotNull(this.model.getComponent("page-max"));
    assertEquals(UIPage.class, this.model.getComponent("page-max").getClass());
    UIPage max = (UIPage)this.model.getComponent("page-max");
    assertEquals(UIComponentType.PAGE, max.type());
    assertEquals("page-max", max.getId());
    assertEquals("page-other", max.template());
    assertEquals("page-other", max.style());
    // Only variables "a" and "x" are declared, so looking up "m" returns null and the size stays
    // 2.
    assertEquals(2, max.variables().size());
    assertNotNull(max.getVariable("a"));
    assertNotNull(max.getVariable("x"));
    assertNull(max.getVariable("m"));
    assertEquals(2, max.variables().size());
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(max.isGroupSpecific()));
    // There is a tree
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(max.hasTree()));
    assertEquals(2, max.definitions().size());
    assertEquals(2, max.scripts().size());
    assertEquals(2, max.blocks().size());
    assertEquals(1, max.trees().size());
  }

  /**
   * Perform parsing of the specified file for the handler provided.
   *
   * @param handler The handler to used for the parsing.
   * @param xml     The XML file to parse.
   *
   * @throws Exception If thrown while parsing
   */
  private static void parse(ContentHandler handler, File xml) throws Exception {
    // The factory is built lazily on the first parse and then kept for later calls.
    if (factory == null) {
      initFactory();
    }
    SAXParser parser = factory.newSAXParser();
    XMLReader reader = parser.getXMLReader();

    reader.setContentHandler(handler);
    // Passing the file URI as the system id lets the parser resolve relative references against
    // the fixture's location.
    reader.parse(new InputSource(xml.toURI().toString()));
  }

  /**
   * Initialize the SAX Parser Factory.
   *
   * @throws Exception If thrown while configuring the factory
   */
  private static void initFactory() throws Exception {
    SAXParserFactory f = SAXParserFactory.newInstance();
    // Both the flag and the SAX feature turn validation off, so the fixture is parsed without a
    // DTD or schema.
    f.setValidating(false);
    f.setNamespaceAware(true);
    f.setFeature("http://xml.org/sax/features/validation", false);
    f.setFeature("http://xml.org/sax/features/namespaces", true);
    // With namespace-prefixes off, xmlns declarations are not reported as attributes to the
    // handler.
    f.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
    factory = f;
  }

  /**
   * A test registry for this test.
   */
  private static class TestRegistry implements UIPatternRegistry {

    /**
     * Registration is a no-op, so components the handler registers are only kept in the model.
     */
    @Override
    public void register(UIComponent component, String path, UIScope scope) {

    }

  }

}
