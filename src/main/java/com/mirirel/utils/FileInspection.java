package com.mirirel.utils;

import com.mirirel.FoundationException;
import com.mirirel.rule.URIRule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Inspects a file for its attributes.
 *
 */
public final class FileInspection {

  /** Logger for this class. */
  private static final Logger LOGGER = LoggerFactory.getLogger(FileInspection.class);

  /** Gets the appropriate inspector for the extension. */
  private static Map<String, FileInspector> inspectors = new HashMap<>();
  static {
    // Keys are matched against the extension exactly as it appears in the file name, so "DOC.XML"
    // finds no inspector. The PSML entry is also used directly for metadata files.
    FileInspection.inspectors.put("xml", new XMLFileInspector());
    FileInspection.inspectors.put("psml", new PSMLFileInspector());
  }

  /** Cannot be instantiated. */
  private FileInspection() {
  }

  /**
   * Inspects the specified file for its attributes.
   *
   * @param file         The file to inspect
   * @param metadataFile The metadata file associated with the file (can be <code>null</code>)
   * @return The attributes found for the file
   */
  public static Map<String, String> inspect(File file, File metadataFile) {
    Map<String, String> attributes = new HashMap<>();
    // A missing file yields an empty map, never null.
    if (!file.exists()) return attributes;

    String ext = extension(file);
    FileInspector inspector = FileInspection.inspectors.get(ext);
    if (inspector != null) {
      try {
        // putAll only runs once inspection has returned. On an IOException the map stays empty.
        attributes.putAll(inspector.inspect(file));
      } catch (IOException ex) {
        FileInspection.LOGGER.error("Failed to inspect file {}: {}",file.getName(), ex.getLocalizedMessage(), ex);
      }
    } else if (metadataFile != null && metadataFile.isFile() && metadataFile.exists()) {
      if (metadataFile.getName().endsWith(".psml")) {
        try {
          // Make sure we only leave attributes specific to the PSML file itself
          // not the one found in the other file.
          attributes.putAll(inspectors.get("psml").inspect(metadataFile));
          attributes.remove(FileAttributes.BEHAVIOR_ATTRIBUTE);
          attributes.remove(FileAttributes.EXTENSION_ATTRIBUTE);
          attributes.remove(FileAttributes.FILENAME_ATTRIBUTE);
        } catch (IOException ex) {
          FileInspection.LOGGER.error("Failed to inspect file {}: {}",file.getName(), ex.getLocalizedMessage(), ex);
        }
      }
    }
    return attributes;
  }

  /**
   * Returns the extension of the specified file.
   *
   * @param file The file to check
   * @return The extension.
   */
  private static String extension(File file) {
    // Uses the last dot, so "a.tar.gz" gives "gz", and a name with no dot gives "", which has no
    // inspector.
    int dot = file.getName().lastIndexOf('.');
    if (dot != -1) return file.getName().substring(dot + 1);
    return "";
  }

  // Private inspection handlers
  // ---------------------------------------------------------------------------------------------

  /** Performs the inspection. */
  private static interface FileInspector {

    /**
     * Returns all the attributes found for the specified file.
     *
     * @param file The file to inspect
     * @return The attributes as name/value pairs
     *
     * @throws IOException if an exception occurred while reading the file.
     */
    Map<String, String> inspect(File file) throws IOException;
  }

  /**
   * The service dedicated to loading PSML file attributes.
   */
  private static class PSMLFileInspector extends DefaultHandler implements FileInspector {

    /** Map containing the PSML attributes. */
    private final Map<String, String> psmlAttributes = new HashMap<>();

    /** Indicates whether we are in the documentinfo. */
    private boolean inDocumentinfo = false;

    /** Indicates whether we are in the URI or not. */
    private boolean inURI = false;

    /** Text collected for the current element. */
    private StringBuilder text = null;

    /**
     * Loads the metadata from the specified PSML file.
     *
     * @param file The valid PSML file to inspect
     * @return The attributes found in the PSML file
     *
     * @throws IOException if an exception occurred while reading the file.
     */
    @Override
    public Map<String, String> inspect(File file) throws IOException {
      // A fresh handler is created for each call because the instance kept in the shared
      // inspectors map would otherwise accumulate state across files and threads.
      PSMLFileInspector inspector = new PSMLFileInspector();
      InputStream in = FileUtils.openInputStream(file);
      try {
        XmlUtils.parse(in, inspector);
      } catch (FoundationException ex) {
        LOGGER.error("Failed to load metadata from PSML file: {}", file.getName(), ex);
      } finally {
        in.close();
      }
      // If parsing fails, whatever attributes were collected before the failure are still
      // returned.
      return inspector.psmlAttributes;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.text != null) {
        this.text.append(ch, start, length);
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if ("document".equals(localName)) {
        String doctype = attributes.getValue("type");
        if (doctype == null) {
          doctype = "";
        }
        // For example, type "references" gives "psml-references-". A missing type gives "psml--",
        // which the uri element's documenttype may replace.
        setAttribute(FileAttributes.BEHAVIOR_ATTRIBUTE, "psml-"+doctype+"-");
      } else if ("documentinfo".equals(localName)) {
        this.inDocumentinfo = true;
      } else if (this.inDocumentinfo && "uri".equals(localName)) {
        setAttribute(FileAttributes.USERTITLE_ATTRIBUTE, attributes.getValue("title"));
        setAttribute(FileAttributes.TYPE_ATTRIBUTE,      attributes.getValue("mediatype"));
        setAttribute(FileAttributes.DOCUMENTID_ATTRIBUTE,attributes.getValue("docid"));
        String doctype = attributes.getValue("documenttype");
        if (!this.psmlAttributes.containsKey(FileAttributes.BEHAVIOR_ATTRIBUTE) || "psml--".equals(psmlAttributes.get(FileAttributes.BEHAVIOR_ATTRIBUTE)))
        setAttribute(FileAttributes.BEHAVIOR_ATTRIBUTE, "psml-"+(doctype == null? "" : doctype)+"-");
        String path = attributes.getValue("decodedpath");
        // Set before the path checks and the early returns, so children of the uri element are
        // still read for labels and description.
        this.inURI = true;
        if (path != null) {
          if ("true".equals(attributes.getValue("external"))) {
            String scheme = attributes.getValue("scheme");
            String host   = attributes.getValue("host");
            String port   = attributes.getValue("port");
            // No URL is recorded unless scheme, host and a numeric port are all present. Folder
            // and size are skipped too.
            if (scheme == null || host == null || port == null ) return;
            try {
              Integer.parseInt(attributes.getValue("port"));
            } catch (NumberFormatException ex) {
              return;
            }
            setAttribute(FileAttributes.URL_ATTRIBUTE, scheme+"://"+host+":"+port+path);
            // Also publish "folder" and "size"
            setAttribute("folder", attributes.getValue("folder"));
            setAttribute("size", attributes.getValue("size"));
          } else {
            // Strips every segment ending in a slash, leaving the last segment. "/docs/a.b.psml"
            // gives "a.b.psml".
            String filename = path.replaceAll("(.*?)/", "");
            setAttribute(FileAttributes.FILENAME_ATTRIBUTE, filename);
            if (filename.indexOf('.') != -1) {
              // Strips everything up to the last dot, so "a.b.psml" gives "psml".
              setAttribute(FileAttributes.EXTENSION_ATTRIBUTE, filename.replaceAll("(.*?)\\.",""));
            }
          }
        }
      } else if (this.inURI) {
        // We're parsing the contents, look for labels or description
        this.text = new StringBuilder();
      }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("documentinfo".equals(localName)) {
        this.inDocumentinfo = false;
      } else if (this.inDocumentinfo && "uri".equals(localName)) {
        this.inURI = false;
     // save the text
      } else if (this.inURI && FileAttributes.LABELS_ATTRIBUTE.equals(localName)) {
        setAttribute(FileAttributes.LABELS_ATTRIBUTE, this.text.toString());
        this.text = null;
      } else if (this.inURI && FileAttributes.DESCRIPTION_ATTRIBUTE.equals(localName)) {
        setAttribute(FileAttributes.DESCRIPTION_ATTRIBUTE, this.text.toString());
        this.text = null;
      }
    }

    private void setAttribute(String key, String value){
      // Null and empty values are never stored, so an absent key means the value was missing or
      // empty.
      if (value != null && value.isEmpty() == false) {
       this.psmlAttributes.put(key, value);
      }
    }
  }

  /**
   * The service dedicated to loading XML file attributes.
   *
   * <p>The attributes are loaded from the stylesheet processing instruction of the XML file.
   */
  private static class XMLFileInspector implements FileInspector {
    @Override
    public Map<String, String> inspect(File f) throws IOException {
      // The whole file is read into memory before it is passed on. The stream is closed even if
      // copying fails.
      InputStream in = FileUtils.openInputStream(f);
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        IOUtils.copy(in, bos);
        bos.close();
        return URIRule.loadStylesheetProcessingInstruction(bos.toByteArray());
      } finally {
        in.close();
      }
    }
  }

}
