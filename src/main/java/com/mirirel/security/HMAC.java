package com.mirirel.security;

import com.mirirel.commons.util.BinaryFormat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offer digest based on a HMAC and the key stored in the KeyStorage.
 * 
 */
public final class HMAC {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(HMAC.class);

  /**
   * The HMAC algorithm used
   */
  private static final String HMAC_ALGORITHM = "HmacSHA256";

  /**
   * Generate a digest (using a HMAC) for the supplied value.
   * 
   * The binary value is transformed into String using the specified binary format.
   * 
   * The digest is based on the secret key mapped to the specified alias.
   * 
   * @param keyAlias The key alias to use for the HMAC
   * @param value    The value to digest using the HMAC method
   * @param format   The binary format to use
   * 
   * @return A String representing the digest or <code>null</code> if the digest could not be generated.
   */
  public static String digest(String keyAlias, String value, BinaryFormat format) {
    // The key type must match HMAC_ALGORITHM; changing one requires changing the other.
    SecretKey key = KeyStorage.getInstance().getSecretKey(keyAlias, KeyStorage.KeyType.HmacSHA256);
    return digest(key, value, format);
  }

  /**
   * Generate a digest (using a HMAC) for a specific value.
   * 
   * @param key    The secret key to use
   * @param value  The value to digest using the HMAC method
   * @param format The binary format to use
   * 
   * @return A String representing the digest or <code>null</code> if the digest could not be generated.
   */
  public static String digest(Key key, String value, BinaryFormat format) {

    // Security failures such as an unusable key are logged and give null instead of throwing. A
    // null value is not caught and throws a NullPointerException.
    String digest = null;
    try {
      // Compute the HMAC over the UTF-8 bytes of the value
      Mac mac = Mac.getInstance(HMAC_ALGORITHM);
      mac.init(key);
      // UTF-8 makes the digest independent of the platform's default charset.
      byte[] bytes = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
      // Encode the HMAC using the binary format specified
      digest = format.encode(bytes);
    } catch (GeneralSecurityException ex) {
      LOGGER.warn("Unable to generate digest: {}", ex.getMessage());
    }

    return digest;
  }
}
