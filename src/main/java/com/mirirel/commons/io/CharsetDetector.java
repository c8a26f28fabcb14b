package com.mirirel.commons.io;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects the charset of text files and decodes them.
 *
 * <p>Without a byte order mark, plain text is taken as US-ASCII if all bytes are ASCII, else as
 * UTF-8 if it is valid UTF-8, else as ISO-8859-1. XML is decoded as per its declaration, in
 * UTF-8 by default.
 */
public final class CharsetDetector {

  /**
   * The byte order marks recognised at the start of a file.
   */
  public enum ByteOrderMark {

    /** UTF-8 */
    UTF_8(StandardCharsets.UTF_8, 0xEF, 0xBB, 0xBF),

    /** UTF-16, big endian */
    UTF_16BE(StandardCharsets.UTF_16BE, 0xFE, 0xFF),

    /** UTF-16, little endian */
    UTF_16LE(StandardCharsets.UTF_16LE, 0xFF, 0xFE);

    /** The charset. */
    private final Charset _charset;

    /** The bytes of the mark. */
    private final byte[] _mark;

    /**
     * @param charset The charset indicated by the mark.
     * @param mark    The bytes of the mark.
     */
    ByteOrderMark(Charset charset, int... mark) {
      this._charset = charset;
      this._mark = new byte[mark.length];
      for (int i = 0; i < mark.length; i++) {
        this._mark[i] = (byte)mark[i];
      }
    }

    /**
     * @return The charset indicated by this mark.
     */
    public Charset charset() {
      return this._charset;
    }

    /**
     * @return A copy of the bytes of this mark.
     */
    public byte[] mark() {
      return this._mark.clone();
    }

    /**
     * @param bytes The bytes to check.
     *
     * @return <code>true</code> if the bytes start with this mark.
     */
    private boolean starts(byte[] bytes) {
      return bytes.length >= this._mark.length
          && Arrays.equals(Arrays.copyOf(bytes, this._mark.length), this._mark);
    }

    /**
     * @param bytes The bytes to check.
     *
     * @return The mark the bytes start with, or <code>null</code>.
     */
    private static ByteOrderMark find(byte[] bytes) {
      for (ByteOrderMark bom : values()) {
        if (bom.starts(bytes)) return bom;
      }
      return null;
    }
  }

  /** The encoding in an XML declaration. */
  private static final Pattern XML_ENCODING = Pattern.compile("^<\\?xml\\s[^>]*?encoding\\s*=\\s*([\"'])([A-Za-z][A-Za-z0-9._\\-]*)\\1");

  /** Utility class. */
  private CharsetDetector() {
  }

  /**
   * Returns the charset indicated by the byte order mark of the file.
   *
   * @param f The file.
   *
   * @return The charset or <code>null</code> if the file has no byte order mark.
   *
   * @throws IOException If the file could not be read.
   */
  public static Charset getFromBOM(File f) throws IOException {
    ByteOrderMark bom = ByteOrderMark.find(read(f));
    return bom != null? bom.charset() : null;
  }

  /**
   * Returns the charset of the file from its bytes alone (byte order marks are ignored).
   *
   * @param f The file.
   *
   * @return US-ASCII, UTF-8 or ISO-8859-1.
   *
   * @throws IOException If the file could not be read.
   */
  public static Charset getFromContent(File f) throws IOException {
    return fromContent(read(f));
  }

  /**
   * Decodes the text file in the charset of its byte order mark, or else of its content.
   *
   * @param f The file.
   *
   * @return The text without byte order mark.
   *
   * @throws IOException If the file could not be read or decoded.
   */
  public static CharBuffer decode(File f) throws IOException {
    byte[] bytes = read(f);
    ByteOrderMark bom = ByteOrderMark.find(bytes);
    if (bom != null) return decode(bytes, bom._mark.length, bom.charset());
    return decode(bytes, 0, fromContent(bytes));
  }

  /**
   * Decodes the XML file and returns its content after the XML declaration.
   *
   * <p>The charset is given by the byte order mark if any; otherwise a file starting with
   * "&lt;?" in UTF-16 is decoded in that UTF-16 order; otherwise it is the encoding of the XML
   * declaration, or UTF-8.
   *
   * @param f The file.
   *
   * @return The text after the XML declaration (the whole text if there is none).
   *
   * @throws IOException If the file could not be read or decoded.
   */
  public static CharBuffer decodeXML(File f) throws IOException {
    byte[] bytes = read(f);
    ByteOrderMark bom = ByteOrderMark.find(bytes);
    CharBuffer text;
    if (bom != null) {
      text = decode(bytes, bom._mark.length, bom.charset());
    } else if (startsWith(bytes, 0x00, 0x3C, 0x00, 0x3F)) {
      text = decode(bytes, 0, StandardCharsets.UTF_16BE);
    } else if (startsWith(bytes, 0x3C, 0x00, 0x3F, 0x00)) {
      text = decode(bytes, 0, StandardCharsets.UTF_16LE);
    } else {
      // ASCII-compatible: the declaration can be read byte by byte
      String start = new String(bytes, 0, Math.min(bytes.length, 256), StandardCharsets.ISO_8859_1);
      Matcher m = XML_ENCODING.matcher(start);
      text = decode(bytes, 0, m.find()? forName(m.group(2)) : StandardCharsets.UTF_8);
    }
    // Strip the declaration
    if (text.length() >= 5 && "<?xml".contentEquals(text.subSequence(0, 5))) {
      String s = text.toString();
      int end = s.indexOf("?>");
      if (end >= 0) return CharBuffer.wrap(s.substring(end + 2));
    }
    return text;
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Reads all the bytes of the file.
   */
  private static byte[] read(File f) throws IOException {
    return java.nio.file.Files.readAllBytes(f.toPath());
  }

  /**
   * Returns the charset of the bytes: US-ASCII, UTF-8 or ISO-8859-1.
   */
  private static Charset fromContent(byte[] bytes) {
    boolean ascii = true;
    for (byte b : bytes) {
      if (b < 0) {
        ascii = false;
        break;
      }
    }
    if (ascii) return StandardCharsets.US_ASCII;
    try {
      newDecoder(StandardCharsets.UTF_8).decode(ByteBuffer.wrap(bytes));
      return StandardCharsets.UTF_8;
    } catch (IOException ex) {
      return StandardCharsets.ISO_8859_1;
    }
  }

  /**
   * Decodes the bytes from the offset, reporting malformed input as an exception.
   */
  private static CharBuffer decode(byte[] bytes, int offset, Charset charset) throws IOException {
    return newDecoder(charset).decode(ByteBuffer.wrap(bytes, offset, bytes.length - offset));
  }

  /**
   * @return A decoder reporting malformed and unmappable input.
   */
  private static CharsetDecoder newDecoder(Charset charset) {
    return charset.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
  }

  /**
   * @return <code>true</code> if the bytes start with the specified values.
   */
  private static boolean startsWith(byte[] bytes, int... start) {
    if (bytes.length < start.length) return false;
    for (int i = 0; i < start.length; i++) {
      if (bytes[i] != (byte)start[i]) return false;
    }
    return true;
  }

  /**
   * Returns the charset of the name declared in XML.
   */
  private static Charset forName(String name) throws IOException {
    try {
      return Charset.forName(name);
    } catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
      throw new UnsupportedEncodingException(name);
    }
  }

}
