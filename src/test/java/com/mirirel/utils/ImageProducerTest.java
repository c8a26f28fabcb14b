package com.mirirel.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.junit.Test;

/**
 * Thumbnails and text images.
 */
public class ImageProducerTest {

  private static byte[] png(int width, int height, Color color) throws IOException {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, color.getRGB());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "PNG", out);
    return out.toByteArray();
  }

  private static BufferedImage read(byte[] data) throws IOException {
    return ImageIO.read(new ByteArrayInputStream(data));
  }

  @Test
  public void testThumbnails() throws Exception {
    ThumbnailProducer producer = new ThumbnailProducer();
    // A wide image is scaled into the default box and centred on a transparent canvas
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Assert.assertTrue(producer.createThumbnail(new ByteArrayInputStream(png(400, 200, Color.RED)), out));
    BufferedImage thumb = read(out.toByteArray());
    Assert.assertEquals(120, thumb.getWidth());
    Assert.assertEquals(120, thumb.getHeight());
    Assert.assertEquals(0, thumb.getRGB(60, 5) >>> 24);
    Assert.assertEquals(Color.RED.getRGB(), thumb.getRGB(60, 60));
    // Shrunk to the scaled size: a tall image in a 120x120 box
    producer.setSkrinkThumbnail(true);
    out.reset();
    producer.createThumbnail(new ByteArrayInputStream(png(100, 300, Color.BLUE)), out);
    thumb = read(out.toByteArray());
    Assert.assertEquals(40, thumb.getWidth());
    Assert.assertEquals(120, thumb.getHeight());
    // A small image keeps its size; a file is loaded through the toolkit
    File dir = new File("test/tmp/thumbnails");
    dir.mkdirs();
    File original = new File(dir, "small.png");
    java.nio.file.Files.write(original.toPath(), png(30, 20, Color.GREEN));
    File thumbnail = new File(dir, "small-thumb.png");
    Assert.assertTrue(producer.createThumbnail(original, thumbnail));
    thumb = ImageIO.read(thumbnail);
    Assert.assertEquals(30, thumb.getWidth());
    Assert.assertEquals(20, thumb.getHeight());
    // Not an image
    Assert.assertFalse(producer.createThumbnail(new ByteArrayInputStream("text".getBytes()), out));
    File text = new File(dir, "notes.txt");
    java.nio.file.Files.write(text.toPath(), "text".getBytes());
    File none = new File(dir, "notes-thumb.png");
    none.delete();
    Assert.assertFalse(producer.createThumbnail(text, none));
    Assert.assertFalse(none.exists());
    try {
      producer.setWidth(0);
      Assert.fail();
    } catch (IllegalArgumentException ex) {
      // expected
    }
  }

  @Test
  public void testTextImage() throws Exception {
    TextStyle style = TextStyle.parse("font-family: Serif; font-size: 24px; font-weight: bold; color: #f80;");
    TextImageProducer producer = new TextImageProducer();
    producer.setFont(style.toFont());
    producer.setColor(style.toColor());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Assert.assertTrue(producer.createImage("Hello", out));
    BufferedImage image = read(out.toByteArray());
    java.awt.FontMetrics fm = image.createGraphics().getFontMetrics(style.toFont());
    Assert.assertEquals(fm.stringWidth("Hello"), image.getWidth());
    Assert.assertEquals(fm.getHeight(), image.getHeight());
    boolean orange = false;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        orange |= image.getRGB(x, y) == new Color(255, 136, 0).getRGB();
    Assert.assertTrue(orange);

    // No text: an image all the same
    out.reset();
    Assert.assertTrue(producer.createImage("", out));
    Assert.assertEquals(fm.getHeight(), read(out.toByteArray()).getHeight());
  }

  @Test
  public void testTextStyleRules() {
    TextStyle style = TextStyle.parse("color: red; font-size: 2000px; font-style: italic");
    Assert.assertEquals(Color.red, style.toColor());
    Font font = style.toFont();
    Assert.assertEquals(TextStyle.DEFAULT_FONT_SIZE, font.getSize());
    Assert.assertEquals(Font.ITALIC, font.getStyle());
    // Unknown names and values give the defaults, which compare equal
    Assert.assertEquals(new TextStyle(), TextStyle.parse("color: nocolor; font-size: 12pt; font-weight: heavy"));
    style = TextStyle.parse("font-size: 14; color: #0a0B0c");
    Assert.assertEquals(14, style.toFont().getSize());
    Assert.assertTrue(style.toString().contains("color: #0a0b0c;"));
    // Properties set by constant name
    style.setProperty("FONT_WEIGHT", "bold");
    Assert.assertTrue(style.toFont().isBold());
  }

}
