package com.mirirel.rule;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Host;
import com.mirirel.db.HostAlias;
import com.mirirel.db.QueryFailedException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manage all data access rules for Hosts.
 */
public final class HostRule {

  /**
   * The regular expression string for the host name.
   */
  private static final String HOST_PATTERN = "[a-z0-9](?:-*[a-z0-9]|\\.[a-z0-9])++";

  /**
   * A pre-compiled pattern for the host name.
   */
  private static final Pattern HOST = Pattern.compile(HOST_PATTERN, Pattern.CASE_INSENSITIVE);

  /**
   * Utility class has no public constructor.
   */
  private HostRule() {
  }

  /**
   * Tests if the specified string is a valid host name
   *
   * @param host The host to test.
   *
   * @return <code>true</code> if host is a valid host name;
   *         <code>false</code> otherwise.
   */
  public static boolean isValidHost(String host) {
    if (host == null || host.isEmpty()) return false;
    Matcher matcher = HOST.matcher(host);
    // matches() must cover the whole name, and case is ignored. "a-b.c" and "ab" match. "-a", "a."
    // and a single-character name do not.
    return matcher.matches();
  }

  /**
   * Resolve the host name if it is an alias.
   *
   * @param db The database connection
   * @param host The alias name (host).
   *
   * @return The host of the alias or the unmodified name if the alias doesn't exist.
   * @throws QueryFailedException If the database needs to be queried and the query failed
   */
  public static String resolveAlias(Database db, String host) throws QueryFailedException {
    String resolved = host;
    if (resolved != null) {

      // convert to lowercase
      resolved = resolved.toLowerCase();

      // remove trailing '.'
      while (resolved.endsWith(".")) {
        resolved = resolved.substring(0, resolved.length()-1);
      }

      HostAlias alias = DatabaseQuery.getHostAliasByName(db, resolved);
      if (alias != null) {
        // A name with no alias is returned normalised, even when no such host exists. A null name
        // stays null.
        resolved = alias.getHost().getName();
      }

    }
    return resolved;
  }


  /**
   * Resolve the host name if it is an alias.
   *
   * @param db The database connection
   * @param host_alias The host (alias) as in the URL.
   *
   * @return The host corresponding to the alias or null if no host
   *
   * @throws QueryFailedException The search in the database failed
   */
  public static Host resolveHost(Database db, String host_alias) throws QueryFailedException  {
    if (host_alias != null) {

      // convert to lowercase
      host_alias = host_alias.toLowerCase();

      // remove trailing '.'
      while (host_alias.endsWith(".")) {
        host_alias = host_alias.substring(0, host_alias.length()-1);
      }

      // try to get the host alias by its name
      HostAlias alias = DatabaseQuery.getHostAliasByName(db, host_alias);
      // An alias takes precedence over a host with the same name.
      if (alias != null) {
        return alias.getHost();
      }

      // try to get the host by its name
      return DatabaseQuery.getHostByName(db, host_alias);
    }
    return null;
  }

  /**
   * Creates a new host object in the database for the specified name.
   *
   * @param db The database connection
   * @param hname The host name
   * @param external      <code>true</code> if host is external; <code>false</code> otherwise.
   *
   * @return The newly created host object
   *
   * @throws IllegalArgumentException If the host name is invalid.
   * @throws DatabaseException If another host with the specified name already exists.
   * @throws NullPointerException If host is <code>null</code>.
   */
  public static Host createHost(Database db, String hname, boolean external) throws DatabaseException {
    if (hname == null) throw new NullPointerException("host name");

    // convert to lower case
    String name = hname.toLowerCase();

    // we use the URL constructor to check if the host is valid
    try {
      // A MalformedURLException from this constructor is reported as IllegalArgumentException with
      // the name as given.
      new URL("http", name, "/");
    } catch (MalformedURLException ex) {
      throw new IllegalArgumentException("Invalid host name "+ hname);
    }
    if (!isValidHost(name)) throw new IllegalArgumentException("Invalid host name "+ hname);

    // Check is a host already exists with the given name
    Host h = DatabaseQuery.getHostByName(db, name);
    if (h != null) {
      throw new DatabaseException("Host already exists: "+ name);
    }

    // Let's create the host
    Host host = Host.create(db);
    host.setExternal(external);
    host.setName(name);
    // The caller gets the object returned by insert.
    return host.insert(db);
  }

}
