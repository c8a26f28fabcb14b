package com.mirirel.commons.util;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

/**
 * This enumeration represents formats for binary data - that is bytes.
 *
 */
public enum BinaryFormat {

  /**
   * Hexadecimal format uses 0 to 9 and a to f.
   *
   * <p>Each byte is represented by two characters, so the encoded string is always
   * twice as long as the original data.</p>
   */
  hexadecimal {

    @Override
    public String encode(byte[] bytes) {
      // Two characters per byte, e.g. 3 bytes give 6 characters.
      final char[] hexChars = new char[bytes.length * 2];
      for (int i = 0; i < bytes.length; i++) {
          // The mask turns the signed byte into 0..255; without it (byte)0xAB is -85 and v >>> 4
          // is far outside HEX. With it, 171 gives HEX[10] and HEX[11], i.e. "ab".
          int v = bytes[i] & 0xFF;
          hexChars[i * 2] = HEX[v >>> 4];
          hexChars[i * 2 + 1] = HEX[v & 0x0F];
      }
      return new String(hexChars);
    }

    @Override
    public byte[] decode(String s) {
      // Throws IllegalArgumentException for an odd length or a character that is not a hex digit.
      return DatatypeConverter.parseHexBinary(s);
    }

  },

  /**
   * Represents the Base64 format.
   */
  base64 {

    @Override
    public String encode(byte[] bytes) {
      return new String(Base64.encode(bytes));
    }

    @Override
    public byte[] decode(String s) throws IllegalArgumentException {
      return Base64.decode(s.toCharArray());
    }

  },

  /**
   * Represents the Base64 format but uses URL-compatible characters.
   */
  base64url {

    @Override
    public String encode(byte[] bytes) {
      char[] base64 = Base64.encode(bytes);
      // We also remove the padding if any
      int length = base64.length;
      for (int i = 0; i < base64.length; i++) {
        char c = base64[i];
        if (c == '+') {
          base64[i] = '-';
        } else if (c == '/') {
          base64[i] = '_';
        } else if (c == '=') {
          length = i;
          break;
        }
      }
      return new String(base64, 0, length);
    }

    @Override
    public byte[] decode(String s) throws IllegalArgumentException {
      // Works on a copy of the characters, so s is not changed.
      char[] array = s.toCharArray();
      for (int i = 0; i < array.length; i++) {
        char c = array[i];
        if (c == '-') {
          array[i] = '+';
        }
        if (c == '_') {
          array[i] = '/';
        }
      }
      int originalLength = array.length;
      // Puts back the padding that encode removed: 3 characters get one '=', 2 characters get two,
      // e.g. "TWU" becomes "TWU=".
      int mod = array.length % 4;
      if (mod != 0) {
        int newLength = originalLength + 4 - mod;
        array = Arrays.copyOf(array, newLength);
        Arrays.fill(array, originalLength, newLength, '=');
      }
      return Base64.decode(array);
    }
  };

  /** A char array representing hexadecimal. */
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  // Properties and methods ------------------------------------------------------------------

  /**
   * Encodes bytes to a string using this format.
   *
   * @param bytes   The byte array
   *
   * @return  The string representation
   */
  public abstract String encode(byte[] bytes);

  /**
   * Encodes a specific string to a string using this format.
   *
   * @param data     The data to be encoded as a string
   * @param charset  The encoding to be used to turn the data into bytes
   *
   * @return  The string representation
   */
  public String encode(String data, Charset charset) {
    // The charset fixes the bytes, so the same text in different charsets encodes differently.
    return encode(data.getBytes(charset));
  }

  /**
   * Decodes a string representation to bytes using this format.
   *
   * @param s  The string representation
   *
   * @return The byte array.
   *
   * @throws IllegalArgumentException if the string for the encoding is invalid.
   */
  public abstract byte[] decode(String s) throws IllegalArgumentException;

  /**
   * Decodes a string representation to a string using this format.
   *
   * @param data     The data as a string
   * @param charset  The encoding to be used to interpret the data as a string
   *
   * @return The string.
   *
   * @throws IllegalArgumentException if the string for the encoding is invalid.
   */
  public String decode(String data, Charset charset) {
    byte[] bytes = decode(data);
    // The charset has to match the one used to encode, or the text comes back garbled.
    return new String(bytes, charset);
  }

}
