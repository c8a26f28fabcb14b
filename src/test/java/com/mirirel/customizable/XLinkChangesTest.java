/*
 * Exercises the XLinkChanges given by CustomFactory against the test database, and which classes
 * CustomFactory finds through the custom package. Three committed comments are recorded as
 * changes, processed and then rolled back, and their content roles are checked afterwards. A
 * custom package lacking the classes shows which factories fall back to the program's own classes
 * and which one fails.
 */
package com.mirirel.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirirel.Settings;
import com.mirirel.TestSupport;
import com.mirirel.customizable.XLinkChanges.ChangeStatus;
import com.mirirel.db.Content;
import com.mirirel.db.Database;
import com.mirirel.db.Transaction;
import com.mirirel.db.XLink;
import com.mirirel.rule.CustomFactory;
import com.mirirel.rule.FactoryException;

import java.util.Date;

import org.junit.Test;

/**
 * The changes of a transaction processed, and undone when the transaction fails; the
 * customizable classes found through the custom package.
 */
public final class XLinkChangesTest {

  /**
   * Inserts an accepted comment with one plain-text content under the given role and returns the
   * object from insert, which the test keeps using.
   */
  private static XLink comment(Database db, String role, String text) throws Exception {
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    xl.setContentTitle("A comment");
    xl.setDate(new Date());
    xl.setAccepted(true);
    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(text);
    xl.addContents(cont);
    return xl.insert(db);
  }

  @Test
  public void testProcessAndRollback() throws Exception {
    Database db = TestSupport.openDatabase();
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      XLink added = comment(db, "Comment", "Some text");
      XLink silent = comment(db, "Comment", "");
      XLink archived = comment(db, "archive-Comment", "Old text");
      // Commits the inserts and starts a new transaction, so process and rollback work on stored
      // rows.
      tr.commitAndStart();

      // A comment attached to no document has no one to notify
      XLinkChanges changes = CustomFactory.getXLinkChanges(null, TestSupport.request());
      changes.addXLinkChange(added, "added-broadcast");
      changes.addXLinkChange(silent, "added-silent");
      changes.addXLinkChange(archived, "archived");
      // Processing is expected to succeed with no status message.
      changes.process(db);
      assertEquals(ChangeStatus.SUCCESS, changes.getStatus());
      assertNull(changes.getStatusMessage());

      // Undone: new comments are archived, archived ones brought back
      changes.rollback(db);
      // The roles are read from the same objects passed to addXLinkChange, so rollback is expected
      // to change them in place.
      assertEquals("archive-Comment", added.getContentRole());
      assertEquals("archive-Comment", silent.getContentRole());
      assertEquals("Comment", archived.getContentRole());
      tr.commit();
    } finally {
      // abort in finally covers the path where an assertion fails before the commit.
      tr.abort();
      db.close();
    }
  }

  @Test
  public void testCustomPackage() throws Exception {
    TestSupport.init();
    // The setting is global, so finally must set com.mirirel.customizable back for the other
    // tests.
    Settings.set(Settings.GLOBAL_SETTINGS, "customPackage", "com.mirirel.nosuchpackage");
    try {
      // The classes missing from the custom package are the program's own, but Permissions
      assertEquals(XLinkChanges.class, CustomFactory.getXLinkChanges(null).getClass());
      assertEquals(Configure.class, CustomFactory.getConfigure().getClass());
      try {
        // Expected to throw FactoryException whose message contains Custom package invalid.
        CustomFactory.getPermissions();
        fail("no Permissions in the custom package");
      } catch (FactoryException ex) {
        assertTrue(ex.getMessage().contains("Custom package invalid"));
      }
    } finally {
      Settings.set(Settings.GLOBAL_SETTINGS, "customPackage", "com.mirirel.customizable");
    }
  }
}
