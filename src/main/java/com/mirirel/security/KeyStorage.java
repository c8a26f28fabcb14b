package com.mirirel.security;

import com.mirirel.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to a single keystore that can permanently store the keys
 * between restarts of the Java instance.
 *
 */
public final class KeyStorage {

  /**
   * Has the possible types.
   */
  public enum KeyType {

    /**
     * HmacSHA256 key type with a key length of 16 bytes.
     */
    HmacSHA256(16);

    private final int _lengthInBytes;

    private KeyType(int length) {
      this._lengthInBytes = length;
    }

    /**
     * @return the lengh of this key in bytes.
     */
    int lengthInBytes() {
      return this._lengthInBytes;
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyStorage.class);

  private static final String KEYSTORE_PATH = "config/obvavik.jceks";
  private static final String KEYSTORE_TYPE = "jceks";

  /**
   * This password is used to access the keystore and the keys it contains.
   */
  private static final char[] KEYSTORE_PASSWORD = Double.toHexString(8.539734222673566).toCharArray();

  private static volatile KeyStorage singleton = null;

  /**
   * Where this store is located.
   */
  private final Path _location;

  private KeyStore store = null;

  private KeyStorage(Path location) {
    this._location = location;
  }

  /**
   * @return The singleton.
   */
  public static synchronized KeyStorage getInstance() {
    if (singleton == null) {
      Path webinf = new File(Settings.getContextPath() + "/WEB-INF/").toPath();
      singleton = new KeyStorage(webinf.resolve(KEYSTORE_PATH));
    }
    return singleton;
  }

  /**
   * Retrieves the key by alias if it exists in the keystore file, otherwise
   * a new key is created at the given alias.
   *
   * @param alias The alias of the key.
   * @param type  The type of key to create if it does not exists.
   *
   * @return An existing key object if it was found in the keystore, otherwise
   *         a new one is created and persisted to the keystore.
   */
  public synchronized SecretKey getSecretKey(String alias, KeyType type) {
    // Load the keystore
    ensureLoaded();

    // Get the key
    SecretKey key = null;
    try {
      if (this.store.isKeyEntry(alias)) {
        key = (SecretKey) this.store.getKey(alias, KEYSTORE_PASSWORD);

      } else { // Create new key
        key = generateSecretKey(alias, type);
      }
    } catch (GeneralSecurityException ex) {
      LOGGER.warn("Unable to retrieve private key store: {}", ex.getMessage(), ex);
    }
    return key;
  }

  /**
   * Ensure the keystore is loaded.
   */
  void ensureLoaded() {
    if (this.store == null) {
      if (Files.exists(this._location)) {
        this.store = loadStore(this._location, KEYSTORE_PASSWORD);
      } else {
        this.store = createStore(this._location, KEYSTORE_PASSWORD);
      }
      if (this.store == null) {
        throw new IllegalStateException("Unable to access key store");
      }
    }
  }

  /**
   * Delete the storage if it exists.
   *
   * @throws IOException if unable to delete the store.
   */
  synchronized void delete() throws IOException {
    if (Files.exists(this._location)) {
      Files.delete(this._location);
      this.store = null;
    }
  }

  private SecretKey generateSecretKey(String alias, KeyType type) {
    SecretKey key = null;
    Path tmp = this._location.resolveSibling(this._location.getFileName() + ".tmp");
    try {

      byte[] raw = new byte[type.lengthInBytes()];
      new SecureRandom().nextBytes(raw);
      LOGGER.debug("Generating new secret key: {} ({})", alias, type);
      key = new SecretKeySpec(raw, type.name());

      // Need to be saved into the keystore as well
      this.store.setKeyEntry(alias, key, KEYSTORE_PASSWORD, null);
      try (OutputStream out = Files.newOutputStream(tmp)) {
        this.store.store(out, KEYSTORE_PASSWORD);
      }
      Files.move(tmp, this._location, StandardCopyOption.REPLACE_EXISTING);

    } catch (GeneralSecurityException | IOException ex) {
      LOGGER.warn("Unable to instantiate key store: {}", ex.getMessage(), ex);
      key = null;
      try {
        this.store.deleteEntry(alias);
      } catch (KeyStoreException e) {
        LOGGER.warn("Unable to remove key entry: {}", e.getMessage(), e);
      }
    }
    return key;
  }

  /**
   * @return the store if it could be created.
   */
  private static KeyStore createStore(Path path, char[] password) {
    try {
      KeyStore newstore = KeyStore.getInstance(KEYSTORE_TYPE);
      File parent = path.toFile().getParentFile();
      if (!parent.exists()) {
        parent.mkdirs();
      }
      try (OutputStream out = Files.newOutputStream(path)) {
        newstore.load(null, password);
        newstore.store(out, password);
        return newstore;
      }
    } catch (GeneralSecurityException | IOException ex) {
      LOGGER.warn("Unable to instantiate key store: {}", ex.getMessage(), ex);
      return null;
    }
  }

  /**
   * @return the store if it could be loaded.
   */
  private static KeyStore loadStore(Path path, char[] password) {
    KeyStore newstore = null;
    boolean loaded = false;
    try {
      newstore = KeyStore.getInstance(KEYSTORE_TYPE);
      LOGGER.info("Loading the key store from {}", path.toAbsolutePath());
      try (InputStream in = Files.newInputStream(path)) {
        newstore.load(in, password);
        loaded = true;
      } catch (GeneralSecurityException | IOException ex) {
        LOGGER.error("Unable to load the key store: {}", ex.getMessage(), ex);
      } catch (NullPointerException ex) {
        // Unable to load the key store because of NPE
        LOGGER.error("Unable to load the key store due to NPE");
      }
    } catch (KeyStoreException ex) {
      LOGGER.warn("Unable to instantiate key store: {}", ex.getMessage(), ex);
    }
    return loaded? newstore : null;
  }

}
