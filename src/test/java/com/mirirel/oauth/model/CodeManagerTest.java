package com.mirirel.oauth.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

public final class CodeManagerTest {

  private static final String CB = "https://client.test/cb";

  @After
  public void resetClock() {
    DateTimeUtils.setCurrentMillisSystem();
  }

  @Test
  public void issueAndConsumeCode() throws Exception {
    CodeManager codes = CodeManager.singleton();
    String code = codes.issue("app1", CB, 7L, null);
    AuthorizationCode issued = codes.consumeIfMatch(code, "app1", CB);
    assertNotNull(issued);
    assertEquals(7L, issued.getMemberId());
    assertEquals("", issued.scope());
  }

  @Test
  public void codeIsSingleUseBoundToClientAndShortLived() throws Exception {
    CodeManager codes = CodeManager.singleton();
    String code = codes.issue("app1", CB, 7L, "read");
    // another client or redirect URI gets nothing, and does not cancel the code
    assertNull(codes.consumeIfMatch(code, "app2", CB));
    assertNull(codes.consumeIfMatch(code, "app1", CB + "/other"));
    assertNotNull(codes.consumeIfMatch(code, "app1", CB));
    // used twice
    assertNull(codes.consumeIfMatch(code, "app1", CB));

    // issued eleven minutes ago: expired, and removed when presented or purged
    DateTimeUtils.setCurrentMillisOffset(-11 * 60 * 1000L);
    String old = codes.issue("app1", CB, 7L, "read");
    String older = codes.issue("app1", CB, 7L, "read");
    DateTimeUtils.setCurrentMillisSystem();
    assertNull(codes.consumeIfMatch(old, "app1", CB));
    assertNull(codes.get(old));
    codes.purge();
    assertNull(codes.get(older));
  }
}
