package com.mirirel.commons.io;

import com.obvavik.layout.test.TestUtils;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public final class KitHistoryTest {

  private static final File TMP = TestUtils.tempFor(KitHistory.class);

  private static final File TEMPLATES = new File(TMP, "WEB-INF/template");

  private static final File WOCONFIG = new File(TMP, "woconfig");

  @BeforeClass
  public static void init() {
    // File.delete removes TMP only when it is empty, so content from earlier runs can persist.
    TMP.delete();
    TMP.mkdirs();
    TEMPLATES.mkdirs();
    WOCONFIG.mkdirs();
  }

  @Test
  public void testBackup() throws IOException {}

}
