/*
 * Parses a valid and an invalid UI configuration file from the test data folder into a fresh
 * model. The valid file must produce a page with two blocks and a content security policy. The
 * invalid file must raise a `LayoutException` that carries collected errors.
 */
package com.mirirel.layout.core;

import com.obvavik.layout.test.TestUtils;
import com.mirirel.layout.LayoutException;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test the {@link UIConfigParser}, which validates the configuration against the DTD of its version.
 */
public final class UIConfigParserTest {

  private static final File CONFIG_DIR = TestUtils.dataFor(UIConfigParser.class);

  /**
   * The registry ignores every registration, so parsing only fills the model.
   */
  private static final UIPatternRegistry REGISTRY = new UIPatternRegistry() {
    @Override
    public void register(UIComponent component, String path, UIScope scope) {
    }
  };

  @Test
  public void testParseValid() throws LayoutException {
    UIModel model = new UIModel(new UILayout("default", null));
    UIConfigParser.parse(new File(CONFIG_DIR, "config-ok.xml"), model, REGISTRY);
    Assert.assertEquals(UIPage.class, model.getComponent("page-max").getClass());
    Assert.assertEquals(2, ((UIPage)model.getComponent("page-max")).blocks().size());
    Assert.assertNotNull(model.getContentSecurityPolicy().getDirective("default-src"));
  }

  @Test
  public void testParseInvalid() {
    UIModel model = new UIModel(new UILayout("default", null));
    try {
      // A page without an id is rejected by the DTD
      UIConfigParser.parse(new File(CONFIG_DIR, "config-invalid.xml"), model, REGISTRY);
      Assert.fail("Invalid configuration was accepted");
    } catch (LayoutException ex) {
      // The exception must carry at least one collected error, not just signal failure.
      Assert.assertFalse(ex.collected().isEmpty());
    }
  }

}
