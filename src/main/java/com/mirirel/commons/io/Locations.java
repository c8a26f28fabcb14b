package com.mirirel.commons.io;

import java.io.File;

/**
 * Converts locations, that is paths in a web application using '/', to files.
 */
public final class Locations {

  /** Utility class. */
  private Locations() {
  }

  /**
   * Returns the file at the location in the web application.
   *
   * @param webapp   The web application folder.
   * @param location The location relative to the web application, e.g. "/mirirel/layout/a.css".
   *
   * @return The file (it may not exist).
   */
  public static File toFile(File webapp, String location) {
    String path = location.startsWith("/")? location.substring(1) : location;
    return new File(webapp, path.replace('/', File.separatorChar));
  }

}
