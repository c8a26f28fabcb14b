package com.mirirel.xml;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.MemberGroupDetails;
import com.mirirel.db.QueryFailedException;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.rule.MemberDetailsConfig;
import com.mirirel.rule.MemberForGroupRule;
import com.mirirel.rule.Role;
import com.mirirel.web.XTemplateNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints memberships with optional member, group and member details children, controlled by the
 * include flags and the visibility.
 */
public final class MemberForGroupPrinter implements XMLPrinter<MemberForGroup> {

	private final static Logger LOGGER = LoggerFactory.getLogger(MemberForGroupPrinter.class);
	
	/** print output */
	private final PrintWriter _out;
	
	/** config */
	private MemberDetailsConfig _config;

	/** member details database */
	private Database _db;

	/** visibility to print */
	private MemberDetailsConfig.Visibility _visibility = MemberDetailsConfig.Visibility.GROUP;

	/** whether to include group */
	private boolean _group = true;

	/** whether to include all group settings */
	private boolean _groupAllSettings = true;

	/** whether to include member */
	private boolean _member = true;

	/**
	 * Constructor requiring a writer.
	 * 
	 * @param out The writer to return the output
	 */
	public MemberForGroupPrinter(PrintWriter out, 
			MemberDetailsConfig config, Database db, MemberDetailsConfig.Visibility visibility) {
		_out = out;
		_config = config;
		_db = db;
		_visibility = visibility;
	}
	
	public void setVisibility(MemberDetailsConfig.Visibility visibility) {
		_visibility = visibility;
	}
	
	public void setConfig(MemberDetailsConfig config) {
		_config = config;
	}
	
	/**
	 * Whether to include a small group xml child.
	 */
	public void includeGroup(boolean group) {
		_group = group;
	}
	
	/**
	 * Whether to include all group settings in the small group xml.
	 */
	public void includeAllGroupSettings(boolean groupAllSettings) {
		_groupAllSettings = groupAllSettings;
	}
	
	/**
	 * Whether to include a member xml.
	 */
	public void includeMember(boolean member) {
		_member = member;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(MemberForGroup mfg) throws IOException {
		XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
		toXML(mfg, xml);
		xml.flush();
		_out.print(xml.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(List<MemberForGroup> list) throws IOException {
		// Delegates to the iterator form, so no count attribute is written.
		this.serialise(list.iterator());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(Iterator<MemberForGroup> iterator) throws IOException {
		serialise(iterator, null);
	}

	/**
	 * Writes out an XML representation of the supplied list, allows a member 
	 * count to be included.
	 * 
	 * <pre>
	 *   &lt;memberships count="4">
	 *     ...
	 *   &lt;/memberships>
	 * </pre>
	 * 
	 * @param iterator The iterator to write in XML.
	 * @param count The count to include.
	 * 
	 * @throws IOException
	 */
	public void serialise(Iterator<MemberForGroup> iterator, Integer count)
			throws IOException {
		// count is written only when non-null; a null iterator gives an empty "memberships"
		// element.
		XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
		xml.openElement("memberships");
		if (count != null) {
			xml.attribute("count", count.intValue());
		}
		if (iterator != null) {
			while (iterator.hasNext()) {
				toXML(iterator.next(), xml);
			}
		}
		xml.closeElement();
		xml.flush();
		_out.print(xml.toString());
	}

	/**
	 * Outputs selected information about the MemberForGroup as is needed for
	 * output in a template for the progressive update of a list of group members.
	 * 
	 * Attributes used:
	 *  id, email-listed, notification, flags, status, role
	 * 
	 * @param membership member for group
	 * @param xml The XMLWriter.
	 * @throws IOException
	 */
	public void toXML(MemberForGroup membership, XMLWriter xml)
			throws IOException {
		xml.openElement("membership", true);

		xml.attribute("id", String.valueOf(membership.getId()));

		// Listed and notification must be non-null: they are unboxed and lowercased without a
		// check.
		xml.attribute("email-listed", Boolean.toString(membership.getListed().booleanValue()));
		xml.attribute("notification", membership.getNotification().toLowerCase());
		xml.attribute("flags", membership.getEditorFlags());

		String status = MemberForGroupRule.getStatus(membership);
		if (status != null) {
			xml.attribute("status", status);
		}
		Role role = MemberForGroupRule.getRole(membership);
		if (role != null) {
			xml.attribute("role", role.attribute());
		}

		if (_member) {
			// The flag passed is true when the member is email-listed or when the visibility is
			// anything other than GROUP.
			MemberXMLPrinter.toXML(membership.getMember(), xml, 
					membership.getListed().booleanValue() || 
					_visibility != MemberDetailsConfig.Visibility.GROUP);

		}

		if (_group) {
			// asgroup is false here, so project groups print as "project" elements.
			GroupXMLPrinter.toXML(membership.getGroup(), xml, true, _groupAllSettings, false);
		}

		// Details are only printed when both config and database are set, even though the
		// non-shared branch does not query the database.
		if (_config != null && _db != null) {
			MemberGroupDetails details = null;
			// Shared details are looked up by member, group owner and details form. A failed query
			// is only logged, and the fields are then printed with null values.
			if (_config.isShared()) {
				try {
					details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(_db,
							membership.getMember().getId(),
							membership.getGroup().getOwner(),
							membership.getGroup().getDetailsForm());
				} catch (QueryFailedException ex) {
					LOGGER.error("Failed to load shared details for membership: {}", membership.getId(), ex);
				}
			} else {
				details = membership.getMemberGroupDetails();
			}
			toXML(xml, _config, details, _visibility);
		}

		xml.closeElement();
	}

	/**
	 * Writes out a details element with names and values for the member details
	 * fields. 
	 * 
	 * @param xml The XMLWriter.
	 * @param config Field configuration
	 * @param details Member details object.
	 * @param visibility Detail visibility.
	 * @throws IOException
	 */
	public static void toXML(XMLWriter xml, MemberDetailsConfig config,
			MemberGroupDetails details, MemberDetailsConfig.Visibility visibility) throws IOException {

		xml.openElement("details");
		if (details != null) {

			// Fields are numbered 1 to 15 inclusive. Null details still list each visible field
			// with a null value, so the field set does not depend on whether details exist.
			for (int i = 1; i <= 15; i++) {
				if (config.isVisibleTo(i, visibility)) {
					config.toXML(xml, i, details.getField(i));
				}
			}
		} else {
			for (int i = 1; i <= 15; i++) {
				if (config.isVisibleTo(i, visibility)) {
					config.toXML(xml, i, null);
				}
			}
		}
		xml.closeElement();
	}

	/**
	 * Writes out the names and values for the member details fields and sets
	 * the result as the object of the XTemplateNode.
	 *
	 * @param node The XTemplateNode.
	 * @param config Field configuration
	 * @param details Member details object.
	 * @param visibility Detail visibility.
	 * @throws IOException
	 */
	public static void toXML(XTemplateNode node, MemberDetailsConfig config, 
			MemberGroupDetails details, MemberDetailsConfig.Visibility visibility) throws IOException {
		// Unlike the XMLWriter overload, no "details" wrapper element is written; the node gets
		// only the field markup.
		XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
		if (details != null) {
			for (int i = 1; i <= 15; i++) {
				if (config.isVisibleTo(i, visibility)) {
					config.toXML(xml, i, details.getField(i));
				}
			}
		} else {
			for (int i = 1; i <= 15; i++) {
				if (config.isVisibleTo(i, visibility)) {
					config.toXML(xml, i, null);
				}
			}
		}
		// Make-safe is turned off before the markup string is set as the node's object.
		node.setMakeSafe(false);
		node.setObject(xml.toString());
	}
	
}
