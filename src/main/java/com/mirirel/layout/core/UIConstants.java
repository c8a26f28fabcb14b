package com.mirirel.layout.core;

/**
 * A specific class for constants used in the UI module.
 */
public final class UIConstants {

  /**
   * The Standard view.
   * <p>This is what we use by default
   */
  public static final String DEFAULT_VIEW = "standard";

  /**
   * The default layout to use when none is specified.
   */
  public static final String DEFAULT_LAYOUT = "default";

  /**
   * The name of the file in which the configuration of a UI model is located.
   */
  public static final String CONFIG_FILENAME = "config.xml";

  /**
   * The name of the folder used to group all layout files.
   */
  public static final String LAYOUT_DIRECTORY = "Layout";

  /**
   * Prevents instantiation.
   */
  private UIConstants() {
  }
}
