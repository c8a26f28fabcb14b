package com.mirirel.rule;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.GroupURIForGroup;
import com.mirirel.db.Host;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Rule for GroupURIForGroup objects and related operations.
 *
 */
public final class GroupURIForGroupRule {

  // Public methods
  // ----------------------------------------------------------------------------------------------

  /**
   * From a set of GroupURIForGroup,
   * find the Group whose groupUri is a default, and has the longest name.
   * @param gurifgs Set of GURIFGs
   * @return the selected Group, or null if none
   */
  public static Group getDefaultGroupForGroupURIs(Collection<GroupURIForGroup> gurifgs) {
    // Returns null for an empty collection or when no default matches. Only a strictly longer name
    // replaces the current one, so ties keep the first found; e.g. "acme-docs" wins over "acme".
    Group found = null;
    for (GroupURIForGroup gurifg : gurifgs) {
      Group grp = gurifg.getGroup();
      GroupURI guri = gurifg.getGroupURI();
      if (GroupURIRule.isDefaultGroupURI(guri, grp)) {
        if (found == null || found.getName().length() < grp.getName().length())
          found = grp;
      }
    }
    return found;
  }

  /**
   * Find the set of Groups which contain a GroupURI matching a given URL.
   * Optionally, the matching may be limited to folders only.
   * @param db Database to get data from
   * @param url URL to match
   * @param folder True if the GroupURI must represent a folder
   * @return the set of selected GroupURIForGroup
   * @throws DatabaseException If there are database errors.
   */
  public static Collection<GroupURIForGroup> getGroupURIForGroupsForURL(Database db, URL url,
      boolean folder) throws DatabaseException {

    Collection<GroupURIForGroup> gurifgs = new ArrayList<GroupURIForGroup>();
    // URL.getPort() returns -1 when no port is written. Using the scheme default lets such URLs
    // match GroupURIs stored with that port.
    int url_port = url.getPort() == -1 ? URIRule.getDefaultPort(url.getProtocol()) : url.getPort();
    String url_host = url.getHost();
    // The alias is resolved first so both the host lookup and the matching use the canonical name.
    url_host = HostRule.resolveAlias(db, url_host);

    Host host = DatabaseQuery.getHostByName(db, url_host);
    // An unknown host gives an empty collection, never null.
    if (host != null) {
      Collection<GroupURI> guris = URIRule.matchGroupURIs(db, url.getProtocol(), url_host, url_port, url.getFile());
      Iterator<GroupURI> gurii = guris.iterator();
      while (gurii.hasNext()) {
        GroupURI guri = gurii.next();
        if (!folder || guri.getPath() == null || guri.getPath().endsWith("/*")) {
          gurifgs.addAll(guri.getGroupURIForGroupsCol());
        }
      } // Next groupURI
    } // end host != null

    return gurifgs;
  } // end getGroupURIForGroupsForURL()

}
