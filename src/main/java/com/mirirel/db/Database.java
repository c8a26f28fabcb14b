/*
 * Opens JDO persistence managers from one factory that is built lazily and shared by every
 * instance. open() wraps the private constructor and turns setup failures into
 * OpenDatabaseException. The constructor builds the factory under the class lock on first use,
 * then takes a persistence manager of its own. restartPersistenceManager commits and swaps the
 * manager, and close rolls back any open transaction before nulling it. reloadConfig clears the
 * factory, so the next open rebuilds it from current settings.
 */
package com.mirirel.db;

import com.mirirel.DatabaseSettings;
import com.mirirel.Settings;

import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.slf4j.LoggerFactory;

public class Database {


	/**
	 * Guarded by the Database.class lock, and null until the first open or after reloadConfig.
	 */
	private static PersistenceManagerFactory pmf = null;
	private PersistenceManager pm;

	private Database() {
		PersistenceManagerFactory factory;
		synchronized (Database.class) {
		if (pmf == null) {
			// Set the c3p0 max idle time to four hours, in seconds.
			int fourHoursInSeconds = 4 * 60 * 60;
			// Set before the factory is created so the pool sees it when it starts.
			System.setProperty("c3p0.maxIdleTime", Integer.toString(fourHoursInSeconds));
			pmf = JDOHelper.getPersistenceManagerFactory(getJDOProperties());
		}
		// Copied to a local inside the lock, so the manager below comes from the factory seen
		// under the lock even if reloadConfig clears pmf at the same time.
		factory = pmf;
		}
		pm = factory.getPersistenceManager();
	}


	/**
	 * Database settings override any matching keys from the "jdo" settings, and MaxConnections
	 * defaults to "100".
	 */
	private Properties getJDOProperties() {
		Properties prop = new Properties();
		prop.putAll(Settings.getProperties("jdo"));

		String url = DatabaseSettings.get("DBURL");
		if (url == null) {
			// open() turns this into an OpenDatabaseException carrying this message.
			throw new NullPointerException("Database URL not specifed, run Setup first.");
		}
		prop.setProperty("javax.jdo.option.ConnectionURL",      url);
		prop.setProperty("javax.jdo.option.ConnectionDriverName",  DatabaseSettings.get("DBDriver"));
		prop.setProperty("javax.jdo.option.ConnectionUserName",    DatabaseSettings.get("LoginName"));
		prop.setProperty("javax.jdo.option.ConnectionPassword",    DatabaseSettings.getPassword());
		prop.setProperty("datanucleus.connectionPool.maxPoolSize", DatabaseSettings.get("MaxConnections", "100"));
		prop.setProperty("datanucleus.query.sql.allowAll",         "true");

		return prop;
	}


	public static Database open() throws OpenDatabaseException {
		try {
			return new Database();
		} catch (JDOException e) {
			throw new OpenDatabaseException(e.getMessage(), e);
		} catch (NullPointerException e) {
			throw new OpenDatabaseException(e.getMessage());
		}
	}


	public PersistenceManager getPersistenceManager() {
		return pm;
	}

	public void restartPersistenceManager() {
		javax.jdo.Transaction tr = pm.currentTransaction();
		if (tr != null && tr.isActive()) {
			tr.commit();
		}
		pm.close();
		pm = pmf.getPersistenceManager();
	}

	public void discardCache() {
	}


	/**
	 * A second close only logs: st[2] is the caller of close, because st[0] is getStackTrace and
	 * st[1] is close itself.
	 */
	public void close() {
		if (pm == null) {
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			String current = (st.length > 2)? st[2].getClassName() : "Unknown class";
			LoggerFactory.getLogger(Database.class).warn(current+" trying to close already closed database connection.");
			return;
		}

	    javax.jdo.Transaction tr = pm.currentTransaction();
	    if (tr != null && tr.isActive()) {
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			String current = (st.length > 2)? st[2].getClassName() : "Unknown class";
			LoggerFactory.getLogger(Database.class).warn(current+" rolling back Transaction left open.");
	        // This rolls back, whereas restartPersistenceManager commits.
	        tr.rollback();
	    }
		
		pm.close();
		pm = null;
	}

	public static synchronized void reloadConfig() {
		pmf = null;
	}


	/**
	 * Tolerates a null argument.
	 */
	@Deprecated
	public static void close(Database db) {
		if (db != null) {
			db.close();
		}
	}

}
