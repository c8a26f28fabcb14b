/*
 * Checks the three BinaryFormat constants against DatatypeConverter as a reference: encoding,
 * decoding, round trips, and the exceptions thrown for null and malformed input. Base64url
 * expectations are made from standard Base64 text by swapping '+' and '/' for '-' and '_' and
 * cutting at the first '=', which mirrors how the enum builds them.
 */
package com.mirirel.commons.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.junit.Assert;
import org.junit.Test;

public class BinaryFormatTest {

  /**
   * UTF-8 lengths of 1, 4, 5, 3, 3, 7 and 5 bytes give two, two, one, none, none, two and one
   * padding characters, and '~~~' encodes as fn5+ and 'Me?' as TWU/, so both URL character swaps
   * are exercised.
   */
  private static final List<String> SAMPLES = Arrays.asList(" ", "Test", "Hello", "~~~", "Me?", "~~~Me? ", "Caf\u00e9");

  @Test
  public void testFormatHexadecimal() {
    Assert.assertEquals("", BinaryFormat.hexadecimal.encode(new byte[0]));
    // Covers all 256 single bytes and all 65536 pairs, including values from 0x80 up that are
    // negative as a byte, so the & 0xFF mask in encode is tested; expectations are lowercased
    // because the HEX table is lowercase.
    for (int i = 0; i <= 0xFF; i++) {
      String exp1 = String.format("%02X", i).toLowerCase();
      Assert.assertEquals(exp1, BinaryFormat.hexadecimal.encode(new byte[] { (byte)i }));
      for (int j = 0; j <= 0xFF; j++) {
        String exp2 = String.format("%02X", j).toLowerCase();
        Assert.assertEquals(exp1 + exp2,
            BinaryFormat.hexadecimal.encode(new byte[] { (byte)i, (byte)j }));
      }
    }
  }

  @Test
  public void testFormatBase64() {
    Assert.assertEquals("", BinaryFormat.base64.encode(new byte[0]));
    for (String sample : SAMPLES) {
      byte[] bytes = sample.getBytes(StandardCharsets.UTF_8);
      String exp = DatatypeConverter.printBase64Binary(bytes);
      String got = BinaryFormat.base64.encode(bytes);
      Assert.assertEquals(exp, got);
    }
  }

  @Test
  public void testFormatBase64url() {
    Assert.assertEquals("", BinaryFormat.base64url.encode(new byte[0]));
    for (String sample : SAMPLES) {
      byte[] bytes = sample.getBytes(StandardCharsets.UTF_8);
      String exp = DatatypeConverter.printBase64Binary(bytes).replace('+', '-').replace('/', '_');
      if (exp.indexOf('=') >= 0) {
        exp = exp.substring(0, exp.indexOf('='));
      }
      String got = BinaryFormat.base64url.encode(bytes);
      Assert.assertEquals(exp, got);
    }
  }

  @Test
  public void testParseHexadecimal() {
    Assert.assertArrayEquals(new byte[0], BinaryFormat.hexadecimal.decode(""));
    // Decoding is checked with lowercase input only, matching what encode produces.
    for (int i = 0; i <= 0xFF; i++) {
      byte[] exp1 = new byte[] { (byte)i };
      String hex1 = String.format("%02X", i).toLowerCase();
      Assert.assertArrayEquals(exp1, BinaryFormat.hexadecimal.decode(hex1));
      for (int j = 0; j <= 0xFF; j++) {
        byte[] exp2 = new byte[] { (byte)i, (byte)j };
        String hex2 = String.format("%02X", j).toLowerCase();
        Assert.assertArrayEquals(exp2, BinaryFormat.hexadecimal.decode(hex1 + hex2));
      }
    }
  }

  @Test
  public void testParseBase64() {
    Assert.assertArrayEquals(new byte[0], BinaryFormat.base64.decode(""));
    for (String sample : SAMPLES) {
      byte[] data = sample.getBytes(StandardCharsets.UTF_8);
      String b64 = DatatypeConverter.printBase64Binary(data);
      byte[] got = BinaryFormat.base64.decode(b64);
      Assert.assertArrayEquals(data, got);
    }
  }

  @Test
  public void testParseBase64url() {
    // Unpadded input is re-padded by decode to a multiple of four: the sample ' ' becomes IA,
    // length 2, so 4 - 2 adds two '=' to give IA== before the standard decoder runs.
    Assert.assertArrayEquals(new byte[0], BinaryFormat.base64url.decode(""));
    for (String sample : SAMPLES) {
      byte[] data = sample.getBytes(StandardCharsets.UTF_8);
      String b64url = DatatypeConverter.printBase64Binary(data).replace('+', '-').replace('/', '_');
      if (b64url.indexOf('=') >= 0) {
        b64url = b64url.substring(0, b64url.indexOf('='));
      }
      byte[] got = BinaryFormat.base64url.decode(b64url);
      Assert.assertArrayEquals(data, got);
    }
  }

  @Test
  public void testRoundtripHexadecimal() {
    for (String sample : SAMPLES) {
      byte[] data = sample.getBytes(StandardCharsets.UTF_8);
      Assert.assertArrayEquals(data, BinaryFormat.hexadecimal.decode(BinaryFormat.hexadecimal.encode(data)));
    }
  }

  @Test
  public void testRoundtripBase64() {
    for (String sample : SAMPLES) {
      byte[] data = sample.getBytes(StandardCharsets.UTF_8);
      Assert.assertArrayEquals(data, BinaryFormat.base64.decode(BinaryFormat.base64.encode(data)));
    }
  }

  @Test
  public void testRoundtripBase64url() {
    for (String sample : SAMPLES) {
      byte[] data = sample.getBytes(StandardCharsets.UTF_8);
      Assert.assertArrayEquals(data, BinaryFormat.base64url.decode(BinaryFormat.base64url.encode(data)));
    }
  }

  /**
   * hexadecimal encode reads bytes.length first, so a null array fails before any character is
   * written.
   */
  @Test(expected=NullPointerException.class)
  public void testFormatHexadecimalNull() {
    BinaryFormat.hexadecimal.encode(null);
  }

  @Test(expected=NullPointerException.class)
  public void testFormatBase64Null() {
    BinaryFormat.base64.encode(null);
  }

  @Test(expected=NullPointerException.class)
  public void testFormatBase64urlNull() {
    BinaryFormat.base64url.encode(null);
  }

  @Test(expected=NullPointerException.class)
  public void testParseHexadecimalNull() {
    BinaryFormat.hexadecimal.decode(null);
  }

  @Test(expected=NullPointerException.class)
  public void testParseBase64Null() {
    BinaryFormat.base64.decode(null);
  }

  @Test(expected=NullPointerException.class)
  public void testParseBase64urlNull() {
    BinaryFormat.base64url.decode(null);
  }

  @Test(expected=IllegalArgumentException.class)
  public void testParseHexadecimalIllegal() {
    // 'g' is not a hex digit, and decode is expected to report it as IllegalArgumentException.
    BinaryFormat.hexadecimal.decode("0g");
  }

  @Test(expected=IllegalArgumentException.class)
  public void testParseBase64Illegal() {
    BinaryFormat.base64.decode("#");
  }

  @Test(expected=IllegalArgumentException.class)
  public void testParseBase64urlIllegal() {
    // The single '#' is padded to '#===' by base64url decode before Base64.decode is expected to
    // reject it.
    BinaryFormat.base64url.decode("#");
  }

}
