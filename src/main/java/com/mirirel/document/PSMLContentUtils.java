package com.mirirel.document;

import com.mirirel.db.XLink;
import com.mirirel.rule.XLinkRule;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PSML content utilities.
 *
 */
public final class PSMLContentUtils {

  /**
   * The name of the element for a fragment in a structure saved in the database.
   */
  public static final String STRUCTURE_FRAGMENT_ELEMENT_NAME = "fragment-ref";

  /**
   * Fragment pattern: &lt;element id="xxx"&gt;
   */
  public static final Pattern FRAGMENT_PATTERN = Pattern.compile("^(<(fragment|media-fragment|xref-fragment|properties-fragment) (.*?)>)(.*?)$");

  /**
   * Utility class.
   */
  private PSMLContentUtils() {}

  /**
   * Indicates whether the specified element is a "media-fragment" element.
   *
   * @param name The name of the element.
   *
   * @return <code>true</code> if the element is a media fragment element; <code>false</code> otherwise.
   */
  public static boolean isMediaFragmentElement(String name) {
    return "media-fragment".equals(name);
  }

  /**
   * Indicates whether the specified element is a fragment element.
   *
   * <p>A fragment element is either:
   * <ul>
   *   <li>A "fragment" element
   *   <li>A "xref-fragment" element
   *   <li>A "properties-fragment" element
   *   <li>A "media-fragment" element
   * </ul>
   *
   * @param name The name of the element.
   *
   * @return <code>true</code> if the element is a fragment element; <code>false</code> otherwise.
   */
  public static boolean isFragmentElement(String name) {
    // These four names must match the alternatives in FRAGMENT_PATTERN.
    return "fragment".equals(name) || "xref-fragment".equals(name) || "properties-fragment".equals(name)|| isMediaFragmentElement(name);
  }

  /**
   * Retrieves the fragment type specified in the XLink.
   *
   * <p>It finds the tag ps-type in the XLink properties.
   *
   * @param edit The XLink representing the fragment.
   * @return Either a String indicating the type or null if none could be found.
   */
  public static String getFragmentType(XLink edit) {
    String props = edit == null? null : edit.getProperties();
    if (props == null) return null;
    // Properties are read as "key=value|" pairs, and the value must be followed by "|". For
    // example, "ps-type=xref|x=1" gives "xref", while a trailing "ps-type=xref" without "|" gives
    // null.
    Pattern p = Pattern.compile(".*?ps-type=(.*?)\\|.*?");
    Matcher m = p.matcher(props);
    if (!m.find()) return null;
    return m.group(1);
  }

  /**
   * Set the XLink fragment properties.
   *
   * @param edit The XLink representing the fragment.
   * @param type The type for that fragment.
   */
  public static void setFragmentType(XLink edit, String type) {
    // A null XLink or a null type is ignored, so an existing ps-type is never cleared this way.
    if (edit == null || type == null) return;
    XLinkRule.setXLinkProperty(edit, "ps-type", Collections.singletonList(type));
  }
}
