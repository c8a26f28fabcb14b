package com.mirirel.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public final class TextImageProducer {

  public static final Font DEFAULT_FONT = new Font("SansSerif", Font.BOLD, 10);
  public static final Color DEFAULT_COLOR = Color.BLACK;

  private static final int DEFAULT_SIZE = 200;

  private Font _font = DEFAULT_FONT;
  private Color _color = DEFAULT_COLOR;

  public TextImageProducer() {
  }

  public void setColor(Color color) {
    // A null color is ignored and the previous one is kept.
    if (color != null) _color = color;
  }

  public void setFont(Font font) {
    if (font != null) _font = font;
  }

  public boolean createImage(String text, OutputStream out) throws IOException {
    // The graphics 2d is only used for calculating font metrics.
    // More efficient to then use a correctly sized graphic later.
    BufferedImage image = new BufferedImage(DEFAULT_SIZE, DEFAULT_SIZE, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = image.createGraphics();
    g2d.setFont(this._font);
    FontMetrics fm = g2d.getFontMetrics();
    int textWidth = fm.stringWidth(text);
    int textheight = fm.getHeight();
    int descent = fm.getDescent();
    // The output is exactly as large as the text. Empty text measures 0 wide, and BufferedImage
    // rejects a zero width, so it gets an image 1 pixel wide.
    BufferedImage realimage = new BufferedImage(Math.max(textWidth, 1), textheight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D realGraphics = realimage.createGraphics();
    realGraphics.setFont(this._font);
    realGraphics.setColor(this._color);
    realGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // The baseline sits one descent above the bottom so descenders fit. With height 13 and descent
    // 3 it is at y = 10.
    realGraphics.drawString(text, 0, textheight - descent);
    // always release system resources
    g2d.dispose();
    realGraphics.dispose();
    ImageIO.write(realimage, "PNG", out);
    return true;
  }
}
