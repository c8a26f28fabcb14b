package com.mirirel.db;

import javax.jdo.JDOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object holding transaction(s) at the moment.
 */
public class Transaction {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);

  /**
   * Every method checks this for null and for being active, so calls on a null or inactive
   * transaction do nothing.
   */
  private final javax.jdo.Transaction tr;

  /**
   * Wraps the current transaction of the database's persistence manager.
   * 
   * @param db
   *          The database
   */
  public Transaction(Database db) {
    // Captured once here, so later calls all act on the transaction current at construction time.
    this.tr = db.getPersistenceManager().currentTransaction();
  }

  /**
   * Abort the current transaction (will roll back).
   */
  public void abort() {
    // Only an active transaction is rolled back, so rollback is never called on an inactive one.
    if (this.tr != null && this.tr.isActive())
      this.tr.rollback();
  }

  /**
   * Commit the current transaction if it is active.
   * 
   * Will automatically start a new transaction.
   * 
   * @throws StartTransactionException
   *            if the save transaction cannot be started.
   * @throws CommitTransactionException
   *            if the save transaction cannot be saved to the parenting (or db level).
   */
  public void commitAndStart() throws StartTransactionException, CommitTransactionException {

    long before = System.currentTimeMillis();

    // If the commit throws, profiling and begin are skipped, so no new transaction is started.
    doCommit();

    // profiling info
    profiling("commitAndStart()", null, before);

    // Started after profiling, so the logged time covers the commit only.
    begin();

  }

  /**
   * Commit the current transaction if it is active.
   * 
   * Will automatically start a new transaction.
   * 
   * @param caller
   *          The caller
   * 
   * @throws StartTransactionException
   *            if the save transaction cannot be started.
   * @throws CommitTransactionException
   *            if the save transaction cannot be saved to the parenting (or db level).
   */
  public void commitAndStart(String caller) throws StartTransactionException, CommitTransactionException {

    long before = System.currentTimeMillis();

    doCommit();

    // profiling info
    profiling("commitAndStart()", caller, before);

    begin();

  }

  /**
   * Start the current transaction.
   * 
   * @throws StartTransactionException
   *            if the save transaction cannot be started.
   */
  public void begin() throws StartTransactionException {
    try {
      if (this.tr != null && !this.tr.isActive())
        this.tr.begin();

    } catch (JDOException ex) {
      // Only the message is kept; the JDO exception itself is not attached as a cause.
      throw new StartTransactionException("Exception: " + ex.getMessage());
    }
  }

  /**
   * Commit the current transaction if it is active.
   * 
   * @throws CommitTransactionException
   *            if the save transaction cannot be saved to the parenting (or db level).
   */
  public void commit() throws CommitTransactionException {

    long before = System.currentTimeMillis();

    doCommit();

    // profiling info
    profiling("commit()", null, before);

  }

  /**
   * Commit the current transaction if it is active.
   * 
   * @param caller
   *          The class calling the method
   * 
   * @throws CommitTransactionException
   *            if the save transaction cannot be saved to the parenting (or db level).
   */
  public void commit(String caller) throws CommitTransactionException {

    long before = System.currentTimeMillis();

    doCommit();

    // profiling info
    profiling("commit()", caller, before);

  }

  /**
   * Commit the current transaction if it is active, unless it was just updated.
   * 
   * @param justUpdated
   *          If true, nothing will be done and no exception will be thrown
   * 
   * @throws CommitTransactionException
   *            if the save transaction cannot be saved to the parenting (or db level).
   */
  public void commit(boolean justUpdated) throws CommitTransactionException {

    long before = System.currentTimeMillis();

    // With justUpdated true nothing is committed, but profiling still runs and measures near zero.
    if (!justUpdated)
      doCommit();

    // profiling info
    profiling("commit(justUpdated)", null, before);

  }

  /**
   * Commit the current transaction.
   * 
   * @throws CommitTransactionException
   *            if the transaction cannot be committed.
   */
  private void doCommit() throws CommitTransactionException {
    try {
      if (this.tr != null && this.tr.isActive())
        this.tr.commit();
    } catch (JDOException ex) {
      throw new CommitTransactionException("Exception: " + ex.getMessage());
    }
  }

  /**
   * Counting the time for this method.
   * 
   * @param method
   *          The name of the method
   * @param caller
   *          The class calling the method
   * @param before
   *          The time in milliseconds when the method was called
   */
  private static void profiling(String method, String caller, long before) {

    // profiling info
    long after = System.currentTimeMillis();
    long diff = after - before;
    // Only durations above DatabaseQuery.profiling milliseconds are logged, e.g. with a threshold
    // of 500 a 620 ms commit logs a warning.
    if (diff > DatabaseQuery.profiling) {
      String current = caller;
      if (current == null) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // Index 3 skips getStackTrace, profiling and the public commit method, leaving the class
        // that called that method.
        current = st.length > 3 ? st[3].getClassName() : "Unknown class";
      }
      // 15 is the length of the prefix tested, so only the rest of the class name is logged.
      if (current != null && current.startsWith("com.obvavik."))
        current = current.substring(15);
      // "in" marks a class found from the stack, "for" a caller passed in by the method.
      LOGGER.warn("DB-JDO: {} {} {} ---> {}ms.", method, caller == null ? "in" : "for", current, Long.valueOf(diff));
    }

  }

}
