/*
 * Tests four layouts: the default kit, the default kit with perspective xxx, the named kit bingo
 * and bingo.xxx. For each one, it checks the web paths that UIResourceGetter gives for the layout
 * and that getLayout maps those paths back to the same layout. setUp first builds the layouts from
 * one factory, then one getter per layout from a finder factory rooted at the test data directory.
 * Every test reads these fields, and all expected paths use forward slashes.
 */
package com.mirirel.layout.core;

import com.obvavik.layout.test.TestUtils;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test the {@link UIResourceGetter} class.
 */
public final class UIResourceGetterTest {

  /**
   * Test data directory tied to UIResourceGetter; the finder factory in setUp is rooted here, so
   * each getter resolves paths against it.
   */
  private static final File WEBAPP = TestUtils.dataFor(UIResourceGetter.class);

  private UILayout defaultLayout;
  private UILayout defaultXxxLayout;
  private UILayout bingoLayout;
  private UILayout bingoXxxLayout;

  private UIResourceGetter defaultGetter;
  private UIResourceGetter defaultXxxGetter;
  private UIResourceGetter bingoGetter;
  private UIResourceGetter bingoXxxGetter;


  /**
   * Runs before each test, so every test gets fresh layouts and getters; the layouts are built
   * first because each getter is created for one layout.
   */
  @Before
  public void setUp() throws Exception {
    UILayoutFactory layouts = UILayoutFactory.newInstance();
    this.defaultLayout = layouts.newLayout("default");
    this.defaultXxxLayout = layouts.newLayout("default.xxx");
    this.bingoLayout = layouts.newLayout("bingo");
    this.bingoXxxLayout = layouts.newLayout("bingo.xxx");

    UIResourceFinderFactory finders = UIResourceFinderFactory.newInstance(WEBAPP);
    this.defaultGetter = finders.newGetter(this.defaultLayout);
    this.defaultXxxGetter = finders.newGetter(this.defaultXxxLayout);
    this.bingoGetter = finders.newGetter(this.bingoLayout);
    this.bingoXxxGetter = finders.newGetter(this.bingoXxxLayout);
  }

  /**
   * The default kit always maps to "mirirel", whatever the perspective. A named kit maps to
   * "woconfig/" plus its full name, suffix included.
   */
  @Test
  public void testGetWebPath() {
    // Path for web files
    Assert.assertEquals("mirirel",        UIResourceGetter.getWebPath(this.defaultLayout));
    Assert.assertEquals("mirirel",        UIResourceGetter.getWebPath(this.defaultXxxLayout));
    Assert.assertEquals("woconfig/bingo",    UIResourceGetter.getWebPath(this.bingoLayout));
    Assert.assertEquals("woconfig/bingo.xxx",UIResourceGetter.getWebPath(this.bingoXxxLayout));
  }

  /**
   * The layout folder is the web path plus /layout; for the default kit the perspective adds
   * nothing here, so default and default.xxx both give mirirel/layout.
   */
  @Test
  public void testGetLayoutPath() {
    // Web folder
    Assert.assertEquals("mirirel/layout",           this.defaultGetter.getWebLayout());
    Assert.assertEquals("mirirel/layout",           this.defaultXxxGetter.getWebLayout());
    Assert.assertEquals("woconfig/bingo/layout",       this.bingoGetter.getWebLayout());
    Assert.assertEquals("woconfig/bingo.xxx/layout",   this.bingoXxxGetter.getWebLayout());
  }

  /**
   * Only default-kit layouts get a default subfolder: default gives mirirel/layout/default/css,
   * and default.xxx adds .xxx to that folder name. Named kits put css directly under layout. Page
   * abc gives the sub-path page/abc.css.
   */
  @Test
  public void testGetStyle() {
    UIPage p = new UIPage.Builder("abc").build();
    Assert.assertEquals("mirirel/layout/default/css/page/abc.css",       this.defaultGetter.getStyle(p));
    Assert.assertEquals("mirirel/layout/default.xxx/css/page/abc.css",   this.defaultXxxGetter.getStyle(p));
    Assert.assertEquals("woconfig/bingo/layout/css/page/abc.css",           this.bingoGetter.getStyle(p));
    Assert.assertEquals("woconfig/bingo.xxx/layout/css/page/abc.css",       this.bingoXxxGetter.getStyle(p));
  }

  /**
   * Unlike styles, default-kit scripts sit directly in mirirel/layout/script with no default
   * subfolder, so default and default.xxx give the same path.
   */
  @Test
  public void testGetScript() {
    String script = "test.js";
    Assert.assertEquals("mirirel/layout/script/test.js",       this.defaultGetter.getScript("test.js"));
    Assert.assertEquals("mirirel/layout/script/test.js",       this.defaultXxxGetter.getScript("test.js"));
    Assert.assertEquals("woconfig/bingo/layout/script/test.js",   this.bingoGetter.getScript("test.js"));
    Assert.assertEquals("woconfig/bingo.xxx/layout/script/test.js", this.bingoXxxGetter.getScript("test.js"));
  }

  /**
   * Checks the reverse mapping: getLayout takes a resource path and yields a layout whose keys
   * match the expected one under UILayout.equalKeys. Three path shapes are covered: templates
   * under WEB-INF/template/<name>/Layout, scripts, and styles.
   */
  @Test
  public void testGetLayout() {
    Assert.assertTrue(UILayout.equalKeys(this.defaultLayout,    UIResourceGetter.getLayout("WEB-INF/template/default/Layout/page/test.xsl")));
    Assert.assertTrue(UILayout.equalKeys(this.defaultXxxLayout, UIResourceGetter.getLayout("WEB-INF/template/default.xxx/Layout/page/test.xsl")));
    Assert.assertTrue(UILayout.equalKeys(this.bingoLayout,      UIResourceGetter.getLayout("WEB-INF/template/bingo/Layout/page/test.xsl")));
    Assert.assertTrue(UILayout.equalKeys(this.bingoXxxLayout,   UIResourceGetter.getLayout("WEB-INF/template/bingo.xxx/Layout/page/test.xsl")));

    // A default-kit script path carries no perspective, so it maps back to the plain default
    // layout.
    Assert.assertTrue(UILayout.equalKeys(this.defaultLayout,    UIResourceGetter.getLayout("mirirel/layout/script/test.js")));
    Assert.assertTrue(UILayout.equalKeys(this.defaultLayout,    UIResourceGetter.getLayout("mirirel/layout/script/test.js")));
    Assert.assertTrue(UILayout.equalKeys(this.bingoLayout,      UIResourceGetter.getLayout("woconfig/bingo/layout/script/test.js")));
    Assert.assertTrue(UILayout.equalKeys(this.bingoXxxLayout,   UIResourceGetter.getLayout("woconfig/bingo.xxx/layout/script/test.js")));

    // Style paths under mirirel/layout/default.xxx keep the perspective, so they map back to
    // default.xxx rather than default.
    Assert.assertTrue(UILayout.equalKeys(this.defaultLayout,    UIResourceGetter.getLayout("mirirel/layout/default/css/page/abc.css")));
    Assert.assertTrue(UILayout.equalKeys(this.defaultXxxLayout, UIResourceGetter.getLayout("mirirel/layout/default.xxx/css/page/abc.css")));
    Assert.assertTrue(UILayout.equalKeys(this.bingoLayout,      UIResourceGetter.getLayout("woconfig/bingo/layout/css/page/abc.css")));
    Assert.assertTrue(UILayout.equalKeys(this.bingoXxxLayout,   UIResourceGetter.getLayout("woconfig/bingo.xxx/layout/css/page/abc.css")));
  }

}
