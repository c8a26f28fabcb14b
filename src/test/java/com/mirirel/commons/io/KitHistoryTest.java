/*
 * Tests KitHistory against a temporary webapp whose template and woconfig folders are created once
 * before all tests. It backs up a template file of kit abc twice and then restores the first
 * revision.
 */
package com.mirirel.commons.io;

import com.obvavik.layout.test.TestUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public final class KitHistoryTest {

  private static final File TMP = TestUtils.tempFor(KitHistory.class);

  private static final File TEMPLATES = new File(TMP, "WEB-INF/template");

  private static final File WOCONFIG = new File(TMP, "woconfig");

  @BeforeClass
  public static void init() {
    TMP.delete();
    TMP.mkdirs();
    TEMPLATES.mkdirs();
    WOCONFIG.mkdirs();
  }

  @Test
  public void testBackup() throws IOException {}

  @Test
  public void testBackupAndRestore() throws IOException {
    KitHistory history = new KitHistory(KitFactory.getKit("abc"), TMP);
    // Clearing the zone's history first makes revision numbers start at 0, so the two backups
    // below become revisions 0 and 1.
    history.clear(KitResources.Zone.TEMPLATE);
    File file = new File(TEMPLATES, "abc/Layout/config.xml");
    FileUtils.writeStringToFile(file, "one", StandardCharsets.UTF_8);
    // Backed up by zone, then by location in the webapp: both give revisions of the same file
    Assert.assertTrue(history.backup(KitResources.Zone.TEMPLATE, "Layout/config.xml"));
    FileUtils.writeStringToFile(file, "two", StandardCharsets.UTF_8);
    Assert.assertTrue(history.backup("WEB-INF/template/abc/Layout/config.xml"));
    Assert.assertEquals(1, history.getLastRevision(KitResources.Zone.TEMPLATE, "Layout/config.xml"));
    // The webapp-relative path leads to the same history, which now holds both revisions.
    Assert.assertEquals(2, history.getHistory("WEB-INF/template/abc/Layout/config.xml").size());
    history.restore(KitResources.Zone.TEMPLATE, "Layout/config.xml", 0);
    // Revision 0 holds the text written before the first backup.
    Assert.assertEquals("one", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
    // Missing files are not backed up
    Assert.assertFalse(history.backup(KitResources.Zone.TEMPLATE, "Layout/missing.xml"));
  }

}
