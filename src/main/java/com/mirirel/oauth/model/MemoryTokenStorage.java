package com.mirirel.oauth.model;

import com.mirirel.oauth.core.OAuthErrorType;
import com.mirirel.oauth.core.OAuthException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Manages tokens in-memory.
 *
 */
final class MemoryTokenStorage<T extends Token> {

  /** The tokens  */
  private final Map<String, T> _tokens;

  /** The maximum number of codes allowed in the cache  */
  private final int _maxCapacity;

  /** The scheduler for the scavenger */
  private final ScheduledExecutorService _scheduler;

  /** The time when the cache was last purged **/
  private DateTime lastPurged = null;

  /**
   * Each instance owns a one-thread scheduler whose default thread is non-daemon. destroy() must
   * be called to stop it.
   */
  protected MemoryTokenStorage(int maxCapacity, long purgeFrequency, TimeUnit purgeUnit) {
    this._scheduler = Executors.newScheduledThreadPool(1);
    // Insertion order is kept, so tokens(from, to) pages in storage order. The synchronized
    // wrapper makes each single map call atomic.
    this._tokens = Collections.synchronizedMap(new LinkedHashMap<String, T>());
    this._maxCapacity = maxCapacity;
    // Start cleaner
    this._scheduler.scheduleAtFixedRate(new Scavenger(this), purgeFrequency * 2, purgeFrequency, purgeUnit);
  }

  /**
   * Store a token.
   *
   * @param token The token to store.
   *
   * @throws OAuthException If the maximum number of tokens has been reached.
   */
  public void store(T token) throws OAuthException {
    // At capacity even a token whose key is already present is rejected. Below capacity, a
    // duplicate key replaces the earlier token.
    if (this._tokens.size() >= this._maxCapacity) {
      throw OAuthException.error(OAuthErrorType.temporarily_unavailable,
          "Unable to store additional tokens");
    }
    this._tokens.put(token.token(), token);
  }

  /**
   * Gets a token.
   *
   * @param token The token value to find.
   *
   * @return The corresponding token if found.
   */
  public T get(String token) {
    return this._tokens.get(token);
  }

  /**
   * Removes and returns the token if found.
   *
   * @param token The token value to remove.
   *
   * @return The corresponding token if found.
   */
  public T remove(String token) {
    return this._tokens.remove(token);
  }

  public int size() {
    return this._tokens.size();
  }

  public Collection<T> tokens() {
    return this._tokens.values();
  }

  /**
   * from is inclusive and to is exclusive, counted in insertion order. to must not be less than
   * from, or the ArrayList capacity is negative and it throws. A range past the end gives a
   * shorter list.
   */
  public List<T> tokens(int from, int to) {
    int i = 0;
    List<T> sublist = new ArrayList<T>(to - from);
    synchronized (this._tokens) {
      for (T t : this._tokens.values()) {
        if (i >= from && i < to) {
          sublist.add(t);
        }
        i++;
      }
    }
    return sublist;
  }

  public int removeForClient(String clientId) {
    T t = null;
    int count = 0;
    synchronized (this._tokens) {
      Iterator<T> i = this._tokens.values().iterator();
      while (i.hasNext()) {
        t = i.next();
        // clientId must not be null.
        if (clientId.equals(t.getClientId())) {
          i.remove();
          count++;
        }
      }
    }
    return count;
  }

  public int removeForMember(long memberId) {
    T t = null;
    int count = 0;
    synchronized (this._tokens) {
      Iterator<T> i = this._tokens.values().iterator();
      while (i.hasNext()) {
        t = i.next();
        if (memberId == t.getMemberId()) {
          i.remove();
          count++;
        }
      }
    }
    return count;
  }

  public int getMaxCapacity() {
    return this._maxCapacity;
  }

  /**
   * Removes all the expired tokens from this storage.
   */
  public int purge() {
    int count = 0;
    // One instant is used for the whole pass, so every token is judged against the same time.
    DateTime now = DateTime.now();
    synchronized (this._tokens) {
      Iterator<Map.Entry<String, T>> i = this._tokens.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry<String, T> e = i.next();
        if (e.getValue().hasExpiredAt(now)) {
          i.remove();
          count++;
        }
      }
    }
    // Stays null until the first purge has completed.
    this.lastPurged = now;
    return count;
  }

  public DateTime getLastPurged() {
    return this.lastPurged;
  }

  public int removeAll() {
    int count = this._tokens.size();
    this._tokens.clear();
    return count;
  }

  /**
   * Shutdown the scavenger (should be called after undeploying the web-application).
   */
  public void destroy() {
    // Stops further scheduled purges; a purge already running completes.
    this._scheduler.shutdown();
  }

  private class Scavenger implements Runnable {

    /** The memory token storage */
    private final MemoryTokenStorage<T> _manager;

    /**
     * Create a scavenger to periodically purge expired tokens.
     *
     * @param manager     The storage to purge expired tokens from periodically.
     */
    /* package */ Scavenger(MemoryTokenStorage<T> manager) {
      this._manager = manager;
    }

    @Override
    public void run() {
      // An exception escaping here would cancel all later scheduled runs of this task.
      this._manager.purge();
    }
  }
}
