/*
 * Checks that KitResources maps each kit to a folder named by its id under WEB-INF/template of a
 * root, and that findFile searches other kits' folders when the kit's own folder lacks the file.
 * All tests share the static TMP tree that init builds once. Each test uses its own file name, so
 * files left by another test cannot change its lookups whatever order JUnit runs them in. The
 * assertions expect the default kit to see only its own folder, a lab kit to also reach
 * default.lab, and any non-default kit to reach default and, once one is set, the custom kit.
 */
package com.mirirel.commons.io;

import com.obvavik.layout.test.TestUtils;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test case for the <code>KitResources</code>.
 *
 */
public class KitResourcesTest {

  /** Temporary root folder for these tests */
  private static final File TMP = TestUtils.tempFor(KitResources.class);

  /** Templates folder under the temporary root */
  private static final File TEMPLATES = new File(TMP, "WEB-INF/template");

  /** Config folder under the temporary root */
  private static final File WOCONFIG = new File(TMP, "woconfig");

  /**
   * Runs once before all tests so the template and config folders exist; the owner folders under
   * TEMPLATES are made later by each test with mkdirs.
   */
  @BeforeClass
  public static void init() {
    // Create all folders needed
    TMP.delete();
    TMP.mkdirs();
    TEMPLATES.mkdirs();
    WOCONFIG.mkdirs();
  }

  @Test
  public void testGetOwnerDirectory() {

    // A kit maps to TEMPLATES joined with its id, so the dot in default.lab stays part of one
    // folder name rather than making a subfolder.
    Assert.assertEquals(new File(TEMPLATES, "default"), KitResources.getOwnerDirectory(Kit.DEFAULT, TMP));

    Kit lab = KitFactory.getKit("default.lab");
    Assert.assertEquals(new File(TEMPLATES, "default.lab"), KitResources.getOwnerDirectory(lab, TMP));

    Kit abc = KitFactory.getKit("abc");
    Assert.assertEquals(new File(TEMPLATES, "abc"), KitResources.getOwnerDirectory(abc, TMP));

    Kit abclab = KitFactory.getKit("abc.lab");
    Assert.assertEquals(new File(TEMPLATES, "abc.lab"), KitResources.getOwnerDirectory(abclab, TMP));
  }

  @Test
  public void testGetFile() {

    // getFile is expected to join the relative path onto the owner folder even though no test ever
    // creates bin/x.xml, so it does not check that the file exists.
    Assert.assertEquals(new File(TEMPLATES, "default/bin/x.xml"), KitResources.getFile(Kit.DEFAULT, TMP, "bin/x.xml"));

    Kit abc = KitFactory.getKit("abc.lab");
    Assert.assertEquals(new File(TEMPLATES, "abc.lab/bin/x.xml"), KitResources.getFile(abc, TMP, "bin/x.xml"));
  }

  @Test
  public void testFindFile_InDefault() throws IOException {

    final String filename = "test.xml";

    // Default kit
    KitResources.getOwnerDirectory(Kit.DEFAULT, TMP).mkdirs();
    File test = new File(KitResources.getOwnerDirectory(Kit.DEFAULT, TMP), filename);
    test.createNewFile();

    // Check it finds default first.
    Assert.assertEquals(test, KitResources.getFile(Kit.DEFAULT, TMP, filename));
    // With the file only in the default folder, every kit, lab or not, is expected to fall back to
    // it.
    Assert.assertEquals(test, KitResources.findFile(Kit.DEFAULT, TMP, filename));
    Assert.assertEquals(test, KitResources.findFile(KitFactory.getKit("default.lab"), TMP, filename));
    Assert.assertEquals(test, KitResources.findFile(KitFactory.getKit("abc"), TMP, filename));
    Assert.assertEquals(test, KitResources.findFile(KitFactory.getKit("abc.lab"), TMP, filename));
  }

  @Test
  public void testFindFile_InLab() throws IOException {

    final String filename = "test-bis.xml";

    // Lab kit
    Kit lab = KitFactory.getKit("default.lab");
    KitResources.getOwnerDirectory(lab, TMP).mkdirs();
    File test = new File(KitResources.getOwnerDirectory(lab, TMP), filename);
    test.createNewFile();

    // Check only accessible from Lab kits
    Assert.assertNull(KitResources.findFile(Kit.DEFAULT, TMP, filename));
    Assert.assertEquals(test, KitResources.getFile(lab, TMP, filename));
    Assert.assertEquals(test, KitResources.findFile(lab, TMP, filename));
    // abc has no lab perspective, so it is expected not to reach the file in default.lab, while
    // abc.lab on the next line does.
    Assert.assertNull(KitResources.findFile(KitFactory.getKit("abc"), TMP, filename));
    Assert.assertEquals(test, KitResources.findFile(KitFactory.getKit("abc.lab"), TMP, filename));
  }

  /**
   * setCustom runs before the kit ping is looked up, and the assertions below depend on it; the
   * default kit is still expected to return null, so it is not meant to search the custom folder.
   */
  @Test
  public void testFindFile_WithCustom() throws IOException {

    // Set the default custom kit
    KitFactory.setCustom("ping");

    final String filename = "test-ter.xml";

    // Ping kit
    Kit ping = KitFactory.getKit("ping");
    KitResources.getOwnerDirectory(ping, TMP).mkdirs();
    File test = new File(KitResources.getOwnerDirectory(ping, TMP), filename);
    test.createNewFile();

    // Check accessible from every kit except the default one
    Assert.assertNull(KitResources.findFile(Kit.DEFAULT, TMP, filename));
    Assert.assertEquals(test, KitResources.getFile(ping, TMP, filename));
    Assert.assertEquals(test, KitResources.findFile(ping, TMP, filename));
    Assert.assertEquals(test, KitResources.findFile(KitFactory.getKit("ping.lab"), TMP, filename));
    Assert.assertEquals(test, KitResources.findFile(KitFactory.getKit("abc"), TMP, filename));
    Assert.assertEquals(test, KitResources.findFile(KitFactory.getKit("abc.lab"), TMP, filename));
  }

  /**
   * All three folders hold a file of the same name, so each lookup shows which folder wins: a
   * kit's own file is expected to come before any fallback.
   */
  @Test
  public void testFindFile_Multiple() throws IOException {

    final String filename = "test-multiple.xml";

    // Lab kit
    Kit lab = KitFactory.getKit("default", "lab");
    Kit abc = KitFactory.getKit("abc");

    KitResources.getOwnerDirectory(Kit.DEFAULT, TMP).mkdirs();
    KitResources.getOwnerDirectory(lab, TMP).mkdirs();
    KitResources.getOwnerDirectory(abc, TMP).mkdirs();
    File defFile = new File(KitResources.getOwnerDirectory(Kit.DEFAULT, TMP), filename);
    File labFile = new File(KitResources.getOwnerDirectory(lab, TMP), filename);
    File abcFile = new File(KitResources.getOwnerDirectory(abc, TMP), filename);
    defFile.createNewFile();
    labFile.createNewFile();
    abcFile.createNewFile();

    // Check it has access to all files
    Assert.assertEquals(defFile, KitResources.getFile(Kit.DEFAULT, TMP, filename));
    Assert.assertEquals(defFile, KitResources.findFile(Kit.DEFAULT, TMP, filename));
    Assert.assertEquals(labFile, KitResources.getFile(lab, TMP, filename));
    Assert.assertEquals(labFile, KitResources.findFile(lab, TMP, filename));
    Assert.assertEquals(abcFile, KitResources.getFile(abc, TMP, filename));
    Assert.assertEquals(abcFile, KitResources.findFile(abc, TMP, filename));
    // abc.lab has no file of its own and is expected to get abc's file rather than the one in
    // default.lab or default, so the owner is searched before the lab of default.
    Assert.assertEquals(abcFile, KitResources.findFile(KitFactory.getKit("abc.lab"), TMP, filename));
  }
}
