package com.mirirel.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.security.Fixtures;

import java.util.Date;

import org.junit.Test;

/**
 * The cached date of a group's last comment, loaded from the database on a miss.
 */
public final class GroupStateManagerTest {

  @Test
  public void testCommentsModified() throws Exception {
    Database db = TestSupport.openDatabase();
    try {
      GroupStateManager states = GroupStateManager.singleton();
      Group grp = Fixtures.group(db, Fixtures.unique("stategrp"), "");
      assertNull("no comments yet", states.getCommentsModified(db, grp));
      Date date = new Date(1500000000000L);
      states.setCommentsModified(grp, date);
      assertEquals(date, states.getCommentsModified(db, grp));
      Date later = new Date(1600000000000L);
      states.setCommentsModified(grp, later);
      assertEquals(later, states.getCommentsModified(db, grp));

      // The public and admin groups are never cached
      Group pub = Group.create(db);
      pub.setName("public");
      states.setCommentsModified(pub, date);
      assertNull(states.getCommentsModified(db, pub));
    } finally {
      db.close();
    }
  }
}
