package com.mirirel.utils;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader which wraps the characters of another reader between a prefix and a suffix.
 *
 * <p>For example, it can place a sequence of XML elements inside a root element so that they
 * can be parsed as a single document:
 * <pre>
 *   new WrappingReader(reader, "&lt;events&gt;", "&lt;/events&gt;")
 * </pre>
 */
public final class WrappingReader extends Reader {

  /**
   * The reader supplying the wrapped characters.
   */
  private final Reader _reader;

  /**
   * The characters to read before those of the wrapped reader.
   */
  private final String _prefix;

  /**
   * The characters to read after those of the wrapped reader.
   */
  private final String _suffix;

  /**
   * Position in the prefix, then (once the wrapped reader is exhausted) in the suffix.
   */
  private int _position = 0;

  /**
   * Whether the wrapped reader has reached its end.
   */
  private boolean _wrappedDone = false;

  /**
   * @param reader The reader to wrap.
   * @param prefix The characters to read first.
   * @param suffix The characters to read last.
   */
  public WrappingReader(Reader reader, String prefix, String suffix) {
    this._reader = reader;
    this._prefix = prefix;
    this._suffix = suffix;
  }

  @Override
  public int read(char[] buf, int off, int len) throws IOException {
    if (len == 0) return 0;
    // Prefix first
    if (this._position < this._prefix.length() && !this._wrappedDone) {
      int n = Math.min(len, this._prefix.length() - this._position);
      this._prefix.getChars(this._position, this._position + n, buf, off);
      this._position += n;
      return n;
    }
    // Then the wrapped reader
    if (!this._wrappedDone) {
      int n = this._reader.read(buf, off, len);
      if (n != -1) return n;
      this._wrappedDone = true;
      this._position = 0;
    }
    // Finally the suffix
    if (this._position < this._suffix.length()) {
      int n = Math.min(len, this._suffix.length() - this._position);
      this._suffix.getChars(this._position, this._position + n, buf, off);
      this._position += n;
      return n;
    }
    return -1;
  }

  @Override
  public void close() throws IOException {
    this._reader.close();
  }

}
