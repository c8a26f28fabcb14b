package com.mirirel.rule;

import com.mirirel.FoundationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An object representing the configuration of the member details.
 *
 *
 * This configuration is typically set up per group.
 *
 */
public final class MemberDetailsConfig implements XMLWritable {

  /**
   * Visibility of details.
   *
   *
   */
  public enum Visibility {
    /**
     * Declaration order is the access order used by FieldConfig.isVisibleTo: GROUP < MEMBER <
     * MANAGER. Reordering these changes who can see each field.
     */
    GROUP, MEMBER, MANAGER;

    @Override
    public String toString() {
      // Lowercase names are written to XML, and toVisibility upper-cases them back when parsing.
      return name().toLowerCase();
    }
  }

  /**
   * To output debugging and info.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MemberDetailsConfig.class);

  /**
   * The maximum number of fields that can be defined.
   */
  protected final static int MAX_FIELDS_COUNT = 15;

  /**
   * Array of fields indexed by their position.
   */
  private final FieldConfig[] _fields;

  /**
   * Whether this configuration is shared across all groups.
   */
  private boolean shared = false;

  public MemberDetailsConfig() {
    this._fields = new FieldConfig[MAX_FIELDS_COUNT];
  }

  public boolean isShared() {
    return this.shared;
  }

  /**
   * Indicates if the field in the specified position is defined or not.
   *
   * @param position The position of the field.
   *
   * @return <code>true</code> if the field was defined.
   */
  public boolean isDefined(int position) {
    // Positions are 1-based and map to index position - 1. Values outside 1 to MAX_FIELDS_COUNT
    // throw ArrayIndexOutOfBoundsException.
    return (this._fields[position - 1] != null);
  }

  /**
   * Indicates whether the field in the specified position is editable or not.
   *
   * @param position The position of the field.
   *
   * @return <code>true</code> if user can edit the value of that field.
   */
  public boolean isEditable(int position) {
    FieldConfig field = this._fields[position - 1];
    return field != null && field.isEditable();
  }

  /**
   * Indicates whether the field in the specified position is visible for the specified role.
   *
   * @param position
   * @param role
   *
   * @return
   */
  public boolean isVisibleTo(int position, Visibility role) {
    // A null role sees nothing.
    if (role == null)
      return false;
    FieldConfig field = this._fields[position - 1];
    return field != null && field.isVisibleTo(role);
  }

  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("member-details", true);
    xml.attribute("shared", Boolean.toString(this.shared));
    // Fields are written in position order, and empty positions are left out.
    for (FieldConfig field : this._fields) {
      if (field != null) {
        field.toXML(xml);
      }
    }
    xml.closeElement();
  }

  public void toXML(XMLWriter xml, int p, String value) throws IOException {
    // An undefined position writes nothing. This form includes the value but not the visibility.
    FieldConfig field = this._fields[p - 1];
    if (field != null) {
      field.toXML(xml, value);
    }
  }

  /**
   * Attempts to parse an XML configuration file.
   *
   * @param file A valid XML file.
   *
   * @return The member details configuration.
   *
   * @throws FoundationException
   */
  public static MemberDetailsConfig parse(File file) throws FoundationException {
    MemberDetailsConfig config = new MemberDetailsConfig();
    String message = "Unable to parse member details configuration";
    LOGGER.debug("Parsing XML {}", file.getPath());
    try {
      // ---------------------------- SAX parser ----------------------------
      // Let's use the factory to optimise/customise the parser used.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Now add some features to the SAX parser
      // We want to ignore namespace to simplify processing
      factory.setNamespaceAware(false);
      // We don't want validation (in case the DTD is embedded for example)
      factory.setValidating(false);
      // Do not resolve external entities or load external DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // These features stop the parser from fetching external entities or DTDs. A parser that does
      // not support one throws ParserConfigurationException, which is wrapped below.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Create a new parser with this configuration
      SAXParser parser = factory.newSAXParser();
      // Creates an handler to process the events
      Handler handler = new Handler(config);
      // parse the file using the handler
      parser.parse(file, handler);
      // return the config object loaded
      return config;
    } catch (ParserConfigurationException ex) {
      throw new FoundationException(message, ex);
    } catch (SAXException ex) {
      throw new FoundationException(message, ex);
    } catch (IOException ex) {
      throw new FoundationException(message, ex);
    }
  }

  /**
   * Load the old properties files.
   *
   * @param file properties config file.
   *
   * @return
   *
   * @throws FoundationException
   */
  public static MemberDetailsConfig loadProperties(File file) throws FoundationException {
    MemberDetailsConfig config = new MemberDetailsConfig();
    try {

      LOGGER.debug("Parsing properties {}", file.getPath());

      // The stream is closed in the finally block even when a count fails to parse.
      InputStream in = new FileInputStream(file);
      Properties properties = new Properties();
      try {
        properties.load(in);

        // check is the config can be shared.
        config.shared = "true".equals(properties.getProperty("shared"));
        // Positions are handed out one after another in the order listed, writable, readonly,
        // hidden. Example: listed=2, writable=1, hidden=1 gives positions 1 and 2 (group,
        // editable), 3 (member, editable) and 4 (manager, read-only).
        int position = 0;

        // Compatible field positioning
        int listed = Integer.parseInt(properties.getProperty("listed", "0"));
        // A missing count defaults to 0, and a negative count adds no fields.
        for (int i = 0; i < listed; i++) {
          FieldConfig field = new FieldConfig(++position);
          field.setEditable(true);
          field.setVisibility(Visibility.GROUP);
          config._fields[field.position() - 1] = field;
        }

        int writable = Integer.parseInt(properties.getProperty("writable", "0"));
        for (int i = 0; i < writable; i++) {
          FieldConfig field = new FieldConfig(++position);
          field.setEditable(true);
          field.setVisibility(Visibility.MEMBER);
          config._fields[field.position() - 1] = field;
        }

        int readonly = Integer.parseInt(properties.getProperty("readonly", "0"));
        for (int i = 0; i < readonly; i++) {
          FieldConfig field = new FieldConfig(++position);
          field.setVisibility(Visibility.MEMBER);
          config._fields[field.position() - 1] = field;
        }

        int hidden = Integer.parseInt(properties.getProperty("hidden", "0"));
        for (int i = 0; i < hidden; i++) {
          FieldConfig field = new FieldConfig(++position);
          field.setVisibility(Visibility.MANAGER);
          config._fields[field.position() - 1] = field;
        }

        return config;
      } finally {
        in.close();
      }
    } catch (NumberFormatException ex) {
      // A non-numeric count ends up here. A total above MAX_FIELDS_COUNT instead makes FieldConfig
      // throw IllegalArgumentException, which is not wrapped.
      throw new FoundationException("Unable to load properties file", ex);
    } catch (IOException ex) {
      throw new FoundationException("Unable to load properties file", ex);
    }
  }

// Inner class ===============================================================

  /**
   * The configuration of a single field.
   *
   *
   */
  public final static class FieldConfig implements XMLWritable {

    /**
     * The unique position of the field.
     */
    private final int _p;

    /**
     * The name of the field (by default, it is fieldN where N is the position)
     */
    private final String _name;

    /**
     * The title display to the user.
     */
    private String _title;

    /**
     * The type of field.
     */
    private String _type;

    /**
     * Whether the value is editable or not.
     */
    private boolean _editable = false;

    /**
     * The minimum role that can view the value of this field.
     */
    private Visibility _visibility = Visibility.MANAGER;

    FieldConfig(int p) {
      this(p, null);
    }

    FieldConfig(int p, String name) {
      // The position must be from 1 to MAX_FIELDS_COUNT, so it can index the config array.
      if (p < 1 || p > MAX_FIELDS_COUNT)
        throw new IllegalArgumentException("field position must be less than 1 or greater than " + MAX_FIELDS_COUNT);
      this._p = p;
      // A null name falls back to "field" plus the position, e.g. "field3".
      this._name = name != null ? name : "field" + p;
    }

    public String name() {
      return this._name;
    }

    public int position() {
      return this._p;
    }

    public boolean isEditable() {
      return this._editable;
    }

    public Visibility getVisibility() {
      return this._visibility;
    }

    public boolean isVisibleTo(Visibility role) {
      // A role sees a field whose visibility is at or below it. MANAGER sees every field, and
      // GROUP sees only GROUP fields.
      return (role.ordinal() >= this._visibility.ordinal());
    }

    public String getTitle() {
      return this._title;
    }

    public String getType() {
      return this._type;
    }

    protected void setEditable(boolean editable) {
      this._editable = editable;
    }

    protected void setVisibility(Visibility visibility) {
      this._visibility = visibility;
    }

    protected void setTitle(String title) {
      this._title = title;
    }

    protected void setType(String type) {
      this._type = type;
    }

    /**
     * @see org.obvavik.xmlwriter.XMLWritable#toXML(org.obvavik.xmlwriter.XMLWriter)
     */
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("field");
      xml.attribute("position", this._p);
      xml.attribute("name", this._name);
      xml.attribute("editable", Boolean.toString(this._editable));
      xml.attribute("visibility", this._visibility.toString());
      if (this._title != null) {
        xml.attribute("title", this._title);
      }
      if (this._type != null) {
        xml.attribute("type", this._type);
      }
      xml.closeElement();
    }

    public void toXML(XMLWriter xml, String value) throws IOException {
      xml.openElement("field");
      xml.attribute("position", this._p);
      xml.attribute("name", this._name);
      xml.attribute("editable", Boolean.toString(this._editable));
      if (this._title != null) {
        xml.attribute("title", this._title);
      }
      if (this._type != null) {
        xml.attribute("type", this._type);
      }
      if (value != null)
        xml.writeText(value);
      xml.closeElement();
    }

  }

// Handler ===================================================================

  /**
   * Handler used to parse the XML.
   *
   *
   */
  private static class Handler extends DefaultHandler {

    private final MemberDetailsConfig _config;

    protected Handler(MemberDetailsConfig config) {
      this._config = config;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if ("field".equals(qName)) {
        // An invalid or missing position returns -1, and the whole field element is ignored.
        int position = toPosition(attributes.getValue("position"));
        if (position > 0) {
          // An invalid name yields null, so the field gets its default name.
          String name = toName(attributes.getValue("name"), position);
          FieldConfig field = new FieldConfig(position, name);

          // the title of the field
          String title = attributes.getValue("title");
          if (title != null && title.length() > 0) {
            field.setTitle(title);
          }

          // the field type
          String type = attributes.getValue("type");
          if (type != null && type.length() > 0) {
            field.setType(type);
          }

          // editable attribute
          field.setEditable(toBoolean(attributes.getValue("editable")));

          // visibility attribute
          Visibility visibility = toVisibility(attributes.getValue("visibility"));
          // An unknown visibility keeps the FieldConfig default, MANAGER.
          if (visibility != null) {
            field.setVisibility(visibility);
          }

          // warn if the field was already defined.
          if (this._config._fields[position - 1] != null) {
            LOGGER.warn("Field was {} was defined twice", position);
          }
          // now store the new field in the config.
          this._config._fields[position - 1] = field;

        }
      } else if ("member-details".equals(qName)) {
        // Only the exact value "true" marks the configuration as shared.
        this._config.shared = "true".equals(attributes.getValue("shared"));
      }
    }

    private static int toPosition(String position) {
      int i = -1;
      try {
        i = Integer.parseInt(position);
        if (i < 1 || i > MAX_FIELDS_COUNT) {
          LOGGER.warn("Field position out of range: got '{}' expected number between 1 and {}", position, MAX_FIELDS_COUNT);
          i = -1;
        }
      } catch (IllegalArgumentException ex) {
        LOGGER.warn("Unable to parse position of field: got '{}' expected number between 1 and {}", position, MAX_FIELDS_COUNT);
      }
      return i;
    }

    private static String toName(String value, int position) {
      String name = null;
      if (value != null) {
        if (value.length() == 0) {
          LOGGER.warn("The name of field #{} is an empty string", position);
        } else if (!value.matches("\\w+")) {
          LOGGER.warn("The name of field #{} is invalid: '{}'", position, value);
        } else {
          name = value;
        }
      }
      return name;
    }

    private static boolean toBoolean(String value) {
      if (value == null)
        return false;
      boolean b = "true".equals(value);
      // Any value other than "true" counts as false, but only values other than "false" are
      // logged.
      if (!b && !"false".equals(value)) {
        LOGGER.warn("Invalid boolean value '{}' expected 'true' or 'false'", value);
      }
      return b;
    }

    /**
     * Converts a visibility string to a MemberDetailsConfig Visibility.
     *
     * @param value the string to convert to a visibility.
     *
     * @return the member details visibility or null if the string is invalid.
     */
    private static Visibility toVisibility(String value) {
      if (value == null)
        return null;
      // Matching ignores case, so "Group" and "GROUP" both map to GROUP.
      String upper = value.toUpperCase();
      for (Visibility v : Visibility.values()) {
        if (v.name().equals(upper))
          return v;
      }
      LOGGER.warn("Invalid visibility value '{}' expected 'group', 'member' or 'manager'", value);
      return null;
    }

  }

}
