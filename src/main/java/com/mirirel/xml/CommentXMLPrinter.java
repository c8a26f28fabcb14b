package com.mirirel.xml;

import com.mirirel.commons.util.ISO8601;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Locator;
import com.mirirel.db.LocatorForXLink;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.label.LabelUtils;
import com.mirirel.rule.GroupRule;
import com.mirirel.rule.LocatorRule;
import com.mirirel.rule.URIRule;
import com.mirirel.rule.XLinkRule;
import com.mirirel.utils.RuleUtils;
import com.mirirel.web.UserDetails;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints out XML for comments ({@link XLink}).
 * 
 * 
 */
public final class CommentXMLPrinter implements XMLPrinter<XLink> {

  /**
   * Class logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CommentXMLPrinter.class);

  /**
   * Destination for the XML. Each serialise call builds the whole document in memory and prints it
   * only after the root element is closed.
   */
  private final PrintWriter _out;

  public CommentXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  // ------------------------------------------------------------------------------------------

  @Override
  public void serialise(List<XLink> comments) throws IOException {
    // If toXML throws partway through, nothing reaches the print writer, because printing happens
    // only after the loop ends.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // An empty list still yields an empty comments element.
    xml.openElement("comments");
    for (XLink m : comments) {
      toXML(m, xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(Iterator<XLink> comments) throws IOException {
    // Same output as the list variant. The iterator is consumed.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("comments");
    while (comments.hasNext()) {
      toXML(comments.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(XLink comment) throws IOException {
    // A single comment is printed without a comments wrapper.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    toXML(comment, xml);
    xml.flush();
    this._out.print(xml.toString());
  }

  /**
   * Prints the comment to an xml writer, default params: no database, no ignore locator, with
   * attachments, no group, with content, no emails.
   * 
   * @param comment the comment to output
   * @param xml the current XML writer
   * @throws IOException if there was an error writing to the XML writer.
   */
  public static void toXML(XLink comment, XMLWriter xml) throws IOException {
    // With no database, no reply context is written, and among the locators only attachments
    // (those with a role) are listed. Groups and discussion ids are also left out.
    toXML(comment, xml, null, null, null, false, true, true, false);
  }

  /**
   * Prints the comment to an xml writer, default params: no xhtml content.
   * 
   * @param comment the comment to output
   * @param xml the current XML writer
   * @param db the database connection.
   * @param ignore the locator to skip when listing contexts and attachments.
   * @param groups the groups the current user belongs to.
   * @param discussionid If you want to include the discussionID for the comment or not.
   * @param content If you want to include the comments content to XML or not.
   * @param attachments If you want to include the attachments to XML or not.
   * @param emails <code>true</code> to include email addresses; <code>false</code> otherwise.
   * @throws IOException if there was an error writing to the XML writer.
   */
  public static void toXML(XLink comment, XMLWriter xml, com.mirirel.db.Database db,
      LocatorForXLink ignore, Collection<Group> groups, boolean discussionid, boolean content,
      boolean attachments, boolean emails) throws IOException {
    toXML(comment, xml, db, ignore, groups, discussionid, content, attachments, emails, null);
  }

  /**
   * Prints the comment to an xml writer, default params: no user details.
   * 
   * @param comment the comment to output
   * @param xml the current XML writer
   * @param db the database connection.
   * @param ignore the locator to skip when listing contexts and attachments.
   * @param groups the groups the current user belongs to.
   * @param discussionid If you want to include the discussionID for the comment or not.
   * @param content If you want to include the comments content to XML or not.
   * @param attachments If you want to include the attachments to XML or not.
   * @param emails <code>true</code> to include email addresses; <code>false</code> otherwise.
   * @param XHTMLContent the content of the comment in XHTML format.
   * @throws IOException if there was an error writing to the XML writer.
   */
  public static void toXML(XLink comment, XMLWriter xml, com.mirirel.db.Database db,
      LocatorForXLink ignore, Collection<Group> groups, boolean discussionid, boolean content,
      boolean attachments, boolean emails, String XHTMLContent) throws IOException {
    toXML(comment, xml, db, ignore, groups, discussionid, content, attachments, emails,
        XHTMLContent, null);
  }

  /**
   * Prints the comment to an xml writer.
   * 
   * @param comment the comment to output
   * @param xml the current XML writer
   * @param db the database connection.
   * @param ignore the locator to skip when listing contexts and attachments.
   * @param groups the groups the current user belongs to.
   * @param discussionid If you want to include the discussionID for the comment or not.
   * @param content If you want to include the comments content to XML or not.
   * @param attachments If you want to include the attachments to XML or not.
   * @param emails <code>true</code> to include email addresses; <code>false</code> otherwise.
   * @param XHTMLContent the content of the comment in XHTML format.
   * @param userdetails the userdetails containing sharing details
   * @throws IOException if there was an error writing to the XML writer.
   */
  public static void toXML(XLink comment, XMLWriter xml, com.mirirel.db.Database db,
      LocatorForXLink ignore, Collection<Group> groups, boolean discussionid, boolean content,
      boolean attachments, boolean emails, String XHTMLContent, UserDetails userdetails) throws IOException {
    xml.openElement("comment", true);
    xml.attribute("id", comment.getId().toString());

    // Workflow comments take their context locator from the discussion root, so the title below
    // shows the document the discussion is attached to.
    boolean workflow = XLinkRule.isWorkflow(comment);
    XLink replyto = null;
    URI contextUri = null;
    Locator contextLoc = null;

    long before = System.currentTimeMillis();
    // The reply-to is looked up only when a later step needs it: the discussion id, the workflow
    // locator, or the context block, which needs a database. Only the first reply-to is ever used.
    if (discussionid || db != null || workflow) {
      Iterator<XLink> replytos = comment.getReplyTos();
      if (replytos.hasNext()) {
        replyto = replytos.next();
      }
    }

    // A root comment has no reply-to, so its own id is the discussion id. A reply reports the id
    // of the comment it replies to.
    if (discussionid) {
      if (replyto != null)
        xml.attribute("discussionid", replyto.getId().toString());
      else
        xml.attribute("discussionid", comment.getId().toString());
    }
    profiling("discussionid", before);

    if (workflow) {
      if (replyto != null)
        contextLoc = LocatorRule.getLocatorByXLink(replyto);
      else
        contextLoc = LocatorRule.getLocatorByXLink(comment);

      if (contextLoc != null)
        contextUri = contextLoc.getURI();
    }

    // "Documentation-Release" is reported as "Workflow" only when the comment has a status.
    // Without a status, the role is written unchanged.
    if (comment.getContentRole() != null)
      xml.attribute("contentrole",
          (("Documentation-Release".equals(comment.getContentRole())) && (comment.getStatus() != null) ? "Workflow"
              : comment.getContentRole()));
    if (comment.getType() != null)
      xml.attribute("type", comment.getType());

    if (comment.getDate() != null)
      xml.attribute("created", ISO8601.format(comment.getDate().getTime(), ISO8601.DATETIME));
    if (comment.getStatus() != null)
      xml.attribute("status", comment.getStatus());
    if (comment.getPriority() != null)
      xml.attribute("priority", comment.getPriority());
    if (comment.getDueDate() != null)
      xml.attribute("due", ISO8601.format(comment.getDueDate().getTime(), ISO8601.DATETIME));

    // Labels are kept among the properties under the key "label". They are split out so they
    // appear only in the labels element and never as properties.
    Map<String, List<String>> props = RuleUtils.propertiesToMap(comment.getProperties());
    Map<String, List<String>> noLabels = null;
    if (!props.isEmpty()) {
      // This copy leaves props intact for the labels lookup further down.
      noLabels = new HashMap<String, java.util.List<String>>(props);
      noLabels.remove("label");
      String properties = RuleUtils.mapToProperties(noLabels);
      // If "label" was the only key, no properties attribute is written.
      if ((properties != null) && (!properties.isEmpty())) {
        xml.attribute("properties", properties);
      }
    }

    // Unaccepted comments are flagged as moderated. Accepted ones get no attribute at all.
    if (!comment.getAccepted()) {
      xml.attribute("moderated", "true");
    }

    if (comment.getAuthorOnly()) {
      xml.attribute("draft", "true");
    }

    // A title is written only when the comment has a content title. When a workflow locator was
    // resolved, the URI display title replaces it.
    if (comment.getContentTitle() != null) {
      xml.element("title", (contextUri != null ? contextUri.getDisplayTitle() : comment
          .getContentTitle()));
    }

    List<String> labels = props.get("label");
    if (labels != null && !labels.isEmpty()) {
      xml.element("labels", LabelUtils.labelsToCommaSeparated(labels.toArray(new String[0])));
    }

    // This profiling window covers the author, modifier and assignee output.
    before = System.currentTimeMillis();
    // A linked member takes precedence. The plain name and email fallback is used only when no
    // member is linked.
    if (comment.getMember() != null) {
      MemberXMLPrinter.toXML(comment.getMember(), xml, emails, "author", null);
    }
    else if ((comment.getAuthorName() != null) || (comment.getAuthorEmail() != null)) {
      xml.openElement("author");
      // The placeholder "No Email" is never written as an address.
      if (emails && (comment.getAuthorEmail() != null)
          && (!"No Email".equals(comment.getAuthorEmail())))
        xml.attribute("email", comment.getAuthorEmail());
      if (comment.getAuthorName() != null)
        xml.element("fullname", comment.getAuthorName());
      xml.closeElement();
    }

    if (comment.getModifiedBy() != null) {
      MemberXMLPrinter.toXML(comment.getModifiedBy(), xml, emails, "modifiedby",
          comment.getModifiedDate());
    }

    if (comment.getAssignedTo() != null) {
      MemberXMLPrinter.toXML(comment.getAssignedTo(), xml, emails, "assignedto",
          comment.getAssignedDate());
    }
    profiling("members", before);

    // One property element is written per value, so a key with three values yields three elements
    // with the same name. Keys with no values are skipped.
    if (noLabels != null && !noLabels.isEmpty()) {
      xml.openElement("properties");
      for (Map.Entry<String, List<String>> p : noLabels.entrySet()) {
        List<String> values = p.getValue();
        if (values == null || values.isEmpty())
          continue;
        for (String value : values) {
          xml.openElement("property");
          xml.attribute("name", p.getKey());
          xml.attribute("value", value);
          xml.closeElement();
        }
      }
      xml.closeElement();
    }

    // Only the first stored content item is written.
    if (content) {
      before = System.currentTimeMillis();
      Iterator<Content> conti = comment.getContents();
      if (conti.hasNext()) {
        Content cont = conti.next();
        xml.openElement("content", true);
        xml.attribute("type", cont.getType());
        if (cont.getData() != null) {
          // Types ending in "/xml" or "+xml" (for example "application/xml" or
          // "application/xhtml+xml") are inserted as markup. Any other type, including null, is
          // escaped as text.
          if ((cont.getType() != null)
              && (cont.getType().endsWith("/xml") || cont.getType().endsWith("+xml")))
            xml.writeXML(cont.getData());
          else
            xml.writeText(cont.getData());
        }
        xml.closeElement();
      }

      // The XHTML version becomes a second content element after the stored one. It is written
      // even when there is no stored content.
      if (XHTMLContent != null) {
        xml.openElement("content", true);
        xml.attribute("type", "application/xhtml+xml");
        xml.writeXML(XHTMLContent);
        xml.closeElement();
      }
      profiling("content", before);
    }

    before = System.currentTimeMillis();
    // The reply context needs a database to render its URI. Without one, no context element is
    // written for the reply.
    if ((replyto != null) && (db != null)) {
      xml.openElement("context", true);
      // For workflow comments the locator resolved earlier is reused. Otherwise it is looked up
      // from the reply-to.
      if (contextLoc == null)
        contextLoc = LocatorRule.getLocatorByXLink(replyto);
      if (contextLoc != null) {
        String frag = contextLoc.getFragment();
        // The "default" fragment is left out. A trailing "//Discussion" is stripped, so
        // "2-1//Discussion" becomes "2-1".
        if (frag != null && !"default".equals(frag)) {
          xml.attribute(
              "fragment",
              (frag.endsWith("//Discussion") ? frag.substring(0, frag.length()
                  - "//Discussion".length()) : frag));
        }
        contextUri = contextLoc.getURI();
      }
      // If no locator resolves, the context element is written empty.
      if (contextUri != null)
        outputURI(xml, db, contextUri, userdetails);
      xml.closeElement();
    }

    Collection<LocatorForXLink> lfxs = comment.getLocatorsForXLinkCol();
    for (LocatorForXLink lfx : lfxs) {
      // The ignored locator is skipped. Without a database only attachments are listed, and with
      // attachments false only contexts (no role) are listed.
      if (!lfx.equals(ignore) && ((db != null) || (lfx.getRole() != null))
          && ((attachments) || (lfx.getRole() == null))) {
        String frag = lfx.getLocator().getFragment();
        URI u = lfx.getLocator().getURI();
        if (lfx.getRole() == null)
          xml.openElement("context", true);
        else
          xml.openElement("attachment", true);
        if (frag != null && !"default".equals(frag)) {
          xml.attribute(
              "fragment",
              (frag.endsWith("//Discussion") ? frag.substring(0, frag.length()
                  - "//Discussion".length()) : frag));
        }
        // Sharing details are added for contexts only, never for attachments.
        outputURI(xml, db, u, (lfx.getRole() == null ? userdetails : null));
        xml.closeElement();
      }
    }
    profiling("context & attachments", before);

    // A null collection skips the group list entirely. An empty collection still goes through the
    // filter.
    if (groups != null) {
      before = System.currentTimeMillis();
      Collection<Group> grpc = XLinkRule.getGroups(comment);
      // Viewers not in an admin group get the list filtered against their own groups.
      if (!GroupRule.containsAdminGroup(groups))
        grpc = GroupRule.removeOtherNonPublicGroups(grpc, groups);

      for (Group group : grpc) {
        // The group named "admin" is never listed.
        if (!"admin".equals(group.getName())) {
          xml.openElement("group");
          xml.attribute("id", group.getId().toString());
          xml.attribute("name", group.getName());
          xml.closeElement();
        }
      }
      profiling("groups", before);
    }
    xml.closeElement();
  }

  /**
   * A URI path containing this segment stands for a group, and the group id follows the segment.
   * For example, the segment followed by "42" loads group 42.
   */
  private static final String GENERAL_URI_PATH = "/com.obvavik.general/";

  private static void outputURI(XMLWriter xml, com.mirirel.db.Database db, URI uri,
      UserDetails userdetails) throws IOException {
    int i = uri.getPath().indexOf(GENERAL_URI_PATH);
    // Without a database, group URIs fall through and are printed as plain URIs.
    if (i != -1 && db != null) {
      // Everything after the segment must parse as a number. A trailing slash or extra path makes
      // parsing fail, which is only logged.
      String groupid = uri.getPath().substring(i + GENERAL_URI_PATH.length());
      // On any failure nothing is written for this URI, so the caller's element stays empty.
      try {
        Long grpid = Long.parseLong(groupid);
        Group group = DatabaseQuery.getGroupById(db, grpid);
        if (group != null)
          GroupXMLPrinter.toXMLForAddgroups(group, xml);
        else
          LOGGER.error("Failed to load group for group id: {}", grpid);
      }
      catch (NumberFormatException ex) {
        LOGGER.error("Failed to parse group id ({}) from path: {}", groupid, uri.getPath());
      }
      catch (QueryFailedException ex) {
        LOGGER.error("Failed to load group for group id: {}", groupid);
      }
    }
    else {
      // Sharing details go inside the URI element, which is closed only after they are written.
      URIXMLPrinter.toXMLNewFormat(uri, xml, false);
      if (userdetails != null) {
        URIRule.addSharingDetails(uri.getId(), userdetails, db, xml);
      }
      xml.closeElement();
    }
  }

  /**
   * A warning is logged only when a threshold is set and the step took longer than that many ms.
   * For example, with a threshold of 50, a 120 ms step logs "toXML: members ---> 120ms.".
   */
  private static void profiling(String name, long before) {
    if (DatabaseQuery.profilingPrinter != null) {
      long after = System.currentTimeMillis();
      long diff = after - before;
      if (diff > DatabaseQuery.profilingPrinter) {
        LOGGER.warn("toXML: {} ---> {}ms.", name, diff);
      }
    }
  }
}
