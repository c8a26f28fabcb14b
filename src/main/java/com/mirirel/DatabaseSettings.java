package com.mirirel;

import com.mirirel.security.SafeStorage;
import com.mirirel.security.SecurityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods util for managing Database settings.
 */
public final class DatabaseSettings {

  /**
   * Failures while decrypting the stored password are logged here and are not rethrown.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseSettings.class);

  private DatabaseSettings() {}

  /** Password for the database */
  private static char[] databasePassword = null;

  public static final String PASSWORD_PROPERTY = "EncryptedPassword";


  /**
   * Returns the current value of the specified database-related property as a string.
   *
   * @param name The name of the property as a string
   *
   * @return the property value
   */
  public static String get(String name) {
    return Settings.get(Settings.DATABASE_SETTINGS, name);
  }

  /**
   * Returns the current value of the specified database-related property as a string.
   *
   * @param name The name of the property as a string.
   * @param def  The default value to use if not found.
   *
   * @return the property value
   */
  public static String get(String name, String def) {
    return Settings.get(Settings.DATABASE_SETTINGS, name, def);
  }

  /**
   * Returns the database password, if it was decrypted using the {@link #loadPassword} method.
   *
   * @return the decrypted database password or <code>null</code>.
   */
  public static String getPassword() {
    // Null until loadPassword finds the stored property or setPassword runs; each call builds a
    // new String from the held chars.
    if (databasePassword != null)
      return String.valueOf(databasePassword);
    else
      return null;
  }

  /** Load the database password from the properties file. */
  public static void loadPassword() {
    try {
      // Reads the database settings already in memory, so Settings.load for the database file must
      // run first, as Settings.init does.
      final String encrypted = Settings.get(Settings.DATABASE_SETTINGS, PASSWORD_PROPERTY);
      // With no stored property, any password already held is kept unchanged.
      if (encrypted != null) {
        // decrypt using the local database key
        databasePassword = SafeStorage.decrypt(encrypted, SecurityUtils.DATABASE_KEY).toCharArray();
      }
    } catch (Exception ex) {
      // Any failure, including in decrypt, is only logged, so startup continues with the previous
      // password.
      LOGGER.error("Unable to decrypt database password: {}", ex.getMessage(), ex);
    }
  }

  /** Sets the database password. */
  public static void setPassword(String password) {
    // Memory is updated first. Settings.set changes only the loaded properties; the file is
    // written only by Settings.save.
    databasePassword = password.toCharArray();
    final String encrypted = SafeStorage.encrypt(password, SecurityUtils.DATABASE_KEY);
    Settings.set(Settings.DATABASE_SETTINGS, PASSWORD_PROPERTY, encrypted);
  }

}
