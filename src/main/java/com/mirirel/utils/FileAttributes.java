package com.mirirel.utils;

import java.io.File;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Cache file attributes.
 *
 */
public final class FileAttributes {

  /** The name of the file. */
  public static final String FILENAME_ATTRIBUTE = "filename";

  /** The format of the file. */
  public static final String FORMAT_ATTRIBUTE = "format";

  /** The extension of the file. */
  public static final String EXTENSION_ATTRIBUTE = "extension";

  /** The title name attribute. */
  public static final String USERTITLE_ATTRIBUTE = "title";

  /** The description of the file. */
  public static final String DESCRIPTION_ATTRIBUTE = "description";

  /** The type of the file. */
  public static final String TYPE_ATTRIBUTE = "type";

  /** The behavior of the file. */
  public static final String BEHAVIOR_ATTRIBUTE = "behavior";

  /** The document ID of the file, only present for ObvaVik documents. */
  public static final String DOCUMENTID_ATTRIBUTE = "docid";

  /** The XRef document type, only present in ObvaVik documents */
  public static final String DOCUMENTTYPE_ATTRIBUTE = "document-type";

  /** The labels, only present in ObvaVik documents */
  public static final String LABELS_ATTRIBUTE = "labels";

  /** The URL attribute if the file is external. */
  public static final String URL_ATTRIBUTE = "url";

  /** Cache to store the files info */
  private static Cache cache;

  static {
    // Get the cache from the cache manager.
    final CacheManager manager = CacheManager.getInstance();
    // The "file-inspection" cache must be declared in the Ehcache configuration. Otherwise
    // getCache returns null and every method here throws NullPointerException.
    FileAttributes.cache = manager.getCache("file-inspection");
  }

  /** Cannot be instantiated. */
  private FileAttributes() {
  }

  /**
   * Returns the attributes associated with the specified file.
   *
   * @param file The file to look up
   * @return The cached attributes or <code>null</code> if not cached or outdated
   */
  public static Map<String, String> getAttributes(File file) {
    String key = getCacheKey(file);
    Element elem = cache.get(key);
    if (elem != null) {
      // The file's modification time is the entry's version. Any change in that time, forward or
      // back, makes the entry stale, even if the attributes did not change.
      if (elem.getVersion() == file.lastModified()) {
        return (Map<String, String>)elem.getObjectValue();
      } else {
        // The stale entry is evicted so later lookups miss straight away, until putAttributes
        // stores fresh values.
        cache.remove(key);
      }
    }
    return null;
  }

  /**
   * Caches the attributes of this file along with the file's last modified time.
   *
   * @param file The file to cache
   * @param attributes The attributes to cache
   *
   * @see #getAttributes(File)
   */
  public static void putAttributes(File file, Map<String, String> attributes) {
    String key = getCacheKey(file);
    Element elem = new Element(key, attributes);
    // File.lastModified returns 0 for a missing file. An entry stored for a missing file is
    // therefore returned for any lookup while the file is still missing.
    elem.setVersion(file.lastModified());
    cache.put(elem);
  }

  /**
   * Removes the attributes associated with the specified file from the cache.
   *
   * @param file The file whose attributes should be removed
   *
   * @see #getAttributes(File)
   */
  public static void clear(File file) {
    cache.remove(getCacheKey(file));
  }

  /**
   * Returns the absolute path of this file.
   *
   * @param file The file to check.
   * @return The corresponding key.
   */
  private static String getCacheKey(File file) {
    // The absolute path is not canonical. "a/../b.xml" and "b.xml" under the same directory get
    // different keys.
    return file.getAbsolutePath();
  }

}
