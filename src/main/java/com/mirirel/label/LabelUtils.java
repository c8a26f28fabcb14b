package com.mirirel.label;

import com.mirirel.commons.util.Strings;
import com.mirirel.db.GroupForURI;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.rule.XLinkRule;
import com.mirirel.utils.RuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A util class for label handling.
 *
 */
public final class LabelUtils {

  /**
   * Private constructor: utility class.
   */
  private LabelUtils() {
    // Cannot be instantiated
  }

  /**
   * Sets labels for URI - replaces with given set.
   * 
   * @param uri     URI
   * @param labels  Labels
   */
  public static void setLabels(URI uri, String[] labels) {
    // A null URI is ignored. Null or empty labels clear the field, because labelsToCommaSeparated
    // returns null for them.
    if (uri == null) return;
    uri.setLabels(labelsToCommaSeparated(labels));
  }

  /**
   * Sets labels for XLink - replaces with given set.
   * 
   * @param xl      XLink
   * @param labels  Labels
   */
  public static void setLabels(XLink xl, String[] labels) {
    if (xl == null) return;
    // Null labels are passed on as a null list, not an empty one.
    XLinkRule.setXLinkProperty(xl, "label", labels == null ? null : Arrays.asList(labels));
  }

  /**
   * Adds labels for URI - update current set to include given new labels.
   * 
   * @param uri     URI
   * @param labels  Labels
   */
  public static void addLabels(URI uri, String[] labels) {
    if (uri == null || labels == null || labels.length == 0) return;

    // For a URI with no labels field, this falls back to the XLink's labels. Merging can then copy
    // those labels into the URI's own field.
    String[] existing = LabelUtils.getLabels(uri);
    String[] toSet;
    if (existing != null && existing.length != 0) {
      List<String> labs = new ArrayList<String>();
      for (String label : existing) labs.add(label);
      for (String label : labels) {
        // Existing order is kept and each new label is appended once. For example, existing {a,b}
        // plus {b,c} gives {a,b,c}.
        if (!labs.contains(label)) labs.add(label);
      }
      toSet = labs.toArray(new String[0]);
    } else {
      // With nothing existing, the given array is stored as is, so repeats within it are not
      // removed.
      toSet = labels;
    }
    setLabels(uri, toSet);
  }

  /**
   * Adds labels for XLink - update current set to include given new labels.
   * 
   * @param xl      XLink
   * @param labels  Labels
   */
  public static void addLabels(XLink xl, String[] labels) {
    if (xl == null || labels == null || labels.length == 0) return;

    String[] existing = LabelUtils.getLabels(xl);
    String[] toSet;
    if (existing != null && existing.length != 0) {
      List<String> labs = new ArrayList<String>();
      for (String label : existing) labs.add(label);
      for (String label : labels) {
        // Same merge as for URI: existing order first, then labels not already present.
        if (!labs.contains(label)) labs.add(label);
      }
      toSet = labs.toArray(new String[0]);
    } else {
      toSet = labels;
    }
    setLabels(xl, toSet);
  }

  /**
   * Remove labels in list from URI
   * 
   * @param uri
   * @param labels
   */
  public static void removeLabels(URI uri, String[] labels) {
    if (uri == null || labels == null || labels.length == 0) return;

    String[] existing = LabelUtils.getLabels(uri);
    if (existing == null || existing.length == 0) return;

    List<String> toremove = Arrays.asList(labels);
    List<String> newlabs = new ArrayList<String>();

    for (String label : existing) {
      if (!toremove.contains(label)) newlabs.add(label);
    }

    // If every label is removed, the empty array becomes null in labelsToCommaSeparated, which
    // clears the field.
    setLabels(uri, newlabs.toArray(new String[0]));
  }

  /**
   * Remove labels in list from XLink
   * 
   * @param xl
   * @param labels
   */
  public static void removeLabels(XLink xl, String[] labels) {
    if (xl == null || labels == null || labels.length == 0) return;

    String[] existing = LabelUtils.getLabels(xl);
    if (existing == null || existing.length == 0) return;

    List<String> toremove = Arrays.asList(labels);
    List<String> newlabs = new ArrayList<String>();

    for (String label : existing) {
      if (!toremove.contains(label)) newlabs.add(label);
    }

    // If every label is removed, an empty list is passed rather than null.
    setLabels(xl, newlabs.toArray(new String[0]));
  }

  /**
   * Comma separated list of labels - null if empty or null
   * 
   * @param labels
   * @return comma separated list
   */
  public static String labelsToCommaSeparated(String[] labels) {
    if (labels == null || labels.length == 0) return null;
    // A label that itself contains a comma reads back as two labels, because getLabels splits on
    // ','.
    return Strings.join(labels, ',');
  }

  /**
   * Array of labels from properties
   * 
   * @param xl  The XLink
   * @return array of labels (possibly empty)
   */
  public static String[] getLabels(XLink xl) {
    if (xl == null) return (new String[0]);
    return (LabelUtils.getLabels(xl.getProperties()).toArray(new String[0]));
  }  

  /**
   * Array of labels from labels field
   * 
   * @param gfu  The group URI
   * @return array of labels (possibly empty)
   */
  public static String[] getLabels(GroupForURI gfu) {
    if (gfu == null || gfu.getLabels() == null) return (new String[0]);
    // Split is on bare commas with no trimming, so "a, b" gives "a" and " b".
    return (gfu.getLabels().split(","));
  }  

  /**
   * Array of labels, gathered from:
   *   1. labels(field) of the URI
   *   2. otherwise properties of XLink attached to the URI
   * 
   * @param uri  The URI
   * @return array of labels (possibly empty)
   */
  public static String[] getLabels(URI uri) {
    if (uri == null) return (new String[0]);
    // A non-null labels field wins, even if the XLink also carries label properties.
    if (uri.getLabels() != null) return (uri.getLabels().split(","));
    return (LabelUtils.getLabels(uri.getXLink()));
  }  

  /**
   * Pick out labels from properties string 
   * 
   * @param props GroupURI properties string
   * @return list of labels
   */
  private static List<String> getLabels(String props) {
    List<String> labels = new ArrayList<String>();
    if (props == null) return labels;

    Map<String, List<String>> properties = RuleUtils.propertiesToMap(props);
    List<String> values = properties.get("label");
    if (values != null) labels.addAll(values);

    return labels;
  }

  /**
   * Null and empty count as equal. Order is ignored, so {a,b} against {b,a} gives false.
   */
  public static boolean labelsAreDifferent(String[] oldLabels, String[] newLabels) {
    if (oldLabels == null) {
      return ((newLabels != null && newLabels.length > 0) ? true : false );
    }
    if (newLabels == null) {
      return ((oldLabels.length > 0) ? true : false );
    }
    // Equal length plus every label being found in the other array is what counts as "same".
    if (oldLabels.length != newLabels.length) return true;

    for (int i = 0 ; i < newLabels.length ; i++) {
      boolean foundcurrent = false;
      for (int j = 0 ; j < oldLabels.length ; j++) {
        // A null entry in newLabels throws NullPointerException here.
        if (newLabels[i].equals(oldLabels[j])) foundcurrent = true;
      }
      if (!foundcurrent) return true;
    }
    for (String label : oldLabels) {
      if (!Arrays.asList(newLabels).contains(label)) return true;
    }
    return false;
  }
}
