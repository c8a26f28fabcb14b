package com.mirirel.commons.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A collection of utility methods for files.
 *
 */
public final class Files {

  /**
   * Don't let anyone instantiate this.
   */
  private Files() {
  }

  // Public services
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the relative path for the specified file.
   *
   * @param root   The root.
   * @param file   The file from which to determine the path.
   * 
   * @return The path as a string.
   * 
   * @throws IOException Should an IOException occur when reading the files.
   */
  public static String path(File root, File file) throws IOException {
    // Null arguments fail immediately, and the message names the argument.
    if (root == null) throw new NullPointerException("root");
    if (file == null) throw new NullPointerException("file");
    // Canonical paths resolve "." and ".." and symbolic links, so the prefix test compares real
    // locations.
    String from = root.getCanonicalPath();
    String to = file.getCanonicalPath();
    // Example: root "/data" and file "/data/x/y.txt" give "x/y.txt"; the root itself gives "".
    if (to.equals(from) || to.startsWith(from.endsWith(File.separator)? from : from + File.separator)) {
      // Backslashes become "/" so Windows and Unix produce the same relative path.
      String path = to.substring(from.length()).replace("\\", "/");
      return path.startsWith("/")? path.substring(1) : path;
    }
    // A file outside the root raises an exception instead of returning null.
    throw new IllegalArgumentException("Cannot determine the path between the specified files.");
  }

  /**
   * Tests whether the "parent" file actually contains the "child" file in its hierarchy.
   * 
   * @param root   The "parent" file.
   * @param file   The "child" file from which to determine the path from the root.
   * 
   * @return <code>true</code> if the child is a descendant of the parent;
   *         <code>false</code> otherwise.
   * 
   * @throws IOException Should an IOException occur when reading the files.
   */
  public static boolean isDescendantOf(File root, File file) throws IOException {
    // Unlike path, null arguments return false instead of throwing.
    if (root == null || file == null) return false;
    String from = root.getCanonicalPath();
    String to = file.getCanonicalPath();
    // The appended separator means the root is not its own descendant, and "/a/bc" does not count
    // as under "/a/b".
    return to.startsWith(from + File.separator);
  }

  /**
   * A filter that accepts all files that are visible and readable.
   *
   */
  protected static final FileFilter ALL_READABLE_AND_VISIBLE = new FileFilter() {
    public boolean accept(File file) {
      // isHidden tests the hidden attribute on Windows, so the leading-dot check also excludes
      // dot-files there.
      if (file.canRead() && !file.isHidden() &&
          file.getName().indexOf('.') != 0) {
        return true;
      } else {
        return false;
      }
    }
  };

  /**
   * A filter that accepts files that are visible, readable and actual files (not folders).
   *
   */
  protected static final FileFilter FILES_READABLE_AND_VISIBLE = new FileFilter() {
    public boolean accept(File file) {
      // isFile rejects folders and anything that is not a regular file.
      if (file.isFile() && file.canRead() && !file.isHidden() &&
          file.getName().indexOf('.') != 0) {
        return true;
      } else {
        return false;
      }
    }
  };
  /**
   * A filter that accepts folders that are visible, readable and actual folders (not files).
   *
   */
  protected static final FileFilter FOLDERS_READABLE_AND_VISIBLE = new FileFilter() {
    public boolean accept(File file) {
      // isDirectory keeps only folders; readability and visibility rules match the other filters.
      if (file.isDirectory() && file.canRead() && !file.isHidden() &&
          file.getName().indexOf('.') != 0) {
        return true;
      } else {
        return false;
      }
    }
  };

  // Public File services
  // ----------------------------------------------------------------------------------------------

  /**
   * Return a list of all visible, readable children of the specified directory.
   *
   * @param dir The directory to check.
   *
   * @return the list of children for the specified directory
   */
  public static List<File> children(File dir) {
    // listFiles returns null when dir is not a directory or cannot be read; that case gives an
    // empty list. Neither returned list can grow or shrink.
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    return files == null? Collections.<File>emptyList() : Arrays.asList(files);
  }

  /**
   * Return a list of all visible, readable files among the children of this directory.
   *
   * @param dir The directory to check.
   *
   * @return the list of children files for the specified directory
   */
  public static List<File> childrenFiles(File dir) {
    File[] files = dir.listFiles(FILES_READABLE_AND_VISIBLE);
    return files == null? Collections.<File>emptyList() : Arrays.asList(files);
  }

  /**
   * Return a list of all visible, readable folders among the children of this directory.
   *
   * @param dir The directory to check.
   *
   * @return the list of children folders for the specified directory
   */
  public static List<File> childrenFolders(File dir) {
    File[] files = dir.listFiles(FOLDERS_READABLE_AND_VISIBLE);
    return files == null? Collections.<File>emptyList() : Arrays.asList(files);
  }

  /**
   * Returns a list of all descendants of the specified directory.
   *
   * @param dir         The directory to check.
   * @param filesOnly   Whether this methods should add the folders into the descendants list,
   *                    or only add the files.
   *
   * @return the list of descendants for the specified directory
   */
  public static List<File> descendants(File dir, boolean filesOnly) {
    // The walk is depth-first: each folder comes just before its own contents. Sibling order is
    // whatever listFiles returns.
    List<File> descendants = new ArrayList<File>();
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files != null) {
      for (File file : files) {
        // Hidden or unreadable folders are filtered out before this point, so nothing under them
        // is ever listed.
        if (file.isDirectory()) {
          if (!filesOnly) {
            descendants.add(file);
          }
          descendants.addAll(descendants(file, filesOnly));
        } else {
          descendants.add(file);
        }
      }
    }
    return descendants;
  }

  /**
   * Number of children files (no folders) for the specified dir.
   *
   * @param dir The directory to check.
   *
   * @return The number of children.
   */
  public static int countChildrenFiles(File dir) {
    File[] files = dir.listFiles(FILES_READABLE_AND_VISIBLE);
    return files == null? 0 : files.length;
  }

  /**
   * Number of children for the specified dir.
   *
   * @param dir The directory to check.
   *
   * @return The number of children.
   */
  public static int countChildren(File dir) {
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    return files == null? 0 : files.length;
  }

  /**
   * Returns the number of files that are descendants of the specified directory.
   * 
   * @param dir  The directory to check.
   * 
   * @return the number of files under the directory.
   */
  public static int countDescendantsFiles(File dir) {
    int total = 0;
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          // Folders add only the files under them, not themselves.
          total += countDescendantsFiles(file);
        } else {
          total++;
        }
      }
    }
    return total;
  }

  /**
   * Number of descendants for the specified directory.
   * 
   * @param dir  The directory to check.
   * 
   * @return the number of descendants.
   */
  public static int countDescendants(File dir) {
    int total = 0;
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files != null) {
      for (File file : files) {
        // Every visible entry counts, folders included. Example: one file plus a folder holding
        // two files gives 4.
        total++;
        if (file.isDirectory()) {
          total += countDescendants(file);
        }
      }
    }
    return total;
  }

}
