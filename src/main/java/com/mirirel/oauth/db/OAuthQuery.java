package com.mirirel.oauth.db;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.DeleteFailedException;
import com.mirirel.db.Member;
import com.mirirel.db.QueryFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

/**
 * Common queries for access to the Authz database that do not fit elsewhere.
 */
public final class OAuthQuery {

  /**
   * Every method opens one query and closes it in finally. Any JDOException is logged and rethrown
   * as QueryFailedException with the same message.
   */
  private OAuthQuery() {
    // static only
  }

  /**
   * Return the client with the given name.
   *
   * @param db      The database to query.
   * @param name    The name of the client to look for.
   *
   * @return The client by that name, or <tt>null</tt> if cannot find.
   *
   * @throws QueryFailedException
   */
  public static Client getClientByName(Database db, String name) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Client.class, "this.name == aname");
      q.declareParameters("String aname");
      // With setUnique, execute returns the single match or null. More than one matching client
      // makes JDO throw, which surfaces as QueryFailedException.
      q.setUnique(true);
      return (Client) q.execute(name);

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        // closeAll releases the results opened by this query whether execute returned or threw.
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return the count of registered Clients.
   *
   * @param db      The database to query.
   *
   * @return The count of Client.
   *
   * @throws QueryFailedException
   */
  public static int getClientCount(Database db) throws QueryFailedException {
    String sql = "SELECT count(*) FROM CLIENT";
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Query.SQL, sql);
      // A count always yields exactly one row, with 0 for an empty table, so next() has a row to
      // read.
      List<Object> results = (List<Object>) q.execute();
      Object result = results.iterator().next();
      // Drivers differ on the type returned for count(*), so both Integer and Long are accepted. A
      // Long above Integer.MAX_VALUE wraps when narrowed.
      return result instanceof Integer ? (Integer) result : ((Long) result).intValue();
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return the client with passed in identifier or id.
   *
   * @param db      The database to query.
   * @param client  Either <tt>~identifier</tt> (for tilde-tagged identifier) or the id of the
   *                client to look for as a string representation of a long.
   *
   * @return The client by that identifier, or <tt>null</tt> if cannot find.
   *
   * @throws QueryFailedException
   */
  public static Client getClient(Database db, String client) throws QueryFailedException {
    // client must be non-null. "~abc" looks up identifier "abc", "42" looks up id 42, and "abc",
    // which is neither, returns null instead of throwing.
    if (client.startsWith("~")) {
      return getClientByIdentifier(db, client.substring(1));
    } else {
      try {
        Long id = Long.parseLong(client);
        return getClientById(db, id);
      } catch (NumberFormatException ex) { // not a long - unlikely
        return null;
      }
    }
  }

  /**
   * Return the client with the given identifier.
   *
   * @param db         The database to query.
   * @param identifier The identifier of the client to look for.
   *
   * @return The client by that identifier, or <tt>null</tt> if cannot find.
   *
   * @throws QueryFailedException
   */
  public static Client getClientByIdentifier(Database db, String identifier) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Client.class, "this.identifier == identifier");
      q.declareParameters("String identifier");
      q.setUnique(true);
      return (Client) q.execute(identifier);

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return the client with the given id.
   *
   * @param db         The database to query.
   * @param id         The id of the client to look for.
   *
   * @return The client by that id, or <tt>null</tt> if cannot find.
   *
   * @throws QueryFailedException
   */
  public static Client getClientById(Database db, Long id) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Client.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      q.setUnique(true);
      return (Client) q.execute(id);

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return all Clients.
   *
   * @param db      The database to query.
   *
   * @return The list of all clients.
   *
   * @throws QueryFailedException
   */
  @SuppressWarnings("unchecked")
  public static List<Client> listAllClients(Database db) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Client.class);
      // Ordering by id keeps the listing order the same across calls.
      q.setOrdering("this.id ascending");
      // Results are copied into an ArrayList before closeAll runs in finally, since closing the
      // query invalidates the collection execute returned. The other list methods rely on the same
      // copy.
      return new ArrayList<Client>((Collection<Client>) q.execute());

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return all Clients for a given owner id.
   *
   * @param db       The database to query.
   * @param memberId The id of the owner.
   *
   * @return The list of clients.
   *
   * @throws QueryFailedException
   */
  @SuppressWarnings("unchecked")
  public static List<Client> listClientsByMemberID(Database db, Long memberId) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Client.class, "this.member.id == memid");
      q.declareParameters("Long memid");
      return new ArrayList<Client>((Collection<Client>) q.execute(memberId));

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return the identified persistent token.
   *
   * @param db      The database to query.
   * @param token   The token to look for.
   *
   * @return The token (or {@code null} if not found).
   */
  public static PersistentToken getPersistentToken(Database db, String token) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(PersistentToken.class, "this.tokenHash == hash");
      q.declareParameters("String hash");
      q.setUnique(true);
      // Tokens are matched by tokenHash, so the given token is hashed here and its raw value is
      // never compared.
      return (PersistentToken) q.execute(PersistentToken.hash(token));

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return the identified persistent token linked to a member.
   *
   * @param db      The database to query.
   * @param token   The token to look for.
   * @param member  The member.
   *
   * @return The token (or {@code null} if not found).
   */
  public static PersistentToken getPersistentToken(Database db, String token, Member member) throws QueryFailedException {
    Query q = null;
    try {
      // Matches only when the token belongs to that member, so a token owned by another member
      // returns null. member must be non-null.
      q = db.getPersistenceManager().newQuery(PersistentToken.class, "this.tokenHash == hash && this.member.id == memid");
      q.declareParameters("String hash, Long memid");
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("hash", PersistentToken.hash(token));
      parameters.put("memid", member.getId());
      q.setUnique(true);
      return (PersistentToken) q.executeWithMap(parameters);

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return the identified persistent token linked to a client, if it has not expired.
   *
   * @param db         The database to query.
   * @param token      The token to look for.
   * @param identifier The client identifier.
   *
   * @return The token (or {@code null} if not found).
   */
  public static PersistentToken getPersistentToken(Database db, String token, String identifier) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(PersistentToken.class, "this.tokenHash == hash && this.client.identifier == identifier &&"
          + " (this.expires == null || this.expires > now)");
      q.declareParameters("String hash, String identifier, java.util.Date now");
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("hash", PersistentToken.hash(token));
      parameters.put("identifier", identifier);
      // now is taken once per call, so expiry is judged at the moment this query is built.
      parameters.put("now", new Date());
      q.setUnique(true);
      return (PersistentToken) q.executeWithMap(parameters);

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Purge all expired refresh tokens.
   *
   * @param db  The database to query.
   *
   * @return The number of tokens removed.
   *
   * @throws QueryFailedException
   * @throws DeleteFailedException
   */
  public static int purgeRefreshTokens(Database db) throws QueryFailedException, DeleteFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(PersistentToken.class,
          "this.client != null && this.expires != null && this.expires < now");
      q.declareParameters("java.util.Date now");
      long count = q.deletePersistentAll(new Object[] { new Date() });
      // deletePersistentAll returns a long, so counts above Integer.MAX_VALUE are capped instead
      // of wrapping to a negative int.
      return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Purge all expired persistent tokens older than the age indicated in days.
   *
   * @param db  The database to query.
   * @param days The minimum age to expiry to purge.
   *
   * @return The number of tokens removed.
   *
   * @throws QueryFailedException
   * @throws DeleteFailedException
   */
  public static int purgePersistentTokens(Database db, int days) throws QueryFailedException, DeleteFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(PersistentToken.class,
          "this.client == null && this.expires != null && this.expires < limit");
      q.declareParameters("java.util.Date limit");
      long now = System.currentTimeMillis();
      // 24L forces long arithmetic: 30 days is 2,592,000,000 ms, which would overflow an int. With
      // days 0 every already expired token goes, and a negative value moves the limit into the
      // future.
      long count = q.deletePersistentAll(new Object[] { new Date(now-(days*24L*60*60*1000)) });
      return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return all refresh tokens withing the requested page range (paginated).
   *
   * @param db The database to query.
   * @param page The page number.
   * @param pagesize The size of a page.
   *
   * @return The list of refresh tokens.
   *
   * @throws QueryFailedException
   */
  @SuppressWarnings("unchecked")
  public static List<PersistentToken> listRefreshTokens(Database db, int page, int pagesize) throws QueryFailedException {
    Query q = null;
    try {
      // Refresh tokens are the ones linked to a client. Expired ones are listed too until purged.
      q = db.getPersistenceManager().newQuery(PersistentToken.class, "this.client != null");
      DatabaseQuery.setPaging(q, page, pagesize);
      return new ArrayList<PersistentToken>((Collection<PersistentToken>) q.execute());

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return a list of persistent tokens.
   *
   * @param db       The database to query.
   * @param memberId The id of the token's member.
   *
   * @return The list of persistent tokens.
   * @throws QueryFailedException
   */
  @SuppressWarnings("unchecked")
  public static List<PersistentToken> listPersistentTokensByMemberID(Database db, Long memberId) throws QueryFailedException {
    Query q = null;
    try {
      // Includes the member's tokens whether or not they are linked to a client, expired ones
      // included.
      q = db.getPersistenceManager().newQuery(PersistentToken.class, "this.member.id == memid");
      q.declareParameters("Long memid");
      return new ArrayList<PersistentToken>((Collection<PersistentToken>) q.execute(memberId));

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return all persistent tokens for a client.
   *
   * @param db         The database to query.
   * @param clientId   The id of the client.
   *
   * @return The list of all persistent tokens for the client.
   *
   * @throws QueryFailedException
   */
  @SuppressWarnings("unchecked")
  public static List<PersistentToken> listPersistentTokensByClientID(Database db, Long clientId) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(PersistentToken.class, "this.client.id == clientid");
      q.declareParameters("Long clientid");
      return new ArrayList<PersistentToken>((Collection<PersistentToken>) q.execute(clientId));

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

  /**
   * Return all refresh tokens for a client.
   *
   * @param db         The database to query.
   * @param identifier The client identifier for which to return the tokens.
   *
   * @return The list of all refresh tokens for the client.
   *
   * @throws QueryFailedException
   */
  @SuppressWarnings("unchecked")
  public static List<PersistentToken> listRefreshTokensByClientIdentifier(Database db, String identifier) throws QueryFailedException {
    Query q = null;
    try {
      // Unlike the lookup by token, this neither checks expiry nor limits the result to one token.
      q = db.getPersistenceManager().newQuery(PersistentToken.class, "this.client.identifier == identifier");
      q.declareParameters("String identifier");
      return new ArrayList<PersistentToken>((Collection<PersistentToken>) q.execute(identifier));

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
    }
  }

}
