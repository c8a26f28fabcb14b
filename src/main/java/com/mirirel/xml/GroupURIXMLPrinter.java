/*
 * Writes a group's folder, a GroupURI seen through its link to one group, as a "groupfolder" XML
 * element. The element says whether the group may edit the folder, whether the folder belongs to
 * the public group and whether other groups share it. The three serialise forms buffer the whole
 * output, wrap lists and iterators in a "groupfolders" root, and pass the printer's Database to
 * the static toXML, which runs the sharing lookups. Lookup failures are logged and the related
 * attribute is left out rather than aborting the document.
 */
package com.mirirel.xml;

import com.mirirel.commons.UnforeseenException;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.GroupURIForGroup;
import com.mirirel.db.PSQuery;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.rule.GroupURIRule;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GroupURIXMLPrinter implements XMLPrinter<GroupURIForGroup> {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(GroupURIXMLPrinter.class);
	
	/** print output */
	private final PrintWriter _out;
	
	/** database */
	private final Database _database;

	// Constructor
	// ----------------------------------------------------------------------------------------
	
	/**
	 * Create a new XMLPrinter printing to the supplied print Writer
	 */
	public GroupURIXMLPrinter(PrintWriter out, Database database) {
		_out = out;
		_database = database;
	}
	
//	Methods	*********************************************************************************
			
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(List<GroupURIForGroup> groupurifgs) throws IOException {
		StringWriter sw = new StringWriter();
		XMLWriter xml = new XMLWriterImpl(sw);
		xml.openElement("groupfolders");
			for (GroupURIForGroup gurifg : groupurifgs) {
				toXML(gurifg, xml, true, _database);
			}
			xml.closeElement();
		xml.flush();
		_out.print(sw.toString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(Iterator<GroupURIForGroup> groupurifgs)
			throws IOException {
		StringWriter sw = new StringWriter();
		XMLWriter xml = new XMLWriterImpl(sw);
		xml.openElement("groupfolders");
			while (groupurifgs.hasNext()) {
				toXML(groupurifgs.next(), xml, true, _database);
			}
		xml.closeElement();
		xml.flush();
		_out.print(sw.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(GroupURIForGroup groupurifg) {
		// IOException is wrapped as the unchecked UnforeseenException because this signature
		// declares none.
		try {
			XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
			toXML(groupurifg, xml, true, _database);
			xml.flush();
			_out.print(xml.toString());
		} catch (IOException ex) {
			throw new UnforeseenException(ex);
		}
	}
	
	
	/**
	 * Prints an XML representation of the GroupURI and requested level of detail 
	 * to a writer.
	 * 
	 * Attributes used:
	 *  id, scheme, host, port, path, external, editable, public, sharing
	 * 
	 * @param groupurifg GroupURIForGroup to print.
	 * @param xml The XMLWriter.
	 * @param close If true add close element.
	 * @param db The database used to find the groups sharing the URI.
	 * @throws IOException
	 */
	public static void toXML(GroupURIForGroup groupurifg, XMLWriter xml,
			boolean close, Database db) throws IOException {
			
		GroupURI groupuri = groupurifg.getGroupURI();
		Group group = groupurifg.getGroup();
		xml.openElement("groupfolder");
			xml.attribute("id", groupuri.getId().toString());
			xml.attribute("scheme", groupuri.getScheme());
			xml.attribute("host", groupuri.getHost().getName());
			xml.attribute("port", groupuri.getPort().toString());
			xml.attribute("path", groupuri.getPath());
			xml.attribute("external", groupuri.getExternal().toString());
			// The link's edit flag is overridden: the group's default folder is always reported
			// editable, whatever the link says.
			boolean editable = groupurifg.getEditURIs();
			if (GroupURIRule.isDefaultGroupURI(groupuri, group)) {
				editable = true;
			}
			xml.attribute("editable", Boolean.toString(editable));

			// A DatabaseException here only drops the public attribute; the element and the
			// remaining attributes are still written.
			try {
				xml.attribute("public", Boolean.toString(GroupURIRule.belongsToGroup(groupuri, "public")));
			} catch (DatabaseException ex) {
				LOGGER.error("Failed to load public flag for GroupURI {}: {}", groupuri.getId(), ex.getMessage());
			}

			// Sharing is only computed for non-external folders and only when a Database is given,
			// so callers passing null get an element without the sharing attribute.
			if (!groupuri.getExternal() && db != null) {
				try {
					// The stored path is first reduced by GroupURIRule.truncatePath and matched to
					// a URI record. If one exists, groups are counted through that URI, otherwise
					// through the GroupURI id itself.
					URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db,
						groupuri.getScheme(),
						groupuri.getHost().getName(),
						groupuri.getPort(),
						GroupURIRule.truncatePath(groupuri.getPath())
					);
					PSQuery<Group> q = null;
					if (uri != null) {
						q = DatabaseQuery.queryGroupsByURIIdCol(db, uri);
					} else {
						q = DatabaseQuery.queryGroupsByGroupURIIdCol(db, groupuri.getId());
					}
					// More than one group means shared: a count of 2 gives "shared", while 0 or 1
					// gives "private".
					xml.attribute("sharing", (q.executeCount() > 1) ? "shared" : "private");
				} catch (QueryFailedException ex) {
					LOGGER.error("Failed to load shared groups for GroupURI {}", groupuri.getId(), ex);
				}
			}

		// With close false the groupfolder stays open so a caller can add child elements before
		// closing it.
		if (close) {
			xml.closeElement();
		}
	}
	
}
