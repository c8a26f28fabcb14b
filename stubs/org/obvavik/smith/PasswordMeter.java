/*
 * Stand-in for PasswordMeter of the outside password-strength library (org.obvavik.smith), which
 * no package registry serves. Grades passwords by the levels of a PasswordConfig.
 */
package org.obvavik.smith;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Grades a password against the levels of a configuration.
 *
 * <p>A password reaches a level when it meets the rules of that level and of every weaker one.
 */
public final class PasswordMeter {

  /** The configuration. */
  private final PasswordConfig config;

  /**
   * @param config The levels to grade against.
   */
  public PasswordMeter(PasswordConfig config) {
    this.config = config;
  }

  /**
   * @param password The password.
   * @param level    The name of a level in the configuration.
   * @return <code>true</code> if the password reaches that level.
   * @throws IllegalArgumentException If the configuration has no such level.
   */
  public boolean isAtLeast(String password, String level) {
    List<PasswordConfig.Level> levels = this.config.levels();
    for (int i = 0; i < levels.size(); i++) {
      if (levels.get(i).name.equals(level)) return grade(password) >= i;
    }
    throw new IllegalArgumentException("Unknown password level: " + level);
  }

  /**
   * Writes the same rules as JavaScript: an object <code>PasswordMeter</code> with
   * <code>grade(password)</code> (index of the level reached, -1 for none) and
   * <code>isAtLeast(password, level)</code>.
   *
   * @param out Where to write the script.
   * @throws IOException If writing fails.
   */
  public void toScript(Writer out) throws IOException {
    out.write("/* Password strength levels, weakest first (generated from the password configuration). */\n");
    out.write("var PasswordMeter = {\n  levels: [");
    List<PasswordConfig.Level> levels = this.config.levels();
    for (int i = 0; i < levels.size(); i++) {
      PasswordConfig.Level level = levels.get(i);
      out.write(i == 0 ? "\n" : ",\n");
      out.write("    {name: \"" + jsString(level.name) + "\", minLength: " + level.minLength
          + ", minKinds: " + level.minKinds + "}");
    }
    out.write("\n  ],\n");
    out.write("  kinds: function(password) {\n"
        + "    var kinds = 0;\n"
        + "    if (/[a-z]/.test(password)) kinds++;\n"
        + "    if (/[A-Z]/.test(password)) kinds++;\n"
        + "    if (/[0-9]/.test(password)) kinds++;\n"
        + "    if (/[^a-zA-Z0-9]/.test(password)) kinds++;\n"
        + "    return kinds;\n"
        + "  },\n");
    out.write("  grade: function(password) {\n"
        + "    var kinds = this.kinds(password), reached = -1;\n"
        + "    for (var i = 0; i < this.levels.length; i++) {\n"
        + "      var level = this.levels[i];\n"
        + "      if (password.length < level.minLength || kinds < level.minKinds) break;\n"
        + "      reached = i;\n"
        + "    }\n"
        + "    return reached;\n"
        + "  },\n");
    out.write("  isAtLeast: function(password, name) {\n"
        + "    for (var i = 0; i < this.levels.length; i++) {\n"
        + "      if (this.levels[i].name === name) return this.grade(password) >= i;\n"
        + "    }\n"
        + "    throw new Error(\"Unknown password level: \" + name);\n"
        + "  }\n");
    out.write("};\n");
  }

  /**
   * @return The index of the strongest level reached, -1 for none.
   */
  private int grade(String password) {
    int kinds = kinds(password);
    int reached = -1;
    List<PasswordConfig.Level> levels = this.config.levels();
    for (int i = 0; i < levels.size(); i++) {
      PasswordConfig.Level level = levels.get(i);
      if (password.length() < level.minLength || kinds < level.minKinds) break;
      reached = i;
    }
    return reached;
  }

  /**
   * @return How many kinds of characters (lower case, upper case, digits, others) the password has.
   */
  private static int kinds(String password) {
    boolean lower = false, upper = false, digit = false, other = false;
    for (int i = 0; i < password.length(); i++) {
      char c = password.charAt(i);
      if (c >= 'a' && c <= 'z') lower = true;
      else if (c >= 'A' && c <= 'Z') upper = true;
      else if (c >= '0' && c <= '9') digit = true;
      else other = true;
    }
    return (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
  }

  private static String jsString(String s) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20 || c == '<' || c == '>') out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    return out.toString();
  }
}
