package com.mirirel.oauth.jwt;

import com.mirirel.commons.util.BinaryFormat;
import com.mirirel.commons.util.Strings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.json.Json;
import javax.json.stream.JsonGenerator;

/**
 * A helper class for signing JWT claim sets.
 *
 */
public final class JWTSigner {

  private final byte[] _key;

  /**
   * Create a {@link JWTSigner} for the signing key.
   *
   * @param key
   *          The key to use to sign the token.
   */
  public JWTSigner(byte[] key) {
    // The array is kept by reference, so later changes by the caller affect the signatures
    // produced.
    this._key = key;
  }



  /**
   * Produces a JWT given a set of claims and a signing algorithm (HS256 if {@code null}).
   *
   * <p>
   * This method constructs a header based on the algorithm provided, then constructs
   * the payload using the claim set passed in. These two parts are then digitally
   * signed using the algorithm onto the provided key.
   *
   * The value returned is a single String containing the 3 parts separated by the
   * dot character <tt>'.'</tt>.
   *
   * <p>
   * The completed JWT is returned.
   * </p>
   *
   * @param claims
   *          The claims.
   * @param algorithm The signing algorithm.
   * @return The JWT.
   */
  public String sign(JWTClaimSet claims, JWTAlgorithm algorithm) {
    List<String> segments = new ArrayList<>();
    try {
      // 1. Create the encoded header and payload
      segments.add(encodedHeader(algorithm));
      segments.add(encodedPayload(claims));

      // 2. Sign the header and payload
      segments.add(encodedSignature(Strings.join(segments, '.'), algorithm));

    } catch (Exception ex) {
      // Checked exceptions are wrapped in a RuntimeException, so sign declares none.
      throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
    }

    // 3. Construct and return the JWT
    return Strings.join(segments, '.');
  }

  // Internals
  // ---------------------------------------------------------------------------

  /**
   * Constructs the 'Header' of the JWT value.
   *
   * @param algorithm
   *          The signature algorithm.
   *
   * @return The encoded JWT header.
   */
  private String encodedHeader(JWTAlgorithm algorithm) {
    // Null means HS256, the same default as encodedSignature, so the header and the signature
    // agree.
    if (algorithm == null) algorithm = JWTAlgorithm.HS256;
    ByteArrayOutputStream out = new ByteArrayOutputStream(32);
    JsonGenerator json = Json.createGenerator(out);
    json.writeStartObject();

    // Type
    if (algorithm != JWTAlgorithm.none) {
      json.write("typ", "JWT");
    }

    // Algorithm
    json.write("alg", algorithm.name());

    json.writeEnd();
    json.flush();
    byte[] jose = out.toByteArray();
    return BinaryFormat.base64url.encode(jose);
  }

  /**
   * Creates the encoded 'Payload' part of the JWT value.
   *
   * <p>This creates a Base64URL encoded string of the claim set as JSON.</p>
   *
   * @return
   *    The base64urlEncoded value of the payload.
   */
  private String encodedPayload(JWTClaimSet claims) {
    String payload = claims.toJSON();
    return BinaryFormat.base64url.encode(payload, StandardCharsets.UTF_8);
  }

  /**
   * Signs and encodes the 'Signature' part of the JWT value.
   *
   * @return The signed and encoded signature.
   *
   * @throws JWTException If the signature algorithm is not supported.
   */
  private String encodedSignature(String signingInput, JWTAlgorithm algorithm) throws JWTException {
    // Same default as the header
    if (algorithm == null) algorithm = JWTAlgorithm.HS256;
    byte[] signature = JWTSigner.sign(algorithm, signingInput, this._key);
    return BinaryFormat.base64url.encode(signature);
  }

  /**
   * Signs a message using a specific signing algorithm and an (optional) private key.
   *
   * @param algorithm
   *        The algorithm to use to sign.
   * @param message
   *        The message to sign.
   * @param key
   *        The private key to sign the message with, if needed.
   *
   * @return The signature as an array of bytes.
   * @throws JWTException If there is an unsupported algorithm.
   */
  static byte[] sign(JWTAlgorithm algorithm, String message, byte[] key) throws JWTException {
    switch (algorithm) {
    case HS256:
    case HS384:
    case HS512: return signWithHMAC(algorithm, message, key);
    // none produces a zero-length signature and never uses the key.
    case none:  return new byte[0];
    default:
      // The RS, ES and PS constants reach this branch even though they carry JCA names.
      throw new JWTException("Unsupported signing method");
    }
  }

  /**
   * Sign using a HMAC Data Authentication Code.
   *
   * @return The signature.
   */
  private static byte[] signWithHMAC(JWTAlgorithm algorithm, String message, byte[] key) throws JWTException {
    try {
      Mac mac = Mac.getInstance(algorithm.getJCAAlgorithm());
      // The key bytes are used directly as the HMAC secret. A null or empty key makes
      // SecretKeySpec throw IllegalArgumentException, which is not caught here.
      mac.init(new SecretKeySpec(key, algorithm.getJCAAlgorithm()));
      // The message is base64url text joined by '.', so it is plain ASCII.
      return mac.doFinal(message.getBytes());
    } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
      throw new JWTException("Unable to sign JWT", ex);
    }
  }

}
