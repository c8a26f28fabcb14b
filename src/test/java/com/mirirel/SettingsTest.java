/*
 * Checks the settings that TestSupport loads from its copy of the web application: shipped values
 * read through Settings and its typed views, a web setting changed, saved and reloaded, and group
 * properties merged from a project file. TestSupport.init copies the web application only on its
 * first call, so any file these tests change stays changed for later tests; that is why each test
 * that writes puts the shipped content back in a finally block.
 */
package com.mirirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirirel.commons.io.KitFactory;
import com.mirirel.db.Group;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.junit.Test;

/**
 * The shipped settings read, changed and saved; group properties inherited from the defaults
 * and a project file.
 */
public final class SettingsTest {

  @Test
  public void testReadChangeSave() throws Exception {
    // The expected values come from the shipped files in the copy under test/tmp, such as port
    // 8080 and 5 for minBadLogins.
    ServletContext context = TestSupport.init();
    assertEquals(8080, Settings.getServerPort());
    assertEquals(5, GlobalSettings.get("minBadLogins", 0));
    assertEquals("image/png", Settings.get(Settings.MIME_SETTINGS, "PNG"));
    // Group settings: the project defaults through the group defaults
    assertEquals("true", Settings.get(Settings.GROUP_SETTINGS, "supportStandardFormat"));

    // The copied WEB-INF/config folder, where save writes web.properties and, as the assertions
    // below expect, an archive whose name ends with -web.properties.
    File config = new File(Settings.getContextPath(), "WEB-INF/config");
    try {
      Settings.set(Settings.WEB_SETTINGS, "Cache", "false");
      Settings.save(Settings.WEB_SETTINGS, context);
      // Reloading from the context path after save makes WebSettings read the file back, so the
      // next assertion checks what was written to disk and not only the value set in memory.
      Settings.load(Settings.WEB_SETTINGS, Settings.getContextPath());
      assertFalse(WebSettings.get("Cache", true));
      // The comments are kept, and the previous file is archived
      String saved = new String(Files.readAllBytes(new File(config, "web.properties").toPath()), StandardCharsets.UTF_8);
      assertTrue(saved.contains("# Keep compiled page views in memory"));
      // Exactly one archive is expected, which holds only while no archive is left over from an
      // earlier save; the finally block deletes them for that reason.
      File[] archives = config.listFiles((dir, name) -> name.endsWith("-web.properties"));
      assertEquals(1, archives.length);
      assertTrue(new String(Files.readAllBytes(archives[0].toPath()), StandardCharsets.UTF_8).contains("Cache=true"));
    } finally {
      // Saving Cache=true again puts the shipped value back for later tests; this save can leave
      // another archive, so archives are deleted only after it.
      Settings.set(Settings.WEB_SETTINGS, "Cache", "true");
      Settings.save(Settings.WEB_SETTINGS, context);
      for (File f : config.listFiles((dir, name) -> name.endsWith("-web.properties"))) f.delete();
    }
  }

  @Test
  public void testProjectFileOverridesDefaults() throws Exception {
    TestSupport.init();
    File file = new File(Settings.getContextPath(), "WEB-INF/template/settingstest/config/project.properties");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "shareDocumentEdits=true\n".getBytes(StandardCharsets.UTF_8));
    // The group is built without a database; its owner directory settingstest points at the
    // template folder where project.properties was just written.
    Group project = Group.create(null);
    project.setName("settingstest");
    project.setOwnerDirectory("settingstest");

    // shareDocumentEdits is expected from the project file and shareXrefsWithTarget from the
    // defaults, which give false.
    Properties props = GroupProperties.get(null, project);
    assertEquals("true", props.getProperty("shareDocumentEdits"));
    assertEquals("false", props.getProperty("shareXrefsWithTarget"));
    // Callers get a copy of the cached properties
    props.setProperty("shareXrefsWithTarget", "true");
    assertEquals("false", GroupProperties.get(null, project).getProperty("shareXrefsWithTarget"));
  }

  @Test
  public void testCustomFolderProjectFileMerged() throws Exception {
    ServletContext context = TestSupport.init();
    File template = new File(Settings.getContextPath(), "WEB-INF/config/template.properties");
    // The shipped bytes are kept so the finally block can write back the file exactly as it was.
    byte[] shipped = Files.readAllBytes(template.toPath());
    File file = new File(Settings.getContextPath(), "WEB-INF/template/settingscustom/config/project.properties");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "shareDocumentEdits=true\n".getBytes(StandardCharsets.UTF_8));
    try {
      // Appending customFolder=settingscustom and running Settings.init again makes both the group
      // settings and the project defaults pick up the project.properties of that folder.
      Files.write(template.toPath(), (new String(shipped, StandardCharsets.UTF_8) + "\ncustomFolder=settingscustom\n")
          .getBytes(StandardCharsets.UTF_8));
      Settings.init(context);
      assertEquals("true", Settings.get(Settings.GROUP_SETTINGS, "shareDocumentEdits"));
      assertEquals("true", Settings.get(Settings.PROJECT_DEFAULT_SETTINGS, "shareDocumentEdits"));
    } finally {
      // Restoring the file and running init again brings back the shipped settings; the KitFactory
      // custom value is cleared on its own, apart from that reload.
      Files.write(template.toPath(), shipped);
      Settings.init(context);
      KitFactory.setCustom(null);
    }
  }

}
