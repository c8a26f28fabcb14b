package com.mirirel.commons.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Encodes and decodes the standard Base64 format (RFC 4648, with padding).
 */
public final class Base64 {

  /** Utility class. */
  private Base64() {
  }

  /**
   * Encodes the bytes in Base64.
   *
   * @param bytes The bytes to encode.
   *
   * @return The Base64 characters, padded with '='.
   */
  public static char[] encode(byte[] bytes) {
    byte[] encoded = java.util.Base64.getEncoder().encode(bytes);
    char[] chars = new char[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      chars[i] = (char)encoded[i];
    }
    return chars;
  }

  /**
   * Decodes the Base64 characters.
   *
   * @param chars The Base64 characters.
   *
   * @return The decoded bytes.
   *
   * @throws IllegalArgumentException If the characters are not valid Base64.
   */
  public static byte[] decode(char[] chars) throws IllegalArgumentException {
    return java.util.Base64.getDecoder().decode(new String(chars));
  }

  /**
   * Decodes a Base64 string into text using the specified charset.
   *
   * @param base64  The Base64 string.
   * @param charset The charset of the encoded text.
   *
   * @return The decoded text.
   *
   * @throws IllegalArgumentException If the string is not valid Base64.
   */
  public static String decode(String base64, Charset charset) throws IllegalArgumentException {
    return new String(decode(base64.toCharArray()), charset);
  }

  /**
   * Decodes a Base64 string into text using the named charset.
   *
   * @param base64  The Base64 string.
   * @param charset The name of the charset of the encoded text.
   *
   * @return The decoded text.
   *
   * @throws UnsupportedEncodingException If the charset is not supported.
   * @throws IllegalArgumentException If the string is not valid Base64.
   */
  public static String decode(String base64, String charset) throws UnsupportedEncodingException {
    return new String(decode(base64.toCharArray()), charset);
  }

}
