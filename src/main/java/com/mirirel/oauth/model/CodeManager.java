package com.mirirel.oauth.model;

import com.mirirel.commons.util.BinaryFormat;
import com.mirirel.oauth.core.OAuthException;
import com.mirirel.oauth.util.Passwords;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Manages Authorization codes during a user check.
 *
 */
public final class CodeManager {

  /** Singleton instance of the manager */
  private static final CodeManager SINGLETON = new CodeManager();

  /** The maximum number of pending code */
  protected static final int MAX_CAPACITY = 10000;

  /** Stores code in memory **/
  private final MemoryTokenStorage<AuthorizationCode> storage = new MemoryTokenStorage<>(MAX_CAPACITY, 5, TimeUnit.MINUTES);

  /** Encapsulation of constructor */
  private CodeManager() { }

  /**
   * A single instance of the code manager.
   *
   * @return the singleton instance.
   */
  public static CodeManager singleton() {
    return SINGLETON;
  }

  /**
   * Issues a new Authorization Code.
   *
   * @param clientId    The client requesting the code.
   * @param redirectURI The redirect URI.
   * @param memberId    The user/member requesting authorisation.
   * @param scope       The scope of the authorisation.
   *
   * @return The authorization code as issued.
   *
   * @throws OAuthException If the maximum number of authorization code has been reached.
   */
  public String issue(String clientId, String redirectURI, long memberId, String scope) throws OAuthException {
    // 16 random bytes give 32 hexadecimal characters.
    String code = Passwords.randomBytes(16, BinaryFormat.hexadecimal);
    // A null scope is stored as "", so codes issued here never return a null scope.
    this.storage.store(new AuthorizationCode(code, clientId, redirectURI, memberId, scope != null? scope : ""));
    return code;
  }

  /**
   * Returns the authorization code that matches the specified code and client,
   * and removes it from the cache.
   *
   * If the found authorization code has expired, it is simply removed from the cache.
   *
   * @param code The authorisation code.
   * @param clientId The client id.
   * @param redirectURI The redirect URI.
   *
   * @return The corresponding authorization code.
   */
  public synchronized AuthorizationCode consumeIfMatch(String code, String clientId, String redirectURI) {
    // A code is single use. A match removes it even if expired, and an expired code is removed
    // even without a match. An unexpired code with the wrong client or redirect URI stays, so a
    // mismatched request cannot cancel it.
    AuthorizationCode r = this.storage.get(code);
    if (r == null) return null;
    boolean match = r.match(clientId, redirectURI);
    boolean expired = r.hasExpired();
    // For example, match plus expiry removes the code and returns null; a mismatch before expiry
    // keeps it and returns null.
    if (match || expired) this.storage.remove(code);
    if (match && !expired) return r;
    return null;
  }

  /**
   * Returns an authorisation code without processing or removing it from cache.
   *
   * @param code The authorisation code.
   *
   * @return The corresponding authorization code.
   */
  public AuthorizationCode get(String code) {
    return this.storage.get(code);
  }

  public int size() {
    return this.storage.size();
  }

  public static int getMaxCapacity() {
    return MAX_CAPACITY;
  }

  public Collection<AuthorizationCode> getCodes() {
    // A live view: it reflects codes issued or removed after this call.
    return Collections.unmodifiableCollection(this.storage.tokens());
  }

  public int purge() {
    return this.storage.purge();
  }

  public DateTime getLastPurged() {
    return this.storage.getLastPurged();
  }

  public int clear() {
    // Returns the number held just before clearing.
    return this.storage.removeAll();
  }

  public void destroy() {
    this.storage.destroy();
  }

}
