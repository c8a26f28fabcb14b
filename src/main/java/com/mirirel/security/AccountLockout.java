package com.mirirel.security;

import com.mirirel.GlobalSettings;

import java.io.Serializable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class helps the applications tracking bad login and reset password attempts
 * and locks accounts for a randomly chosen period of time.
 * 
 */
public final class AccountLockout {

  /**
   * Logger for this class
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(AccountLockout.class);

  /**
   * Memory cache 
   */
  private final static Cache CACHE_LOGIN = CacheManager.getInstance().getCache("account-lockout");
  /**
   * Separate caches keep login and reset-password counters independent; keys are the username and
   * the email respectively.
   */
  private final static Cache CACHE_RESET_PWD = CacheManager.getInstance().getCache("reset-password-lockout");

  /*
   * Values to be more secure (range between the minimum value and the maximum value):
   * See minBadLogins, maxBadLogins, minAccountLockout, maxAccountLockout
   */
  private static int minBadLogins; // default value: 5, can be set in settings
  private static int maxBadLogins; // default value: 10, can be set in settings
  private static int minAccountLockout; // default value: 30 (in minutes), can be set in settings
  private static int maxAccountLockout; // default value: 60 (in minutes), can be set in settings

  /**
   * Default values for the range of bad attempts allowed before locking.
   */
  private static final int DEFAULT_MIN_BAD_LOGINS = 5;
  private static final int DEFAULT_MAX_BAD_LOGINS = 10;

  /**
   * Default values for the range of minutes the user may be locked out.
   */
  private static final int DEFAULT_MIN_ACCOUNT_LOCKOUT = 30;
  private static final int DEFAULT_MAX_ACCOUNT_LOCKOUT = 60;

  private static final int ONE_MINUTE_IN_SECONDS = 60;

  /**
   * Private constructor, because only static methods are used.
   */
  private AccountLockout() {}

  /**
   * Load the ranges from the settings.
   */
  static {
    // Runs once when the class loads. Calling retrieveSettings again changes only records created
    // afterwards, since each record keeps its own threshold and the entry its TTL.
    retrieveSettings();
  }

  /**
   * Set the range of values from where to take randomly the values for minBadLogins, maxBadLogins, minAccountLockout, maxAccountLockout.
   * Look in the global settings: minBadLogins, maxBadLogins, minAccountLockout, maxAccountLockout
   */
  public static void retrieveSettings() {
    minBadLogins = GlobalSettings.get("minBadLogins", DEFAULT_MIN_BAD_LOGINS);
    maxBadLogins = GlobalSettings.get("maxBadLogins", DEFAULT_MAX_BAD_LOGINS);

    minAccountLockout = GlobalSettings.get("minAccountLockout", DEFAULT_MIN_ACCOUNT_LOCKOUT);
    maxAccountLockout = GlobalSettings.get("maxAccountLockout", DEFAULT_MAX_ACCOUNT_LOCKOUT);
  }

  /**
   * Managers and administrators may unlock a person's access.
   * 
   * @param username
   *          The login/username that needs to be unlocked
   */
  public static void unlockLogin(String username) {
    if (username == null || username.isEmpty())
      return; // do nothing if empty or null
    CACHE_LOGIN.remove(username);
  }

  /**
   * Managers and administrators may unlock a person's Reset Password access.
   * 
   * @param email
   *          The email that needs to be unlocked
   */
  public static void unlockResetPassword(String email) {
    if (email == null || email.isEmpty())
      return; // do nothing if empty or null
    CACHE_RESET_PWD.remove(email);
  }

  /**
   * Check if the user account is locked for a given username
   * 
   * @param username
   *          The username to check
   * @return true is the account is locked. False otherwise
   */
  public static boolean isLoginLocked(String username) {
    if (username == null || username.isEmpty())
      return false; // do nothing if empty or null

    Element elem = CACHE_LOGIN.get(username);
    if (elem == null)
      return false; // 0 attempts
    LockoutRecord record = (LockoutRecord) elem.getObjectValue();
    // An element without a record counts as unlocked.
    if (record == null) return false;
    return record.isLocked();
  }

  /**
   * Check if the user account is locked for a given email for the Reset Password function
   * 
   * @param email
   *          The email to check
   * @return true is the account is locked. False otherwise
   */
  public static boolean isResetPasswordLocked(String email) {
    if (email == null || email.isEmpty()) return false; // do nothing if empty or null

    Element elem = CACHE_RESET_PWD.get(email);
    if (elem == null)
      return false; // 0 attempts
    LockoutRecord record = (LockoutRecord) elem.getObjectValue();
    if (record == null) return false;
    return record.isLocked();
  }

  /**
   * Keep track of the number of bad login attempts for a given user. The method
   * will:
   * <ol>
   * <li>Add 1 to the number of bad logins</li>
   * <li>Lock the account if the number of bad logins is greater than or equals to the previous generated max value</li>
   * </ol>
   * 
   * @param username
   *          The username that needs to be checked
   */
  public static synchronized void badLogin(String username) {
    if (username == null || username.isEmpty()) return; // do nothing if empty or null

    Element elem = CACHE_LOGIN.get(username);
    LockoutRecord record;
    if (elem == null) {
      // First attempt
      record = new LockoutRecord(generateMaxAllowedAttempts());
      elem = new Element(username, record);
      elem.setTimeToLive(generateLockingPeriodSeconds());
      CACHE_LOGIN.put(elem);
    } else {
      // Bad attempt again
      record = (LockoutRecord) elem.getObjectValue();
    }

    // The lock, when reached, lasts the entry's TTL counted from now.
    int ttl = elem.getTimeToLive();
    record.badAttempt(ttl);
    if (record.isLocked()) {
      // Re-insert so the entry lives for the whole lock period from now.
      Element locked = new Element(username, record);
      locked.setTimeToLive(ttl);
      CACHE_LOGIN.put(locked);
    }

    LOGGER.warn("Failed Login Attempt for username {}", username);
  }

  /**
   * Keep track of the number of Reset Password attempts for a given user. The method
   * will:
   * <ol>
   * <li>Add 1 to the number of bad attempts</li>
   * <li>Lock the account if the number of bad attempts is greater than or equals to the previous generated max value</li>
   * </ol>
   * 
   * @param email
   *          The email that needs to be checked
   */
  public static void badResetPassword(String email) {
    // "No Email" is skipped like an empty address.
    if (email == null || email.isEmpty() || "No Email".equals(email)) return; // do nothing if empty or null

    Element elem = CACHE_RESET_PWD.get(email);
    LockoutRecord record;
    if (elem == null) {
      // First attempt
      record = new LockoutRecord(generateMaxAllowedAttempts());
      elem = new Element(email, record);
      elem.setTimeToLive(generateLockingPeriodSeconds());
      CACHE_RESET_PWD.put(elem);
    } else {
      // Bad attempt again
      record = (LockoutRecord) elem.getObjectValue();
    }

    record.badAttempt(elem.getTimeToLive());

    LOGGER.warn("Failed Reset Password Attempt for email {}", email);
  }

  /**
   * Lock a user for the Reset Password function
   * 
   * @param email
   *          The email that needs to be locked
   */
  public static void lockResetPassword(String email) {
    if (email == null || email.isEmpty() || "No Email".equals(email)) return; // do nothing if empty or null

    Element elem = CACHE_RESET_PWD.get(email);
    LockoutRecord record;
    if (elem == null) {
      // First attempt
      record = new LockoutRecord(generateMaxAllowedAttempts());
      elem = new Element(email, record);
      elem.setTimeToLive(generateLockingPeriodSeconds());
      CACHE_RESET_PWD.put(elem);
    } else {
      // Bad attempt again
      record = (LockoutRecord) elem.getObjectValue();
    }

    // Locks at once whatever the earlier count; the count is set to the threshold.
    record.lock(elem.getTimeToLive());

    LOGGER.warn("Failed Reset Password Attempt for email {}", email);
  }

  /**
   * Generate the locking period in seconds.
   * 
   * @return The generated locking period
   */
  private static int generateLockingPeriodSeconds() {
    // Minutes are drawn from the range, then converted. With 30–60, a draw of 0.5 gives 30 +
    // round(15) = 45 minutes = 2700 seconds. Rounding makes both ends reachable.
    return (int) (minAccountLockout + Math.round(Math.random()
        * (maxAccountLockout - minAccountLockout))) * ONE_MINUTE_IN_SECONDS;
  }

  /**
   * Generate the max allowed attempts before the user account is completely locked.
   * 
   * @return The generated allowed attempts
   */
  private static int generateMaxAllowedAttempts() {
    // With 5–10, a draw of 0.3 gives 5 + round(1.5) = 7 allowed attempts.
    return (int) (minBadLogins + Math.round(Math.random() * (maxBadLogins - minBadLogins)));
  }

  //////////////////////
  // INNER CLASS

  /**
   * This class keeps track of the number of bad logins
   * and for how long the user is locked.
   */
  private static final class LockoutRecord implements Serializable {

    /** The serial id */
    private static final long serialVersionUID = 6688303727136721146L;

    /** Number of bad attempts */
    private long nbOfAttempts = 0;
    /** The maximum number allowed before the account get locked */
    private final long maxAllowedAttempts;
    /** The time at which the account will go back to normal */
    private long endAccountLock = -1;

    /**
     * Create a new LockoutRecord
     * 
     * @param max The maximum number of allowed attempts 
     */
    public LockoutRecord(int max) {
      this.maxAllowedAttempts = max;
    }

    /**
     * Record a bad attempt and lock the account if the number of attempts reaches the max.
     * 
     * @param timeToLiveInSeconds The time in second for which the account needs to be locked (if the number of attempts reaches the max)
     */
    public void badAttempt(int timeToLiveInSeconds) {
      this.nbOfAttempts++;

      // The attempt that reaches the threshold locks; with a threshold of 7, the 7th bad attempt
      // locks.
      if (this.nbOfAttempts >= this.maxAllowedAttempts) {
        // For example, 2700 seconds gives an end of now + 2,700,000 ms.
        this.endAccountLock = System.currentTimeMillis() + (timeToLiveInSeconds * 1000);
      }
    }
    
    /**
     * Lock a user from login in
     * 
     * @param timeToLiveInSeconds The time in second for which the account needs to be locked
     */
    public void lock(int timeToLiveInSeconds) {
      this.nbOfAttempts = this.maxAllowedAttempts;
      this.endAccountLock = System.currentTimeMillis() + (timeToLiveInSeconds * 1000);
    }

    /**
     * Check if the user account is still locked.
     * 
     * @return true if the account is locked. False otherwise.
     */
    public boolean isLocked() {
      LOGGER.debug("nbOfAttempts: {}, this.maxAllowedAttempts: {}", nbOfAttempts, maxAllowedAttempts);
      LOGGER.debug("this.endAccountLock: {}", endAccountLock);

      // -1 means no lock since the record was created or last reset.
      if (this.endAccountLock == -1)
        return false; // not locked

      if (System.currentTimeMillis() < this.endAccountLock)
        return true; // account locked

      // account can be unlocked now
      this.endAccountLock = -1;
      this.nbOfAttempts = 0;
      return false;
    }

  } // end class LockoutRecord

}
