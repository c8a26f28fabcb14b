package com.mirirel.logback.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.status.WarnStatus;

import com.mirirel.GlobalSettings;

import org.slf4j.LoggerFactory;

/**
 * Supplies the access log history as a numeric string for the logback configuration, falling back
 * to the default when the global setting is not an integer.
 */
public final class AccessHistory extends PropertyDefinerBase implements PropertyDefiner {

  public static final String PROPERTY = "logsAccessHistory";
  public static final String DEFAULT_VALUE = "7";

  /**
   * Retrieves the value of the access logs history.
   *
   * @return The global property or the default value.
   */
  @Override
  public String getPropertyValue() {
    String level = GlobalSettings.get(PROPERTY, DEFAULT_VALUE);
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    StatusManager manager = context.getStatusManager();
    // Check the value is a number
    try {
      // The parsed value is discarded; parsing only decides whether the setting is kept as given.
      Integer.parseInt(level);
    } catch (NumberFormatException ex) {
      // Not a valid number, switch back to the default and warn the user
      manager.add(new WarnStatus(PROPERTY+" global property value '"+level+"' is not a valid Level", this));
      level = DEFAULT_VALUE;
    }
    // Reached on both paths, so the status log always records the value actually used.
    manager.add(new InfoStatus(PROPERTY+" global property level set to "+level, this));
    return level;
  }

}
