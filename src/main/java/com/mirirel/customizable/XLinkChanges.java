package com.mirirel.customizable;

import com.mirirel.GlobalSettings;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.mail.EmailException;
import com.mirirel.rule.XLinkRule;
import com.mirirel.utils.EmailUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Class to contain details of changes in the last transaction.
 */
public class XLinkChanges {

  /**
   * Enum for the status of the changes.
   */
  public enum ChangeStatus {
   UNDEFINED, SUCCESS, ERROR;
  };

  /** The processing status. */
  protected ChangeStatus status = ChangeStatus.UNDEFINED;

  /** Possible status message. */
  protected String statusMessage = null;

  /** The URI object. */
  protected URI uri;

  /** A Collection for the XLink changes instances. */
  protected Collection<XLinkChange> changes = new ArrayList<>();

  /** The http request object. */
  protected HttpServletRequest req;

  /**
   * Creates an instance for a URI.
   *
   * @param uri  the URI instance
   */
  public XLinkChanges(URI uri) {
    this.uri = uri;
    this.req = null;
  }

  /**
   * Creates an instance for a URI and the http request object.
   *
   * @param uri The URI instance
   * @param req The http request instance
   */
  public XLinkChanges(URI uri, HttpServletRequest req) {
    this.uri = uri;
    this.req = req;
  }

  /**
   * @return the status of processing.
   */
  public ChangeStatus getStatus() {
    return this.status;
  }

  /**
   * @return the status message.
   */
  public String getStatusMessage() {
    return this.statusMessage;
  }

  /**
   * Add an instance of XLinkChange to this XLinkChanges collection.
   *
   * @param xl a changed XLink
   * @param type type of this change
   */
  public void addXLinkChange(XLink xl, String type) {
    this.changes.add(new XLinkChange(xl, type));
  }

  /**
   * Processing the changes with the database.
   *
   * @param db The database
   *
   * @throws DatabaseException if failed to process changes
   * @throws EmailException if failed to process changes
   */
  public void process(Database db) throws DatabaseException, EmailException {
    Iterator<XLinkChange> xli = this.changes.iterator();
    while (xli.hasNext()) {
      XLinkChange xl_change = xli.next();
      // The type is matched by substring, so one type can set several flags. For example,
      // "status-added" sets both status and added.
      boolean status = xl_change.getType().indexOf("status") != -1;
      boolean added = xl_change.getType().indexOf("added") != -1;
      boolean modified = xl_change.getType().indexOf("modified") != -1;
      boolean broadcast_all = xl_change.getType().indexOf("broadcast-all") != -1;
      // "broadcast" also occurs inside "broadcast-all", so it counts only when broadcast-all is
      // absent.
      boolean broadcast = !broadcast_all && xl_change.getType().indexOf("broadcast") != -1;
      boolean approve = xl_change.getType().indexOf("approve") != -1;

      // Check the evaluation limit
      if (added) {
        // Under an evaluation key, an added XLink whose id is above 100 or below 0 stops
        // processing. Earlier changes have already sent their mail, and later ones are skipped
        // without SUCCESS.
        if ("eval".equals(GlobalSettings.get("productKey"))
            && (xl_change.getXLink().getId() < 0 || xl_change.getXLink().getId() > 100)) {
          this.statusMessage = "Evaluation limit of 100 XLinks has been reached, please obtain a valid ObvaVik Product Key.";
          this.status = ChangeStatus.ERROR;
          return;
        }
      }

      // Notify of broadcasts and status changes, or notify the moderator of moderated comments.
      if (broadcast || broadcast_all || status || approve) {
        // Notify via email of new comment and status changes
        boolean delayed = false;
        XLink xl = xl_change.getXLink();
        Iterator<Content> conti = xl.getContents();
        // Plain-text parts are joined with newlines. startsWith also accepts types with
        // parameters, such as "text/plain; charset=UTF-8". If no such part exists, content stays
        // empty.
        String content = "";
        while (conti.hasNext()) {
          Content cont = conti.next();
          String type = cont.getType();
          String data = cont.getData();
          if (type != null && type.startsWith("text/plain") && data != null) {
            if ("".equals(content)) {
              content = data;
            } else {
              content += "\n" + data;
            }
          }
        } // end loop content
        // Versions always notify. Other XLinks notify only when they have text content or the
        // Workflow content role.
        if (XLinkRule.isVersion(xl)) {
          delayed = EmailUtilities.sendNewVersion(db, xl, this.uri , broadcast, broadcast_all);
        } else if (!"".equals(content) || "Workflow".equals(xl.getContentRole())) {
          delayed = EmailUtilities.sendNewComment(db, xl, broadcast, broadcast_all, status, modified);
        }
        if (delayed) {
          // A later change may overwrite this message, so only the last one set survives.
          this.statusMessage = "Due to the large number of recipients, delivery of notifications may take some time.";
        }
      } else if ("moderated".equals(xl_change.getType())){
        // A moderated comment has been added.
        EmailUtilities.sendAcceptComment(db, XLinkRule.getMainGroup(xl_change.getXLink()), xl_change.getXLink());
        this.statusMessage = "Comments submitted to moderator.";
      }
    } // end XLinks changes
    // This is reached only when no evaluation limit stopped the loop. A database or email
    // exception leaves the status as it was.
    this.status = ChangeStatus.SUCCESS;
  }

  /**
   * Rolls back the changes.
   *
   * @param db The database on which to roll back changes
   */
  public void rollback(Database db) {
    Iterator<XLinkChange> xli = this.changes.iterator();
    while (xli.hasNext()) {
      XLinkChange xl_change = xli.next();
      XLink xl = xl_change.getXLink();
      // Only added and archived types are undone here. New XLinks are archived rather than
      // deleted, and the status and message are left unchanged.
      if (xl_change.getType().startsWith("added") || xl_change.getType().startsWith("status-added")) {
        // Archive the new XLink instead of deleting it.
        XLinkRule.archiveXLink(xl);
      } else if ("archived".equals(xl_change.getType())) {
        // Unarchive the XLink
        XLinkRule.unarchiveXLink(xl);
      }
    }
  }
}
