/*
 * Writes group-in-group links as XML to a PrintWriter. The list and iterator forms build a whole
 * "subgroups" document in a StringWriter. They call the static toXML for each entry and print the
 * text only after the root is closed and flushed. Each "subgroup" element holds the link's own
 * attributes, followed by the member group's element from GroupXMLPrinter.
 */
package com.mirirel.xml;

import com.mirirel.commons.UnforeseenException;
import com.mirirel.db.GroupForGroup;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.rule.SubGroupRole;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

public final class GroupForGroupXMLPrinter implements XMLPrinter<GroupForGroup> {
	
	/** print output */
	private final PrintWriter _out;

	// Constructor
	// ----------------------------------------------------------------------------------------
	
	/**
	 * Create a new XMLPrinter printing to the supplied print Writer
	 */
	public GroupForGroupXMLPrinter(PrintWriter out) {
		_out = out;
	}
	
//	Methods	*********************************************************************************
			
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(List<GroupForGroup> data) throws IOException {
		StringWriter sw = new StringWriter();
		XMLWriter xml = new XMLWriterImpl(sw);
		xml.openElement("subgroups");
		for (GroupForGroup g : data) {
			toXML(g, xml);
		}
		xml.closeElement();
		xml.flush();
		_out.print(sw.toString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(Iterator<GroupForGroup> list) throws IOException {
		StringWriter sw = new StringWriter();
		XMLWriter xml = new XMLWriterImpl(sw);
		xml.openElement("subgroups");
		while (list.hasNext()) {
			toXML(list.next(), xml);
		}
		xml.closeElement();
		xml.flush();
		_out.print(sw.toString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(GroupForGroup data) {
		// The single-item form writes a bare subgroup with no root element. This signature
		// declares no IOException, so a write failure is rethrown unchecked as
		// UnforeseenException.
		try {
			XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
			toXML(data, xml);
			xml.flush();
			_out.print(xml.toString());
		} catch (IOException ex) {
			throw new UnforeseenException(ex);
		}
	}
	
	
	/**
	 * Output XML with contents.
	 * 
	 * @param group The GroupForGroup to be printed.
	 * @throws IOException
	 */
	public static void toXML(GroupForGroup group, XMLWriter xml) throws IOException {
		toXML(group, xml, true);
	}

	/**
	 * Output XML with contents.
	 * 
	 * @param group The GroupForGroup to be printed.
	 * @throws IOException
	 */
	public static void toXML(GroupForGroup group, XMLWriter xml, boolean close)
			throws IOException {
		xml.openElement("subgroup", true);
		GroupForGroupXMLPrinter.attributes(group, xml);
		// GroupXMLPrinter's short form closes the member group's element itself, so it is a
		// complete child here; with close false only the subgroup stays open for the caller to
		// finish.
		GroupXMLPrinter.toXML(group.getMemberGroup(), xml);
		if (close) {
			xml.closeElement();
		}
	}
	
	/**
	 * Attributes for GroupForGroup.
	 * 
	 * @param group GroupForGroup to get attributes.
	 * @throws IOException
	 */
	public static void attributes(GroupForGroup group, XMLWriter xml)
			throws IOException {
		xml.attribute("id", Long.toString(group.getId().longValue()));
		// Listed, role and notification are each always written: a null value is output as the
		// literal "inherit", so readers never see one of these attributes missing.
		if (group.getListed() != null) {
			xml.attribute("listed", group.getListed().toString());
		} else {
			xml.attribute("listed", "inherit");
		}
		if (group.getRoleFlags() != null) {
			xml.attribute("role", SubGroupRole
					.forGroupForGroupFlags(group.getRoleFlags()).attribute());
		} else {
			xml.attribute("role", "inherit");
		}
		if (group.getNotification() != null) {
			// Notification text is lowercased, so a stored "Daily" comes out as "daily".
			xml.attribute("notification", group.getNotification().toLowerCase());
		} else {
			xml.attribute("notification", "inherit");
		}
	}
	
	
}
