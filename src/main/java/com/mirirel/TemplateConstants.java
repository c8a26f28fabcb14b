package com.mirirel;

/**
 * Methods util for managing template settings.
 *
 */
public final class TemplateConstants {

  /**
   * Template settings come from WEB-INF/config/template.properties; lookups return null until
   * Settings has loaded them.
   */
  private TemplateConstants() {
  }

  /**
   * Returns the current value of the specified template property as a string.
   *
   * @param name The name of the property as a string.
   *
   * @return the property value
   */
  public static String get(String name) {
    return Settings.get(Settings.TEMPLATE_SETTINGS, name);
  }

  /**
   * Returns the current value of the specified template property as a string.
   *
   * @param name The name of the property as a string.
   * @param def the default value to use if not found.
   *
   * @return the property value
   */
  public static String get(String name, String def) {
    return Settings.get(Settings.TEMPLATE_SETTINGS, name, def);
  }

}
