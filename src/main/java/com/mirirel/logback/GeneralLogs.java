package com.mirirel.logback;

import com.mirirel.logback.config.Location;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A simple class that lists the general log files for the service.
 */
public final class GeneralLogs {

  /**
   * Private constructor to ensure this class can never be instantiated.
   */
  private GeneralLogs() {
    // Do nothing
  }

  /**
   * The name of the general sub-folder.
   */
  private static final String GENERAL = "general";

  /**
   * Returns the folder containing the general log files for this server.
   *
   * @return the folder containing the general log files for this server.
   */
  public static File getFolder() {
    File logs = Location.getFolder();
    // Return the general folder
    return new File(logs, GENERAL);
  }

  /**
   * Returns the list of files currently existing.
   *
   * @param directory the folder containing the log files.
   * @param date      the date of the log file; or <code>null</code> to return the latest file.
   *
   * @return The list of files.
   */
  public static List<File> getFiles(File directory, Date date) {
    // Identify the file to use first
    DailyLogFileFilter filter = new DailyLogFileFilter(date, ".log");
    // File.listFiles returns null when the path is not a readable directory, and that case is
    // reported as an exception here.
    File[] logFiles = directory.listFiles(filter);
    if (logFiles == null)
      throw new IllegalArgumentException("Unable to list files in general log directory!");
    // Sort the files
    List<File> files = Arrays.asList(logFiles);
    // The list from Arrays.asList is sorted in place. Files compare by pathname, which orders
    // names within one folder. The list is fixed-size, so callers cannot add to it or remove from
    // it.
    Collections.sort(files);
    return files;
  }
}
