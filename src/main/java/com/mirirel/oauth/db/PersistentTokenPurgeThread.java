/*
 * Runs one purge pass: it opens the database, deletes expired refresh tokens and persistent tokens
 * expired more than EXPIRED_DAYS ago inside a single transaction, closes the database and logs
 * only counts above zero.
 */
package com.mirirel.oauth.db;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.OpenDatabaseException;
import com.mirirel.db.StartTransactionException;
import com.mirirel.db.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This background thread takes care of purging expired persistent tokens (including refresh-tokens).
 *
 */
public class PersistentTokenPurgeThread implements Runnable {

  /** Logger for this class. */
  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentTokenPurgeThread.class);

  /** How long the Persistent Tokens are kept around after they have expired. */
  private static int EXPIRED_DAYS = 30;

  @Override
  public void run() {
    int refresh = 0;
    int persistent = 0;

    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database", ex);
      db = null;
      return;
    }

    // Both purges share one transaction, so a database error aborts both deletions and resets the
    // counts so nothing is reported as removed.
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      refresh = OAuthQuery.purgeRefreshTokens(db);
      persistent = OAuthQuery.purgePersistentTokens(db, EXPIRED_DAYS);
      tr.commit();
    } catch (StartTransactionException ex) {
      LOGGER.error("Unable to start transaction", ex);
    } catch (DatabaseException ex) {
      LOGGER.error("Database error", ex);
      tr.abort();
      refresh = 0;
      persistent = 0;
    } finally {
      // Runs even when begin fails, so the connection is closed on every path after a successful
      // open.
      db.close();
      db = null;
    }

    if (refresh > 0)
      LOGGER.info("Removed " + refresh + " expired refresh tokens.");
    if (persistent > 0)
      LOGGER.info("Removed " + persistent + " expired persistent tokens.");
  }

}
