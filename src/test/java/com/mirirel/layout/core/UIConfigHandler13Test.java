/*
 * Parses the config-ok.xml test file with UIConfigHandler13 before each test, then checks the
 * blocks and pages the handler added to the model. setUp builds a fresh UIModel and handler, and
 * parse feeds the file through a SAX XMLReader whose events drive the handler's startElement and
 * endElement. Each test then looks components up by id. The parser factory is static and created
 * once on the first parse, while the model is rebuilt in setUp and cleared in tearDown around
 * every test.
 */
package com.mirirel.layout.core;

import com.obvavik.layout.test.TestUtils;
import com.mirirel.commons.xml.SAXErrorCollector;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A Test suite for the UIConfigHandler for version 1.3.
 * 
 */
public final class UIConfigHandler13Test {

  /**
   * Test data directory resolved from the handler class; setUp reads config-ok.xml from it.
   */
  private static final File CONFIG_DIR = TestUtils.dataFor(UIConfigHandler13.class);

  /**
   * Shared by all tests; null until initFactory runs on the first parse call.
   */
  private static SAXParserFactory factory;

  private UIModel model = null;
  /**
   * Its register method does nothing, so URL patterns from the file are passed to it but never
   * kept.
   */
  private UIPatternRegistry registry = new TestRegistry();

  @Before
  public void setUp() throws Exception {
    File config = new File(CONFIG_DIR, "config-ok.xml");
    // When the file is absent, no parse happens and model stays null.
    if (config.exists()) {
      System.out.println("--- Loading "+config);
      this.model = new UIModel(new UILayout("default", null));
      // Handler errors go to a collector logging under this test's logger.
      UIConfigHandler13 handler = new UIConfigHandler13(this.model, this.registry,
          new SAXErrorCollector(LoggerFactory.getLogger(UIConfigHandler13Test.class)));
      parse(handler, config);
    }
  }

  @After
  public void tearDown() throws Exception {
    // Empties the model so that no components carry over between tests.
    this.model.clear();
    this.registry = null;
  }

  @Test
  public void testBlock() {
    Assert.assertNotNull(this.model.getComponent("block-min"));
    Assert.assertEquals(UIBlock.class, this.model.getComponent("block-min").getClass());
    UIBlock min = (UIBlock)this.model.getComponent("block-min");
    Assert.assertEquals(UIComponentType.BLOCK, min.type());
    Assert.assertEquals("block-min", min.getId());
    // handleCommonAttributes sets template and style only when a style-id attribute is present;
    // here the test expects both to equal the id.
    Assert.assertEquals("block-min", min.template());
    Assert.assertEquals("block-min", min.style());
    Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(min.isGroupSpecific()));
    // Chaining stays true because the handler calls chainDefinitions(false) only when a generator
    // or servlet element with no attributes closes inside the block.
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(min.chainDefinitions()));
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(min.chainScripts()));
    Assert.assertEquals(0, min.definitions().size());
    Assert.assertEquals(0, min.scripts().size());

    Assert.assertNotNull(this.model.getComponent("block-max"));
    Assert.assertEquals(UIBlock.class, this.model.getComponent("block-max").getClass());
    UIBlock max = (UIBlock)this.model.getComponent("block-max");
    Assert.assertEquals(UIComponentType.BLOCK, max.type());
    Assert.assertEquals("block-max", max.getId());
    // The test expects the same value for template and style, matching handleCommonAttributes,
    // which copies one style-id into both.
    Assert.assertEquals("block-other", max.template());
    Assert.assertEquals("block-other", max.style());
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(max.isGroupSpecific()));
    // Each generator or servlet element with attributes inside a block adds one definition when
    // its end tag is reached.
    Assert.assertEquals(2, max.definitions().size());
    Assert.assertEquals(2, max.scripts().size());

    Assert.assertNotNull(this.model.getComponent("block-nogroup"));
    Assert.assertEquals(UIBlock.class, this.model.getComponent("block-nogroup").getClass());
    UIBlock ng = (UIBlock)this.model.getComponent("block-nogroup");
    Assert.assertEquals(UIComponentType.BLOCK, ng.type());
    Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(ng.isGroupSpecific()));
  }

  @Test
  public void testPages() {
    Assert.assertNotNull(this.model.getComponent("page-min"));
    Assert.assertEquals(UIPage.class, this.model.getComponent("page-min").getClass());
    UIPage min = (UIPage)this.model.getComponent("page-min");
    Assert.assertEquals(UIComponentType.PAGE, min.type());
    Assert.assertEquals("page-min", min.getId());
    Assert.assertEquals("page-min", min.template());
    Assert.assertEquals("page-min", min.style());
    Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(min.isGroupSpecific()));
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(min.chainDefinitions()));
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(min.chainScripts()));
    Assert.assertEquals(0, min.definitions().size());
    Assert.assertEquals(0, min.scripts().size());
    Assert.assertEquals(0, min.blocks().size());

    Assert.assertNotNull(this.model.getComponent("page-max"));
    Assert.assertEquals(UIPage.class, this.model.getComponent("page-max").getClass());
    UIPage max = (UIPage)this.model.getComponent("page-max");
    Assert.assertEquals(UIComponentType.PAGE, max.type());
    Assert.assertEquals("page-max", max.getId());
    Assert.assertEquals("page-other", max.template());
    Assert.assertEquals("page-other", max.style());
    Assert.assertEquals(2, max.variables().size());
    Assert.assertNotNull(max.getVariable("a"));
    Assert.assertNotNull(max.getVariable("x"));
    // Only names declared by var elements inside the page are present; m is expected to be absent.
    Assert.assertNull(max.getVariable("m"));
    Assert.assertEquals(2, max.variables().size());
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(max.isGroupSpecific()));
    Assert.assertEquals(2, max.definitions().size());
    Assert.assertEquals(2, max.scripts().size());
    // Each block-ref inside the page, outside any block set, adds one block together with the
    // parameter elements collected under it.
    Assert.assertEquals(2, max.blocks().size());
  }

  // ----------------------------------------------------------------------------------------------
  // Private helper methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Parse the specified file with the specified handler.
   *
   * @param handler The SAX handler.
   * @param xml     The XML file to parse.
   *
   * @throws Exception Any parsing exception.
   */
  private static void parse(ContentHandler handler, File xml) throws Exception {
    if (factory == null) initFactory();
    SAXParser parser = factory.newSAXParser();
    XMLReader reader = parser.getXMLReader();
    reader.setContentHandler(handler);
    // Passing the file URI as the system id lets the parser resolve relative references against
    // the file's location.
    reader.parse(new InputSource(xml.toURI().toString()));
  }

  /**
   * Initialises the SAX parser factory.
   *
   * @throws Exception Any parser configuration exception.
   */
  private static void initFactory() throws Exception {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setValidating(false);         // default
    f.setNamespaceAware(true);    // default
    // Validation is off, so the file is parsed without being checked against any DTD or schema.
    f.setFeature("http://xml.org/sax/features/validation", false); // off for this test case
    f.setFeature("http://xml.org/sax/features/namespaces", true);
    // With namespaces on, the handler receives localName values, which Element13.get matches
    // against its lowercase names.
    f.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
    factory = f;
  }

  /**
   * A simple registry.
   */
  private static class TestRegistry implements UIPatternRegistry {

    /**
     * Empty body, so pattern registration has no effect on these tests.
     */
    @Override
    public void register(UIComponent component, String path, UIScope scope) {
      // No implementation
    }
  };
}
