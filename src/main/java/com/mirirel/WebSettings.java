package com.mirirel;

/**
 * Methods util for managing universal web application settings.
 *
 */
public final class WebSettings {

  /**
   * Reads web.properties from WEB-INF/config. Lookups give null or the default until Settings.init
   * or load has run for the web settings.
   */
  private WebSettings() {}

  /**
   * Returns the current value of the specified universal web application property as a string.
   *
   * @param name The name of the property as a string.
   *
   * @return the property value
   */
  public static String get(String name) {
    return Settings.get(Settings.WEB_SETTINGS, name);
  }

  /**
   * Returns the current value of the specified universal web application property as a string.
   *
   * @param name The name of the property as a string.
   * @param def the default value to use if not found.
   *
   * @return the property value
   */
  public static String get(String name, String def) {
    return Settings.get(Settings.WEB_SETTINGS, name, def);
  }

  /**
   * Interpret the current value of the specified universal web application property as a boolean.
   *
   * @param name The name of the property as a string.
   * @param def the default value to use if not found
   *
   * @return the boolean value of the property, or the default if not set
   */
  public static boolean get(String name, boolean def) {
    // Case-sensitive. With def true, only "false" gives false; with def false, only "true" gives
    // true.
    return Settings.get(Settings.WEB_SETTINGS, name, def);
  }

}
