package com.mirirel;

/**
 * Methods util for managing system settings.
 */
public final class GlobalSettings {

  /**
   * Static access only. Every lookup delegates to the global properties held by Settings, which
   * are null until they are loaded.
   */
  private GlobalSettings() {}

  /**
   * Returns the current value of the specified global property as a string.
   *
   * @param name The name of the property as a string.
   *
   * @return the property value
   */
  public static String get(String name) {
    return Settings.get(Settings.GLOBAL_SETTINGS, name);
  }

  /**
   * Returns the current value of the specified global property as a string.
   *
   * @param name The name of the property as a string.
   * @param def  The default value to use if not found
   *
   * @return the property value
   */
  public static String get(String name, String def) {
    return Settings.get(Settings.GLOBAL_SETTINGS, name, def);
  }

  /**
   * Returns the current value of the specified global property as an integer.
   *
   * @param name The name of the property as a string.
   * @param def  The default value to use if not found.
   *
   * @return the integer value of the property
   */
  public static int get(String name, int def) {
    // A missing, empty or non-numeric value gives def; a non-numeric value is also logged.
    return Settings.get(Settings.GLOBAL_SETTINGS, name, def);
  }

  /**
   * Interpret the current value of the specified global property as a boolean.
   *
   * @param name The name of the property as a string.
   * @param def  The default value to use if not found.
   *
   * @return the boolean value of the property, or the default if not set
   */
  public static boolean get(String name, boolean def) {
    // Matching is exact and case-sensitive. With def true, anything but "false" is true; with def
    // false, only "true" is true.
    return Settings.get(Settings.GLOBAL_SETTINGS, name, def);
  }

}
