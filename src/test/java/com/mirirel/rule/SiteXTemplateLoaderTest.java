package com.mirirel.rule;

import com.mirirel.Settings;
import com.mirirel.TestSupport;
import com.mirirel.web.XTemplateException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

/**
 * Finding the view of a page for an owner and a format, falling back to the default kit.
 */
public class SiteXTemplateLoaderTest {

  private static final String NAME = "NewGroup/HomePage.xsl";

  @Test
  public void testLookupOrder() throws IOException, XTemplateException {
    TestSupport.init();
    File template = new File(Settings.getContextPath(), "WEB-INF/template");
    File owned = new File(template, "loadertest/format-pdf/" + NAME);
    Files.deleteIfExists(owned.toPath());
    PrintWriter out = new PrintWriter(new StringWriter());

    // nothing for this owner and format: the default kit's view
    Assert.assertEquals(new File(template, "default/" + NAME).getCanonicalFile(),
        new File(new SiteXTemplateLoader(out, "loadertest", "pdf").getTemplatePath(NAME)).getCanonicalFile());

    // the owner's view for the format comes first
    owned.getParentFile().mkdirs();
    Files.write(owned.toPath(), new byte[0]);
    Assert.assertEquals(owned.getCanonicalFile(),
        new File(new SiteXTemplateLoader(out, "loadertest", "pdf").getTemplatePath(NAME)).getCanonicalFile());
    Assert.assertEquals(new File(template, "default/" + NAME).getCanonicalFile(),
        new File(new SiteXTemplateLoader(out, "loadertest", "html").getTemplatePath(NAME)).getCanonicalFile());

    // no view outside the template folder, nor a missing one
    for (String name : new String[] {"../web.xml", "NewGroup/Missing.xsl"}) {
      try {
        new SiteXTemplateLoader(out, "loadertest", "pdf").getTemplatePath(name);
        Assert.fail(name);
      } catch (XTemplateException ex) {
        Assert.assertTrue(ex.getMessage().startsWith("Template not found"));
      }
    }
  }

}
