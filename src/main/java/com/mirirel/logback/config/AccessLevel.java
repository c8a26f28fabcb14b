package com.mirirel.logback.config;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.status.WarnStatus;

import com.mirirel.GlobalSettings;

import org.slf4j.LoggerFactory;

/**
 * Supplies the access log level name for the logback configuration, falling back to INFO when the
 * global setting names no known level.
 */
public final class AccessLevel extends PropertyDefinerBase implements PropertyDefiner {

  public static final String PROPERTY = "logsAccessLevel";
  public static final String DEFAULT_VALUE = "INFO";

  /**
   * Retrieves the value of the access logs level.
   *
   * @return The global property or the default value.
   */
  @Override
  public String getPropertyValue() {
    String level = GlobalSettings.get(PROPERTY, DEFAULT_VALUE);
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    StatusManager manager = context.getStatusManager();
    // Check the level matches
    if (Level.toLevel(level, null) == null) {
      // Not a valid level, switch back to the default and warn the user
      manager.add(new WarnStatus(PROPERTY+" global property value '"+level+"' is not a valid Level", this));
      level = DEFAULT_VALUE;
    }
    manager.add(new InfoStatus(PROPERTY+" global property level set to "+level, this));
    return level;
  }

}
