/*
 * Tests the version 1.4 layout handler by running XML through a SAX reader into a UIModel, then
 * checking the components and content security policy that end up in the model. Before each test,
 * setUp parses config-ok.xml into a fresh model, and tearDown clears that model afterwards. Most
 * tests only read the model that setUp built, while testRejectedPageSkipped parses an inline
 * string into a model of its own. One namespace-aware, non-validating parser factory is created on
 * the first parse and kept in a static field for the tests that follow.
 */
package com.mirirel.layout.core;

import com.obvavik.layout.test.TestUtils;
import com.mirirel.commons.xml.SAXErrorCollector;

import java.io.File;
import java.io.StringReader;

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
 * TestCase for Configuration loader (UIConfigHandler14).
 */
public final class UIConfigHandler14Test {

  private static final File CONFIG_DIR = TestUtils.dataFor(UIConfigHandler14.class);
  /**
   * Stays null until parse calls initFactory, and is then shared by every later test in the same
   * JVM.
   */
  private static SAXParserFactory factory;

  private UIModel model = null;
  private UIPatternRegistry registry = new TestRegistry();

  @Before
  public void setUp() throws Exception {
    // The model is only built when this file exists, so every test relies on it being present in
    // the test data directory.
    File config = new File(CONFIG_DIR, "config-ok.xml");
    if (config.exists()) {
      System.out.println("--- Loading "+config);
      this.model = new UIModel(new UILayout("default", null));
      // Errors reported by the handler through the collector are logged rather than thrown, so a
      // configuration element that is rejected does not stop the parse.
      UIConfigHandler14 handler = new UIConfigHandler14(this.model, this.registry, new SAXErrorCollector(LoggerFactory.getLogger(UIConfigHandler14Test.class)));
      parse(handler, config);
    }
  }

  @After
  public void tearDown() throws Exception {
    this.model.clear();
    this.registry = null;
  }

  @Test
  public void testCSP() {
    // Directives reach the model only if addCSPDirective accepts both the name and the value; any
    // pair that fails either check is dropped with a warning.
    Assert.assertNotNull(this.model.getContentSecurityPolicy());
    Assert.assertEquals(UIPage.class, this.model.getComponent("page-min").getClass());
    UIContentSecurityPolicy csp = this.model.getContentSecurityPolicy();
    Assert.assertNotNull(csp.getDirective("default-src"));
    Assert.assertNotNull(csp.getDirective("script-src"));
    Assert.assertNotNull(csp.getDirective("style-src"));
    Assert.assertNotNull(csp.getDirective("object-src"));
    Assert.assertNotNull(csp.getDirective("img-src"));
    Assert.assertNull(csp.getDirective("font-src"));
  }

  @Test
  public void testBlock() {
    // Minimal block
    Assert.assertNotNull(this.model.getComponent("block-min"));
    Assert.assertEquals(UIBlock.class, this.model.getComponent("block-min").getClass());

    // Minimal block
    UIBlock min = (UIBlock) this.model.getComponent("block-min");
    Assert.assertEquals(UIComponentType.BLOCK, min.type());
    Assert.assertEquals("block-min",  min.getId());
    Assert.assertEquals("block-min",  min.template());
    Assert.assertEquals("block-min",  min.style());
    Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(min.isGroupSpecific()));
    // The handler calls chainDefinitions(false) only when a generator or servlet element has no
    // attributes, so a block with neither kind of element keeps the builder's own setting.
    Assert.assertEquals(Boolean.valueOf(true),  Boolean.valueOf(min.chainDefinitions()));
    Assert.assertEquals(Boolean.valueOf(true),  Boolean.valueOf(min.chainScripts()));
    Assert.assertEquals(0, min.definitions().size());
    Assert.assertEquals(0, min.scripts().size());

    // Maximal block
    Assert.assertNotNull(this.model.getComponent("block-max"));
    Assert.assertEquals(UIBlock.class, this.model.getComponent("block-max").getClass());
    UIBlock max = (UIBlock) this.model.getComponent("block-max");
    Assert.assertEquals(UIComponentType.BLOCK, max.type());
    Assert.assertEquals("block-max",   max.getId());
    // A style-id attribute sets both template and style to the same value in
    // handleCommonAttributes, so a single attribute value of block-other produces both of these
    // results.
    Assert.assertEquals("block-other", max.template());
    Assert.assertEquals("block-other", max.style());
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(max.isGroupSpecific()));
    Assert.assertEquals(2, max.definitions().size());
    Assert.assertEquals(2, max.scripts().size());

    // Block without group
    Assert.assertNotNull(this.model.getComponent("block-nogroup"));
    Assert.assertEquals(UIBlock.class, this.model.getComponent("block-nogroup").getClass());
    UIBlock ng = (UIBlock) this.model.getComponent("block-nogroup");
    Assert.assertEquals(UIComponentType.BLOCK, ng.type());
    Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(ng.isGroupSpecific()));

  }

  @Test
  public void testPages() {
    // Minimal page
    Assert.assertNotNull(this.model.getComponent("page-min"));
    Assert.assertEquals(UIPage.class, this.model.getComponent("page-min").getClass());

    // Minimal page
    UIPage min = (UIPage) this.model.getComponent("page-min");
    Assert.assertEquals(UIComponentType.PAGE, min.type());
    Assert.assertEquals("page-min",  min.getId());
    Assert.assertEquals("page-min",  min.template());
    Assert.assertEquals("page-min",  min.style());
    Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(min.isGroupSpecific()));
    Assert.assertEquals(Boolean.valueOf(true),  Boolean.valueOf(min.chainDefinitions()));
    Assert.assertEquals(Boolean.valueOf(true),  Boolean.valueOf(min.chainScripts()));
    Assert.assertEquals(0, min.definitions().size());
    Assert.assertEquals(0, min.scripts().size());
    Assert.assertEquals(0, min.blocks().size());

    // Maximal page
    Assert.assertNotNull(this.model.getComponent("page-max"));
    Assert.assertEquals(UIPage.class, this.model.getComponent("page-max").getClass());
    UIPage max = (UIPage) this.model.getComponent("page-max");
    Assert.assertEquals(UIComponentType.PAGE, max.type());
    Assert.assertEquals("page-max",   max.getId());
    Assert.assertEquals("page-other", max.template());
    Assert.assertEquals("page-other", max.style());
    Assert.assertEquals(2, max.variables().size());
    Assert.assertNotNull(max.getVariable("a"));
    Assert.assertNotNull(max.getVariable("x"));
    Assert.assertNull(max.getVariable("m"));
    Assert.assertEquals(2, max.variables().size());
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(max.isGroupSpecific()));
    Assert.assertEquals(2, max.definitions().size());
    Assert.assertEquals(2, max.scripts().size());
    Assert.assertEquals(2, max.blocks().size());

  }

  /**
   * The handler expects "my.page" to be refused as an id. makePage then returns null, so when the
   * generator element ends its definition is attached to nothing and is discarded. When the page
   * element ends, nothing is added to the model, and the next page element starts again with a new
   * builder.
   */
  @Test
  public void testRejectedPageSkipped() throws Exception {
    // A page whose id is rejected is skipped with its generator, and the next page still loads
    String xml = "<layout-config version=\"1.4\"><pages><page id=\"my.page\"><generator class=\"GetGroupDetails\"/></page>"
        + "<page id=\"page-next\"/></pages></layout-config>";
    // A separate model keeps this parse from changing the one built by setUp.
    UIModel m = new UIModel(new UILayout("default", null));
    // This reuses the factory that setUp's parse has already initialised, so it depends on setUp
    // having run parse first.
    XMLReader reader = factory.newSAXParser().getXMLReader();
    reader.setContentHandler(new UIConfigHandler14(m, this.registry, new SAXErrorCollector(LoggerFactory.getLogger(UIConfigHandler14Test.class))));
    reader.parse(new InputSource(new StringReader(xml)));
    Assert.assertNull(m.getComponent("my.page"));
    Assert.assertNotNull(m.getComponent("page-next"));
  }

  // private helpers
  // ============================================================================================

  /**
   * Simplifies parsing.
   *
   * @param handler The handler
   * @param xml     The XML file
   * @throws Exception If thrown while parsing the file.
   */
  private static void parse(ContentHandler handler, File xml) throws Exception {
    // The factory is created lazily here, which also means the validation and namespace settings
    // are applied only once.
    if (factory == null)
      initFactory();
    XMLReader reader = factory.newSAXParser().getXMLReader();
    reader.setContentHandler(handler);
    // The file URI is passed as a system identifier, so the parser opens the file itself and can
    // resolve any relative references against its location.
    reader.parse(new InputSource(xml.toURI().toString()));
  }

  /**
   * Initialize the SAX parser factory.
   * @throws Exception any errors
   */
  private static void initFactory() throws Exception {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setValidating(false);
    f.setNamespaceAware(true);
    f.setFeature("http://xml.org/sax/features/validation", false);
    // Namespace support is needed because the handler matches elements on localName, which SAX
    // leaves empty when namespace processing is switched off.
    f.setFeature("http://xml.org/sax/features/namespaces", true);
    f.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
    factory = f;
  }

  /**
   * A UI pattern registry for testing purposes that does nothing at all.
   */
  private static class TestRegistry implements UIPatternRegistry {

    /**
     * Drops every registration, so these tests only check what ends up in the model.
     */
    @Override
    public void register(UIComponent component, String path, UIScope s) {}

  }

}
