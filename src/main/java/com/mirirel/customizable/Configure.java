package com.mirirel.customizable;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.Transaction;

import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>This class is called when initializing the application server or the servlet container.</p>
 *
 * <p>The lifecycle of this customizable is:
 * <ul>
 *   <li>{@link #init(ServletContext)}: servlet initialization</li>
 *   <li>{@link #initDatabase(Database, Transaction)}: database initialization</li>
 * </ul>
 * </p>
 *
 * <p>This customizable can also be used to configure clients of this application.
 * The lifecycle of such configuration is:
 * <ul>
 *   <li>{@link #getSettings()}: get the settings required by the client</li>
 *   <li>{@link #saveSettings(HttpServletRequest)}: when submitting the settings</li>
 * </ul>
 * </p>
 */
public class Configure {
/**
 * Every lifecycle method here does nothing by default, so the container and clients can call them
 * in order without any setup. Override only the steps that need work.
 */
public Configure() {}

  /**
   * Loads datasources, other global scripts for the servlet container.
   *
   * @param context The servlet context
   *
   * @throws ConfigurationException if this configuration failed.
   */
  public void init(ServletContext context) throws ConfigurationException {
  }

  /**
   * Initializes databases.
   *
   * @param db the database
   * @param tr the transaction
   *
   * @throws DatabaseException if connecting to the database failed.
   */
  public void initDatabase(Database db, Transaction tr) throws DatabaseException {}

  /**
   * @return a list of settings that this client will use, with default values already set.
   *
   * @throws ConfigurationException if the settings could not be retrieved.
   */
  public Hashtable<String, ?> getSettings() throws ConfigurationException {
    // Each call returns a new, empty table, meaning the client has no settings. Hashtable rejects
    // null keys and values, so any overriding defaults must be non-null.
    return new Hashtable<>();
  }

  /**
   * @param req the request posting the content of a settings form.
   *
   * @throws ConfigurationException if the request does not include the required settings.
   */
  public void saveSettings(HttpServletRequest req) throws ConfigurationException {
  }

}
