package com.mirirel.commons.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Creates kits, keeping a single instance per kit id, and computes their fallback chains.
 *
 * <p>A custom kit may be set to sit between the kits of an owner and the default kits.
 */
public final class KitFactory {

  /**
   * The kits created so far by id.
   *
   * <p>Note: a hashtable for thread-safety.
   */
  private static final Map<String, Kit> KITS = new Hashtable<String, Kit>();

  static {
    KITS.put(Kit.DEFAULT.id(), Kit.DEFAULT);
  }

  /** The owner of the custom kit, <code>null</code> for none. */
  private static volatile String custom = null;

  /** Utility class. */
  private KitFactory() {
  }

  /**
   * Sets the owner of the custom kit inserted in the chains of other owners.
   *
   * @param owner The owner of the custom kit (<code>null</code> for none).
   */
  public static void setCustom(String owner) {
    custom = owner;
  }

  /**
   * Returns the kit for the specified id, e.g. "abc" or "abc.lab".
   *
   * @param id The id of the kit, <code>null</code> for the default kit.
   *
   * @return The kit for that id, always the same instance.
   *
   * @throws IllegalArgumentException If the id is not valid.
   */
  public static Kit getKit(String id) {
    Kit kit = KITS.get(id != null? id : Kit.DEFAULT.id());
    if (kit == null) {
      if (!Kit.isValidID(id)) throw new IllegalArgumentException("Invalid kit id: "+id);
      int dot = id.indexOf('.');
      String owner = dot >= 0? id.substring(0, dot) : id;
      String perspective = dot >= 0? id.substring(dot + 1) : "standard";
      kit = new Kit(owner, perspective);
      synchronized (KITS) {
        Kit existing = KITS.get(kit.id());
        if (existing != null) return existing;
        KITS.put(kit.id(), kit);
      }
    }
    return kit;
  }

  /**
   * Returns the kit for the specified owner and perspective.
   *
   * @param owner       The owner.
   * @param perspective The perspective, <code>null</code> or "standard" for the standard one.
   *
   * @return The kit, always the same instance for the same id.
   *
   * @throws IllegalArgumentException If they do not make a valid id.
   */
  public static Kit getKit(String owner, String perspective) {
    return getKit(Kit.id(owner, perspective));
  }

  /**
   * Returns the chain of kits to look into for resources, from the most specific to the least:
   * the kit, its owner's standard kit, the custom kits and the default kits.
   *
   * <p>For example with custom "c": "abc.lab", "abc", "c.lab", "c", "default.lab", "default".
   *
   * @param kit The kit.
   *
   * @return The chain of kits starting with the kit itself.
   */
  public static List<Kit> getChain(Kit kit) {
    List<Kit> chain = new ArrayList<Kit>();
    chain.add(kit);
    if (!kit.isStandard()) {
      chain.add(getKit(kit.owner(), null));
    }
    if (!kit.isDefault()) {
      String c = custom;
      if (!Kit.isDefault(c) && !kit.owner().equals(c)) {
        if (!kit.isStandard()) {
          chain.add(getKit(c, kit.perspective()));
        }
        chain.add(getKit(c, null));
      }
      if (!kit.isStandard()) {
        chain.add(getKit("default", kit.perspective()));
      }
      chain.add(Kit.DEFAULT);
    }
    return chain;
  }

  /**
   * Returns the kits available in the specified web application: one for each folder with a
   * valid id under <code>WEB-INF/template</code> or <code>woconfig</code>.
   *
   * @param webapp The folder of the web application.
   *
   * @return The available kits sorted by id.
   */
  public static SortedSet<Kit> available(File webapp) {
    SortedSet<Kit> kits = new TreeSet<Kit>();
    File[] roots = { new File(webapp, "WEB-INF/template"), new File(webapp, "woconfig") };
    for (File root : roots) {
      for (File folder : Files.childrenFolders(root)) {
        if (Kit.isValidID(folder.getName())) {
          kits.add(getKit(folder.getName()));
        }
      }
    }
    return kits;
  }

}
