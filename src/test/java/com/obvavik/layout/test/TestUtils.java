package com.obvavik.layout.test;

import java.io.File;

/**
 * Utility methods to locate the data and temporary directories used by tests.
 */
public final class TestUtils {

  /** Utility class. */
  private TestUtils() {}

  /**
   * Returns the relative file where the tests data for the specified class
   * must be located.
   *
   * @param c The class to test that requires data.
   *
   * @return The data directory for the class.
   */
  public static File dataFor(Class<?> c) {
    // Dots in the class name become path separators, so a class a.b.C maps to test/data/a/b/C,
    // relative to the working directory.
    return new File(new File("test/data"), c.getName().replace('.', '/'));
  }

  /**
   * Returns a temporary directory for the specified class.
   *
   * @param c The class to test requiring a temporary directory.
   *
   * @return The temporary directory for the class.
   */
  public static File tempFor(Class<?> c) {
    // Uses the same layout as dataFor, but under test/tmp.
    return new File(new File("test/tmp"), c.getName().replace('.', '/'));
  }
}
