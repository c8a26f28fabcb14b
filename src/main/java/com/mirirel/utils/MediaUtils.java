package com.mirirel.utils;

import com.mirirel.Settings;

import java.io.File;

/**
 * Utility methods for MIME types and the file extensions which map to them.
 *
 */
public final class MediaUtils {

  /** Cannot be instantiated. */
  private MediaUtils() {
  }

  /**
   * Find the MIME type of the specified file based on its extension.
   *
   * @param file The file to analyse
   *
   * @return The MIME type corresponding to the specified file; or <code>null</code> if not found
   */
  public static String getMediaType(File file) {
    if (file == null) return null;
    int dot = file.getName().lastIndexOf('.');
    // With no dot the result is null rather than the unknown type. A trailing dot looks up an
    // empty extension.
    if (dot < 0) return null;
    // Lower-cased so "PNG" and "png" map to the same type.
    return getMediaType(file.getName().substring(dot + 1).toLowerCase());
  }

  /**
   * Find the MIME type for the specified file extension name.
   *
   * @param extension The extension to lookup
   *
   * @return The MIME type corresponding to the specified extension
   */
  public static String getMediaType(String extension) {
    return Settings.get("mime", extension, getUnknownMediaType());
  }

  /**
   * The type given when it could not be determined.
   *
   * <p>The unknown media type is "<code>application/octet-stream</code>".
   *
   * @return the unknown media type.
   */
  public static String getUnknownMediaType() {
    return "application/octet-stream";
  }

  /**
   * Tells if this file can safely be considered as a text file.
   *
   * @param media The mime type to check.
   *
   * @return <code>true</code> if this file is a text file; <code>false</code> otherwise.
   */
  public static boolean isText(String media) {
    if (media == null) return false;

    // The prefix test covers every "text/..." type. The suffix tests cover types such as
    // "application/xml", "image/svg+xml", "application/javascript" and "application/json".
    if (media.startsWith("text") || media.endsWith("xml") || media.endsWith("javascript") || media.endsWith("json"))
      return true;

    return false;
  }

}
