/*
 * Stores a document and a comment link on it inside a committed `Documents` session, changing
 * their labels along the way. It then reopens the database to read what was kept. URI labels are
 * stored as a comma-separated string, while XLink labels are stored as "label=" entries in the
 * properties. The last assertions show that label arrays compare as sets and that null counts as
 * no labels.
 */
package com.mirirel.label;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;
import com.mirirel.document.Documents;

import org.junit.Test;

/**
 * Labels of URIs and XLinks.
 */
public final class LabelUtilsTest {

  @Test
  public void testLabels() throws Exception {
    Long uriid;
    Long xlid;
    try (Documents docs = new Documents("labels")) {
      URI uri = docs.store("doc.psml", "<document level=\"portable\"/>", "standard--");
      // Set a,b, then add b,c, giving a,b,c with no duplicate b; removing a leaves b,c.
      LabelUtils.setLabels(uri, new String[] {"a", "b"});
      LabelUtils.addLabels(uri, new String[] {"b", "c"});
      LabelUtils.removeLabels(uri, new String[] {"a"});
      XLink xl = docs.comment(uri, "default", "Labelled", "With labels");
      // Adding x,y and then y,z gives x,y,z; removing x leaves y,z.
      LabelUtils.addLabels(xl, new String[] {"x", "y"});
      LabelUtils.addLabels(xl, new String[] {"y", "z"});
      LabelUtils.removeLabels(xl, new String[] {"x"});
      // Committing before the session closes is what lets the second transaction find the labels.
      docs.commit();
      uriid = uri.getId();
      xlid = xl.getId();
    }

    // As stored
    Database db = TestSupport.openDatabase();
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      URI uri = DatabaseQuery.getURIById(db, uriid);
      assertEquals("b,c", uri.getLabels());
      assertArrayEquals(new String[] {"b", "c"}, LabelUtils.getLabels(uri));
      XLink xl = DatabaseQuery.getXLinkById(db, xlid);
      assertArrayEquals(new String[] {"y", "z"}, LabelUtils.getLabels(xl));
      assertEquals("label=y|label=z|", xl.getProperties());

      // Removing every label leaves the field null, not an empty string, and reading it back gives
      // an empty array.
      LabelUtils.removeLabels(uri, new String[] {"b", "c"});
      assertNull(uri.getLabels());
      assertArrayEquals(new String[0], LabelUtils.getLabels(uri));
    } finally {
      // Aborting undoes the removal above, so the stored labels stay as asserted.
      tr.abort();
      db.close();
    }

    // Order does not count, null is no label
    assertFalse(LabelUtils.labelsAreDifferent(new String[] {"y", "z"}, new String[] {"z", "y"}));
    assertTrue(LabelUtils.labelsAreDifferent(new String[] {"y"}, new String[] {"y", "z"}));
    assertFalse(LabelUtils.labelsAreDifferent(null, new String[0]));
  }
}
