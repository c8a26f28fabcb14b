/*
 * Reads a multipart body part by part from one buffered stream. The constructor consumes the first
 * line as the boundary. Callers then alternate getHeaders, which reads header lines up to a blank
 * line, with writeData, readData or flush, which consume that part's body up to the next boundary.
 * Because all of these share the stream, they must be called in that order.
 */
package com.mirirel.rule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;

/**
 * Rule for uploading a file (as a stream).
 */
public final class FileUpload {

  private static final int IN_BUFFER_SIZE = 4096;
  private static final int FILE_BUFFER_SIZE = 1024;
  private static final int STRING_BUFFER_SIZE = 1024;
  private final BufferedInputStream in;
  private final String boundary;

  public FileUpload(ServletInputStream input) throws IOException {
    if (input == null) {
      throw new NullPointerException("Input Stream not specified");
    }
    byte[] line;

    // readLine stops at 512 bytes, so only the first part of a longer first line becomes the
    // boundary.
    line = new byte[512];
    in = new BufferedInputStream(input, IN_BUFFER_SIZE);
    int i = readLine(in, line, line.length);
    if (i == -1) {
      throw new IOException("Delimitor Null");
    }
    // Drops the trailing CRLF: a 7-byte read "--XYZ\r\n" gives the boundary "--XYZ".
    boundary = new String(line, 0, i - 2);
  }

  public Map<String, String> getHeaders() throws IOException {
    byte[] line;

    line = new byte[512];
    // Returns null when available() reports nothing readable without blocking.
    if (in != null && in.available() > 0) {
      Map<String, String> headers = new HashMap<>();
      int i = readLine(in, line, line.length);
      if (i == -1) {
        throw new IOException("Error in headers");
      }
      // Header names are lowercased for the lookups below, and only the first colon splits, so
      // values may contain colons.
      String sline = new String(line, 0, i - 2, StandardCharsets.UTF_8);
      while (sline.length() > 0) {                                  // blank line - end of headers
        int j = sline.indexOf(':');
        if (j != -1) {
          headers.put(sline.substring(0, j).toLowerCase(), sline.substring(j + 1).trim());
        }
        i = readLine(in, line, line.length);
        if (i == -1) {
          throw new IOException("Error in headers");
        }
        sline = new String(line, 0, i - 2, StandardCharsets.UTF_8);
      }
      if (headers.isEmpty() && in.available() <= 0) {
        return null;
      }
      return headers;
    } else {
      return null;
    }
  }

  public void writeData(String path) throws IOException {
    // writeData(out) closes out, which also closes f_out; the finally still closes f_out if
    // writing fails first.
    FileOutputStream f_out = new FileOutputStream(path);
    try {
      BufferedOutputStream out = new BufferedOutputStream(f_out, FILE_BUFFER_SIZE);
      writeData(out);
    } finally {
      f_out.close();
    }
  }

  public void writeData(OutputStream out) throws IOException {
    try {
      byte[] line;
      byte[] end_chars;
      int i;
      boolean end_line;

      line = new byte[IN_BUFFER_SIZE];
      end_chars = new byte[2];
      end_line = false;
      // Each line's CRLF is held in end_chars and written only when another data line follows, so
      // the CRLF before the boundary stays out of the file: "ab\r\n--XYZ\r\n" writes just "ab".
      while ((i = readLine(in, line, line.length)) != -1) {
        if ((i - 2) == boundary.length()) {
          String sline = new String(line, 0, i - 2);
          if (sline.equals(boundary)) {
            return;
          }
        }
        // Matches the final boundary, which has "--" before its CRLF.
        if ((i - 4) == boundary.length()) {
          String sline = new String(line, 0, i - 2);
          if (sline.equals(boundary + "--")) {
            return;
          }
        }
        
        if (end_line) {
          out.write(end_chars, 0, 2);
        }
        // A line one byte longer whose bytes after the first equal the boundary also ends the
        // part; the held line ending has already been written by then.
        if ((i - 3) == boundary.length()) {
          String sline = new String(line, 1, i - 3);
          if (sline.equals(boundary)) {
            return;
          }
        }
        if (i > 1) {
          System.arraycopy(line, i - 2, end_chars, 0, 2);
          if (i > 2) {
            out.write(line, 0, i - 2);
          }
          end_line = true;
        } else {
          // A one-byte read happens only at end of stream and has no line ending to hold back.
          out.write(line, 0, i);
          end_line = false;
        }
      }
    } finally {
      out.close();
    }
  }

  public String readData(String charset) throws IOException {
    if (charset == null) {
      charset = "UTF-8";
    }
    StringBuilder sbuff = new StringBuilder(STRING_BUFFER_SIZE);
    byte[] line = new byte[IN_BUFFER_SIZE];
    int i;
    while ((i = readLine(in, line, line.length)) != -1) {
      // Lines keep their CRLF, so the text keeps the part's internal line breaks.
      String sline = new String(line, 0, i, charset);
      if (sline.startsWith(boundary)) {
        sbuff.setLength(sbuff.length() - 2);
        break;
      }
      sbuff.append(sline);
    }
    return sbuff.toString();
  }

  public void flush() throws IOException {
    byte[] line = new byte[IN_BUFFER_SIZE];
    int i;
    // Stops only at a plain boundary; the final "--XYZ--" does not match, so reading continues to
    // end of stream.
    while ((i = readLine(in, line, line.length)) != -1) {
      if ((i - 2) == boundary.length()) {
        String sline = new String(line, 0, i - 2);
        if (sline.equals(boundary)) {
          break;
        }
      }
    }
  }

  public void flushAll() throws IOException {
    if (in != null) {
      byte[] line;
      int i;
      line = new byte[IN_BUFFER_SIZE];
      while ((i = readLine(in, line, line.length)) != -1) {
        if (i == -1) {
          break;
        }
      }
    }
  }

  public static String getFileName(Map<String, String> headers) throws IOException {
    String hvalue, filename, path;
    int i, j, k, l, filename_length;

    hvalue = headers.get("content-disposition");
    filename = null;
    if (hvalue != null) {
      // Ten skips "filename=" plus the opening quote (34). The last '/' (47) or '\' (92) cuts off
      // any client path, so "C:\docs\a.txt" gives "a.txt".
      filename_length = 10;
      i = hvalue.indexOf("filename=");
      if (i != -1) {
        i += filename_length;
        j = hvalue.indexOf(34, i);
        if (j != -1) {
          path = hvalue.substring(i, j);
          k = path.lastIndexOf(47);
          l = path.lastIndexOf(92);
          if (k > l) {
            filename = path.substring(k + 1);
          } else if (l != -1) {
            filename = path.substring(l + 1);
          } else {
            filename = path;
          }
        }
      }
    }
    return filename;
  }

  public static String getName(Map<String, String> headers) {
    String hvalue;
    String name;
    int i;
    int j;
    int name_length;

    hvalue = headers.get("content-disposition");
    name = null;
    if (hvalue != null) {
      // Seven covers " name=" or ";name=" plus the quote; the leading character keeps "filename="
      // from matching.
      name_length = 7;
      i = hvalue.indexOf(" name=");
      if (i == -1) {
        i = hvalue.indexOf(";name=");
      }
      if (i != -1) {
        i += name_length;
        j = hvalue.indexOf("\"", i);
        if (j != -1) {
          name = hvalue.substring(i, j);
        }
      }
    }
    return name;
  }

  public static String getCharset(Map<String, String> headers) {
    String hvalue;
    String charset;
    int i, j, charset_length;

    hvalue = headers.get("content-type");
    charset = null;
    if (hvalue != null) {
      // Nine skips "charset=" and an opening quote, so an unquoted charset yields null.
      charset_length = 9;
      i = hvalue.indexOf("charset=");
      if (i != -1) {
        i += charset_length;
        j = hvalue.indexOf(34, i);
        if (j != -1) {
          charset = hvalue.substring(i, j);
        }
      }
    }
    return charset;
  }

  public static int readLine(InputStream ins, byte[] line, int max) throws IOException {
    int i, b;
    boolean cr;

    i = 0;
    if (max <= 0) {
      return 0;
    }
    cr = false;
    // Keeps the CR LF bytes and stops only at an LF directly after a CR, or at max, so a lone LF
    // stays inside the line. Returns -1 only when end of stream comes before any byte.
    while ((i < max) && ((b = ins.read()) != -1)) {
      line[i++] = (byte) b;
      if (b == 13) {
        cr = true;
      } else if (cr && b == 10) {
        break;
      } else {
        cr = false;
      }
    }
    if (i <= 0) {
      return -1;
    } else {
      return i;
    }
  }
}
