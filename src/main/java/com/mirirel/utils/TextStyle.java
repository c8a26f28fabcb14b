package com.mirirel.utils;

import com.mirirel.commons.UnforeseenException;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A very basic text style primarily for drawing images.
 *
 */
public final class TextStyle {

  /**
   * The standard hex radix.
   */
  private static final int HEX_RADIX = 16;

  /**
   * The default font style size.
   */
  public static final int DEFAULT_FONT_SIZE = 10;

  /**
   * The maximum font size.
   */
  public static final int MAX_FONT_SIZE = 1200;

  /**
   * Defines a CSS property in terms of its name and the name of the property in Java.
   */
  private enum CSSProperty {

    COLOR("color") {
      @Override
      public Object parse(String value) {
        if (value == null) return DEFAULT_COLOR;
        Color color = DEFAULT_COLOR;
        // A name must equal a declared field of Color exactly, such as "red" or "RED". Unmatched
        // names give the default color.
        if (value.matches("\\w+")) {
          // Use the color by name
          Field[] fields = Color.class.getDeclaredFields();
          for (final Field f : fields) {
            if (f.getName().equals(value) && f.getType() == Color.class
                && Modifier.isPublic(f.getModifiers()) && Modifier.isStatic(f.getModifiers())) {
              try {
                color = (Color)f.get(Color.class);
              } catch (IllegalArgumentException ex) {
                throw new UnforeseenException(ex);
              } catch (IllegalAccessException ex) {
                throw new UnforeseenException(ex);
              }
            }
          }
          return color;
        } else if (value.matches("#[0-9A-Fa-f]{6}")) {
          // Use the color by its hex code
          int r = Integer.parseInt(value.substring(1,3), HEX_RADIX);
          int g = Integer.parseInt(value.substring(3,5), HEX_RADIX);
          int b = Integer.parseInt(value.substring(5,7), HEX_RADIX);
          color = new Color(r, g, b);
        } else if (value.matches("#[0-9A-Fa-f]{3}")) {
          // Each short-form digit is doubled, so "#f80" reads as "ff", "88", "00", which is 255,
          // 136 and 0.
          int r = Integer.parseInt(value.substring(1,2)+value.substring(1,2), HEX_RADIX);
          int g = Integer.parseInt(value.substring(2,3)+value.substring(2,3), HEX_RADIX);
          int b = Integer.parseInt(value.substring(3,4)+value.substring(3,4), HEX_RADIX);
          color = new Color(r, g, b);
        }
        return color;
      }
      @Override
      public String toString(Object value) {
        StringBuffer out = new StringBuffer();
        Color c = DEFAULT_COLOR;
        if (value instanceof Color) {
          c = (Color)value;
        }
        out.append('#');
        // Each channel is padded to two hex digits, so 10 is written as "0a".
        if (c.getRed() < HEX_RADIX) out.append('0');
        out.append(Integer.toHexString(c.getRed()));
        if (c.getGreen() < HEX_RADIX) out.append('0');
        out.append(Integer.toHexString(c.getGreen()));
        if (c.getBlue() < HEX_RADIX) out.append('0');
        out.append(Integer.toHexString(c.getBlue()));
        return out.toString();
      }
    },
    FONT_SIZE("font-size") {
      @Override
      public Object parse(String value) {
        Integer v = Integer.valueOf(DEFAULT_FONT_SIZE);
        if (value == null) return v;
        // A digit string beyond int range makes Integer.valueOf throw NumberFormatException.
        if (value.matches("\\d+")) {
          v = Integer.valueOf(value);
        } else if (value.matches("\\d+px")) {
          v = Integer.valueOf(value.substring(0, value.length()-2));
        }
        // Values outside 1 to 1200 fall back to 10, as do unrecognised units: "0", "2000px" and
        // "12pt" all give 10.
        return (v.intValue() > 0 && v.intValue() <= MAX_FONT_SIZE)? v : Integer.valueOf(DEFAULT_FONT_SIZE);
      }
      @Override
      public String toString(Object value) {
        return value instanceof Integer? value.toString() : Integer.valueOf(DEFAULT_FONT_SIZE).toString();
      }
    },
    FONT_STYLE("font-style") {
      @Override
      public Object parse(String value) {
        // Only the exact lowercase "italic" is matched. Null and anything else give normal.
        if ("italic".equals(value)) return FontStyle.ITALIC;
        return FontStyle.NORMAL;
      }
      @Override
      public String toString(Object value) {
        return value == FontStyle.ITALIC? "italic" : "normal";
      }
    },
    FONT_WEIGHT("font-weight") {
      @Override
      public Object parse(String value) {
        if ("bold".equals(value)) return FontWeight.BOLD;
        return FontWeight.NORMAL;
      }
      @Override
      public String toString(Object value) {
        return value == FontWeight.BOLD? "bold" : "normal";
      }
    },
    FONT_FAMILY("font-family") {
      @Override
      public Object parse(String value) {
        // A null family becomes the font name "Default".
        return value != null? value : "Default";
      }
      @Override
      public String toString(Object value) {
        return value != null? value.toString() : "Default";
      }
    };


    private final String _name;

    private CSSProperty(String name) {
      _name = name;
    }

    public String getName() {
      return _name;
    }

    /**
     * Parse for this CSS property.
     * @param value - The CSS for this property.
     * @return The parsed value for this property.
     */
    public abstract Object parse(String value);

    public abstract String toString(Object value);

  };

  private enum FontStyle {
    NORMAL, ITALIC;
  }

  private enum FontWeight {
    NORMAL, BOLD;
  }

  /**
   * The default color.
   */
  public static final Color DEFAULT_COLOR = Color.BLACK;

  private final Map<CSSProperty, Object> _properties = new Hashtable<CSSProperty, Object>();

  public TextStyle() {
    // Parsing null stores every property's default, so getProperty never returns null and the
    // casts in toFont() hold.
    for (CSSProperty p : CSSProperty.values()) {
      setProperty(p, null);
    }
  }

  /**
   * Set a property for this style by name.
   * @param name  The CSS property name.
   * @param css   The CSS for the property value.
   */
  public void setProperty(String name, String css) {
    // The name is the enum constant such as "FONT_SIZE", not the CSS name. An unknown name makes
    // valueOf throw IllegalArgumentException.
    setProperty(CSSProperty.valueOf(name), css);
  }

  public void setColor(String color) {
    setProperty(CSSProperty.COLOR, color);
  }

  public void setFontSize(String size) {
    setProperty(CSSProperty.FONT_SIZE, size);
  }

  public void setFontWeight(String weight) {
    setProperty(CSSProperty.FONT_WEIGHT, weight);
  }

  public void setFontStyle(String style) {
    setProperty(CSSProperty.FONT_STYLE, style);
  }

  public void setFontFamily(String family) {
    setProperty(CSSProperty.FONT_FAMILY, family);
  }

  public Font toFont() {
    String family = (String)getProperty(CSSProperty.FONT_FAMILY);
    int style = Font.PLAIN;
    // PLAIN is 0, BOLD 1 and ITALIC 2, so adding them acts as a bitwise or. Bold italic is 3.
    style += getProperty(CSSProperty.FONT_STYLE) == FontStyle.ITALIC? Font.ITALIC : Font.PLAIN;
    style += getProperty(CSSProperty.FONT_WEIGHT) == FontWeight.BOLD? Font.BOLD : Font.PLAIN;
    int size = ((Integer)getProperty(CSSProperty.FONT_SIZE)).intValue();
    return new Font(family, style, size);
  }

  public Color toColor() {
    return (Color)getProperty(CSSProperty.COLOR);
  }

  @Override
  public int hashCode() {
    return this._properties.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TextStyle)) return false;
    return this._properties.equals(((TextStyle)o)._properties);
  }

  @Override
  public String toString() {
    StringBuffer out = new StringBuffer();
    out.append("{\n");
    // Hashtable iteration order is unspecified, so properties print in no fixed order.
    for (Map.Entry<CSSProperty, Object> p : this._properties.entrySet()) {
      out.append(p.getKey().getName());
      out.append(": ");
      out.append(p.getKey().toString(p.getValue()));
      out.append(";\n");
    }
    out.append("}\n");
    return out.toString();
  }

  /**
   * Set a property of this text style.
   * @param p    The CSS property.
   * @param css  The CSS for the property.
   */
  private void setProperty(CSSProperty p, String css) {
    if (p != null) {
      Object v = p.parse(css);
      if (v != null)
        this._properties.put(p, v);
    }
  }

  /**
   * Returns a property.
   */
  private Object getProperty(CSSProperty property) {
    return this._properties.get(property);
  }

  /**
   * Parses the supplied declarations in order to make up a text style.
   *
   * @param css The CSS declarations to define this text style.
   * @return The text style that reflects the supplied declarations.
   */
  public static TextStyle parse(String css) {
    // Will be the style we return
    TextStyle style = new TextStyle();

    // Parse and set the CSS properties that we allow using this algorithm
    for (CSSProperty p : CSSProperty.values()) {
      // At least one space must follow the colon: "color: red" matches, but "color:red" gets the
      // default. The value stops at the first character that is not a word character or '#', so
      // "Times New Roman" gives "Times". The first match counts, but not one inside a longer
      // name such as "background-color". A null css makes matcher() throw NullPointerException.
      Matcher m = Pattern.compile("(?<![\\w-])" + p.getName() + "\\s*:\\s+(\\#?\\w+)").matcher(css);
      if (m.find()) {
        style.setProperty(p, m.group(1));
      } else {
        style.setProperty(p, null); // Use default if not set
      }
    }

    // Return the style
    return style;
  }

}
