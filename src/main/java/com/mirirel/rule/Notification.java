package com.mirirel.rule;

/**
 * The notification types of a membership.
 */
public enum Notification {

  /**
   * IMMEDIATE has no flag letter, so forFlags falls back to it when no letter matches.
   */
  IMMEDIATE("Immediate", null), DAILY("Daily", "i"), NONE("None", "n");

  private final String _type;
  private final String _flag;

  /**
   * Private constructor with:
   *
   * @param type
   *        The type for the Notification
   * @param flag
   *        The flag corresponding to this type
   */
  private Notification(String type, String flag) {
    this._type = type;
    this._flag = flag;
  }

  public String type() {
    return this._type;
  }

  public String flag() {
    return this._flag;
  }

  public static Notification forType(String type) {
    for (Notification n : Notification.values()) {
      // Case-insensitive match. A null or unknown type returns null.
      if (n.type().equalsIgnoreCase(type)) return n;
    }
    return null;
  }

  public static Notification forFlags(String flags) {
    if (flags == null) return Notification.IMMEDIATE;
    for (Notification n : Notification.values()) {
      // The first match in declaration order wins, so flags containing both 'i' and 'n' give
      // DAILY.
      if (n.flag() != null && flags.indexOf(n.flag()) != -1) return n;
    }
    return Notification.IMMEDIATE;
  }

}
