package com.mirirel.security;

import com.mirirel.FoundationException;
import com.mirirel.GlobalSettings;
import com.mirirel.Settings;
import com.mirirel.commons.UnforeseenException;
import com.mirirel.commons.util.Base64;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.Predicates;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.Transaction;
import com.mirirel.logback.AccessEvent;
import com.mirirel.logback.AccessLogger;
import com.mirirel.oauth.db.OAuthQuery;
import com.mirirel.oauth.db.PersistentToken;
import com.mirirel.rule.MemberForGroupRule;
import com.mirirel.rule.MemberRule;
import com.mirirel.rule.Membership;
import com.mirirel.rule.Role;
import com.mirirel.utils.CookieUtils;
import com.mirirel.utils.RuleUtils;
import com.mirirel.web.UserDetails;
import com.mirirel.web.UserDetailsManager;
import com.mirirel.web.WebTransaction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.obvavik.smith.PasswordConfig;
import org.obvavik.smith.PasswordMeter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global security utility functions.
 */
public final class SecurityUtils {

  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  /** Name of cookie to remember the user. */
  public static final String COOKIE_NAME_TOKEN = "pslogin.token";

  /** Cookie name for the user. */
  public static final String COOKIE_NAME_USER = "pslogin.cookie1";

  /** Cookie name for the password. */
  public static final String COOKIE_NAME_PASSWORD = "pslogin.cookie2";

  /** Session attribute to ignore login cookie */
  public static final String IGNORE_LOGIN_COOKIE = "pslogin.ignore.cookie";

  /** The database key */
  public static final char[] DATABASE_KEY = "REPLACE_WITH_DATABASE_KEY".toCharArray();

  /** Name of login servlet. */
  private static final String LOGIN_SERVLET = "com.obvavik.Login";

  /** Name of login page. */
  private static final String LOGIN_PAGE = "login";

  /** Key Iteration count. */
  private static final int KEY_ITERATION_COUNT = 500;

  /** Password algorithm setting. */
  private static final String PASSWORD_ALGORITHM_PROPERTY = "passwordAlgorithm";

  /** Default encryption algorithm. */
  private static final String PASSWORD_ALGORITHM_DEFAULT = "s5";

  /** Length of salt in bytes. */
  private static final int SALT_LENGTH_BYTES = 8;

  /** Length of salt (encoded) in characters. */
  private static final int SALT_LENGTH_CHAR = 12;

  /** Length of encoded password in characters. */
  private static final int PASSWORD_LENGTH_CHAR = 58;

  /** The ISO - Latin1 character set */
  private static final String ISO88591 = "ISO-8859-1";

  /** Name of login transaction. */
  private static final String LOGIN_TRANSACTION_NAME = "Login";

  /** Session object for user id. */
  private static final String SESSION_MEMBERID = "ps-memberid";

  /** Session object for user name. */
  public static final String SESSION_USERNAME = "ps-username";

  /** Session object for archived groups. */
  private static final String ARCHIVED_GROUPS_OBJECT = "ps-archived-groups";

  /** Request attribute for member id. */
  public static final String REQUEST_MEMBERID = SESSION_MEMBERID;

  /** Request attribute for username. */
  public static final String REQUEST_USERNAME = SESSION_USERNAME;

  /** Instance of the password configuration. */
  private static volatile PasswordConfig config = null;

  /**
   * Prevent instantiation.
   */
  private SecurityUtils() {
  }

  /**
   * Test if username/password exists in DB.
   *
   * @param db          database connection
   * @param credentials a String[] value which contains 2 elements: username at
   * index 0 and password at index 1; the username is replaced with the actual
   * username in the database
   * @param remoteIP    the ip address the call came from
   *
   * @return true if the username/password is found in the database.
   *
   * @throws LockedAccountException when the account is locked.
   */
  public static boolean checkPassword(Database       db,
                                      String[] credentials,
                                      String     remoteIP) throws LockedAccountException {
    if (credentials.length < 2)
      return false;

    boolean res = false;
    String username = credentials[0];
    String password = credentials[1];

    if (AccountLockout.isLoginLocked(username)) throw new LockedAccountException(username);

    try {
      Member mem = DatabaseQuery.getMemberByUsername(db, username);
      if (mem == null) mem = DatabaseQuery.getMemberByEmail(db, username);

      if (checkApiAccount(username) && !checkApiAccountIP(remoteIP))
      // If this an special API account, then verify the IP is valid
        mem = null;
      else if (mem != null) {
        String stored_password = mem.getPassword();
        if (checkPassword(password, stored_password)) {
          // Passed check
          res = true;
        }
      }

      if (res) {
        credentials[0] = mem.getUsername();
        AccountLockout.unlockLogin(username);
      }
      else {
        if (!checkApiAccount(username)) AccountLockout.badLogin(username);
        // We do this to prevent someone getting database response times which
        // would allow them to detect real-usernames
        if (mem == null) try { encodeAndSaltPassword(password == null ? "a password" : password);
        } catch (FoundationException ex) {
          LOGGER.debug("Failed to encode password", ex);
        }
      }
    }
    catch (DatabaseException ex) {
      ex.printStackTrace();
    } catch (FoundationException ex) {
      ex.printStackTrace();
    }
    return res;
  }

  /**
   * Tests if the entered password matches the one stored in the database.
   *
   * This method is called when the unencoded password is entered manually into
   * the login form.
   *
   * @param enteredPassword  The entered (unencoded) password.
   * @param storedPassword   The stored password from the database.
   *
   * @return success boolean
   *
   * @throws FoundationException  should something go wrong while checking the password.
   */
  public static boolean checkPassword(String enteredPassword, String storedPassword) throws FoundationException {
    // Is this an old and insecure password?
    if (storedPassword.startsWith("=?" + ISO88591 + "?")) {
      return encodePassword(enteredPassword).equals(storedPassword);
    }

    // Is this a new password?
    else if (storedPassword.length() == PASSWORD_LENGTH_CHAR) {
      String alg  = storedPassword.substring (0, 2);
      String salt = storedPassword.substring (2, 2 + SALT_LENGTH_CHAR);
      String hash = storedPassword.substring (2 + SALT_LENGTH_CHAR);
      return encodePassword(enteredPassword, salt, alg).equals(hash);
    }

    // Otherwise, unknown format
    else
      throw new FoundationException("Unrecognized password format");
  }

  /**
   * Identify special usernames used for API access.
   *
   * @param username the user's id
   *
   * @return TRUE if it is a username used for API access
   */
  public static boolean checkApiAccount(String username) {
    String usernames = "," + GlobalSettings.get("apiAccountUsernames", "").trim().replaceAll("\\s*,\\s*", ",") + ",";
    if (usernames.indexOf("," + username + ",") != -1) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Identify IPs which can access the API account.
   *
   * @param ip the ip address of the IP the user is using
   *
   * @return TRUE if it is a ip used for API access
   */
  public static boolean checkApiAccountIP(String ip) {
    String ips = "," + GlobalSettings.get("apiAccountIPs", "").trim().replaceAll("\\s*,\\s*", ",") + ",";
    if (ips.indexOf("," + ip + ",") != -1) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Test if the member's password is the same as their username.
   *
   * @param mem the member to test
   *
   * @return true if the stored password matches the username
   *
   * @throws FoundationException  should something go wrong while checking the password.
   */
  public static boolean checkBlankPassword(Member mem) throws FoundationException {
    return checkPassword(mem.getUsername(), mem.getPassword());
  }

  /**
   * Encode the password using SHA-1.
   *
   * <p>Used to check what the user enters against the encrypted password.</p>
   *
   * <p>The resulting password will start with <code>=?ISO-8859-1?</code></p>
   *
   * @param password password to encode
   *
   * @return the MIME encoded SHA-1 hash of the password.
   *
   * @deprecated Use {@link #encodeAndSaltPassword(String)} instead, which uses SHA-256
   */
  @Deprecated
  public static String encodePassword(String password) {
    if (password == null) return null;
    String hash = null;
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA");
      sha.update(password.getBytes(StandardCharsets.ISO_8859_1));
      hash = MimeUtility.encodeWord(new String(sha.digest(), ISO88591), ISO88591, "B");
    }
    catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Unable to encode password", ex);
    }
    catch (UnsupportedEncodingException ex) {
      LOGGER.error("Unable to encode password", ex);
    }
    return hash;
  }

  /**
   * Encrypt the password.
   *
   * @param password  The unencrypted password.
   *
   * @return The encrypted password.
   *
   * @throws FoundationException  If the algorithm used to encode the password is not supported.
   */
  public static String encodeAndSaltPassword(String password) throws FoundationException {
    return encodePassword(password, generateSalt());
  }

  /**
   * Encode the password using SHA-256 and the configured algorithm.
   *
   * <p>The resulting password will be the 2 character algorithm code, followed by the 12 character
   * Base64 representation of the salt, followed by the 44 character Base64 representation of the hash.</p>
   *
   * @param password  The unencrypted password
   * @param salt      The salt.
   *
   * @return the encoded password.
   *
   * @throws FoundationException  If the algorithm used to encode the password is not supported.
   */
  public static String encodePassword(String password, String salt) throws FoundationException {
    // Use a default in the global settings
    final String alg = Settings.get("global", PASSWORD_ALGORITHM_PROPERTY, PASSWORD_ALGORITHM_DEFAULT);
    return alg + salt + encodePassword(password, salt, alg);
  }

  /**
   * Encode the password using SHA-256.
   *
   * @param password  the unencrypted password
   * @param salt      the 12 character encoded salt
   * @param algorithm the algorithm to use to encode the password.
   *
   * @return the Base64 encoded hash of the password.
   *
   * @throws FoundationException  If the algorithm used to encode the password is not supported.
   */
  public static String encodePassword(String password, String salt, String algorithm) throws FoundationException {
    try {
      // Algorithm for encrypting the password, should be "sX" where X determines iterations when
      // iterations = 2^(11+X).
      if (algorithm == null || algorithm.length() != 2 || algorithm.charAt(0) != 's')
        throw new FoundationException("Algorithm code not supported: "+ algorithm);

      int power;
      try {
        power = Integer.parseInt(Character.toString(algorithm.charAt(1)));
      } catch (NumberFormatException ex) {
        throw new FoundationException("Algorithm code not supported: "+ algorithm);
      }

      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(Base64.decode(salt.toCharArray()));
      sha.update(password.getBytes(StandardCharsets.UTF_8));

      byte[] hash = sha.digest();
      double iter = Math.pow(2, 11 + power);
      for (int i = 0; i < iter; i++) {
        sha.reset();
        hash = sha.digest(hash);
      }

      return new String(Base64.encode(hash));
    }
    catch (NumberFormatException ex) {
      throw new FoundationException("Algorithm code not supported: "+ algorithm);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Generates a salt for use in encoding the password.
   */
  public static String generateSalt() {
    try {
      SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
      byte[] salt = new byte[SALT_LENGTH_BYTES];
      sr.nextBytes(salt);
      return new String(Base64.encode(salt));
    } catch (NoSuchAlgorithmException e) {
      throw new UnforeseenException(e);
    }
  }

  private final static char[] KEY_PASSWORD = "REPLACE_WITH_COOKIE_KEY".toCharArray();

  /**
   * Encrypt the password using PBEWithMD5AndDES so that it can be stored in a persistent
   * cookie.
   *
   * <p>The result is the salt followed by the encrypted password, Base64 encoded
   * with '+' and '/' replaced by '-' and '_'.
   *
   * @param password password to encode
   *
   * @return the encrypted password in Base64.
   */
  public static String encodePasswordForCookie(String password) {
    String hash = null;

    try {
      SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
      byte[] salt = new byte[SALT_LENGTH_BYTES];
      sr.nextBytes(salt);

        // Generate PBE Key
      PBEKeySpec keyspec = new PBEKeySpec(KEY_PASSWORD,
                                          salt,
                                          KEY_ITERATION_COUNT);

      SecretKeyFactory skf = SecretKeyFactory
          .getInstance("PBEWithMD5AndDES");
      SecretKey key = skf.generateSecret(keyspec);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // Create PBE parameter set
      PBEParameterSpec paramspec = new PBEParameterSpec(salt,
                                                        KEY_ITERATION_COUNT);
      Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
      cipher.init(Cipher.ENCRYPT_MODE, key, paramspec, sr);

      // Store the salt in the output
      baos.write(salt);

      // Store the encrypted password in the output
      baos.write(cipher.doFinal(password.getBytes(ISO88591)));

      keyspec.clearPassword();

      hash = new String(Base64.encode(baos.toByteArray()));
      hash = hash.replace('+', '-');
      hash = hash.replace('/', '_');
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Failed to create password (no such algorithm)", ex);
    } catch (GeneralSecurityException ex) {
      LOGGER.error("Failed to calculate password", ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to write password", ex);
    }
    return hash;
  }

  /**
   * Decodes a password which has been password encoded and base 64 encoded.
   *
   * @param password Base64 encoded password
   *
   * @return Clear text password.
   */
  public static String decodePasswordForCookie(String password) {
    String hash = null;

    try {
      // Unescape the password
      password = password.replace('-', '+');
      password = password.replace('_', '/');

      byte[] salt = new byte[SALT_LENGTH_BYTES];

      // Decode unescaped password from Base64
      StringBuilder sb = new StringBuilder(password);
      while (sb.length() % 4 != 0)
        sb.append("=");
      byte[] input = Base64.decode(sb.toString().toCharArray());
      if (input == null || input.length < SALT_LENGTH_BYTES) return null;
      System.arraycopy(input, 0, salt, 0, SALT_LENGTH_BYTES);

      // Generate PBE Key
      PBEKeySpec keyspec = new PBEKeySpec(KEY_PASSWORD,
                                          salt,
                                          KEY_ITERATION_COUNT);

      SecretKeyFactory skf = SecretKeyFactory
          .getInstance("PBEWithMD5AndDES");
      SecretKey key = skf.generateSecret(keyspec);

      // Create PBE parameter set
      PBEParameterSpec paramspec = new PBEParameterSpec(salt,
                                                        KEY_ITERATION_COUNT);
      Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
      cipher.init(Cipher.DECRYPT_MODE, key, paramspec);

      // Decrypt the the encrypted password into the output.
      byte[] output = cipher.doFinal(input,
                                     SALT_LENGTH_BYTES,
                                     input.length - SALT_LENGTH_BYTES);

      // Return from output
      keyspec.clearPassword();

      hash = new String(output, ISO88591);
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Failed to decode password for cookie (no such algorithm)", ex);
    } catch (GeneralSecurityException ex) {
      LOGGER.error("Failed to decode password for cookie", ex);
    } catch (IOException | IllegalArgumentException ex) {
      LOGGER.error("Failed to decode password for cookie", ex);
    }
    return hash;
  }

  /**
   * Return the details of the default visitor.
   * @return the user details for the default user
   */
  public static UserDetails getDefaultUserDetails() {
    UserDetails.Builder details = new UserDetails.Builder();
    details.setFlags("public", "");
    return details.build();
  }

  /**
   * Returns the location recorded in the login transaction.
   *
   * @param session the user's session
   * @return the recorded location
   *
   * @deprecated
   */
  @Deprecated
  public static String getLocation(HttpSession session) {
    // get the referrer URL
    WebTransaction wtr = new WebTransaction(session, LOGIN_TRANSACTION_NAME,
        false);

    return (String) wtr.get("location");
  }

  /**
   * Loads the details of a user from the database.
   *
   * @param db database connect
   * @param archivedGroups display archived groups (true or false).
   * @param memberid the member id
   *
   * @return the details of the user given their member ID.
   */
  public static UserDetails getUserDetails(Database db,
                                           boolean  archivedGroups,
                                           Long     memberid) {
    UserDetails.Builder details = new UserDetails.Builder();
    details.setFlags("public", "");

    if (memberid != null) try {
      Member mem = DatabaseQuery.getMemberById(db, memberid);

      if (mem != null) {
        Collection<Membership> memberships = MemberForGroupRule
            .getMemberMemberships(mem.getGroupsForMemberCol(Predicates
            .predicateMemberForGroupRegistered(db)), true, db);

        for (Membership membership : memberships) {
          Group grp = membership.getGroup();
          if ((grp.getFlags() == null) || (grp.getFlags().indexOf('d') == -1)
              || (archivedGroups)) {
            Role role = membership.getRole();
            String flags = (role == null) ? "" : role.getFlags();
            if (flags == null) {
              flags = "";
            }
            if (role != null && role.isEditor()) {
              flags = flags + 'c';
            }
            details.setFlags(grp.getName(), flags);

            if (grp.getName().indexOf('-') != -1) {
              String grpname = grp.getName();
              while (grpname.indexOf('-') != -1) {
                String projectname = grpname.substring(0, grpname
                    .lastIndexOf('-'));
                grpname = projectname;
                if (!details.contains(projectname)) {
                  Group project = DatabaseQuery.getGroupByName(db,
                      projectname);
                  if ((project != null)
                      && (project.getFlags() != null)
                      && (project.getFlags().indexOf('f') != -1)) {
                    details.setFlags(projectname, "g");
                  }
                }
              }
            }
          }
        }
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to get user details", ex);
    }
    return details.build();
  }

  /**
   * Obtain the current user details
   *
   * @param db  a database connection
   * @param session the user's session
   *
   * @return the user details of the logged in user. If the user is not logged in,
   * the default user details are returned
   */
  public static UserDetails getUserDetails(Database db,
                                           HttpSession session) {
    Long memberid = getSessionMemberId(session);

    if (memberid == null) return getDefaultUserDetails();

    UserDetailsManager user_manager = new UserDetailsManager();
    return user_manager.get(db, memberid, getArchivedGroups(session));
  }

  /**
   * Obtain the visible groups.
   *
   * @param session The user's session.
   *
   * @return TRUE if archived groups are allowed to be viewed.
   */
  public static boolean getArchivedGroups(HttpSession session) {
    Boolean archived_groups = (Boolean) session
                                              .getAttribute (ARCHIVED_GROUPS_OBJECT);

    return (archived_groups == null) ? false : archived_groups;
  }

  /**
   * @return true if the user is logged in
   * @param req the request
   */
  public static boolean isLoggedIn(HttpServletRequest req) {
    if (getAuthenticatedMemberId(req) != null) return true;

    return false;
  }

  /**
   * @param session the current user session
   * @return the member ID from the session or null if not available.
   */
  public static Long getSessionMemberId(HttpSession session) {
    return (Long) session.getAttribute(SESSION_MEMBERID);
  }

  /**
   * Get ID of logged in user.
   *
   * <ul>
   * <li>This will be null if the user has not logged in
   * <li>This will be null when the user is anonymous (not logged in)
   * </ul>
   *
   * @param req the request
   *
   * @return return ID or null if there is no valid user
   */
  public static Long getAuthenticatedMemberId(HttpServletRequest req) {
    return (Long) req.getAttribute(REQUEST_MEMBERID);
  }

  /**
   * Logout the current user.
   *
   * @param db database connect
   * @param req  The HTTP Request
   * @param res  The HTTP Response
   *
   * @throws DatabaseException
   */
  public static void logout(Database db, HttpServletRequest req, HttpServletResponse res) throws DatabaseException {
    HttpSession session = req.getSession(true);
    logEvent(session, (String) session.getAttribute(SESSION_USERNAME), "logout");
    session.removeAttribute(SESSION_MEMBERID);
    session.removeAttribute(ARCHIVED_GROUPS_OBJECT);
    session.removeAttribute(SESSION_USERNAME);

    // Remove remember me cookie (if any)
    removeRememberMeCookie(db, req, res);

    // We set an attribute so that we don't try to log in again even though we
    // have a cookie
    session.setAttribute(IGNORE_LOGIN_COOKIE, "true");
    session.invalidate();
  }

  /**
   * Log an event.
   * @param session the session
   * @param username the login
   * @param page the page or context
   */
  private static void logEvent(HttpSession session, String username, String page) {
    AccessEvent access = AccessEvent.newInstance(session, username);
    access.setComponent("security", page);
    AccessLogger.track(access);
  }

  /**
   * Forwards the request to the login page, recording the requested location.
   *
   * @param req request object.
   * @param res response object.
   * @throws IOException if any.
   * @throws ServletException if any.
   */
  public static void resource(HttpServletRequest req,
                              HttpServletResponse res) throws IOException,
                                                      ServletException {
    HttpSession session = req.getSession(false);

    String login_path = "/page/" + LOGIN_PAGE;
    String location = null;

    if ("GET".equalsIgnoreCase(req.getMethod())) {
      location = req.getRequestURL().toString()
               + "?"
               + ((req.getQueryString() == null) || ("".equals(req
                                                               .getQueryString()))
                       ? "t="
                       : req.getQueryString() + "&t=") + new Date().getTime();
      if (req instanceof HttpServletRequestWrapper) {
        login_path = "/servlet/" + LOGIN_SERVLET;
      }
    }

    if (session != null) {
      // Record location so we can jump back.
      WebTransaction wtr = new WebTransaction(session, LOGIN_TRANSACTION_NAME, false);

      if (location != null) {
        // Set redirect location after successful login.
        wtr.add("location", location);
      }
    }
    req.setAttribute("com.obvavik.http_method", "GET");

    // Output the user login page.
    req.getRequestDispatcher(login_path).forward(req, res);
  }

  /**
   * Set group visibility.
   *
   * @param archived TRUE if user can see archived groups.
   * @param session The user's session.
   */
  public static void setArchivedGroups(boolean       archived,
                                       HttpSession session) {
    session.setAttribute(ARCHIVED_GROUPS_OBJECT, archived);
  }

  /**
   * Update user details when user changes group membership.
   *
   * @param req request that was used to initiate the login
   */
  public static void updateUserDetails(HttpServletRequest req) {
    Long memberid = getAuthenticatedMemberId(req);

    if (memberid != null) {
      UserDetailsManager user_manager = new UserDetailsManager();

      user_manager.remove(memberid);

      // Reloading the session details would be faster but this only happens
      // infrequently
    }
  }

  /**
   * Login a user without an active session.
   *
   * @param db Database manager.
   * @param username the username of the user
   * @param req the request that initiated the login
   * @return The details of the user logged in.
   */
  public static UserDetails login(Database db, String username, HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    if (session != null) session.invalidate();
    session = req.getSession(true);
    UserDetails details = getDefaultUserDetails();  // any error, then the user is still seen as a public visitor

    try {
      Member mem = DatabaseQuery.getMemberByUsername(db, username);
      if (mem != null) {
        // For security, always remove any additional userdetails stored
        UserDetailsManager user_manager = new UserDetailsManager();
        user_manager.remove(mem.getId());

        // Register this user
        session.setAttribute(SESSION_MEMBERID, mem.getId());
        session.setAttribute(ARCHIVED_GROUPS_OBJECT, false);
        session.setAttribute(SESSION_USERNAME, username);

        details = user_manager.get(db, mem.getId(), false);
        mem.setLastLogin(new Date());
      }
      else {
        LOGGER.error("Unable to login for username: {}", username);
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable login for username: {}", username, ex);
    }
    logEvent(session, username, "login");
    return details;
  }

  /**
   * Initialise a user from a confirmation mail.
   *
   * Must be called within a transaction because we are changing
   * part of the membership.
   *
   * @param req  The HTTP Request
   * @param db   database connect
   * @param tr   transaction
   *
   * @throws FoundationException should something bad happen
   */
  public static void activate(HttpServletRequest req, Database db, Transaction tr) throws FoundationException {
    String key = req.getParameter("key");
    String keyUsername = req.getParameter("username");
    if (key != null && keyUsername != null) {
      Member mem = DatabaseQuery.getMemberByUsername(db, keyUsername);
      if (mem != null) {
        String decodedKey = SecurityUtils.decodePasswordForCookie(key);
        if (decodedKey != null && !MemberRule.isMemberActivated(mem) && checkPassword(decodedKey, mem.getPassword())) {
          mem.setSubmitPref(RuleUtils.removeFlag(mem.getSubmitPref(), 'u'));
          mem.setActivated(new Date());
          login(db, keyUsername, req);
          tr.commitAndStart();
        }
      }
    }
  }

  /**
   * Creates a 'Remember Me' cookie holding the member ID and a newly issued token.
   *
   * @param db  The database connection to use.
   * @param req The HTTP request
   * @param res The HTTP response
   * @param member  The member.
   *
   * @throws DatabaseException When an error occurs.
   */
  public static void setRememberMeCookie(Database       db,
                                         HttpServletRequest  req,
                                         HttpServletResponse res,
                                         Member         member) throws DatabaseException {

    // Generate a random token for the cookie
    PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.remember_me, req.getHeader("User-Agent"));
    CookieUtils.setCookie(res, COOKIE_NAME_TOKEN, member.getId().toString() + "!" + token.getActualToken(), true);

  }

  /**
   * Checks whether the 'Remember Me' cookie exists and is valid.
   *
   * <p>If there is a cookie and it is valid, it returns the member details,
   * otherwise it returns <code>null</code>.
   *
   * @param db  The database connection to use.
   * @param req The HTTP request
   * @param res The HTTP response
   *
   * @return The member if he/she should be logged in or <code>null</code> if not.
   *
   * @throws DatabaseException When an error occurs.
   */
  public static Member checkRememberMeCookie(Database db,
                                             HttpServletRequest  req,
                                             HttpServletResponse res) throws DatabaseException {
    // Check if the user should not be logged in via cookie
    HttpSession session = req.getSession(true);
    if ("true".equals(session.getAttribute(IGNORE_LOGIN_COOKIE))) return null;

    // Check if the cookie is present
    String tokenString = CookieUtils.getCookieValue(req, COOKIE_NAME_TOKEN);
    if (tokenString == null) return null;

    try {
      int i = tokenString.indexOf('!');
      if (i == -1) return null;
      String memberid = tokenString.substring(0, i);
      tokenString = tokenString.substring(i+1);

      // Look up the member + token
      Member member = DatabaseQuery.getMemberById(db, Long.valueOf(memberid));
      if (member == null) return null;
      PersistentToken token = OAuthQuery.getPersistentToken(db, tokenString, member);
      if (token == null || !token.hasPurpose(PersistentToken.Purpose.remember_me) || token.hasExpired()) return null;

      // Delete the token - when we issue a new cookie, it'll get a new token too
      token.delete(db);

      // Reset the cookie (and the token expiry)
      setRememberMeCookie(db, req, res, member);
      return member;
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Removes the 'Remember Me' cookie.
   *
   * @param db  The database connection to use.
   * @param req The HTTP request
   * @param res The HTTP response
   *
   * @throws DatabaseException When an error occurs.
   */
  public static void removeRememberMeCookie(Database       db,
                                            HttpServletRequest  req,
                                            HttpServletResponse res) throws DatabaseException {
    // Check if the cookie is present
    String tokenString = CookieUtils.getCookieValue(req, COOKIE_NAME_TOKEN);
    if (tokenString != null) try {
      int i = tokenString.indexOf('!');
      if (i != -1) {
        String memberid = tokenString.substring(0, i);
        tokenString = tokenString.substring(i+1);
        // Look up the member + token
        Member member = DatabaseQuery.getMemberById(db, Long.valueOf(memberid));
        if (member != null) {
          PersistentToken token = OAuthQuery.getPersistentToken(db, tokenString, member);
          if (token != null && token.hasPurpose(PersistentToken.Purpose.remember_me)) {
            token.delete(db);
          }
        }
      }
    } catch (NumberFormatException ex) {}

    // Actually delete the cookie
    CookieUtils.removeCookie(res, COOKIE_NAME_TOKEN);

  }

  /**
   * @return the password configuration object.
   */
  public static PasswordConfig getPasswordConfig() {
    if (config == null) {
      config = loadPasswordConfig();
    }
    return config;
  }

  /**
   * @param password the password to check
   * @param level the level to test
   *
   * @return <code>true</code> if the password is at least at that level as coded in the password configuration file.
   */
  public static boolean isPasswordAtLeast(String password, String level) {
    PasswordConfig c = getPasswordConfig();
    PasswordMeter meter = new PasswordMeter(c);
    return meter.isAtLeast(password, level);
  }

  /**
   * Reload the password configuration.
   */
  public static void reloadPasswordConfig() {
    config = loadPasswordConfig();
  }

  /**
   * Load the password configuration object.
   * @return the config
   */
  public static synchronized PasswordConfig loadPasswordConfig() {
    // read the password configuration
    String context = Settings.getContextPath();

    // Load the password configuration file
    File file = new File(context, "WEB-INF/config/password.xml");
    if (!file.exists()) {
      file = new File(context, "WEB-INF/sysconfig/password.xml");
    }
    PasswordConfig conf = PasswordConfig.load(file);
    PasswordMeter meter = new PasswordMeter(conf);

    // Write script
    File js = new File(context, "mirirel/layout/script/password.js");
    FileWriter script = null;
    try {
      script = new FileWriter(js);
      meter.toScript(script);
      script.close();
    } catch (IOException ex) {
      IOUtils.closeQuietly(script);
      LOGGER.error("Unable to load password configuration", ex);
    }
    return conf;
  }


}
