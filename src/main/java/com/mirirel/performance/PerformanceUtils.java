package com.mirirel.performance;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.xmlwriter.XML;

/**
 * A set of utility functions handling report performance data in ObvaVik.
 */
public final class PerformanceUtils {

  // Request attributes

  /**
   * The request attribute holding Map&lt;String, Long&gt; object representing the performance
   * times for the processes.
   */
  private static final String PERFORMANCE_ATTRIBUTE = "com.obvavik.performance";

  /**
   * The request attribute holding the start time for the data request.
   */
  private static final String START_TIME_ATTRIBUTE = PERFORMANCE_ATTRIBUTE + ".starttime";

  /**
   * The request attribute holding the name of the current data process;
   */
  private static final String DATA_PROCESS_NAME_ATTRIBUTE = PERFORMANCE_ATTRIBUTE + ".dataprocessname";

  // Statics methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Prevents instantiation.
   */
  private PerformanceUtils() {

  }

  /**
   * Returns a Map&lt;String, Long&gt; instance that represents the times taken for the different
   * processes on this request. This map is stored as a request attribute and thus is available
   * to all code during the request's lifecycle.
   *
   * @param req The request.
   * @return the Map&lt;String, Long&gt; object representing all the times stored in the request.
   */
  public static Map<String, Long> getPerformanceTimes(HttpServletRequest req) {
    // Throws NullPointerException for a null request before any attribute is read.
    checkHasRequest(req);
    // The map is created once per request and stored as an attribute, so every later call gets the
    // same instance and writes go straight into it.
    Map<String, Long> times = (Map<String, Long>) req.getAttribute(PERFORMANCE_ATTRIBUTE);
    if (times == null) {
      // A HashMap, so the order of entries in the sums and in both outputs is unspecified.
      times = new HashMap<String, Long>();
      req.setAttribute(PERFORMANCE_ATTRIBUTE, times);
    }
    return times;
  }

  /**
   * Stores the time taken to format and transform a report for a give data ID.
   *
   * @param id      The the data ID. If null, nothing will be set.
   * @param time    The time taken to format and transform a report.
   * @param req     The request where the time will be stored. Cannot be null.
   */
  public static void setFormatTransformTime(String id, long time, HttpServletRequest req) {
    // The key "Format <id> Transform", for example "Format GetArticle Transform", starts with
    // "Format ", so addAllFormatTimes counts it.
    if (id == null) return; // no point saving anything, but don't throw error
    setPerformanceTime("Format " + id + " Transform", time, req);
  }

  /**
   * Stores the time a process has taken.
   *
   * <p>Note: if another process has already been registered under the same ID, the function will
   * automatically increment the ID by numerical suffixes for the time to be stored.
   *
   * <p>For example, if you were to call <code>setPerformanceTime("Transform", 77, req);</code>
   * twice, the times will be stored under the names "Transform" and "Transform2" respectively.
   *
   * @param id   The ID of the process. If null, nothing will be set.
   * @param time The time taken by the process.
   * @param req  The request where the time will be stored. Cannot be null.
   */
  public static void setPerformanceTime(String id, long time, HttpServletRequest req) {
    // The null check runs before the request is touched, so a null id with a null request returns
    // quietly instead of throwing.
    if (id == null) return; // no point saving anything, but don't throw error

    // This function will update the ID if the ID is already in the list
    Map<String, Long> performanceTimes = PerformanceUtils.getPerformanceTimes(req);
    // Suffixes start at 2 and have no separator: the first "Transform" keeps its name, then come
    // "Transform2" and "Transform3". A repeated "Data A B" becomes "Data A B2", which still
    // matches the data regex.
    if (performanceTimes.containsKey(id)) {
      // If we have duplicates, append a number to the id
      int i = 2;
      while (performanceTimes.containsKey(id + i)) {
        i++;
      }
      id = id + i;
    }

    // Actually set the time
    PerformanceUtils.getPerformanceTimes(req).put(id, time);
  }

  /**
   * Retrieves the time taken for a process that has been already registered.
   *
   * @param id   The ID of the process.
   * @param req  The request where the time will be stored. Cannot be null.
   *
   * @deprecated The use of this function suggests bad design and should be removed.
   */
  @Deprecated
  public static long getPerformanceTime(String id, HttpServletRequest req) {
    // Returns -1 for a null or unknown id. A stored time of -1 looks the same.
    if (id == null) return -1L; // nothing to look up, but don't throw error
    Long time = getPerformanceTimes(req).get(id);
    if (time == null) return -1L;
    else return time.longValue();
  }

  /**
   * Set the start time. Records the current system time as a request attribute.
   *
   * @param req the request
   */
  public static void setStartTime(HttpServletRequest req) {
    checkHasRequest(req);
    // The value is boxed to a Long, which setFinalTimes casts back.
    req.setAttribute(START_TIME_ATTRIBUTE, System.currentTimeMillis());
  }

  /**
   * Record the final performance times in the request attributes.
   *
   * <p>This function sets the following performance times: "Format", "Data", "Other" and "Total".
   *
   * <p>"Other" is the total time minus the sum of all the "Format" and "Data" times.
   *
   * @param req The request holding the performance times.
   *
   * @throws IllegalStateException If the start time has not been set.
   */
  public static void setFinalTimes(HttpServletRequest req) {
    checkHasRequest(req);
    Long start = (Long)req.getAttribute(START_TIME_ATTRIBUTE);
    // Only setStartTime on this same request makes the final times possible.
    if (start == null) throw new IllegalStateException("Start time has not been set!");
    // Removing the start time means a second call throws, so the final times are recorded at most
    // once per start.
    req.removeAttribute(START_TIME_ATTRIBUTE);
    long total = System.currentTimeMillis() - start;
    // Only keys starting with "Format " and three-part "Data" keys are summed. The bare "Format"
    // and "Data" totals stored below therefore never count toward these sums.
    long formatTime = addAllFormatTimes(req);
    long dataTime = addAllDataTimes(req);
    // Example: total 500, format 120 and data 300 give Other 80. It goes negative if the recorded
    // times add up to more than the elapsed time.
    long otherTime = total - formatTime - dataTime;
    // If these names already exist they get suffixes, for example "Format2".
    setPerformanceTime("Format", formatTime, req);
    setPerformanceTime("Data", dataTime, req);
    setPerformanceTime("Other", otherTime, req);
    setPerformanceTime("Total", total, req);
  }

  /**
   * Sets the final 'Data' time taken for the current request for a particular Data Definition.
   *
   * Unlike the "Final" times, this function will also calculate the "Other" time if there were
   * any times already recorded under this key as a prefix; the difference between the given time
   * and those times is stored under the key followed by " Other".
   *
   * @param id          The ID of the data search function.
   * @param defName The name of the data definition, which should be 'sorted' appropriately.
   * @param time        The time spent for all calls to this data definition.
   * @param req         The request.
   */
  public static void setFinalDataTime(String id, String defName, long time, HttpServletRequest req) {
    // Ids or definition names that contain spaces produce keys that the addAllDataTimes regex does
    // not match.
    String key = "Data " + id + " " + defName;
    setPerformanceTime(key, time, req);
    // The trailing space keeps the key itself, and suffixed copies such as "Data A B2", out of the
    // sum. Only sub-times such as "Data A B Search" count.
    long alreadyComputed = addAllTimesStartingWith(req, key + " ");
    // Example: time 100 with sub-times 30 and 50 stores "Data A B Other" = 20. Nothing is stored
    // when the sub-times sum to 0 or less.
    if (alreadyComputed > 0L) {
      setPerformanceTime(key + " Other", time - alreadyComputed, req);
    }
  }


  /**
   * Produces a total of all times whose IDs match a particular regular expression.
   *
   * @param req The request.
   * @param regex the regular expression
   * @return the sum of all times whose Process ID matches. Returns 0 if none match.
   */
  public static long addAllTimesRegex(HttpServletRequest req, String regex) {
    long total = 0L;
    Map<String, Long> performanceTimes = getPerformanceTimes(req);
    for (Map.Entry<String, Long> entry : performanceTimes.entrySet()) {
      String processId = entry.getKey();
      // String.matches needs the whole key to match the regex, and it compiles the pattern again
      // for every entry.
      if (processId.matches(regex)) {
        total = total + entry.getValue().longValue();
      }
    }
    return total;
  }

  /**
   * Produces a total of all times whose IDs match a particular function.
   *
   * @param req        The request.
   * @param timePrefix the string prefix.
   * @return the sum of all times whose Process ID begins with the prefix. Returns 0 if none match.
   */
  public static long addAllTimesStartingWith(HttpServletRequest req, String timePrefix) {
    long total = 0L;
    Map<String, Long> performanceTimes = getPerformanceTimes(req);
    for (Map.Entry<String, Long> entry : performanceTimes.entrySet()) {
      String processId = entry.getKey();
      // The prefix match is case-sensitive, and an empty prefix matches every key.
      if (processId.startsWith(timePrefix))
        total = total + entry.getValue().longValue();
    }
    return total;
  }

  /**
   * Produces a total of all times who IDs start with "Format".
   *
   * <p>Shortcut for <code>addAllTimesStartingWith(req, "Format ")</code>
   *
   * @param req The request.
   * @return The sum of all format times. Returns 0 if none found.
   */
  public static long addAllFormatTimes(HttpServletRequest req) {
    // The trailing space leaves out the bare "Format" total and its suffixed copies such as
    // "Format2".
    return addAllTimesStartingWith(req, "Format ");
  }

  /**
   * Produces a total of all times who IDs start with "Data".
   *
   * <p>Only processes formatted exactly "Data functionID dataDefinition", e.g.
   * "Data GetArticle Author", are added up.
   *
   * @param req The request.
   * @return The sum of all data search times. Returns 0 if none found.
   */
  public static long addAllDataTimes(HttpServletRequest req) {
    // Matches exactly three space-separated tokens. "Data GetArticle Author" is counted, but "Data
    // GetArticle Author Other" and the bare "Data" total are not.
    return addAllTimesRegex(req, "^Data ([^ ]*?) ([^ ]*?)$");
  }



  /**
   * After the request has processed, the application can record the time.
   *
   * <p>Can be displayed in HTML as javascript array; other formats can be displayed as you need.
   * The data will always show times if in HTML format, but transformed formats will not be shown
   * if in XML format, unless a "ps-transform=true" parameter is put into the URL.
   *
   * @param req  the request
   * @param out  the output
   * @param xml  var to determine if the output is to be in HTML or XML.
   */
  public static void outputPerformanceTimes(HttpServletRequest req, PrintWriter out, boolean xml) {
    if (xml) {
      PerformanceUtils.outputPerformanceTimesXML(req, out);
    } else {
      PerformanceUtils.outputPerformanceTimesHTML(req, out);
    }
  }

  /**
   * Sets the individual data process names.
   *
   * <p>If null (or never set), the data process times will not be recorded.
   *
   * @param req The request.
   * @param name The name of this particular data search function.
   */
  public static void setDataProcessName(HttpServletRequest req, String name) {
    checkHasRequest(req);
    // A null name turns setDataProcessPerformanceTime into a no-op.
    req.setAttribute(DATA_PROCESS_NAME_ATTRIBUTE, name);
  }

  /**
   * @param req The request.
   * @return the name of the current data search function.
   */
  public static String getDataProcessName(HttpServletRequest req) {
    checkHasRequest(req);
    return (String)req.getAttribute(DATA_PROCESS_NAME_ATTRIBUTE);
  }


  /**
   * If a Data Process Name has been set, this function will produce a performance time prefixed
   * with that name.
   *
   * @param req  The request the performance time is being stored to.
   * @param key  The key for the performance time.
   * @param time The performance time.
   */
  public static void setDataProcessPerformanceTime(HttpServletRequest req,
      String key, long time) {
    String dataProcessName = getDataProcessName(req);
    if (dataProcessName == null) return; // no data process name at all
    // Example: name "Search" and key "Query" store "Search Query".
    setPerformanceTime(dataProcessName + " " + key, time, req);
  }




  // Private helpers
  // ----------------------------------------------------------------------------------------------

  private static void checkHasRequest(HttpServletRequest req) {
    if (req == null) throw new NullPointerException("Request object cannot be null");
  }

  /**
   * After the request has processed, the application can record the time.
   *
   * <p>Displayed in HTML as a javascript array.
   *
   * @param req  the request
   * @param out  the output
   */
  private static void outputPerformanceTimesHTML(HttpServletRequest req, PrintWriter out) {
    // Initialise the data
    out.println("<script type=\"text/javascript\">");
    // Every call resets the data array, so only the last block written on a page keeps its
    // entries.
    out.println("OBVAVIK.Performance = {data : []};");
    // Do the loops
    Map<String, Long> performanceTimes = PerformanceUtils.getPerformanceTimes(req);
    for (Iterator<Entry<String, Long>> i = performanceTimes.entrySet().iterator(); i.hasNext();) {
      Map.Entry<String, Long> entry = i.next();
      String processId = entry.getKey();
      // Backslashes are doubled before quotes are escaped. Doing it the other way round would
      // double the backslash added for each quote. Example: a'b becomes a\'b. The value is a Long
      // and is written unquoted.
      out.println("OBVAVIK.Performance.data.push([\'"
          + processId.replace("\\", "\\\\").replace("'", "\\'") + "\', " + entry.getValue() + "]);");
    }
    out.println("</script>");
  }

  /**
   * After the request has processed, the application can record the time.
   *
   * <p>Can be displayed in XML format for use with systems gathering and storing this.
   *
   * <p>Transformed formats will not be shown unless a "ps-transform=true" parameter is in the URL.
   *
   * @param req  The request.
   * @param out  The output.
   */
  private static void outputPerformanceTimesXML(HttpServletRequest req, PrintWriter out) {
    // Initialise the data
    out.println("<performance>");
    // Do the loops
    Map<String, Long> performanceTimes = PerformanceUtils.getPerformanceTimes(req);
    for (Iterator<Entry<String, Long>> i = performanceTimes.entrySet().iterator(); i.hasNext();) {
      Map.Entry<String, Long> entry = i.next();
      String processId = entry.getKey();

      // Keys are tested against "Format" with no space, so without ps-transform=true the bare
      // "Format" total and "Format2" are hidden too.
      if ("true".equals(req.getParameter("ps-transform"))
          || !processId.startsWith("Format")) {
        // Only the id needs escaping, because the time is a number.
        out.println("  <process id=\"" + XML.escapeAttr(processId) + "\" time=\""
            + entry.getValue() + "\" />");
      }
    }
    out.println("</performance>");
  }



}
