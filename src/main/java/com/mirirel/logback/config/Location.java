package com.mirirel.logback.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.ErrorStatus;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;

import com.mirirel.GlobalSettings;
import com.mirirel.Settings;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * Supplies the absolute logs folder path for the logback configuration.
 */
public final class Location extends PropertyDefinerBase implements PropertyDefiner {

  public static final String LOGS_FOLDER_GLOBAL_PROPERTY = "logsFolder";

  /**
   * Retrieves the value of the logs location.
   *
   * @return The global property or the default value.
   */
  @Override
  public String getPropertyValue() {
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    StatusManager manager = context.getStatusManager();
    File folder = getFolder();
    // A file in the way is only reported; its path is still returned. A missing folder is neither
    // reported nor created here.
    if (folder.exists() && !folder.isDirectory()) {
      manager.add(new ErrorStatus("folder " + folder.getAbsolutePath() + " exists but is not a directory!",
          this));
    }
    // A relative global setting is resolved against the working directory, not the context path.
    String location = folder.getAbsolutePath();
    manager.add(new InfoStatus("Logs will be send to: "+location, this));
    return location;
  }

  /**
   * Returns the folder to which the log files will be saved.
   *
   * <p>If the global property "logsFolder" is defined, it is used, otherwise the default logs
   * location is used.
   *
   * @return the folder in which to save the logs.
   */
  public static File getFolder() {
    String location = GlobalSettings.get(LOGS_FOLDER_GLOBAL_PROPERTY);
    // The setting is used as given when present; only an absent one falls back to the default.
    return location != null? new File(location) : getDefault();
  }

  /**
   * @return The default location for log files.
   */
  public static File getDefault() {
    File context = new File(Settings.getContextPath());
    // For example, a context path of "/app" gives "/app/WEB-INF/logs".
    return new File(context, "WEB-INF"+File.separatorChar+"logs");
  }

}
