package com.mirirel.commons.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Provides access to the content of the history of a Kit.
 *
 */
public final class KitHistory {

  /**
   * Name of the history folder
   */
  public static final String HISTORY_FOLDER = ".history";

  /**
   * The prefix before the revision's number.
   */
  private static final String EXTENSION_PREFIX = ".r";

  /**
   * Resources cache.
   */
  private final KitResources _resources;

  /**
   * Creates a new instance of this class.
   *
   * @param kit The Kit instance.
   * @param webapp The webapp directory for this session.
   */
  public KitHistory(Kit kit, File webapp) {
    if (kit == null) throw new NullPointerException("kit");
    if (webapp == null) throw new NullPointerException("webapp");
    this._resources = new KitResources(kit, webapp);
  }

  /**
   * Creates a new instance of this class based on existing resources.
   *
   * @param resources The Kit instance.
   */
  public KitHistory(KitResources resources) {
    if (resources == null) throw new NullPointerException("resources");
    this._resources = resources;
  }

  /**
   * Create a backup for the specific resource.
   *
   * @param zone     The zone.
   * @param location The path of the file to process relative to the zone.
   *
   * @return true if a copy of the file was effectively created;
   *         false otherwise.
   */
  public boolean backup(KitResources.Zone zone, String location) throws IOException {
    File file = this._resources.get(zone, location);
    // Missing files and folders are not backed up, and the call returns false.
    if (file != null && file.exists() && !file.isDirectory()){
      return backup(file, zone, location);
    }
    return false;
  }

  /**
   * Create a backup for the specified resource.
   *
   * @param location The path of the file relative to the root folder of the kit to backup.
   *
   * @return true if a copy of the file was effectively created;
   *         false otherwise.
   *
   * @throws IOException if any of the I/O operation failed.
   */
  public boolean backup(String location) throws IOException {
    File file = this._resources.get(location);
    KitResources.Zone zone = this._resources.getZone(location);
    // Existence is not checked here; the private backup performs that check.
    if (zone != null && file != null) {
      // The location starts with the zone's folder, and stripping it leaves a path relative to the
      // zone.
      String rel = location.substring(zone.folder(this._resources.kit()).length());
      return backup(file, zone, rel);
    }
    return false;
  }

  /**
   * Restores the specified file to the given revision number.
   *
   * <p>If the specific revision does not exist, the file stays as is.
   *
   * @param zone     The zone.
   * @param location The path of the file to process relative to the zone.
   * @param revision The revision number to restore.
   *
   * @throws IOException if copying the content of the revision into the active file failed.
   */
  public void restore(KitResources.Zone zone, String location, int revision) throws IOException {
    File file = this._resources.get(zone, location);
    String name = FilenameUtils.getName(location);
    File folder = getHistoryFolder(zone, location);
    // When the revision file is missing, copyFile throws before writing, so the active file is
    // left as it was.
    File backup = new File(folder, name + EXTENSION_PREFIX + revision);
    FileUtils.copyFile(backup, file);
  }

  /**
   * Delete all the history associated with that resource.
   *
   * @param zone     The zone.
   *
   * @throws IOException if the deletion of the history failed.
   */
  public void clear(KitResources.Zone zone) throws IOException {
    File history = this._resources.get(zone, HISTORY_FOLDER);
    // This removes the history of every file in the zone, not just one file.
    FileUtils.deleteDirectory(history);
  }

  /**
   * Returns the last revision number ever created for the specified file.
   *
   * <p>A return value of <code>-1</code> indicates there is no history for that file.
   *
   * @param zone     The zone.
   * @param location The path of the file to process relative to the zone.
   *
   * @return the last revision number.
   */
  public int getLastRevision(KitResources.Zone zone, String location) {
    File folder = getHistoryFolder(zone, location);
    String name = FilenameUtils.getName(location);
    Revisions revisions = new Revisions(name);
    // The returned array is ignored: the filter records the highest number as a side effect. A
    // missing folder makes listFiles return null without calling the filter, so the result is -1.
    folder.listFiles(revisions);
    return revisions.last();
  }

  /**
   * Returns the list of files for the specific resource.
   *
   * <p>The files are in the order they were created.
   * If there is no history for the specific file, this returns an empty list.
   *
   * @param location The path of the file relative to the root folder of the kit to backup.
   *
   * @return the list of files for the specific resource.
   */
  public List<File> getHistory(String location) {
    KitResources.Zone zone = this._resources.getZone(location);
    if (zone == null) return Collections.emptyList();
    String rel = location.substring(zone.folder(this._resources.kit()).length());
    return getHistory(zone, rel);
  }

  /**
   * Returns the list of files for the specified resource.
   *
   * <p>The files are in the order they were created.
   * If there is no history for the specific file, this returns an empty list.
   *
   * @param zone     The zone.
   * @param location The path of the file relative to the root folder of the kit to backup.
   *
   * @return the list of files for the specific resource.
   */
  public List<File> getHistory(KitResources.Zone zone, String location) {
    File folder = getHistoryFolder(zone, location);
    String name = FilenameUtils.getName(location);
    return Revisions.files(folder, name);
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Create a backup for that file.
   *
   * @param file        The file from which to create a backup.
   * @param zone        The zone.
   * @param location    The location of the resource relative to the zone
   *
   * @return true if a copy of the file was effectively created;
   *         false otherwise.
   */
  private boolean backup(File file, KitResources.Zone zone, String location) throws IOException {
    if (file != null && file.exists() && !file.isDirectory()) {
      // locate the history folder for that file
      String name = FilenameUtils.getName(location);
      File folder = getHistoryFolder(zone, location);
      // grab last revision, increment it
      int revision = Revisions.last(folder, name) + 1;
      File next = new File(folder, name + EXTENSION_PREFIX + revision);
      // copyFile creates any missing parent folders of the target, so the history subfolders need
      // not exist beforehand.
      FileUtils.copyFile(file, next);
      return true;
    }
    return false;
  }

  /**
   * Returns the history folder for the specified resource.
   *
   * @param zone     The zone.
   * @param location The location of the resource relative to the zone
   *
   * @return The appropriate folder.
   */
  private File getHistoryFolder(KitResources.Zone zone, String location) {
    File history = this._resources.get(zone, HISTORY_FOLDER);
    String path = FilenameUtils.getPath(location);
    // getPath keeps the folder part with its trailing separator, or "" for a bare name. Example:
    // "a/b/c.xml" gives ".history/a/b/".
    return path.length() > 0? new File(history, path) : history;
  }

  /**
   * A utility class for filtering and sorting File by their revision number.
   *
   */
  private static class Revisions implements FileFilter {

    /**
     * The comparator used to sort files (applied to files only).
     */
    private static final Comparator<File> REVISION_COMPARATOR = new Comparator<File>() {
      @Override
      public int compare(File f1, File f2) {
        // The offset 2 is the length of EXTENSION_PREFIX. Only names already accepted by the
        // filter reach this point, so the parse succeeds.
        int r1 = Integer.parseInt(f1.getName().substring(f1.getName().lastIndexOf(EXTENSION_PREFIX) + 2));
        int r2 = Integer.parseInt(f2.getName().substring(f2.getName().lastIndexOf(EXTENSION_PREFIX) + 2));
        return r1 - r2;
      }
    };

    /**
     * Name of the active file.
     */
    private final String _name;

    /**
     * The last revision number.
     */
    private transient int last = -1;

    /**
     * Creates a new Revisions object for the specific file.
     *
     * @param name File name, without the revision suffix.
     */
    public Revisions(String name) {
      this._name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(File f) {
      String name = f.getName();
      boolean isRevision = false;
      // A revision must be "<name>.r" followed by an integer; "c.xml.rbak" is rejected by the
      // parse below.
      if (name.startsWith(this._name + EXTENSION_PREFIX)) {
        String revision = name.substring(this._name.length() + 2);
        try {
          int number = Integer.parseInt(revision);
          // The maximum is kept regardless of the order in which listFiles visits the files.
          if (number > this.last) {
            this.last = number;
          }
          isRevision = true;
        } catch (NumberFormatException ex) {
          // not a revision number
          isRevision = false;
        }
      }
      return isRevision;
    }

    /**
     * @return the highest revision number, or <code>-1</code> if no files were found.
     */
    public int last() {
      return this.last;
    }

    /**
     * Returns the highest revision number found in the specified directory for a given file name.
     *
     * <p>A return value of <code>-1</code> indicates the directory does not contain any
     * revision for the specified file.
     *
     * @param d    The directory to lookup.
     * @param name The name of the active file.
     * @return the highest revision number.
     */
    public static int last(File d, String name) {
      Revisions r = new Revisions(name);
      d.listFiles(r);
      return r.last();
    }

    /**
     * Returns all the revision files found in the specified directory for a given file name.
     *
     * <p>The list is an empty list if no revisions were found for the specified file.
     *
     * @param d    The directory to lookup.
     * @param name The name of the active file.
     *
     * @return A list of all the revisions, sorted by revision number.
     */
    public static List<File> files(File d, String name) {
      Revisions r = new Revisions(name);
      List<File> files = new ArrayList<File>();
      // A missing history folder yields an empty list.
      if (d.exists()) {
        File[] found = d.listFiles(r);
        if (found != null) {
          for (File f : found) {
            files.add(f);
          }
        }
      }
      // sort files
      Collections.sort(files, REVISION_COMPARATOR);
      return files;
    }

  }

}
