package com.mirirel.security;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * Provides storing of data as Strings that are safe between intermediate hosts
 * as long as the recipient and sender agree on a password.
 *
 * <p>Guarantees confidentiality and integrity of the underlying data.
 * However, no anti-reply prevention is outlined here.
 *
 * <p>The data algorithm is kept for versioning: each basic package has the version of data in a
 * prefix (e.g. S/1). This version indicates the algorithms used to encrypt and
 * verify integrity (SHA-256) of a blob. If future algorithms become necessary or if the
 * format of the blob is altered, a new version letter can be given for tracking.
 *
 * <p>The output is made of six base64 fields separated by '.':
 *
 * <pre>
 * S/1 . encryption salt . IV . encrypted data . HMAC salt . HMAC
 * </pre>
 *
 * The HMAC is computed over the first four fields, delimiters included.
 */
public final class SafeStorage {

  private static final String KEYGEN_ALGORITHM = "PBKDF2WithHmacSHA1";
  /**
   * Used to delimit between the different items for the data payload.
   */
  private static final char DELIM = '.';
  private static final String DELIM_SPLIT_REGEX = "\\.";
  private static final String MAC_PREFIX = "S/1";

  /**
   * Encapsulates the algorithms used for encryption and integrity.
   */
  public static enum Algorithm {

    /**
     * The encryption algorithm.
     */
    AES_128_CBC("AES/CBC/PKCS5PADDING", 128, 128),

    /**
     * The integrity HMAC algorithm.
     */
    SHA_256("HmacSHA256", 256, 0);

    protected final String transformation;
    protected final int keyBits;
    protected final int ivBits;

    private Algorithm(String transformation, int keyBits, int ivBits) {
      this.transformation = transformation;
      this.keyBits = keyBits;
      this.ivBits = ivBits;
    }

  }

  /**
   * Source of the random salts and IVs.
   */
  private final static SecureRandom R = new SecureRandom();
  private final static int SALT_SIZE_BITS = 128;

  /**
   * Can't instantiate.
   */
  private SafeStorage() {
    // Do nothing
  }

  /**
   * Encrypt the given string so that only by knowing the password
   * can you decrypt.
   *
   * <p>The formatting of the output is in the class documenation.
   *
   * @param data      Any UTF-8 string.
   * @param password  The password to use to generate the secret key.
   *
   * @return An encrypted base64-encoded string that
   *         includes delimters (".") for human readability.
   *
   * @throws SecurityException the algorithm is invalid or algorithm parameters are wrong or
   *                           key is invalid
   */
  public static String encrypt(String data, char[] password) throws SecurityException {
    final Algorithm encryption = Algorithm.AES_128_CBC;
    // Two random salts

    byte[] encryptionSalt = randomBytes(SALT_SIZE_BITS);
    byte[] encryptionIV = randomBytes(encryption.ivBits);
    byte[] encryptedData = doEncrypt(data.getBytes(StandardCharsets.UTF_8), encryption, password, encryptionSalt, encryptionIV);

    // This is the base string that contains the metadata & cypher text stored
    // externally as only the initial data material.
    String hmacBaseString = toHMACBaseString(encryptedData, encryptionIV, encryptionSalt);

    // Now a second salt must be used, this one will be used to hmac the 'hmacBaseString'.
    final Algorithm integrity = Algorithm.SHA_256;
    byte[] integritySalt = randomBytes(SALT_SIZE_BITS);
    byte[] integrityHmac = hmac(password, hmacBaseString, integritySalt, integrity);

    // RETURN THE DATA
    return assemble(hmacBaseString, integritySalt, integrityHmac);
  }

  /**
   * Decrypts the original data given this appropriate data.
   *
   * <p>The input data is as outputted from {@link #encrypt(String, char[])}:
   * thus no other assumptions on the underlying structure of the data are required.
   *
   * @param stored      An encrypted string as returned by {@link #encrypt(String, char[])}.
   * @param password    The password.
   *
   * @return A UTF-8 string of the original data, if password is known and data integrity could be validated.
   *
   * @throws SecurityException Various issues that prevent decryption.
   * @throws IntegrityException The data has either been manipulated or just unable to parse
   *                            given current algorithms.
   */
  public static String decrypt(String stored, char[] password) throws SecurityException, IntegrityException {

    // Parses the data back into useable data to check the integrity
    String[] parts = stored.split(DELIM_SPLIT_REGEX);

    // Checks that the data is valid.
    if (parts.length != 6) {
      throw new IntegrityException(stored, "Unable to parse data: " + parts.length + " fields found");
    }

    // Pull out the raw data from serialized string
    String macPrefix = parts[0];
    String encryptionSaltString = parts[1];
    String encryptionIvBase64 = parts[2];
    String encryptedDataB64 = parts[3];
    String integrityHmacSaltB64 = parts[4];
    String integrityHmacB64 = parts[5];

    // Checks that this data is something we can handle. It may be we upgrade our policy and can no longer read old data.
    if (!macPrefix.equals(MAC_PREFIX)) {
      throw new IntegrityException(stored, "Data uses prefix " + macPrefix + " but this version requires " + MAC_PREFIX);
    }

    // The structure here is very important
    String hmacBaseString = macPrefix + DELIM + encryptionSaltString +
                                        DELIM + encryptionIvBase64 +
                                        DELIM + encryptedDataB64;
    // Validates against HMAC
    Algorithm integrity = Algorithm.SHA_256;
    byte[] integrityByteSalt = DatatypeConverter.parseBase64Binary(integrityHmacSaltB64);

    // Generate the HMAC
    byte[] checkIntegrityHmac = hmac(password, hmacBaseString, integrityByteSalt, integrity);
    String checkIntegrityHmacB64 = DatatypeConverter.printBase64Binary(checkIntegrityHmac);

    // Must do a comparison that is constant in the length of both arrays
    if (!fixedTimeEquals(checkIntegrityHmacB64, integrityHmacB64)) {
      throw new IntegrityException(stored, "Invalid HMAC");
    }

    // This is considered safe - and thus should be decrypted
    byte[] encryptedData = DatatypeConverter.parseBase64Binary(encryptedDataB64);
    byte[] encryptionIv = DatatypeConverter.parseBase64Binary(encryptionIvBase64);
    byte[] encryptionSalt = DatatypeConverter.parseBase64Binary(encryptionSaltString);

    final Algorithm encryption = Algorithm.AES_128_CBC;
    byte[] decrypted = doDecrypt(encryptedData, encryption, password, encryptionSalt, encryptionIv);

    return new String(decrypted, StandardCharsets.UTF_8);
  }

  /**
   * Computes the HMAC hash of a given data hash.
   *
   * <p>The hmacBaseString is itself a hash that was created by
   * the encryption function {@link #encrypt(String, char[])}.
   *
   * @param password        The key in which to generate the hmac from.
   * @param baseString      The data to supply the hmac.
   * @param salt            The salt to use for the hmac.
   * @param algorithm       The hmac algorithm to use
   *
   * @return The HMAC to store in the final data structure of what is stored.
   *
   * @throws SecurityException The algorithm is not found or the key is not valid.
   */
  private static byte[] hmac(char[] password, String baseString, byte[] salt, Algorithm algorithm) throws SecurityException {
    Mac mac;
    // Generate the secret key from PBE key
    SecretKey secretKey = generateKey(password, salt, algorithm);

    try {
      mac = Mac.getInstance(algorithm.transformation);
      mac.init(secretKey);
    } catch (NoSuchAlgorithmException ex) {
      throw new SecurityException("Unknown algorithm " + algorithm.transformation, ex);
    } catch (InvalidKeyException ex) {
      throw new SecurityException("Key " + secretKey.toString() + " is not valid", ex);
    }

    return mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] doEncrypt(byte[] data, Algorithm algorithm, char[] password, byte[] salt, byte[] iv) throws SecurityException {
    SecretKey key = generateKey(password, salt, algorithm);
    try {
      Cipher cipher = Cipher.getInstance(algorithm.transformation);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      return cipher.doFinal(data);
    } catch (NoSuchAlgorithmException ex) {
      throw new SecurityException("Encryption algorithm " + algorithm.transformation + " not found", ex);
    } catch (NoSuchPaddingException ex) {
      throw new SecurityException("Cannot work with padding given by " + algorithm.transformation, ex);
    } catch (InvalidKeyException ex) {
      throw new SecurityException("Key " + key.toString() + " is invalid", ex);
    } catch (InvalidAlgorithmParameterException ex) {
      // Not much we can do here
      throw new SecurityException("Initialization vector passed to cipher initialization", ex);
    } catch (IllegalBlockSizeException ex) {
      throw new SecurityException("Illegal block size when decrypting", ex);
    } catch (BadPaddingException ex) {
      throw new SecurityException("Bad padding when decrypting", ex);
    }
  }

  private static byte[] doDecrypt(byte[] encryptedData, Algorithm algorithm, char[] password, byte[] salt, byte[] iv) throws SecurityException {

    SecretKey secretKey = generateKey(password, salt, algorithm);

    try {
      Cipher cipher = Cipher.getInstance(algorithm.transformation);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

      // Decrypt the encrypted data
      return cipher.doFinal(encryptedData);

    } catch (NoSuchAlgorithmException ex) {
      throw new SecurityException("Encryption algorithm " + algorithm.transformation + " not found", ex);
    } catch (NoSuchPaddingException ex) {
      throw new SecurityException("Cannot work with padding given by " + algorithm.transformation, ex);
    } catch (InvalidKeyException ex) {
      throw new SecurityException("Key " + secretKey.toString() + " is invalid", ex);
    } catch (InvalidAlgorithmParameterException ex) {
      // Not much we can do here
      throw new SecurityException("Initialization vector passed to cipher initialization seems " +
                                  "to be invalid algorithm parameter", ex);
    } catch (IllegalBlockSizeException ex) {
      throw new SecurityException("Illegal block size when decrypting", ex);
    } catch (BadPaddingException ex) {
      throw new SecurityException("Bad padding when decrypting", ex);
    }
  }

  private static SecretKey generateKey(char[] password, byte[] salt, Algorithm algorithm) throws SecurityException {
    try {
      // Generate the secret key from weak source
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);

      // A single iteration: fast, but the key derivation is not strong.
      KeySpec keySpec = new PBEKeySpec(password, salt, 1, algorithm.keyBits);
      SecretKey key = keyFactory.generateSecret(keySpec);

      // Build the AES key
      return new SecretKeySpec(key.getEncoded(), "AES");

    } catch (NoSuchAlgorithmException ex) {
      throw new SecurityException("Algorithm " + KEYGEN_ALGORITHM + " not found by SecretKeyFactory", ex);
    } catch (InvalidKeySpecException ex) {
      throw new SecurityException("KeySpec is invalid", ex);
    }
  }

  /**
   * Returns the base string used by hmac to generate a signature and ensure a private key has validated the data source.
   * @param encryptedData   The data that was encrypted.
   * @param encryptionIV    The encrpytionIV used for generating the key to encrypt data.
   * @param encryptionSalt  The encryptionSalty used for generating the key to encrypt data.
   *
   * @return the data necessary for creating with a signature.
   */
  private static String toHMACBaseString(byte[] encryptedData, byte[] encryptionIV, byte[] encryptionSalt) {
    StringBuilder sb = new StringBuilder(MAC_PREFIX);
    sb.append(DELIM).append(DatatypeConverter.printBase64Binary(encryptionSalt));
    sb.append(DELIM).append(DatatypeConverter.printBase64Binary(encryptionIV));
    sb.append(DELIM).append(DatatypeConverter.printBase64Binary(encryptedData));
    return sb.toString();
  }

  private static String assemble(String hmacBaseString, byte[] integritySalt, byte[] integrityHmac) {
    String integritySaltString = DatatypeConverter.printBase64Binary(integritySalt);
    String integrityHmacB64Url = DatatypeConverter.printBase64Binary(integrityHmac);

    // Add the integrity verification data
    StringBuilder sealed = new StringBuilder(hmacBaseString);
    sealed.append(DELIM).append(integritySaltString).append(DELIM).append(integrityHmacB64Url);
    return sealed.toString();
  }

  private static byte[] randomBytes(int nbits) {
    int nbytes = (int)Math.ceil(nbits / 8.0);
    byte[] iv = new byte[nbytes];
    R.nextBytes(iv);
    return iv;
  }

  /**
   * Equality tester whose running time depends only on the length of the strings,
   * not on the position of the first differing character.
   *
   * @param x an object to compare
   * @param y An object to compare with.
   * @return If both strings are null, or have the same length and characters.
   */
  public static boolean fixedTimeEquals(String x, String y) {
    if (x == null) {
      if (y == null) return true;
      else return false;
    } else if (y == null) return false;
    if (x.length() != y.length()) return false;
    boolean equal = true;
    int len = x.length();
    for (int i = 0; i < len; i++) {
      if (x.charAt(i) != y.charAt(i)) equal = false;
    }
    return equal;
  }
}
