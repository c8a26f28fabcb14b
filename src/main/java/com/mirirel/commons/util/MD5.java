package com.mirirel.commons.util;

import com.mirirel.commons.UnforeseenException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes MD5 hashes.
 */
public final class MD5 {

  /** Utility class. */
  private MD5() {
  }

  /**
   * Returns the MD5 hash of the UTF-8 bytes of the text.
   *
   * @param text The text to hash.
   *
   * @return The hash as 32 lower-case hexadecimal digits.
   */
  public static String hash(String text) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      return BinaryFormat.hexadecimal.encode(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new UnforeseenException(ex);
    }
  }

}
