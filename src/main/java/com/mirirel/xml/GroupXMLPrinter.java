package com.mirirel.xml;

import com.mirirel.commons.UnforeseenException;
import com.mirirel.db.Group;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.rule.GroupRule;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Prints a group as a "group" or "project" element, with basic attributes or all settings.
 */
public final class GroupXMLPrinter implements XMLPrinter<Group> {
	
	/** print output */
	private final PrintWriter _out;

	// Constructor
	// ----------------------------------------------------------------------------------------
	
	/**
	 * Create a new XMLPrinter printing to the supplied print Writer
	 */
	public GroupXMLPrinter(PrintWriter out) {
		_out = out;
	}
	
//	Methods	*********************************************************************************
			
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(List<Group> data) throws IOException {
		StringWriter sw = new StringWriter();
		XMLWriter xml = new XMLWriterImpl(sw);
		xml.openElement("groups");
		for (Group g : data) {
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
	public void serialise(Iterator<Group> list) throws IOException {
		StringWriter sw = new StringWriter();
		XMLWriter xml = new XMLWriterImpl(sw);
		xml.openElement("groups");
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
	public void serialise(Group data) {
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
	 * Output XML with contents not including all settings.
	 * 
	 * Attributes used:
	 *  id, name, title, description, owner, access
	 *  common, relatedurl
	 * 
	 * @param group Group to print.
	 * @throws IOException
	 */
	public static void toXML(Group group, XMLWriter xml) throws IOException {
		// Closed element, basic attributes only, and always named "group", even for projects.
		toXML(group, xml, true, false, true);
	}

	/**
	 * Output XML with contents.
	 * 
	 * Attributes used:
	 *  id, name, title, description, owner, access, common [visibiblity, template, 
	 *  detailstype, editurls, commenting, moderation, registration, defaultrole
	 *  defaultnotify]
	 * 
	 * @param group Group to print.
	 * @param close Whether attribute should be closed.
	 * @param allsettings Whether all settings should be printed.
	 * @param asgroup Whether print about as group flag should be ignored.
	 * @throws IOException
	 */
	public static void toXML(Group group, XMLWriter xml, boolean close,
			boolean allsettings, boolean asgroup) throws IOException {
		// "project" is used only when asgroup is false and the group is a project.
		if (!asgroup && GroupRule.isProject(group)) {
			xml.openElement("project", true);
		} else {
			xml.openElement("group", true);
		}
		GroupXMLPrinter.attributes(group, xml, allsettings);
		// The message child comes after all attributes, since attributes cannot follow child
		// content; it is only written with all settings.
		if (allsettings && (group.getMessage() != null)) {
			xml.element("message", group.getMessage());
		}
		if (close) {
			xml.closeElement();
		}
	}
	
	/**
	 * Output group XML for add groups, which cannot add subgroups.
	 * 
	 * @param group The group to print.
	 * @throws IOException
	 */
	public static void toXMLForAddgroups(Group group, XMLWriter xml)
			throws IOException {
		// Same output as toXML(group, xml): a closed "group" element with basic attributes.
		toXML(group, xml, true, false, true);
	}
	
	/**
	 * Output attributes for contents.
	 * 
	 * @param group Group to get attrbutes.
	 * @throws IOException
	 */
	public static void attributes(Group group, XMLWriter xml, boolean allsettings)
			throws IOException {
		xml.attribute("id", Long.toString(group.getId().longValue()));
		xml.attribute("name", group.getName());
		// Title is left out when null, while description and owner are always written.
		if (group.getTitle() != null) {
		  xml.attribute("title", group.getTitle());
		}
		xml.attribute("description", group.getDescription());
		xml.attribute("owner", group.getOwner());
		// Null flags are read as empty, so every flag-based attribute takes its default value.
		String flags = (group.getFlags() != null) ? group.getFlags() : "";
		String access = "member";
		// Each letter in flags is an independent switch; for example "pm" gives access "public"
		// and common "true".
		if (flags.indexOf('p') != -1) { // public.
			access = "public";
		}
		boolean common = (flags.indexOf('m') != -1); // common member
		xml.attribute("access", access);
		xml.attribute("common", Boolean.toString(common));
		if (group.getHomeURL() != null) {
			xml.attribute("relatedurl", group.getHomeURL());
		}
		if (allsettings) {
			if (group.getControlGroupName() != null) {
				xml.attribute("visibility", group.getControlGroupName());
			}
			if (group.getOwnerDirectory() != null) {
				xml.attribute("template", group.getOwnerDirectory());
			}
			if (group.getDetailsForm() != null) {
				xml.attribute("detailstype", group.getDetailsForm());
			}
			boolean editurls = (flags.indexOf('u') != -1); // editable urls.
			String registration = "normal";
			// 'r' wins over 'c': flags "rc" give "moderated".
			if (flags.indexOf('r') != -1) {
				registration = "moderated";
			} else if (flags.indexOf('c') != -1) {
				registration = "confirmed";
			}
			String defaultrole = "reviewer";
			if (flags.indexOf('t') != -1) { //        defaultrole contributor
				defaultrole = "contributor";
			}
			String defaultnotify = "immediate";
			// 'n' wins over 'i': flags "ni" give "none".
			if (flags.indexOf('n') != -1) {
				defaultnotify = "none";
			} else if (flags.indexOf('i') != -1) {
				defaultnotify = "daily";
			}
			String commenting = "reviewer";
			// 'a' wins over 'o': flags "ao" give "public".
			if (flags.indexOf('a') != -1) {
				commenting = "public";
			} else if (flags.indexOf('o') != -1) {
				commenting = "contributor";
			}
			String moderation = "reviewer";
			// 'g' gives "all"; without 'g', a missing 'e' gives "email", so "reviewer" needs 'e'
			// and no 'g'. Empty flags give "email".
			if (flags.indexOf('g') != -1) {
				moderation = "all";
			} else if (flags.indexOf('e') == -1) {
				moderation = "email";
			}

			xml.attribute("editurls", Boolean.toString(editurls));
			xml.attribute("commenting", commenting);
			xml.attribute("moderation", moderation);
			xml.attribute("registration", registration);
			xml.attribute("defaultrole", defaultrole);
			xml.attribute("defaultnotify", defaultnotify);
			// indexversion is written only with all settings and when set.
			if (group.getIndexVersion() != null) {
				xml.attribute("indexversion", group.getIndexVersion().intValue());
			}
		}
	}
	
}
