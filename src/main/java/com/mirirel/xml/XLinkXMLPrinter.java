/*
 * Serialises XLink records as XML. Each serialise overload writes into an in-memory StringWriter
 * through an XMLWriterImpl and then prints the whole text to the PrintWriter given to the
 * constructor. The list and iterator forms wrap every link in one "xlinks" element, while the
 * single form emits a bare "xlink". The static toXML writes each link's fields as child elements,
 * omits null fields, and writes related members only as numeric ids.
 */
package com.mirirel.xml;

import com.mirirel.commons.util.ISO8601;
import com.mirirel.db.XLink;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.label.LabelUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Returns an XLink in XML
 *
 * Expected schema:
 *
 * <xs:element name="xlink">
 *   <xs:element type="xs:bigint" name="id" />
 *   <xs:element type="xs:string" name="contenttitle" />
 *   <xs:element type="xs:string" name="contentrole" minOccurs="0" maxOccurs="1" />
 *   <xs:element type="xs:string" name="priority" minOccurs="0" maxOccurs="1" />
 *   <xs:element type="xs:bigint" name="member" minOccurs="0" maxOccurs="1" />
 *   <xs:element type="xs:string" name="status"  />
 *   <xs:element type="xs:string" name="authoremail"  />
 *   <xs:element type="xs:string" name="authorname"  />
 *   <xs:element type="xs:string" name="properties" minOccurs="0" maxOccurs="1"/>
 *   <xs:element type="xs:string" name="externaluserid"/>
 *   <xs:element type="xs:boolean" name="accepted" />
 *   <xs:element type="xs:dateTime" name="assigneddate" minOccurs="0" maxOccurs="1"/>
 *   <xs:element type="xs:dateTime" name="date" minOccurs="0" maxOccurs="1"/>
 *   <xs:element type="xs:dateTime" name="duedate"/>
 *   <xs:element type="xs:dateTime" name="modifieddate"/>
 *   <xs:element type="xs:dateTime" name="statuschangeddate"/>
 *   <xs:element type="labels-attribute" name="labels" use="optional" />
 *   <xs:element type="xs:bigint" name="statuschangedby" use="optional" />
 *   <xs:element type="xs:bigint" name="modifiedby" use="optional" />
 *   <xs:element type="xs:bigint" name="assignedto" use="optional" />
 * </xs:element>
 */
public final class XLinkXMLPrinter implements XMLPrinter<XLink> {

  /** Where the output is sent */
  private final PrintWriter _out;

  /**
   * Creates an XLink XML generator.
   */
  public XLinkXMLPrinter(PrintWriter out) {
    // All serialise calls share this writer; this class only prints to it and never flushes or
    // closes it.
    this._out = out;
  }

  // XMLPrinter support
  // ----------------------------------------------------------------------------------------

  @Override
  public void serialise(List<XLink> xls) throws IOException {
    // Building the text in a StringWriter first means _out receives nothing if a toXML call
    // throws, because the print comes only after the element is closed.
    @SuppressWarnings("resource")
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("xlinks");
    for (XLink xl : xls) {
      toXML(xl, xml);
    }
    xml.closeElement();
    // The flush pushes anything the XML writer still holds into sw before sw is read; without it
    // the printed text could be cut short.
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(Iterator<XLink> xls) throws IOException {
    @SuppressWarnings("resource")
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("xlinks");
    // The iterator is consumed as it is written; an empty one still yields an empty "xlinks"
    // element.
    while (xls.hasNext()) {
      toXML(xls.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(XLink xl) throws IOException {
    @SuppressWarnings("resource")
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    // No wrapping element is opened here, so the output has the single "xlink" as its root.
    toXML(xl, xml);
    xml.flush();
    this._out.print(sw.toString());
  }

  // XML Helpers
  // ----------------------------------------------------------------------------------------

  public static void toXML(XLink xl, XMLWriter xml) throws IOException {
    xml.openElement("xlink", true);

    // The id is written unconditionally, unlike every other field, and is turned into text by
    // string concatenation.
    xml.element("id", xl.getId()+"");
    if (xl.getContentTitle() != null) {
      xml.element("contenttitle", xl.getContentTitle());
    }
    if (xl.getContentRole() != null) {
      xml.element("contentrole", xl.getContentRole());
    }
    if (xl.getPriority() != null) {
      xml.element("priority", xl.getPriority());
    }
    if (xl.getStatus() != null) {
      xml.element("status", xl.getStatus());
    }
    if (xl.getAuthorEmail() != null) {
      xml.element("authoremail", xl.getAuthorEmail());
    }
    if (xl.getAuthorName() != null) {
      xml.element("authorname", xl.getAuthorName());
    }
    if (xl.getProperties() != null) {
      xml.element("properties", xl.getProperties());
    }
    if (xl.getExternalUserId() != null) {
      xml.element("externaluserid", xl.getExternalUserId());
    }

    // getAccepted is a nullable Boolean: null leaves the element out, so a missing "accepted"
    // differs from "false".
    if (xl.getAccepted() != null) {
      xml.element("accepted", xl.getAccepted() ? "true" : "false");
    }

    // Each date field is written as an ISO8601 date-time built from its epoch milliseconds, and
    // only when it is set.
    if (xl.getAssignedDate() != null){
      xml.element("assigneddate", ISO8601.format(xl.getAssignedDate().getTime(), ISO8601.DATETIME));
    }

    if (xl.getDate() != null){
      xml.element("date", ISO8601.format(xl.getDate().getTime(), ISO8601.DATETIME));
    }

    if (xl.getDueDate() != null){
      xml.element("duedate", ISO8601.format(xl.getDueDate().getTime(), ISO8601.DATETIME));
    }

    if (xl.getModifiedDate() != null) {
      xml.element("modifieddate", ISO8601.format(xl.getModifiedDate().getTime(), ISO8601.DATETIME));
    }

    if (xl.getStatusChangedDate() != null) {
      xml.element("statuschangeddate", ISO8601.format(xl.getStatusChangedDate().getTime(), ISO8601.DATETIME));
    }

    // Labels
    String[] labels = LabelUtils.getLabels(xl);

    // Labels are joined with commas and no spaces, e.g. {"urgent","draft"} becomes "urgent,draft".
    // An empty array still writes an empty "labels" element, while null omits it.
    if (labels != null) {
      StringBuilder labelsAsString = new StringBuilder();

      for (int i = 0; i < labels.length; i++) {
        labelsAsString.append(i == 0 ? "" : ",").append(labels[i]);
      }
      xml.element("labels", labelsAsString.toString());
    }


    // Related members are written as their ids only, not as nested member elements.
    if (xl.getMember() != null) {
      xml.element("member", xl.getMember().getId() + "");
    }

    if (xl.getStatusChangedBy() != null) {
      xml.element("statuschangedby", xl.getStatusChangedBy().getId() + "");
    }

    if (xl.getModifiedBy() != null) {
      xml.element("modifiedby", xl.getModifiedBy().getId() + "");
    }

    if (xl.getAssignedTo() != null) {
      xml.element("assignedto", xl.getAssignedTo().getId() + "");
    }

    // Closes the "xlink" element opened at the start; any element the caller opened around it
    // stays open.
    xml.closeElement();
  }

}
