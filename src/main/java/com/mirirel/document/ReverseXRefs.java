package com.mirirel.document;

import com.mirirel.GlobalSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This is a one-use Object that holds all the reverse XRefs found in a single PSML document. To
 * conserve resources, we will check the GlobalSettings of the application to see if there is a
 * 'maxReverseXRefs' set. If there is, we will use that setting as the limit of XRefs for that
 * document. If not, use the default limit.
 *
 */
public final class ReverseXRefs {

  /**
   * Used as the limit when the maxReverseXRefs setting is absent.
   */
  public static final int MAX_REVERSE_XREFS = 1000;

  // map containing fragment IDs each with a list of Long ids of the linkedto targets
  private final Map<String, Collection<Long>> xrefs = new HashMap<String, Collection<Long>>();

  // the maximum number of reverse XRefs that this document can have.
  private final int max;

  // the number of items currently in the map
  private int size = 0;

  // has the max # of reverse xrefs been reached?
  private final boolean reachedMax;

  /**
   * Creates a reverse xref store for a single document.
   *
   * @param size the size or length of the PSML content
   */
  public ReverseXRefs(int size) {
    this.max = GlobalSettings.get("maxReverseXRefs", MAX_REVERSE_XREFS);
    // Decided once from the constructor argument against the same limit that caps entries. For
    // example, max 1000 and size 1500 gives true. Later additions never change it.
    this.reachedMax = size > this.max;
  }

  /**
   * Add a single unique Reverse XRef to this map, checking to prevent duplicate entries. Also
   * increases the internal size count.
   *
   * @param frag The fragment ID where this link comes from
   * @param xlid the XL_LINK_ID of where this link points to
   */
  public void addReverseXRef(String frag, Long xlid) {
    // Once the total entries across all fragments reach the limit, further additions are silently
    // dropped.
    if (this.size >= this.max) {
      return;
    }

    Collection<Long> ids = this.xrefs.get(frag);

    if (ids == null) {
      ids = new ArrayList<Long>();
      this.xrefs.put(frag, ids);
    }

    // Duplicates are checked per fragment only. The same id under two fragments counts twice
    // towards the limit.
    if (!ids.contains(xlid)) { // no duplicates
      ids.add(xlid);
      this.size++;
    }

  }

  /**
   * Gets all the reverse XRefs that are in this storage for a fragment.
   *
   * @param frag - The Fragment-label-id which the reverse xrefs have a link to
   * @return collection of XL_LINK_IDs found for this label.
   */
  public Collection<Long> getReverseXRefs(String frag) {
    // Returns null for a fragment with no entries.
    return this.xrefs.get(frag);
  }

  /**
   * Returns whether or not the size of the current document has surpassed the max allowed value.
   *
   * @return true if the size exceeds the max; false if otherwise.
   */
  public boolean isLimitReached() {
    return this.reachedMax;
  }

}
