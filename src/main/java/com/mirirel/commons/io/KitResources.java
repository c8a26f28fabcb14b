package com.mirirel.commons.io;

import java.io.File;

/**
 * Locates the files of a kit in a web application.
 *
 * <p>The files of a kit are in two zones: its templates under
 * <code>WEB-INF/template/[id]</code>, and its web resources, under <code>mirirel</code> for the
 * default kits and <code>woconfig/[id]</code> for the others.
 */
public final class KitResources {

  /**
   * The zones where the files of a kit are located.
   */
  public enum Zone {

    /** The templates, e.g. "WEB-INF/template/abc.lab". */
    TEMPLATE {
      @Override
      public String folder(Kit kit) {
        return "WEB-INF/template/" + kit.id();
      }
    },

    /** The web resources, e.g. "woconfig/abc.lab", or "mirirel" for every default kit. */
    WEB {
      @Override
      public String folder(Kit kit) {
        return kit.isDefault()? "mirirel" : "woconfig/" + kit.id();
      }
    };

    /**
     * Returns the folder of this zone for the kit.
     *
     * @param kit The kit.
     *
     * @return The path of the folder relative to the web application, without a trailing '/'.
     */
    public abstract String folder(Kit kit);

  }

  /** The kit. */
  private final Kit _kit;

  /** The web application folder. */
  private final File _webapp;

  /**
   * Creates the resources of the kit in the specified web application.
   *
   * @param kit    The kit.
   * @param webapp The web application folder.
   */
  public KitResources(Kit kit, File webapp) {
    this._kit = kit;
    this._webapp = webapp;
  }

  /**
   * @return The kit.
   */
  public Kit kit() {
    return this._kit;
  }

  /**
   * @return The web application folder.
   */
  public File getWebApp() {
    return this._webapp;
  }

  /**
   * @return The template folder of the kit.
   */
  public File getOwnerDirectory() {
    return getOwnerDirectory(this._kit, this._webapp);
  }

  /**
   * @param path The path of a file relative to the template folder of the kit.
   *
   * @return The file in the template folder of the kit (it may not exist).
   */
  public File getFile(String path) {
    return getFile(this._kit, this._webapp, path);
  }

  /**
   * @param location The path of a file relative to the web application.
   *
   * @return The file in the web application (it may not exist).
   */
  public File get(String location) {
    return new File(this._webapp, location);
  }

  /**
   * @param zone     The zone.
   * @param location The path of a file relative to the folder of the zone.
   *
   * @return The file in the zone of the kit (it may not exist).
   */
  public File get(Zone zone, String location) {
    return new File(new File(this._webapp, zone.folder(this._kit)), location);
  }

  /**
   * @param location The path of a file relative to the web application.
   *
   * @return <code>true</code> if the file exists.
   */
  public boolean exists(String location) {
    return get(location).exists();
  }

  /**
   * Returns the zone of the kit that contains the location.
   *
   * @param location The path of a file relative to the web application.
   *
   * @return The zone whose folder contains the location, or <code>null</code> if none does.
   */
  public Zone getZone(String location) {
    for (Zone zone : Zone.values()) {
      if (location.startsWith(zone.folder(this._kit) + '/')) return zone;
    }
    return null;
  }

  // Static methods
  // ----------------------------------------------------------------------------------------------

  /**
   * @param kit    The kit.
   * @param webapp The web application folder.
   *
   * @return The template folder of the kit, e.g. "WEB-INF/template/abc.lab".
   */
  public static File getOwnerDirectory(Kit kit, File webapp) {
    return new File(webapp, Zone.TEMPLATE.folder(kit));
  }

  /**
   * @param kit    The kit.
   * @param webapp The web application folder.
   * @param path   The path of a file relative to the template folder of the kit.
   *
   * @return The file in the template folder of the kit (it may not exist).
   */
  public static File getFile(Kit kit, File webapp, String path) {
    return new File(getOwnerDirectory(kit, webapp), path);
  }

  /**
   * Finds the first existing file in the template folders of the chain of the kit.
   *
   * @param kit    The kit.
   * @param webapp The web application folder.
   * @param path   The path of the file relative to a template folder.
   *
   * @return The file or <code>null</code> if no kit in the chain has it.
   *
   * @see KitFactory#getChain(Kit)
   */
  public static File findFile(Kit kit, File webapp, String path) {
    return find(kit, Zone.TEMPLATE, webapp, path);
  }

  /**
   * Finds the first existing file in the zone along the chain of the kit.
   *
   * @param kit    The kit.
   * @param zone   The zone.
   * @param webapp The web application folder.
   * @param path   The path of the file relative to the folder of the zone.
   *
   * @return The file or <code>null</code> if no kit in the chain has it.
   *
   * @see KitFactory#getChain(Kit)
   */
  public static File find(Kit kit, Zone zone, File webapp, String path) {
    for (Kit k : KitFactory.getChain(kit)) {
      File file = new File(new File(webapp, zone.folder(k)), path);
      if (file.exists()) return file;
    }
    return null;
  }

}
