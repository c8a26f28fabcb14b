package com.mirirel.commons.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes and decodes strings for URLs using UTF-8 (RFC 3986).
 *
 * <p>Unlike form encoding, a space is encoded as "%20" and a '+' is left as is when decoding.
 */
public final class URLCoder {

  /** Hexadecimal digits. */
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /** Utility class. */
  private URLCoder() {
  }

  /**
   * Encodes every character other than the unreserved ones (letters, digits, '-', '.', '_', '~').
   *
   * @param s The string to encode.
   *
   * @return The encoded string.
   */
  public static String encode(String s) {
    StringBuilder out = new StringBuilder(s.length());
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      int c = b & 0xFF;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~') {
        out.append((char)c);
      } else {
        out.append('%').append(HEX[c >>> 4]).append(HEX[c & 0x0F]);
      }
    }
    return out.toString();
  }

  /**
   * Decodes the percent-encoded sequences of the string as UTF-8.
   *
   * <p>A '%' that is not followed by two hexadecimal digits is kept as is.
   *
   * @param s The string to decode.
   *
   * @return The decoded string.
   */
  public static String decode(String s) {
    if (s.indexOf('%') < 0) return s;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
    StringBuilder out = new StringBuilder(s.length());
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      int hi = c == '%'? digit(s, i + 1) : -1;
      int lo = hi >= 0? digit(s, i + 2) : -1;
      if (lo >= 0) {
        bytes.write((hi << 4) | lo);
        i += 3;
      } else {
        flush(bytes, out);
        out.append(c);
        i++;
      }
    }
    flush(bytes, out);
    return out.toString();
  }

  /** Appends the pending bytes decoded as UTF-8. */
  private static void flush(ByteArrayOutputStream bytes, StringBuilder out) {
    if (bytes.size() > 0) {
      out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      bytes.reset();
    }
  }

  /** Returns the value of the hexadecimal digit at the index, or -1. */
  private static int digit(String s, int i) {
    if (i >= s.length()) return -1;
    return Character.digit(s.charAt(i), 16);
  }

}
