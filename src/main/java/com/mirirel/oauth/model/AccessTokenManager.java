package com.mirirel.oauth.model;

import com.mirirel.commons.util.BinaryFormat;
import com.mirirel.oauth.core.OAuthException;
import com.mirirel.oauth.db.Client;
import com.mirirel.oauth.util.Passwords;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * The Service Layer for Token management.
 *
 */
public final class AccessTokenManager {

  /** Stores token in memory **/
  private final MemoryTokenStorage<AccessToken> storage = new MemoryTokenStorage<>(MAX_CAPACITY, 30, TimeUnit.MINUTES);

  /** The number of random bytes used to generate the tokens **/
  private static final int ENTROPY_BYTES = 24;

  /** Maximum number of tokens */
  protected static final int MAX_CAPACITY = 1000000;

  /** Singleton instance of the manager */
  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  /** Encapsulation of constructor */
  private AccessTokenManager() { }

  /**
   * A single instance of the token manager.
   *
   * @return the singleton instance.
   */
  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /**
   * Issue a new Access Token.
   *
   * @param client   The client requesting the tokens.
   * @param memberId The member the token is issued for.
   * @param scope    The scope of the access token.
   *
   * @return The issued token
   *
   * @throws OAuthException If the tokens could not be issued.
   */
  public AccessToken issue(Client client, long memberId, String scope) throws OAuthException {
    // client must not be null.
    String clientId = client.getIdentifier();

    // Create a new access token
    DateTime now = DateTime.now();
    // The expiry is the issue time plus the client's own maximum age, so lifetimes differ per
    // client.
    DateTime expires = now.plus(client.getAccessTokenMaxAge(TimeUnit.MILLISECONDS));
    // 24 random bytes encode to exactly 32 base64url characters; 24 is a multiple of 3, so there
    // is no padding.
    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.base64url);
    AccessToken t = new AccessToken(code, now, expires, clientId, memberId, scope);
    // Throws OAuthException once 1,000,000 tokens are held. The token is then not returned to the
    // caller.
    this.storage.store(t);
    return t;
  }

  public AccessToken get(String token) {
    return this.storage.get(token);
  }

  /**
   * A token is returned only if clientId is non-null, equals the token's client, and the token has
   * not expired. Expired tokens stay stored until a purge.
   */
  public AccessToken getIfMatch(String token, String clientId) {
    AccessToken t = get(token);
    if (t == null) return null;
    if (clientId != null && clientId.equals(t.getClientId())) {
      if (t.hasExpired()) return null;
    } else return null;
    return t;
  }

  public List<AccessToken> listTokens(int from, int to) {
    return this.storage.tokens(from, to);
  }

  public Collection<AccessToken> listTokens() {
    // The wrapper blocks changes by the caller but still reflects later stores and removals.
    return Collections.unmodifiableCollection(this.storage.tokens());
  }

  public AccessToken revoke(String token) {
    return this.storage.remove(token);
  }

  public int purge() {
    return this.storage.purge();
  }

  public int revokeForClient(String clientId) {
    return this.storage.removeForClient(clientId);
  }

  public int revokeForMember(long memberId) {
    return this.storage.removeForMember(memberId);
  }

  public List<AccessToken> listTokensByClient(String clientId) {
    List<AccessToken> tokens = new ArrayList<>();
    for (AccessToken t : new ArrayList<>(this.storage.tokens())) {
      // A null clientId matches nothing. Every stored token must have a non-null client id.
      if (t.getClientId().equals(clientId)) tokens.add(t);
    }
    return tokens;
  }

  public List<AccessToken> listTokensByMember(long memberId) {
    List<AccessToken> tokens = new ArrayList<>();
    for (AccessToken t : new ArrayList<>(this.storage.tokens())) {
      if (memberId == t.getMemberId()) tokens.add(t);
    }
    return tokens;
  }

  public void destroy() {
    this.storage.destroy();
  }

}
