package com.mirirel.logback;

import com.mirirel.logback.config.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Provides a generic means to providing archivable logging. This is done by sending each log
 * event out as XML via SLF4J to be captured out by Logback.
 *
 * <p>An XLogger implementation is also a regular logger that can be used in traditional logging.
 *
 * <p>Note: {@link #ensureRollover()} must be called periodically.
 *
 */
public abstract class XLoggerAdaptor {

  /**
   * Message pattern passing the loggable as the only argument.
   */
  private static final String SELF = "{}";

  /**
   * One hour.
   */
  private static final long ROLL_OVER_PERIOD = 60L * 60 * 1000;

  /**
   * Keep a reference to all loggers.
   */
  private static final List<XLoggerAdaptor> ADAPTORS = new ArrayList<XLoggerAdaptor>();

  /**
   * Last time if checked to ensure correct roll over.
   */
  private long lastChecked = 0;

  /** The name of the folder where all log files are saved. */
  private final String _name;

  /** The folder where the logs are located. */
  private final File _directory;

  /** The logger. */
  private final Logger _logger;

  /**
   * Creates an empty initialised XLog adaptor.
   *
   * <p>This should be called by subclass only.
   *
   * <p>Note: the XML log file generated has the same name as the given name in lower case with the
   * extension <code>.xlog</code>.
   *
   * @param name The name of the log file and directory.
   */
  protected XLoggerAdaptor(String name) {
    // The directory and file use the lower-cased name, while the logger name keeps the original
    // case.
    this._name = name.toLowerCase();
    this._logger = LoggerFactory.getLogger("OBVAVIK."+name);

    // Set up the log directory
    this._directory = new File(Location.getFolder(), getLogDirectory());

    // mkdirs is tried only when the path is missing. A failed mkdirs, or an existing path that is
    // not a folder, aborts construction.
    if (!this._directory.exists() && !this._directory.mkdirs()) {
      throw new IllegalStateException("Invalid log directory: "+this._directory.getAbsolutePath());
    } else if (!this._directory.isDirectory()) {
      throw new IllegalStateException("Invalid log directory (not a folder): "+this._directory.getAbsolutePath());
    }

    // Add a marker to say that ObvaVik (re)started
    this._logger.info(MarkerFactory.getMarker("comment"), "ObvaVik restarting");

    // Ensure correct roll over
    ADAPTORS.add(this);
  }

  // Public methods
  // --------------------------------------------------------------------------------------------

  /**
   * Returns the name of the directory in which to store the log files.
   *
   * @return The name of the log directory used.
   */
  public final String getLogDirectory(){
    return this._name;
  }

  /**
   * Returns the reference to the log directory.
   *
   * @return The directory where the logs are stored.
   */
  public final File getDirectory() {
    return this._directory;
  }

  /**
   * Returns the name of the XLog file in which to store the log information.
   *
   * @return The name of the log file used.
   */
  public final String getLogFileName() {
    return this._name + ".xlog";
  }

  /**
   * Returns the reference to the logger for this XLogger.
   *
   * @return The reference to SLF4J logger for this XLogger.
   */
  public final Logger getLogger() {
    return this._logger;
  }

  /**
   * Log a debugging event.
   *
   * @param xlogger The XLog to debug.
   */
  public final void debug(XLoggable xlogger) {
    // Records the last write so that ensureRollover skips loggers used within the past hour.
    this.lastChecked = System.currentTimeMillis();
    // The "{}" pattern with the loggable as the only argument is what XLogLayout looks for to add
    // ticket attributes.
    this._logger.debug(SELF, xlogger);
  }

  /**
   * Log an informational event.
   *
   * @param xlogger The XLog to trace.
   */
  public final void info(XLoggable xlogger) {
    this.lastChecked = System.currentTimeMillis();
    this._logger.info(SELF, xlogger);
  }

  /**
   * Log a warning event.
   *
   * @param xlogger The XLog to log a warning for.
   */
  public final void warn(XLoggable xlogger) {
    this.lastChecked = System.currentTimeMillis();
    this._logger.warn(SELF, xlogger);
  }

  /**
   * Log an error event.
   *
   * @param xlogger The XLog to log an error for.
   */
  public final void error(XLoggable xlogger) {
    this.lastChecked = System.currentTimeMillis();
    this._logger.error(SELF, xlogger);
  }

  /**
   * Log a debugging event with an exception.
   *
   * @param xlogger   The XLog to debug.
   * @param throwable The throwable exception.
   */
  public final void debug(XLoggable xlogger, Throwable throwable) {
    this.lastChecked = System.currentTimeMillis();
    // SLF4J treats a trailing Throwable as the exception, so the loggable is still the only
    // formatting argument.
    this._logger.debug(SELF, xlogger, throwable);
  }

  /**
   * Log an information event with an exception.
   *
   * @param xlogger   The XLog to trace.
   * @param throwable The throwable exception.
   */
  public final void info(XLoggable xlogger, Throwable throwable) {
    this.lastChecked = System.currentTimeMillis();
    this._logger.info(SELF, xlogger, throwable);
  }

  /**
   * Log a warning event with an exception.
   *
   * @param xlogger   The XLog to log a warning for.
   * @param throwable The throwable exception.
   */
  public final void warn(XLoggable xlogger, Throwable throwable) {
    this.lastChecked = System.currentTimeMillis();
    this._logger.warn(SELF, xlogger, throwable);
  }

  /**
   * Log an error event with an exception.
   *
   * @param xlogger   The XLog to log an error for.
   * @param throwable The throwable exception.
   */
  public final void error(XLoggable xlogger, Throwable throwable) {
    this.lastChecked = System.currentTimeMillis();
    this._logger.error(SELF, xlogger, throwable);
  }

  // Protected
  // --------------------------------------------------------------------------------------------

  /**
   * Ensures the current logback roll-over is working properly.
   *
   */
  protected static void ensureRollover() {
    long now = System.currentTimeMillis();
    // Every adaptor ever built stays in this list, since nothing removes one.
    for (XLoggerAdaptor logger : ADAPTORS) {
      long last = logger.lastChecked;
      // lastChecked starts at 0, so the first call logs for every adaptor. Later, a logger last
      // written 90 minutes ago qualifies.
      if (now - last > ROLL_OVER_PERIOD) {
        // The silent event produces no output, but it reaches the appender, letting its time-based
        // policy roll the file over while the logger is otherwise idle.
        logger._logger.info(MarkerFactory.getMarker("silent"), "");
        logger.lastChecked = now;
      }
    }
  }
}
