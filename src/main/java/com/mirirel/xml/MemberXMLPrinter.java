package com.mirirel.xml;

import com.mirirel.commons.util.ISO8601;
import com.mirirel.db.Member;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.rule.MemberRule;
import com.mirirel.security.AccountLockout;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns information about a member in XML.
 *
 * <p>The following schema represents this output:
 * <pre>{@code
 * <xs:element name="member">
 *     <xs:attribute name="id"        type="xs:integer" use="optional" />
 *     <xs:attribute name="firstname" type="xs:string"  use="optional" />
 *     <xs:attribute name="surname"   type="xs:string"  use="optional" />
 *     <xs:attribute name="username"  type="xs:string"  use="optional" />
 *     <xs:attribute name="email"     type="xs:string"  use="optional" />
 *     <xs:attribute name="status"    type="xs:string"  use="optional"
 *                   fixed="set-password|activated|unactivated" />
 *     <xs:attribute name="locked"    type="xs:boolean" use="optional" />
 *     <xs:element ref="fullname" />
 * </xs:element>
 * }</pre>
 */
public final class MemberXMLPrinter implements XMLPrinter<Member> {

  /** Where the output is sent */
  private final PrintWriter _out;

  /**
   * Creates a new Member XML generator.
   *
   * @param out The stream to send the output (XML) to.
   */
  public MemberXMLPrinter(PrintWriter out) {
    _out = out;
  }

  // XMLPrinter support
  // ----------------------------------------------------------------------------------------

  @Override
  @SuppressWarnings("resource")
  public void serialise(List<Member> members) throws IOException {
    // The whole document is built in memory and printed in one call, so nothing reaches the output
    // if a member fails part way.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("members");
    for (Member m : members) {
      toXML(m, xml);
    }
    xml.closeElement();
    xml.flush();
    _out.print(xml.toString());
  }

  @Override
  @SuppressWarnings("resource")
  public void serialise(Iterator<Member> members) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("members");
    while (members.hasNext()) {
      toXML(members.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    _out.print(xml.toString());
  }

  @Override
  @SuppressWarnings("resource")
  public void serialise(Member member) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    toXML(member, xml);
    xml.flush();
    _out.print(xml.toString());
  }

  /**
   * Outputs the member without the email address.
   * @param member The member to serialise
   * @param xml    Where to send the output.
   * @throws IOException If the writing operation fails.
   */
  public static void toXML(Member member, XMLWriter xml) throws IOException {
    // Email is left out by default.
    toXML(member, xml, false);
  }

  /**
   * Outputs the member.
   * @param member       the member to serialise
   * @param xml          where to send the output.
   * @param includeEmail whether to include the email address.
   * @throws IOException If the writing operation fails.
   */
  public static void toXML(Member member, XMLWriter xml, boolean includeEmail) throws IOException {
    // The element name defaults to "member", with no date attribute.
    toXML(member, xml, includeEmail,"member",  null);
  }

  /**
   * Outputs the member.
   * @param member       The member to serialise
   * @param xml          Where to send the output.
   * @param includeEmail whether to include the email address
   * @param elementName  the element name
   * @param date         the date to use in the date attribute (optional)
   * @throws IOException If the writing operation fails.
   */
  public static void toXML(Member member, XMLWriter xml, boolean includeEmail, String elementName, Date date) throws IOException {
    // Extended attributes and the admin flag are off in this form.
    toXML(member, xml, includeEmail, false, elementName, date, false);
  }

  /**
   * Outputs the member.
   * @param member          The member to serialise
   * @param xml             Where to send the output.
   * @param includeEmail    <code>true</code> to include the email address.
   * @param includeExtended Whether to include extended attributes.
   * @param elementName     The element name.
   * @param date            The date to use in the date attribute (optional).
   * @param admin           <code>true</code> if the member is also an administrator;
   *                        <code>false</code> otherwise.
   * @throws IOException If the writing operation fails.
   */
  public static void toXML(Member member, XMLWriter xml, boolean includeEmail, boolean includeExtended,
                           String elementName, Date date, boolean admin) throws IOException {
    xml.openElement(elementName, true);
    // The id is always written, even when every other field is missing.
    xml.attribute("id", String.valueOf(member.getId()));
    if (member.getFirstName() != null) {
      xml.attribute("firstname", member.getFirstName());
    }
    if (member.getSurname() != null) {
      xml.attribute("surname", member.getSurname());
    }
    if (member.getUsername() != null) {
      xml.attribute("username", member.getUsername());
    }
    if (member.getExternalUserId() != null) {
      xml.attribute("externalid", member.getExternalUserId());
    }

    // A null preference string counts as empty, so no flag below is found. Each flag is a single
    // character anywhere in the string: "vt" gives both onvacation and attachments. A 'p' makes
    // the status set-password whatever the activation state.
    String flags = member.getSubmitPref() == null ? "" : member.getSubmitPref();

    // 'v' means user is on vacation
    if (flags.indexOf('v') != -1) {
      xml.attribute("onvacation", "true");
    }

    // 't' means user accepts attachments in notification emails.
    if (flags.indexOf('t') != -1) {
      xml.attribute("attachments", "true");
    }

    // Email needs all three: the caller asks for it, it is not null, and MemberRule.hasEmail
    // accepts the member.
    if (includeEmail && member.getEmail() != null && MemberRule.hasEmail(member)) {
      xml.attribute("email", member.getEmail());
    }

    // Each extended timestamp is written only when set, as an ISO 8601 date-time.
    if (includeExtended) {
      if (member.getCreated() != null) {
        xml.attribute("created", ISO8601.DATETIME.format(member.getCreated().getTime()));
      }
      if (member.getActivated() != null) {
        xml.attribute("activated", ISO8601.DATETIME.format(member.getActivated().getTime()));
      }
      if (member.getLastPasswordChange() != null) {
        xml.attribute("lastpasswordchange", ISO8601.DATETIME.format(member.getLastPasswordChange().getTime()));
      }
      if (member.getLastLogin() != null) {
        xml.attribute("lastlogin", ISO8601.DATETIME.format(member.getLastLogin().getTime()));
      }
    }

    // Add the status (set-password / activated / unactivated)
    // If the password is not set, then we should return set-password
    xml.attribute("status", flags.indexOf('p') != -1? "set-password" : (MemberRule.isMemberActivated(member)? "activated" : "unactivated"));

    // Lockout is checked under both the username and the email, and either one being locked is
    // enough to write locked.
    if (AccountLockout.isLoginLocked(member.getUsername()) || AccountLockout.isLoginLocked(member.getEmail())) {
      xml.attribute("locked", "true");
    }
    if (admin) {
      xml.attribute("admin", "true");
    }
    if (date != null) {
      xml.attribute("date", ISO8601.DATETIME.format(date.getTime()));
    }
    // This comes after every attribute because the writer cannot add attributes to an element once
    // child content has started.
    xml.element("fullname", MemberRule.getFullName(member));
    // This closes the element opened under the caller's name, so any element name works.
    xml.closeElement();
  }

}
