package com.mirirel.xml;

import com.mirirel.commons.util.ISO8601;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForURI;
import com.mirirel.db.PSQuery;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.rule.URIRule;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns a file in XML.
 *
 * <p>The following schema represents this output:
 *
 * <pre>{@code
 * <xs:element name="uri">
 *   <xs:attribute name="id"            type="xs:bigint"  use="optional" />
 *   <xs:attribute name="path"          type="xs:string"  use="optional" />
 *   <xs:attribute name="scheme"        type="xs:string"  use="optional" />
 *   <xs:attribute name="host"          type="xs:string"  use="optional" />
 *   <xs:attribute name="port"          type="xs:integer" use="optional" />
 *   <xs:attribute name="created"       type="xs:dateTime" use="optional" />
 *   <xs:attribute name="modified"      type="xs:dateTime" use="optional" />
 *   <xs:attribute name="title"         type="xs:string"  use="optional" />
 *   <xs:element name="displaytitle" type="xs:string"></xs:element>
 *   <xs:element ref="description"  minOccurs="0" maxOccurs="1" />
 *   <xs:element ref="labels"       minOccurs="0" maxOccurs="1" />
 * </xs:element>
 * }</pre>
 */
public final class URIXMLPrinter implements XMLPrinter<URI> {

  /** Logging Facility */
  private static final Logger LOGGER = LoggerFactory.getLogger(URIXMLPrinter.class);

  /** Where the output is sent */
  private final PrintWriter _out;

  /** Required to check if a folder should be public or private */
  private final Database _database;

  /**
   * Creates a new URI XML generator.
   */
  public URIXMLPrinter(PrintWriter out, Database db) {
    this._out = out;
    this._database = db;
  }

  // XMLPrinter support
  // ----------------------------------------------------------------------------------------

  @Override
  public void serialise(List<URI> uris) throws IOException {
    @SuppressWarnings("resource")
    StringWriter sw = new StringWriter();
    // Output goes to a buffer first and is printed in one call.
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("files");
    for (URI u : uris) {
      toXML(u, xml, true, this._database);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(Iterator<URI> uris) throws IOException {
    @SuppressWarnings("resource")
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("files");
    while (uris.hasNext()) {
      toXML(uris.next(), xml, true, this._database);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(URI uri) throws IOException {
    @SuppressWarnings("resource")
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    toXML(uri, xml, true, this._database);
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * With no database, no sharing attribute is written, and the element is closed.
   */
  public static void toXMLNewFormat(URI uri, XMLWriter xml) throws IOException {
    toXML(uri, xml, true, null);
  }

  public static void toXMLNewFormat(URI uri, XMLWriter xml, boolean close) throws IOException {
    toXML(uri, xml, close, null);
  }

  /**
   * Outputs the URI.
   * @param uri   the URI to serialise
   * @param xml   where to send the output.
   * @param close whether to close the URI element
   * @param db    the database used to check whether a folder is shared (optional)
   * @throws IOException If the writing operation fails.
   */
  public static void toXML(URI uri, XMLWriter xml, boolean close, Database db) throws IOException {
    // Id, host and port are dereferenced with no check, so they must be non-null.
    xml.openElement("uri", true);
    xml.attribute("id", uri.getId().toString());
    xml.attribute("scheme", uri.getScheme());
    xml.attribute("host", uri.getHost().getName());
    xml.attribute("port", uri.getPort().toString());
    xml.attribute("path", uri.getPath());
    xml.attribute("decodedpath", uri.getDecodedPath());
    boolean external = URIRule.isExternal(uri);
    xml.attribute("external",   String.valueOf(external));

    // Sharing is reported only for internal folders, and only when a database is given. A count
    // above one means shared: one group gives private, two give shared. If the query fails, the
    // attribute is left out and the error logged.
    if (!external && "folder".equals(uri.getType()) && db != null) {
      PSQuery<Group> q = DatabaseQuery.queryGroupsByURIIdCol(db, uri);
      try {
        xml.attribute("sharing", q.executeCount() > 1 ? "shared" : "private");
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load shared groups for folder {}", uri.getId(), ex);
      }
    }

    if (uri.getDocID() != null) {
      xml.attribute("docid", uri.getDocID());
    }
    // Behaviours starting with "standard-" override the stored type with the standard document
    // media type.
    if (uri.getBehavior() != null && uri.getBehavior().startsWith("standard-")) {
      xml.attribute("mediatype", "application/vnd.obvavik.document.standard+xml");
    } else {
      xml.attribute("mediatype", uri.getType());
    }
    if (uri.getBehavior() != null) {
      // The document type is the second dash-separated segment: "standard-report" gives "report".
      // "standard-" splits to a single element, since trailing empty strings are dropped, so no
      // documenttype is written.
      String[] beh = uri.getBehavior().split("-");
      if (beh.length >= 2) {
        xml.attribute("documenttype", beh[1]);
      }
    }
    if (uri.getDateCreated() != null) {
      xml.attribute("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
    }
    if (uri.getLastModified() != null) {
      xml.attribute("modified", ISO8601.format(uri.getLastModified().getTime(), ISO8601.DATETIME));
    }
    if (uri.getUserTitle() != null) {
      xml.attribute("title", uri.getUserTitle());
    }
    if (uri.getSize() != null) {
      xml.attribute("size", String.valueOf(uri.getSize()));
    }
    xml.element("displaytitle", uri.getDisplayTitle());
    if (uri.getDescription() != null) {
      xml.element("description", uri.getDescription());
    }
    // Labels
    String labels = uri.getLabels();
    if (labels != null) {
      xml.element("labels", labels);
    }

    // With close false, the uri element stays open so the caller can add children and must close
    // it.
    if (close) {
      xml.closeElement();
    }
  }

  /**
   * Outputs the external URI.
   * @param uri   the Uri object
   * @param gfu   the groups for the Uri
   * @param xml   where to send the output.
   * @throws IOException If the writing operation fails.
   */
  public static void toXMLExternal(URI uri, GroupForURI gfu, XMLWriter xml) throws IOException {
    toXMLExternal(uri, gfu, xml, true);
  }

  /**
   * Outputs the external URI.
   * @param uri   the Uri object
   * @param gfu   the file inside the groups for the Uri
   * @param xml   where to send the output.
   * @param close whether to close the uri element.
   * @throws IOException If the writing operation fails.
   */
  public static void toXMLExternal(URI uri, GroupForURI gfu, XMLWriter xml, boolean close) throws IOException {
    // gfu may be null. Where it supplies a value, that value is preferred to the URI's own.
    xml.openElement("uri", true);
    xml.attribute("id", uri.getId().toString());
    xml.attribute("scheme", uri.getScheme());
    xml.attribute("host", uri.getHost().getName());
    xml.attribute("port", uri.getPort().toString());
    xml.attribute("path", uri.getPath());
    xml.attribute("decodedpath", uri.getDecodedPath());

    xml.attribute("external", String.valueOf(URIRule.isExternal(uri)));

    if (URIRule.isExternalArchived(uri, gfu)) {
      xml.attribute("archived", "true");
    }

    if (URIRule.isExternalFolder(uri, gfu)) {
      xml.attribute("folder", "true");
    }

    if (uri.getDocID() != null) {
      xml.attribute("docid", uri.getDocID());
    }
    if (uri.getBehavior() != null && uri.getBehavior().startsWith("standard-")) {
      xml.attribute("mediatype", "application/vnd.obvavik.document.standard+xml");
    } else if (uri.getType() != null) {
      xml.attribute("mediatype", uri.getType());
    }

    if (uri.getBehavior() != null) {
      String[] beh = uri.getBehavior().split("-");
      if (beh.length >= 2) {
        xml.attribute("documenttype", beh[1]);
      }
    }
    // Size is written only when it is positive, so zero is treated as unknown.
    if (uri.getSize() != null && uri.getSize() > 0) {
      xml.attribute("size", String.valueOf(uri.getSize()));
    }


    // Handle created date
    if (uri.getDateCreated() != null) {
      // The later of the two created dates wins. The group-level date is considered only when the
      // URI has its own, so a null URI date writes no created attribute at all.
      if (gfu != null && gfu.getCreated() != null && gfu.getCreated().after(uri.getDateCreated())) {
        xml.attribute("created", ISO8601.format(gfu.getCreated().getTime(), ISO8601.DATETIME));
      } else {
        xml.attribute("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
      }
    }

    // Handle modified date
    if (uri.getLastModified() != null) {
      if (gfu != null && gfu.getModified() != null && gfu.getModified().after(uri.getLastModified())) {
        xml.attribute("modified", ISO8601.format(gfu.getModified().getTime(), ISO8601.DATETIME));
      } else {
        xml.attribute("modified", ISO8601.format(uri.getLastModified().getTime(), ISO8601.DATETIME));
      }
    }

    // Handle title
    if (gfu != null && gfu.getTitle() != null) {
      // The group-level title replaces both the title attribute and the display title.
      xml.attribute("title", gfu.getTitle());
      xml.element("displaytitle", gfu.getTitle());
    } else {
      if (uri.getUserTitle() != null) {
        xml.attribute("title", uri.getUserTitle());
      }
      xml.element("displaytitle", uri.getDisplayTitle());
    }

    // Description
    if (gfu != null && gfu.getDescription() != null) {
      xml.element("description", gfu.getDescription());
    } else if (uri.getDescription() != null) {
      xml.element("description", uri.getDescription());
    }

    // Labels
    String labels = gfu == null? null : gfu.getLabels();
    // Labels fall back to the URI's only when the group-level labels are null; an empty
    // group-level string still wins.
    if (labels == null) {
      labels = uri.getLabels();
    }
    if (labels != null) {
      xml.element("labels", labels);
    }

    if (close) {
      xml.closeElement();
    }
  }

}
