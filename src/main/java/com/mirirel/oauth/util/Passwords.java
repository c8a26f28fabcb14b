package com.mirirel.oauth.util;

import com.mirirel.commons.util.BinaryFormat;
import com.mirirel.commons.util.Strings;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * Utility class for working with passwords. It provides:
 *
 * <ul>
 *   <li>A method to create a salted password hash</li>
 *   <li>A method to validate a given password against a salted hash value</li>
 *   <li>A method to generate random passwords</li>
 * </ul>
 *
 * <p>
 * The salted password hash is provided in a compact hexadecimal form:
 *
 *   &lt;digest&gt;&lt;salt&gt;<br />
 *
 */
public final class Passwords {

  /**
   * The number of iterations to perform when working with hashes.
   */
  private static final int ITERATIONS = 1024;

  /**
   * Length of the hash.
   */
  private static int HASH_LENGTH_BYTES = 20;

  /**
   * Stored values are hash then salt in hex: (20 + 12) * 2 = 64 characters, of which the last 24
   * are salt.
   */
  private static final int SALT_LENGTH_BYTES = 12;

  /**
   * Length of the entire password hash and salt.
   * <p>This is the length of the password hash in bytes + length of the salt in bytes</p>
   */
  private static final int HASH_SALT_STORAGE_LENGTH = (HASH_LENGTH_BYTES+SALT_LENGTH_BYTES) * 2;

  /** Source of randomness (for salting and for generating passwords). */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Matches the provided password to the salted hash.
   *
   * @param password    The password attempt to compare to the salted hash.
   * @param hashAndSalt The hash-salt combination for comparison.
   *
   * @return <code>true</code> if the <code>password</code> matches the <code>hashAndSalt</code> value.
   */
  public static boolean match(char[] password, String hashAndSalt) {
    // A null or malformed stored value is replaced by random hex of the same length. The PBKDF2
    // work is still done, and the result is false except by chance.
    String hs = sanitize(hashAndSalt);

    // Separate hash from salt in the password hashAndSalt value
    int separator = hs.length()-(SALT_LENGTH_BYTES * 2);
    // With a 64-character value, the separator is 64 - 24 = 40, so characters 0 to 39 are the
    // hash.
    String hash = hs.substring(0, separator);
    String salt = hs.substring(separator);
    byte[] saltBytes = DatatypeConverter.parseHexBinary(salt);

    // Hash the password to compare it with the storedHash
    byte[] hashBytes = hash(password, saltBytes);
    // printHexBinary emits uppercase, and the comparison ignores case, so stored lowercase hex
    // still matches.
    String check = DatatypeConverter.printHexBinary(hashBytes);

    // Compare the hash with the check hash.
    return hash.equalsIgnoreCase(check);
  }

  /**
   * Hashes a password and returns a salted version compatible with the methods used to match the password.
   *
   * @param password The password to hash.
   * @return The hash and salt for the password.
   */
  public static String hash(char[] password) {
    // First generate a random salt
    if (password.length == 0) throw new IllegalArgumentException("Unable to hash empty passwords");
    // Each hash gets a fresh salt, so hashing the same password twice gives different stored
    // values; match reads the salt back from the value.
    byte[] salt = new byte[SALT_LENGTH_BYTES];
    RANDOM.nextBytes(salt);
    byte[] hash = hash(password, salt);
    String hashAndSalt = DatatypeConverter.printHexBinary(hash) + DatatypeConverter.printHexBinary(salt);
    return hashAndSalt;
  }
  
  /**
   * Determines if the password hash has a valid format. It needs to be hex encoded and of a specific
   * length.
   * 
   * @param hashAndSalt The password hash and salt to validate
   * @return <code>true</code> if it can be used to match passwords; <code>false</code> where it can't.
   */
  static boolean isValidHashAndSalt(String hashAndSalt) {
    // hash has to hex encoded and of a specific length
    if (hashAndSalt != null && hashAndSalt.length() == HASH_SALT_STORAGE_LENGTH && Strings.isHex(hashAndSalt)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns a random sequence of bytes encoded in the given format.
   *
   * @param length The number of bytes to fill.
   * @param format The format to use for encoding the sequence of bytes.
   * @return An encoded sequence of random bytes.
   */
  public static String randomBytes(int length, BinaryFormat format) {
    byte[] data = new byte[length];
    RANDOM.nextBytes(data);
    return format.encode(data);
  }

  /**
   * Returns a randomly generated password against the specified range of character, that will be used
   * for generating the password.
   *
   * @param length The length of the password.
   * @param range  The characters to use for generating the password.
   * @return The generated password.
   */
  public static String random(int length, char[] range) {
    checkRange(range);

    // A length of 0 returns an empty string; a negative length throws before any random bytes are
    // drawn.
    StringBuilder password = new StringBuilder(length);

    byte[] data = new byte[length];
    RANDOM.nextBytes(data);
    for (byte b : data) {
      password.append(toChar(b, range));
    }
    return password.toString();
  }

// PRIVATE METHODS ----------------------------------------------------------------------------------------

  /**
   * Applies the PBKDF2 hash algorithm for the specified password and salt.
   *
   * @param password The password to hash.
   * @param salt     The salt to employ.
   *
   * @return The hash of the password.
   */
  private static byte[] hash(char[] password, byte[] salt) {
    try {
      // The key length is given in bits: 20 * 8 = 160, so the output is 20 bytes, or 40 hex
      // characters.
      PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, HASH_LENGTH_BYTES * 8);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      byte[] hash = factory.generateSecret(spec).getEncoded();
      return hash;
    } catch (GeneralSecurityException ex) {
      // Checked security exceptions are wrapped, so callers of hash and match need not catch them.
      throw new RuntimeException("Unable to hash password", ex);
    }
  }

  /**
   * Sanitizes the hash and salt combination. If its format is invalid, return a random value.
   *
   * @param hashAndSalt The string version of the hash value.
   * @return If its format is valid, returns the unmodified value of hashAndSalt; else returns a random
   * value of the expected length, so that matching still computes a hash.
   */
  private static String sanitize(String hashAndSalt) {
    if (isValidHashAndSalt(hashAndSalt)) {
      return hashAndSalt;
    }
    // The length is given in bytes: 32 random bytes, meant to give the 64 characters that match
    // expects.
    return randomBytes(HASH_LENGTH_BYTES + SALT_LENGTH_BYTES, BinaryFormat.hexadecimal);
  }

  /**
   * Checks the character range is valid. Throws a <code>NullPointerException</code> if it is null
   * and an <code>IllegalArgumentException</code> if it has fewer than 2 characters.
   *
   * @param range The range of characters.
   */
  private static void checkRange(char[] range) {
    if (range == null) {
      throw new NullPointerException("Character range is null");
    }
    if (range.length < 2) {
      throw new IllegalArgumentException("Character range is less than 2 characters");
    }
  }

  /**
   * Returns the character that matches this byte, given a range of characters.
   */
  private static char toChar(byte b, char[] range) {
    // Masking with 0x7F gives 0 to 127 before the modulo, so the index is never negative. For
    // example, byte 0xFD gives 125, and with 10 characters that gives index 5.
    return range[(b & 0x7F) % range.length];
  }

}
