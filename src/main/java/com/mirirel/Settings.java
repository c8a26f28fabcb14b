package com.mirirel;

import com.mirirel.commons.io.KitFactory;
import com.mirirel.web.XTemplateDoc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods util for managing system settings.
 *
 */
public final class Settings {

  /**
   * Private to prevent creation of instances of this class.
   */
  private Settings() {
  }

  /** File extension for properties files */
  private static final String PROPERTIES_FILE_EXTENSION = ".properties";

  /**
   * Errors while reading or saving files are only logged here, never thrown.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /**
   * The version of the index required by ObvaVik
   *
   * <p>The index determines the version of the indexer that can be used with this
   * version of ObvaVik.</p>
   */
  public static final Integer CURRENT_INDEX_VERSION = 5002;

  /**
   * Stores the propDescriptions in a memory and gives them simple an fast access.
   */
  private static Map<String, Object> propFiles = new Hashtable<>();

  /** Servlet context path */
  private static String contextPath = null;

  /** Servlet context */
  private static ServletContext servletContext = null;

  /** Property file name for global settings */
  public static final String GLOBAL_SETTINGS = "global";

  /** Property file name for JDO settings */
  public static final String JDO_SETTINGS = "jdo";

  /** Property file name for Database settings */
  public static final String DATABASE_SETTINGS = "database";

  /** Property file name for Template settings */
  public static final String TEMPLATE_SETTINGS = "template";

  /** Property file name for Web Application settings */
  public static final String WEB_SETTINGS = "web";

  /** Property file name for Mime settings */
  public static final String MIME_SETTINGS = "mime";

  /** Property file name for Index settings */
  public static final String INDEX_SETTINGS = "index";

  /** Property file name for Group settings */
  public static final String GROUP_SETTINGS = "group";

  /** Property file name for Group Default settings */
  public static final String GROUP_DEFAULT_SETTINGS = "groupDefault";

  /** Property file name for Project Default settings */
  public static final String PROJECT_DEFAULT_SETTINGS = "projectDefault";

  /** Property file name for Project settings */
  public static final String PROJECT_SETTINGS = "project";

  /**
   * Set once by init; stays null until init runs.
   */
  public static XTemplateDoc messagePage	= null;

  public static XTemplateDoc groupHomePage = null;

  /** The notification email for a new message. */
  public static XTemplateDoc memberNewMessage = null;

// Initialise ------------------------------------------------------------------------------------

  /**
   * Returns the current value of the specified property as a string.
   *
   * @param filename the name of the property file
   * @param name the name of the property as a string.
   *
   * @return the property value
   */
  public static String get(String filename, String name) {
    // Standardise mime types
    if (name != null && MIME_SETTINGS.equals(filename)) {
      // Mime names are lower-cased before lookup, so keys in the mime file must be lower case to
      // match.
      name = name.toLowerCase();
    }
    // A file that is not loaded yet gives null instead of failing.
    Properties props = (Properties) propFiles.get(filename);
    if (props == null)
      return null;
    return props.getProperty(name);
  }

  /**
   * Returns the current value of the specified property as a string.
   *
   * @param filename the name of the property file
   * @param name the name of the property as a string.
   * @param def the default value to use if not found
   *
   * @return the property value
   */
  public static String get(String filename, String name, String def) {
    String res = get(filename, name);
    if (res == null)
      res = def;
    return res;
  }

  /**
   * Interpret the current value of the specified property as a boolean.
   *
   * @param filename the name of the property file
   * @param name the name of the property as a string.
   * @param def the default value to use if not found.
   *
   * @return if the default is <code>true</code>, <code>true</code> unless the value is 'false';
   *         otherwise <code>true</code> only if the value is 'true'.
   */
  public static boolean get(String filename, String name, boolean def) {
    String value = get(filename, name);
    // Example with def true: a missing value or "yes" gives true, and only "false" gives false.
    if (def)
      return !"false".equals(value);
    else
      return "true".equals(value);
  }

  /**
   * Returns the current value of the specified property as an integer.
   *
   * @param filename the name of the property file
   * @param name the name of the property as a string.
   * @param def the default value to use if not found.
   *
   * @return the integer value of the property.
   */
  public static int get(String filename, String name, int def) {
    String value = get(filename, name);
    // An empty string counts as unset. parseInt does not trim, so " 5" is logged and gives def.
    if (value != null && value.length() > 0) {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException ex) {
        LOGGER.error("Expected a number for property '{}' in '{}' but got {}", name, filename, value);
        return def;
      }
    } else {
      return def;
    }
  }

  /**
   * Returns the properties from a property file. This does only return the
   * properties of the memory. Use <code>load</code> to update the object.
   *
   * @param filename the name of the property file
   *
   * @return A properties object.
   */
  public static Properties getProperties(String filename) {
    // Returns the shared live object, or null if it was never loaded; changes to it are seen by
    // every later lookup.
    return (Properties) propFiles.get(filename);
  }

//-------------------------------------------------------------------------------------------

  /**
   * Gets the root directory of this application. For a web application this
   * will the app root directory. For other applications, it should point to
   * the root directory.
   *
   * @return the root directory.
   */
  public static String getContextPath() {
    return contextPath;
  }

  /**
   * Sets the root directory of this application.
   *
   * @param path the root directory.
   */
  public static void setContextPath(String path) {
    contextPath = path;
  }

  /**
   * Returns the path of the documents folder, by default a "documents" folder next to
   * the web application directory.
   * 
   * @return The path for the documents.
   */
  public static String getDocumentPath() {
    // Needs contextPath, from init or setContextPath. Example: "/srv/app/" becomes "/srv/app" and
    // then "/srv/documents". A configured documentFolder is used as given.
    String real_path = contextPath;
    if (real_path.endsWith(File.separator))
      real_path = real_path.substring(0, real_path.length() - File.separator.length());
    String doc_folder = GlobalSettings.get("documentFolder");
    if (doc_folder == null) {
      int i = real_path.lastIndexOf(File.separator);
      doc_folder = real_path.substring(0, i) + File.separator + "documents";
    }
    return doc_folder;
  }

  /**
   * @return the port number where the webapp is installed.
   */
  public static int getServerPort() {
    // Throws NumberFormatException when webSitePort is missing or not numeric.
    return Integer.parseInt(TemplateConstants.get("webSitePort"));
  }

  /**
   * @return the scheme (protocol) used by the web server instance.
   */
  public static String getServerScheme() {
    return TemplateConstants.get("webSiteScheme");
  }

  /**
   * @return the port number where the documents are stored
   */
  public static int getDocumentPort() {
    // Throws NumberFormatException when documentPort is missing or not numeric.
    return Integer.parseInt(TemplateConstants.get("documentPort"));
  }

  /**
   * @return the scheme (protocol) used by the server for documents.
   */
  public static String getDocumentScheme() {
    return TemplateConstants.get("documentScheme");
  }

  /**
   * @return The servlet context.
   */
  public static ServletContext getServletContext() {
    return servletContext;
  }

  /**
   * Initialises the environment for the application using the servlet configuration.
   *
   * @param context the servlet context.
   */
  public static void init(ServletContext context) {
    servletContext = context;
    // The path always ends with a separator, because load appends "WEB-INF" directly after it.
    contextPath = context.getRealPath("/");
    if (!contextPath.endsWith(File.separator))
      contextPath += File.separator;

    // Order matters: the database file must be loaded before loadPassword. Project defaults must
    // come before group defaults, which copy them, and group defaults before group.
    load(GLOBAL_SETTINGS, contextPath);
    load(DATABASE_SETTINGS, contextPath);
    DatabaseSettings.loadPassword();
    load(JDO_SETTINGS, contextPath);
    load(TEMPLATE_SETTINGS, contextPath);
    load(WEB_SETTINGS, contextPath);
    load(MIME_SETTINGS, contextPath);
    load(INDEX_SETTINGS, contextPath);
    load(PROJECT_DEFAULT_SETTINGS, contextPath);
    // Group defaults start as a copy of the project defaults, and the file's values override them.
    load(GROUP_DEFAULT_SETTINGS, contextPath, PROJECT_DEFAULT_SETTINGS);
    File f = new File(contextPath, "WEB-INF/config/group.properties");
    if (f.exists())
      load(GROUP_SETTINGS, contextPath, GROUP_DEFAULT_SETTINGS);
    else {
      // Without a group file, group and group defaults are the same object, so a change to one
      // shows in the other.
      propFiles.put(GROUP_SETTINGS, getProperties(GROUP_DEFAULT_SETTINGS));
    }

    // I need to load other properties
    final String customFolder = Settings.get(TEMPLATE_SETTINGS, "customFolder");
    if (customFolder != null) {
      final Properties customProps = loadOther(PROJECT_SETTINGS, customFolder);
      // add to default for group and project
      getProperties(GROUP_SETTINGS).putAll(customProps);
      getProperties(PROJECT_DEFAULT_SETTINGS).putAll(customProps);
      KitFactory.setCustom(customFolder);
    }

    // Construct the page for messages (only once!)
    messagePage = new XTemplateDoc("MessagePage/MessagePage.xsl");

    // Construct the home page for new groups (only once!)
    groupHomePage = new XTemplateDoc("NewGroup/HomePage.xsl");

    // Construct the notification email for new messages (only once!)
    memberNewMessage = new XTemplateDoc("Email/NewMessage.xsl");

  }

// List of propDescription ----------------------------------------------------------------

  /**
   * Gets the keys of the properties loaded.
   *
   * @param filename the name of the property file to use
   *
   * @return An enumeration with the key of the values.
   */
  public static Enumeration<Object> keys(String filename) {
    Properties props = (Properties) propFiles.get(filename);
    if (props == null)
      return null;
    // Gives null for a file that is not loaded, not an empty enumeration.
    return props.keys();
  }

  /**
   * Gets the keys of the properties loaded.
   *
   * @param filename the name of the property file to use
   *
   * @return An set with the key of the values.
   */
  public static Set<Object> keySet(String filename) {
    Properties props = (Properties) propFiles.get(filename);
    if (props == null)
      return null;
    // The set is a live view of the loaded properties.
    return props.keySet();
  }

  /**
   * Loads the properties from the file.
   *
   * @param filename	the name of the property file to use
   * @param contextpath the context path
   */
  public static void load(String filename, String contextpath) {
    load(filename, contextpath, (Properties) null);
  }

  /**
   * Loads the properties from the file.
   *
   * @param filename	    the name of the property file to use
   * @param conf          the servlet config
   */
  public static void load(String filename, ServletConfig conf) {
    load(filename, conf, null);
  }

  /**
   * Loads the properties from the file.
   *
   * @param filename	        the name of the property file to use
   * @param conf              the servlet config
   * @param defaultPropFilename deafult properties
   */
  public static void load(String filename, ServletConfig conf, String defaultPropFilename) {
    // Load up the appropriate servlet context
    contextPath = conf.getServletContext().getRealPath("/");
    if (!contextPath.endsWith(File.separator))
      contextPath += File.separator;
    load(filename, contextPath, defaultPropFilename);
  }

  /**
   * Loads the properties from the file.
   *
   * @param filename          the name of the property file to use
   * @param contextpath       the context path
   * @param defaultPropFilename deafult properties
   */
  public static void load(String filename, String contextpath, String defaultPropFilename) {
    load(filename, contextpath, defaultPropFilename == null ? null : getProperties(defaultPropFilename));
  }

  /**
   * Loads the properties from the file.
   *
   * @param filename    the name of the property file to use (filename is loaded and stored with this name)
   * @param contextpath the context path
   * @param defaultProps deafult properties
   */
  public static void load(String filename, String contextpath, Properties defaultProps) {
    // Defaults are copied, not chained: later changes to the default set are not seen, and file
    // values override copied ones.
    Properties props = new Properties();
    if (defaultProps != null) {
      props.putAll(defaultProps);
    }

    StringBuilder comments = new StringBuilder();

    // A missing or unreadable file is only logged. The defaults are still stored, so lookups on
    // this file never return null afterwards.
    try {
      File f = new File(contextpath +
          "WEB-INF" + File.separator +
          configDirectory(filename) + File.separator +
          filename + PROPERTIES_FILE_EXTENSION);
      InputStream in = new FileInputStream(f);
      try {
        props.load(in);
      } finally {
        in.close();
      }

      BufferedReader r = new BufferedReader(new FileReader(f));
      try {
        int line_num = 1;
        String separator = System.getProperty("line.separator", "\n");
        String line;
        while ((line = r.readLine()) != null) {
          // The first two lines are skipped because Properties.store writes a header and a date
          // there. Other '#' lines are kept so that save can write them back. Lines starting with
          // '!' or with spaces are not kept.
          if (line.startsWith("#") && line_num > 2) {
            comments.append(line + separator);
          }
          line_num++;
        }
      } finally {
        r.close();
      }

    } catch (IOException ex) {
      LOGGER.error("Unable to read properties file", ex);
    }
    propFiles.put(filename, props);
    // Comments share the map under "<filename>-comments", so no settings file may use such a name.
    propFiles.put(filename + "-comments", comments.toString());
  }

  /**
   * Returns the name of the configuration folder depending on the name of the configuration file.
   *
   * @param configFileName a file descriptor. From this function returns the proper config directory: config OR sysconfig.
   *
   * @return the name of the directory.
   */
  private static String configDirectory(String configFileName) {
    // Only group, database, global, template and web live in WEB-INF/config; every other file
    // lives in WEB-INF/sysconfig.
    if (GROUP_SETTINGS.equals(configFileName)) {
      return "config";
    } else if (DATABASE_SETTINGS.equals(configFileName)) {
      return "config";
    } else if (GLOBAL_SETTINGS.equals(configFileName)) {
      return "config";
    } else if (TEMPLATE_SETTINGS.equals(configFileName)) {
      return "config";
    } else if (WEB_SETTINGS.equals(configFileName)) {
      return "config";
    }
    return "sysconfig";
  }

  /**
   * Loads the properties from a file stored in the template.
   *
   * @param filename	the name of the property file to use
   * @param style     the stylesheet whose properties need to be added.
   * 
   * @return the properties for that style. This does not contain the default properties for filename.
   */
  private static Properties loadOther(String filename, String style) {
    Properties props = new Properties();

    try {
      // Reads template/<style>/config/<filename>.properties. A missing file gives empty
      // properties, which callers merge with no effect.
      File f = new File(contextPath, "WEB-INF" + File.separator + "template" + File.separator + style + File.separator
          + "config" + File.separator + filename + PROPERTIES_FILE_EXTENSION);
      if (!f.exists() || !f.isFile())
        return props;

      InputStream in = new FileInputStream(f);
      try {
        props.load(in);
      } finally {
        in.close();
      }
    } catch (IOException ex) {
      LOGGER.error("Unable to read properties file", ex);
    }
    return props;
  }

  /**
   * Removes a property from the loaded propDescription.
   *
   * @param filename the name of the property file to use
   * @param name the name of the property to remove
   */
  public static void remove(String filename, String name) {
    Properties props = (Properties) propFiles.get(filename);
    if (props == null)
      props = new Properties();
    props.remove(name);
  }

  /**
   * Removes the backup files of the database settings in the config folder.
   */
  public static void removeBackupDatabaseSettings() {
    // get the files and look:
    File dir = new File(contextPath + "WEB-INF" + File.separator + "config" + File.separator);
    File[] files = dir.listFiles();
    if (files == null) {
      LOGGER.error("Unable to list files in config folder!");
    } else {
      String db_prop_name = DATABASE_SETTINGS + PROPERTIES_FILE_EXTENSION;
      for (File file : files) {
        // Matches the archives made by save, for example "<yyyyMMdd>-database.properties" or
        // "<yyyyMMdd>-1-database.properties". Any other name ending in "database.properties" is
        // also deleted.
        if (file.getName().endsWith(db_prop_name) && ! file.getName().equals(db_prop_name)) {
          if (!file.delete())
            LOGGER.error("Unable to delete backup config file: {}", file.getName());
        }
      }
    }
  }

  /**
   * Sets a property in the loaded propDescription in memory. {@link
   * #save} needs to be called to write the properties to the file.
   *
   * @param filename the name of the property file to use
   * @param name the name of the property to set
   * @param value the value of the property
   */
  public static void set(String filename, String name, String value) {
    Properties props = (Properties) propFiles.get(filename);
    if (props == null)
      propFiles.put(filename, props = new Properties());
    props.setProperty(name, value);
  }

  /**
   * Saves the properties inside the servlet configuration.
   *
   * @param filename the name of the property file to use
   * @param conf the configuration.
   */
  public static void save(String filename, ServletConfig conf) {
    save(filename, conf.getServletContext());
  }

  /**
   * Saves the properties inside the servlet configuration.
   *
   * @param filename	the name of the property file to use
   * @param cont	the servlet context.
   */
  public static void save(String filename, ServletContext cont) {
    // Load up the appropriate servlet context
    String base_path = cont.getRealPath("/");
    if (!base_path.endsWith(File.separator))
      base_path += File.separator;
    // prepare path:
    base_path = base_path + "WEB-INF" + File.separator + configDirectory(filename) + File.separator;
    String real_path = base_path + filename + PROPERTIES_FILE_EXTENSION;
    // we need to use a new name for the previous file, if it exists.
    File cur_file = new File(real_path);
    // The current file is archived before it is overwritten. The candidates are
    // "<yyyyMMdd>-web.properties", then "-1-" up to "-98-". When all are taken, "-98-" is deleted
    // and reused.
    if (cur_file.exists()) {
      DateFormat df = new SimpleDateFormat("yyyyMMdd");
      df.setTimeZone(TimeZone.getDefault());
      String time_stamp = df.format(new Date());
      String arch_filename = time_stamp + "-" + filename;
      File f = null;
      for (int j = 1, max = 100; j < max; j++) {
        f = new File(base_path + arch_filename + PROPERTIES_FILE_EXTENSION);
        if (!f.exists()) {
          break;
        }
        arch_filename = time_stamp + '-' + j + '-' + filename;
      }
      if (f.exists()) {
        if (!f.delete())
          LOGGER.error("Failed to delete properties file {}", f.getAbsolutePath());
      }
      if (!cur_file.renameTo(f)) {
        LOGGER.error("Failed to delete properties file {}", real_path);
      }
    }

    // then we can save into that file:
    Properties props = (Properties) propFiles.get(filename);
    // Comments kept by load are appended after the properties; store writes its own header and
    // date first.
    String comments  = (String) propFiles.get(filename + "-comments");
    if (props == null) {
      props = new Properties();
    }
    OutputStream out = null;
    try {
      out = new FileOutputStream(new File(real_path));
      props.store(out, "ObvaVik " + filename + " settings");
      if (comments != null && !"".equals(comments))
        out.write(comments.getBytes());
    } catch (IOException ex) {
      LOGGER.error("Failed to save properties file", ex);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ex) {
          LOGGER.error("Unable to close properties file", ex);
        }
      }
    }
  }

  /**
   * Returns the current ObvaVik version
   * @return a string containing the version description.
   */
  public static String getObvaVikVersion() {
    Package p = Package.getPackage("com.obvavik");
    // Gives "unknown" only when the package is not loaded; the result is null if the manifest has
    // no implementation version.
    return (p != null)? p.getImplementationVersion() : "unknown";
  }

}
