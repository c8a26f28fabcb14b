package com.mirirel.xml;

import com.mirirel.commons.util.ISO8601;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.MemberGroupDetails;
import com.mirirel.db.QueryFailedException;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.rule.MemberDetailsConfig;
import com.mirirel.rule.Membership;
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
 * A class to return memberships in XML
 */
public final class MembershipPrinter implements XMLPrinter<Membership> {

  /** Logging Facility */
  private static final Logger LOGGER = LoggerFactory.getLogger(MembershipPrinter.class);

  /** Where the output is sent */
  private final PrintWriter _out;

  /** Details configuration */
  private MemberDetailsConfig config;

  /** Query object for shared details */
  private final Database _db;

  /** Who can see details */
  private MemberDetailsConfig.Visibility visibility = MemberDetailsConfig.Visibility.GROUP;

  /** Whether groups should be output */
  private boolean includeGroups = true;

  /** Whether members should be output  */
  private boolean includeMembers = true;

  /** Group details to output (if not null) */
  private Group group = null;

  /** Member details to output (if not null) */
  private Member member = null;

  /** Maximum number of detail fields */
  private static final int MAX_NB_FIELDS = 15;

  /**
   * Creates a new membership printer.
   *
   * @param out        The stream to send the output to.
   * @param config     Details configuration
   * @param db         Database querying object (for shared details)
   * @param visibility Who can see the details
   */
  public MembershipPrinter(PrintWriter out, MemberDetailsConfig config, Database db, MemberDetailsConfig.Visibility visibility) {
    // The visibility given here replaces the field's GROUP default.
    _out = out;
    this.config = config;
    this._db = db;
    this.visibility = visibility;

  }

  // Setter methods
  // ----------------------------------------------------------------------------------------

  /**
   * Sets who can see the details.
   * @param visibility Who can see the details of the group members.
   */
  public void setVisibility(MemberDetailsConfig.Visibility visibility) {
    this.visibility = visibility;
  }

  /**
   * Sets the details configuration.
   * @param config The details configuration
   */
  public void setConfig(MemberDetailsConfig config) {
    this.config = config;
  }

  /**
   * Determines if the output should include data about the group details.
   *
   * @param group True to includes group details; <code>false</code> otherwise.
   */
  public void includeGroups(boolean group) {
    this.includeGroups = group;
  }

  /**
   * Determines if the output should include data about the member details.
   *
   * @param member True to includes member details; <code>false</code> otherwise.
   */
  public void includeMembers(boolean member) {
    this.includeMembers = member;
  }

  /**
   * The group details to output when outputting all the groups.
   * @param group The group details to be output.
   */
  public void setGroup(Group group) {
    this.group = group;
  }

  /**
   * The member details to output when outputting all the memberships.
   * @param member The group member details to be output.
   */
  public void setMember(Member member) {
    this.member = member;
  }

  // XMLPrinter support
  // ----------------------------------------------------------------------------------------

  @Override
  public void serialise(Membership mfg) throws IOException {
    @SuppressWarnings("resource")
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    toXML(mfg, xml);
    xml.flush();
    this._out.print(xml.toString());
  }
  @Override
  public void serialise(List<Membership> list) throws IOException {
    // Delegates with no count and no limit flag.
    serialise(list.iterator());
  }
  @Override
  public void serialise(Iterator<Membership> iterator) throws IOException {
    serialise(iterator, null);
  }
  public void serialise(Iterator<Membership> iterator, Integer count) {
    serialise(iterator, count, false);
  }
  /**
   * Writes count only when it is not null, and limitreached only when limit is true. An
   * IOException from the nested writers is logged, and the wrapper is still closed and printed, so
   * the output stays well-formed even if it is partial.
   */
  public void serialise(Iterator<Membership> iterator, Integer count, boolean limit) {
    @SuppressWarnings("resource")
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("memberships");
    if (count != null) {
      xml.attribute("count", count.intValue());
    }
    if (limit) {
      xml.attribute("limitreached", "true");
    }
    try {
      // The optional member and group come before the memberships, and only when set through
      // setMember or setGroup. The member's email shows only when visibility is not GROUP.
      if (member != null)
        MemberXMLPrinter.toXML(member, xml, this.visibility != MemberDetailsConfig.Visibility.GROUP);
      if (group != null)
        GroupXMLPrinter.toXML(group, xml, true, false, false);
      if (iterator != null) {
        while (iterator.hasNext()) {
          toXML(iterator.next(), xml);
        }
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to write XML output {}", ex);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  /**
   * <xs:element name="membership">
   *   <xs:element type="member-details-type"             name="details"     minOccurs="0" maxOccurs="1" />
   *   <xs:attribute type="xs:boolean"                    name="email-listed"    use="required" />
   *   <xs:attribute type="xs:bigint"                     name="id"              use="optional" />
   *   <xs:attribute type="xs:string"                     name="notification"    use="required" />
   *   <xs:attribute type="xs:dateTime"                   name="created"         use="optional" />
   *   <xs:attribute type="flag-attribute"                name="role"            use="optional" />
   *   <xs:attribute type="status-attribute"              name="status"          use="required" />
   *   <xs:attribute type="boolean-attribute"             name="deleted"         use="optional" />
   *   <xs:attribute type="csv-longs-attribute"           name="subgroups"       use="optional" />
   *   <xs:element ref="group"                 minOccurs="0" maxOccurs="1" />
   *   <xs:element ref="member"                minOccurs="1" maxOccurs="1" />
   * </xs:element>
   * @param membership The membership to serialise
   * @param xml        Where to send the output
   * @throws IOException If the writing operation fails.
   */
  public void toXML(Membership membership, XMLWriter xml) throws IOException {
    xml.openElement("membership", true);
    Long id = membership.getMemberForGroupID();
    if (id != null) {
      xml.attribute("id", String.valueOf(id));
    }
    xml.attribute("email-listed", Boolean.toString(membership.getListed()));
    // Notification must not be null, and it is written in lower case.
    xml.attribute("notification", membership.getNotification().toLowerCase());
    xml.attribute("status", membership.getStatus());
    Role r = membership.getRole();
    if (r != null) {
      xml.attribute("role", r.attribute());
    }
    if (membership.isDeleted()) {
      xml.attribute("deleted", "true");
    }
    String subgroups = membership.getSubgroupsAsString();
    if (subgroups != null) {
      xml.attribute("subgroups", subgroups);
    }
    if (membership.getCreated() != null) {
      xml.attribute("created", ISO8601.format(membership.getCreated().getTime(), ISO8601.DATETIME));
    }
    if (this.includeMembers) {
      // Email is shown when the member is listed in the group, or when visibility is anything
      // wider than GROUP.
      MemberXMLPrinter.toXML(membership.getMember(), xml, membership.getListed() || this.visibility != MemberDetailsConfig.Visibility.GROUP);
    }
    if (this.includeGroups) {
      GroupXMLPrinter.toXML(membership.getGroup(), xml, true, false, false);
    }
    // Details are written only when both a configuration and a database are set, even if the
    // configuration is not shared.
    if (this.config != null && this._db != null) {
      MemberGroupDetails details = null;
      // Shared details are looked up by member id, group owner and details form rather than taken
      // from the membership. A failed query is only logged, and details stay null, so the fields
      // are still written with no values.
      if (this.config.isShared()) {
        try {
          details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(this._db,
              membership.getMember().getId(), membership.getGroup().getOwner(), membership.getGroup().getDetailsForm());
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load shared details for membership: {}", membership.getMemberForGroupID());
        }
      } else {
        details = membership.getMemberGroupDetails();
      }
      toXML(xml, this.config, details, this.visibility);
    }
    xml.closeElement();
  }

  /**
   * Outputs the details fields visible with the given visibility.
   *
   * @param xml        Where to send the output
   * @param config     The details field configuration
   * @param details    The details to include in the output
   * @param visibility The visibility of the members details
   * @throws IOException If the writing operation fails.
   */
  public static void toXML(XMLWriter xml, MemberDetailsConfig config, MemberGroupDetails details, MemberDetailsConfig.Visibility visibility) throws IOException {
    // The details element is always written, and stays empty when config is null. Field indexes
    // are 1-based, from 1 to MAX_NB_FIELDS inclusive.
    xml.openElement("details");
    if (config != null) {
      if (details != null) {
        for (int i = 1; i <= MAX_NB_FIELDS; i++) {
          if (config.isVisibleTo(i, visibility)) {
            config.toXML(xml, i, details.getField(i));
          }
        }
      } else {
        // With no stored details, each visible field is still written with a null value, so the
        // output lists the same fields as the configuration.
        for (int i = 1; i <= MAX_NB_FIELDS; i++) {
          if (config.isVisibleTo(i, visibility)) {
            config.toXML(xml, i, null);
          }
        }
      }
    }
    xml.closeElement();
  }

  /**
   * Sets the details fields visible with the given visibility as the node's object.
   *
   * @param node       The node to set as object
   * @param config     The details field configuration
   * @param details    The details to include in the output
   * @param visibility The visibility of the members details
   * @throws IOException If the writing operation fails.
   * @deprecated We shouldn't use this method anymore and only use {@link #toXML(XMLWriter, MemberDetailsConfig, MemberGroupDetails, MemberDetailsConfig.Visibility)}
   */
  @Deprecated
  public static void toXML(XTemplateNode node, MemberDetailsConfig config, MemberGroupDetails details, MemberDetailsConfig.Visibility visibility) throws IOException {
    // No details wrapper element is produced here; the node gets only the field elements, as a
    // string.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    if (details != null) {
      for (int i = 1; i <= MAX_NB_FIELDS; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, details.getField(i));
        }
      }
    } else {
      for (int i = 1; i <= MAX_NB_FIELDS; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, null);
        }
      }
    }
    node.setMakeSafe(false);
    node.setObject(xml.toString());
  }

}
