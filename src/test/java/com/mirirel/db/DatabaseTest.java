/*
 * Checks the database layer on real connections: a commit is seen through a second connection
 * while an aborted insert is not, the tables version is read, changed and restored, and
 * Database.open is refused once the URL setting is removed.
 */
package com.mirirel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirirel.Settings;
import com.mirirel.TestSupport;

import java.util.Properties;

import org.junit.Test;

/**
 * Open the database (MariaDB, as config/database.properties names it), transactions, schema
 * version.
 */
public class DatabaseTest {

  @Test
  public void commitIsSeenByAnotherConnectionAndAbortIsNot() throws Exception {
    // The nanoTime suffix keeps the names apart from rows left by earlier runs.
    String kept = "j2-kept-" + System.nanoTime();
    String dropped = "j2-dropped-" + System.nanoTime();
    Database db = TestSupport.openDatabase();
    // Opened after openDatabase, which has loaded the settings, so this second connection sees
    // only committed rows.
    Database other = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName(kept);
      host = host.insert(db);
      assertNotNull(host.getId());
      tr.commit();

      tr.begin();
      Host lost = Host.create(db);
      lost.setName(dropped);
      lost.insert(db);
      // abort discards only this second insert; the first was already committed.
      tr.abort();

      assertEquals(host.getId(), DatabaseQuery.getHostByName(other, kept).getId());
      assertNull(DatabaseQuery.getHostByName(other, dropped));

      tr.begin();
      host.delete(db);
      tr.commit();
      // A new connection confirms that the committed delete reached the database.
      assertNull(DatabaseQuery.getHostByName(Database.open(), kept));
    } finally {
      db.close();
      other.close();
    }
  }

  @Test
  public void tablesVersionIsReadAndUpdated() throws Exception {
    Database db = TestSupport.openDatabase();
    try {
      String version = DatabaseQuery.getTablesVersion(db);
      // The schema is expected at version 4.04; that value is written back at the end so later
      // runs read it again.
      assertEquals("4.04", version);
      assertTrue(DatabaseQuery.updateTablesVersion(db, "test-version"));
      assertEquals("test-version", DatabaseQuery.getTablesVersion(db));
      assertTrue(DatabaseQuery.updateTablesVersion(db, version));
    } finally {
      db.close();
    }
  }

  @Test
  public void openWithoutURLFails() throws Exception {
    TestSupport.init();
    Properties props = Settings.getProperties(Settings.DATABASE_SETTINGS);
    String url = props.getProperty("DBURL");
    // The URL is removed from the live settings object and reloadConfig makes Database see the
    // change; finally restores it and reloads.
    props.remove("DBURL");
    Database.reloadConfig();
    try {
      Database.open();
      fail("Opened a database without URL");
    } catch (OpenDatabaseException ex) {
      assertTrue(ex.getMessage().contains("Database URL"));
    } finally {
      props.setProperty("DBURL", url);
      Database.reloadConfig();
    }
  }

}
