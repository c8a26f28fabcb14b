/*
 * Writes a discussion thread as XML: the thread element carries summary attributes, then an
 * optional group or URI block, a locator fragment, the task assignee, and finally the root
 * comment, replies and draft reply, each written by CommentXMLPrinter. The serialise methods build
 * everything in an XMLStringWriter and print the finished string to the PrintWriter in one call.
 * Iterated threads are wrapped in a discussions element, and the list form reuses the iterator
 * form.
 */
package com.mirirel.xml;

import com.mirirel.commons.util.ISO8601;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Discussion;
import com.mirirel.db.Group;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.generator.XMLPrinter;
import com.mirirel.rule.URIRule;
import com.mirirel.web.UserDetails;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints out XML for {@link Discussion}.
 * 
 */
public final class DiscussionXMLPrinter implements XMLPrinter<Discussion> {

  /**
   * Class logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DiscussionXMLPrinter.class);

  /**
   * Receives the whole XML text once per serialise call, never piece by piece.
   */
  private final PrintWriter _out;

  /**
   * A URI path containing this segment stands for a group, and the text after it is parsed as the
   * numeric group id.
   */
  private static final String GENERAL_URI_PATH = "/com.obvavik.general/";

  public DiscussionXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  // ------------------------------------------------------------------------------------------

  @Override
  public void serialise(Discussion disc) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // With no database and no groups, group URIs write nothing and CommentXMLPrinter writes no
    // group elements for the comments.
    toXML(disc, xml, null, null);
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(Iterator<Discussion> discussions) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("discussions");
    while (discussions.hasNext()) {
      toXML(discussions.next(), xml, null, null);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(List<Discussion> discussions) throws IOException {
    // Delegates to the iterator form, so a list is also wrapped in a discussions element.
    serialise(discussions.iterator());
  }

  /**
   * Default parameters: only use database if provided, includes content and attachments, no
   * emails and no userdetails.
   * 
   * @see #toXML(Discussion, String, XMLWriter, Database, Collection, boolean, boolean, boolean,
   *      UserDetails)
   */
  public static void toXML(Discussion disc, XMLWriter xml, com.mirirel.db.Database db,
      Collection<Group> groups) throws IOException {
    // Uses the element name "discussion", includes content and attachments, and leaves out emails
    // and sharing details.
    toXML(disc, "discussion", xml, db, groups, true, true, false, null);
  }

  /**
   * If the database is null, groups referenced by the discussion URI are not output.
   */
  public static void toXML(Discussion disc, String element, XMLWriter xml,
      com.mirirel.db.Database db, Collection<Group> groups, boolean content,
      boolean attachments, boolean emails, UserDetails userdetails) throws IOException {
    // The element name is chosen by the caller, and only "task" adds status, priority, due date
    // and assignee taken from the latest comment.
    xml.openElement(element, true);
    xml.attribute("id", disc.getThreadID().toString());
    if (disc.getTitle() != null) {
      xml.attribute("title", disc.getTitle());
    }
    if (disc.getReplyCount() != null) {
      xml.attribute("replycount", disc.getReplyCount().intValue());
    }
    if (disc.getLastCommentID() != null) {
      xml.attribute("lastcommentid", disc.getLastCommentID().toString());
    }
    if (disc.getLastCommentDate() != null) {
      xml.attribute("lastcommentdate", ISO8601.DATETIME.format(disc.getLastCommentDate().getTime()));
    }

    // Get either the last reply or the root comment
    XLink last =
        disc.getLastReply() != null ? disc.getLastReply() : disc.getThreadID().equals(
            disc.getLastCommentID()) ? disc.getRootComment() : null;

    // The latest comment is the last reply if there is one, or the root comment when the thread id
    // equals the last comment id. Otherwise it is null and the task fields are left out.
    if ("task".equals(element) && last != null) {
      if (last.getStatus() != null) {
        xml.attribute("status", last.getStatus());
      }

      if (last.getPriority() != null) {
        xml.attribute("priority", last.getPriority());
      }

      if (last.getDueDate() != null) {
        xml.attribute("due", ISO8601.format(last.getDueDate().getTime(), ISO8601.DATETIME));
      }
    }

    URI uri = disc.getUri();
    if (uri != null) {
      // For example, the path "/a/com.obvavik.general/42" gives "42", and group 42 is looked up.
      // Without a database nothing is written for such a URI.
      int i = uri.getPath().indexOf(GENERAL_URI_PATH);
      if (i != -1) {
        if (db != null) {
          String groupid = uri.getPath().substring(i + GENERAL_URI_PATH.length());
          try {
            Long grpid = Long.parseLong(groupid);
            Group group = DatabaseQuery.getGroupById(db, grpid);
            if (group != null)
              GroupXMLPrinter.toXMLForAddgroups(group, xml);
            else
              LOGGER.error("Failed to load group for group id: {}", grpid);
          }
          catch (NumberFormatException ex) {
            // A non-numeric id is only logged, the group element is skipped, and output goes on.
            LOGGER.error("Failed to parse group id ({}) from path: {}", groupid, uri.getPath());
          }
          catch (QueryFailedException ex) {
            LOGGER.error("Failed to load group for group id: {}", groupid);
          }
        }
      }
      else {
        URIXMLPrinter.toXMLNewFormat(uri, xml, false);
        if (userdetails != null) {
          URIRule.addSharingDetails(uri.getId(), userdetails, db, xml);
        }
        // Closes the element opened by toXMLNewFormat, so any sharing details are written inside
        // it.
        xml.closeElement();
      }
    }

    // A "default" fragment gives no locator element. A null fragment gives an empty locator
    // element, and a trailing "//Discussion" is cut, so "intro//Discussion" becomes "intro".
    if ((disc.getLocator() != null)
        && (!"default".equals(disc.getLocator().getFragment()))) {
      String frag = disc.getLocator().getFragment();
      xml.openElement("locator", true);
      if (frag != null) {
        xml.attribute(
            "fragment",
            (frag.endsWith("//Discussion") ? frag.substring(0, frag.length()
                - "//Discussion".length()) : frag));
      }
      xml.closeElement();
    }

    if ("task".equals(element) && last != null
        && last.getAssignedTo() != null) {
      MemberXMLPrinter.toXML(last.getAssignedTo(), xml, emails, "assignedto",
          last.getAssignedDate());
    }

    if (disc.getRootComment() != null) {
      // With a null database and null ignore locator, each comment lists only its role-bearing
      // attachments, and only when attachments is true. No context elements and no discussionid
      // are written.
      CommentXMLPrinter.toXML(disc.getRootComment(), xml, null, null, groups, false, content,
          attachments, emails);
    }

    // A loaded reply list is written in full. Without one, only the last reply appears.
    List<XLink> replies = disc.getReplies();
    if (replies != null) {
      for (XLink xl : replies) {
        CommentXMLPrinter.toXML(xl, xml, null, null, groups, false, content, attachments, emails);
      }
    }
    else if (disc.getLastReply() != null) {
      CommentXMLPrinter.toXML(disc.getLastReply(), xml, null, null, groups, false, content,
          attachments, emails);
    }

    // A draft reply comes last, after the root comment and the replies.
    if (disc.getDraftReply() != null) {
      CommentXMLPrinter.toXML(disc.getDraftReply(), xml, null, null, groups, false, content,
          attachments, emails);
    }
    xml.closeElement();
  }
}
