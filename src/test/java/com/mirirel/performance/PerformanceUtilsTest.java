package com.mirirel.performance;

import com.mirirel.TestSupport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Assert;
import org.junit.Test;

/**
 * Request timings recorded along a request and written out at its end.
 */
public class PerformanceUtilsTest {

  private static String output(HttpServletRequest req, boolean xml) {
    StringWriter out = new StringWriter();
    PerformanceUtils.outputPerformanceTimes(req, new PrintWriter(out, true), xml);
    return out.toString();
  }

  @Test
  public void testRequestTimings() {
    HttpServletRequest req = TestSupport.request();
    PerformanceUtils.setStartTime(req);
    // No data process name yet: nothing is recorded
    PerformanceUtils.setDataProcessPerformanceTime(req, "Original", 5);
    Assert.assertTrue(PerformanceUtils.getPerformanceTimes(req).isEmpty());
    PerformanceUtils.setDataProcessName(req, "Doc");
    PerformanceUtils.setDataProcessPerformanceTime(req, "Data", 30);
    PerformanceUtils.setFormatTransformTime("Doc", 20, req);
    PerformanceUtils.setFinalTimes(req);
    Map<String, Long> times = PerformanceUtils.getPerformanceTimes(req);
    Assert.assertEquals(Long.valueOf(30), times.get("Doc Data"));
    Assert.assertEquals(Long.valueOf(20), times.get("Format"));
    Assert.assertEquals(Long.valueOf(0), times.get("Data"));
    Assert.assertEquals(times.get("Total") - 20, times.get("Other").longValue());
    // Format times are shown in XML only on request
    String xml = output(req, true);
    Assert.assertTrue(xml, xml.startsWith("<performance>") && xml.contains("<process id=\"Doc Data\" time=\"30\" />"));
    Assert.assertFalse(xml, xml.contains("Format"));
    String html = output(req, false);
    Assert.assertTrue(html, html.contains(".Performance.data.push(['Format Doc Transform', 20]);"));
    // The start time is used once
    try {
      PerformanceUtils.setFinalTimes(req);
      Assert.fail();
    } catch (IllegalStateException ex) {
      // expected
    }
  }

  @Test
  public void testDataTimesAndNames() {
    HttpServletRequest req = TestSupport.request("ps-transform", "true");
    // Repeated ids get numbered
    PerformanceUtils.setPerformanceTime("Search", 1, req);
    PerformanceUtils.setPerformanceTime("Search", 2, req);
    PerformanceUtils.setPerformanceTime("Search", 3, req);
    Assert.assertEquals(3L, PerformanceUtils.getPerformanceTimes(req).get("Search3").longValue());
    // The rest of a data definition's time goes to "Other"; only "Data id def" counts in data times
    PerformanceUtils.setPerformanceTime("Data Get Author Query", 30, req);
    PerformanceUtils.setPerformanceTime("Data Get Author Sort", 50, req);
    PerformanceUtils.setFinalDataTime("Get", "Author", 100, req);
    Assert.assertEquals(20L, PerformanceUtils.getPerformanceTimes(req).get("Data Get Author Other").longValue());
    Assert.assertEquals(100L, PerformanceUtils.addAllDataTimes(req));
    // Quotes and backslashes are escaped for the script, markup for XML
    PerformanceUtils.setFormatTransformTime("a'b\\<c>", 7, req);
    Assert.assertTrue(output(req, false).contains("['Format a\\'b\\\\<c> Transform', 7]"));
    Assert.assertTrue(output(req, true).contains("id=\"Format a'b\\&lt;c&gt; Transform\""));
  }

}
