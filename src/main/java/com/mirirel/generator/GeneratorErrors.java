package com.mirirel.generator;

/**
 * Utility methods for error ID.
 *
 */
public final class GeneratorErrors {

  /** The maximum error ID. */
  public static final int MAX_ERROR_ID = 0xffff;

  /**
   * Private constructor.
   */
  private GeneratorErrors() {
  }

  /**
   * Returns a four digit hexadecimal representation of the error ID.
   *
   * @param errorID The Error ID.
   * @return The error ID in hexadecimal numbers.
   */
  public static String format(int errorID) {
    String hex = Integer.toHexString(errorID).toUpperCase();
    // Always use at least four digits
    int minlength = 4;
    StringBuilder out = new StringBuilder(minlength);
    // Pads with leading zeros to four digits but never truncates: 0x1A gives "001A", 0x12345 gives
    // "12345", and -1 gives "FFFFFFFF".
    while (out.length()+hex.length() < minlength) {
      out.append('0');
    }
    out.append(hex);
    return out.toString();
  }

}
