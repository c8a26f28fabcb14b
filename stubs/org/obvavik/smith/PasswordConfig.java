/*
 * Stand-in for PasswordConfig of the outside password-strength library (org.obvavik.smith), which
 * no package registry serves. The file format is this stand-in's own:
 *
 *   <password-config>
 *     <level name="weak"   min-length="6"/>
 *     <level name="strong" min-length="10" min-kinds="3"/>
 *   </password-config>
 *
 * Levels are listed weakest first. "min-length" is the least number of characters, "min-kinds" the
 * least number of kinds of characters among lower-case letters, upper-case letters, digits and
 * others (both default to 0).
 */
package org.obvavik.smith;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The password strength levels, as loaded from a configuration file.
 */
public final class PasswordConfig {

  /** The levels, weakest first. */
  private final List<Level> levels;

  private PasswordConfig(List<Level> levels) {
    this.levels = Collections.unmodifiableList(levels);
  }

  /**
   * Loads the configuration.
   *
   * @param file The configuration file.
   * @return The configuration.
   * @throws IllegalArgumentException If the file cannot be read or holds an invalid level.
   */
  public static PasswordConfig load(File file) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList nodes = factory.newDocumentBuilder().parse(file).getElementsByTagName("level");
      List<Level> levels = new ArrayList<>();
      for (int i = 0; i < nodes.getLength(); i++) {
        Element level = (Element) nodes.item(i);
        String name = level.getAttribute("name");
        if (name.isEmpty()) throw new IllegalArgumentException("A password level has no name");
        levels.add(new Level(name, number(level, "min-length"), number(level, "min-kinds")));
      }
      return new PasswordConfig(levels);
    } catch (IllegalArgumentException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IllegalArgumentException("Unable to load password configuration " + file, ex);
    }
  }

  private static int number(Element level, String attribute) {
    String value = level.getAttribute(attribute);
    return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
  }

  /** @return The levels, weakest first. */
  List<Level> levels() {
    return this.levels;
  }

  /** A strength level. */
  static final class Level {
    final String name;
    final int minLength;
    final int minKinds;

    Level(String name, int minLength, int minKinds) {
      this.name = name;
      this.minLength = minLength;
      this.minKinds = minKinds;
    }
  }
}
