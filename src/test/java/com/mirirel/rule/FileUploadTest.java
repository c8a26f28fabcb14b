/*
 * Feeds a two-part multipart body to FileUpload in the order it expects: getHeaders for a part,
 * then readData or writeData for that part's body, repeated until getHeaders returns null after
 * the closing boundary. The first part is a text field decoded with the charset from its headers.
 * The second is a file whose name comes from a Windows client path and whose body keeps its inner
 * line breaks.
 */
package com.mirirel.rule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * A multipart/form-data body read part by part as an upload servlet reads it.
 */
public class FileUploadTest {

  /**
   * Wraps UTF-8 bytes as a servlet stream that is finished when no bytes remain, is always ready
   * and ignores read listeners.
   */
  private static ServletInputStream body(String text) {
    ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    return new ServletInputStream() {
      @Override public int read() { return in.read(); }
      @Override public int available() { return in.available(); }
      @Override public boolean isFinished() { return in.available() == 0; }
      @Override public boolean isReady() { return true; }
      @Override public void setReadListener(ReadListener listener) {}
    };
  }

  @Test
  public void testParts() throws IOException {
    String crlf = "\r\n";
    FileUpload upload = new FileUpload(body("--XyZ" + crlf
        + "Content-Disposition: form-data; name=\"subject\"" + crlf
        + "Content-Type: text/plain; charset=\"UTF-8\"" + crlf + crlf
        + "Caf\u00e9" + crlf + "menu" + crlf
        + "--XyZ" + crlf
        + "Content-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\a.txt\"" + crlf
        + "Content-Type: text/plain" + crlf + crlf
        + "line 1" + crlf + "line 2" + crlf + crlf
        + "--XyZ--" + crlf));

    Map<String, String> headers = upload.getHeaders();
    Assert.assertEquals("subject", FileUpload.getName(headers));
    Assert.assertNull(FileUpload.getFileName(headers));
    // The quoted UTF-8 charset from the part's headers decodes the accented character intact, and
    // only the CRLF before the next boundary is dropped.
    Assert.assertEquals("Caf\u00e9\r\nmenu", upload.readData(FileUpload.getCharset(headers)));

    headers = upload.getHeaders();
    Assert.assertEquals("file", FileUpload.getName(headers));
    // only the last segment of a client path is kept
    Assert.assertEquals("a.txt", FileUpload.getFileName(headers));
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    upload.writeData(data);
    // inner line breaks are kept, the one before the boundary is not
    Assert.assertEquals("line 1\r\nline 2\r\n", data.toString("UTF-8"));

    Assert.assertNull(upload.getHeaders());
  }

}
