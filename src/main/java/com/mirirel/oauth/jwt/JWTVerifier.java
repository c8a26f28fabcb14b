package com.mirirel.oauth.jwt;

import com.mirirel.commons.util.BinaryFormat;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * A JWT Verifier verifies the content and structure of a JWT token.
 *
 * <p>The verifier checks the signature and compares values with specific claims such
 * as {@code aud} (audience) and {@code iss} (issuer).
 *
 */
public final class JWTVerifier {

  /**
   * The array is kept as passed in and is used as the key when recomputing each token's signature.
   */
  private final byte[] _key;
  private final String _audience;
  private final String _issuer;

  public JWTVerifier(byte[] key, String audience, String issuer) {
    if (key == null || key.length == 0) throw new IllegalArgumentException("key cannot be null or empty");
    this._key = key;
    this._audience = audience;
    this._issuer = issuer;
  }

  public JWTVerifier(byte[] key, String audience) {
    this(key, audience, null);
  }

  public JWTVerifier(byte[] key) {
    this(key, null, null);
  }

  /**
   * Verify the JWT token and return its claim set.
   *
   * <p>The method will check that the fields {@code iss} and {@code aud} in the JWT claim set match
   * the values provided when this verifier was instantiated.
   *
   * <p>If the token was verified without any errors, the method will return
   * the JWT claim set.
   *
   * @param token The JWT token to verify.
   *
   * @return The JWT claim set when verified.
   *
   * @throws JWTException The claim set is invalid,
   * @throws NullPointerException If the specified token was {@code null}.
   * @throws IllegalStateException If the specified token does not have exactly 3 fields.
   */
  public JWTClaimSet verify(String token) throws JWTException {
    if (token == null) throw new NullPointerException("Token was not specified");
    // The -1 limit keeps trailing empty strings, so "a.b." gives three segments with an empty
    // signature instead of two segments.
    String[] segments = token.split("\\.", -1);
    if (segments.length != 3) throw new IllegalStateException("Wrong number of segments: "+segments.length);
    // The header and payload are parsed before the signature is checked. Decoding or parsing
    // failures surface as IllegalArgumentException, not JWTException.
    JWTAlgorithm algorithm = getAlgorithm(segments[0]);
    JWTClaimSet claims = getPayload(segments[1]);
    // The signature is recomputed with the algorithm named in the token's own header and this
    // verifier's key. Expiry, issuer and audience are checked only after it matches.
    verifySignature(segments, algorithm);
    // Now that signature has been verified, we can check more details
    if (claims.hasExpired())
      throw new JWTException("The claim set has expired");
    if (!claims.matchValue(JWTClaim.Registered.iss, this._issuer))
      throw new JWTException("The claim set does not match the issuer.");
    if (!claims.matchValue(JWTClaim.Registered.aud, this._audience))
      throw new JWTException("The claim set does not match the audience.");
    return claims;
  }

  private void verifySignature(String[] segments, JWTAlgorithm algorithm) throws JWTException {
    // The signing input must be the encoded header and payload exactly as received, joined by a
    // dot; re-encoding them could change the bytes.
    String signed = segments[0]+"."+segments[1];
    byte[] signature = BinaryFormat.base64url.decode(segments[2]);
    byte[] candidate = JWTSigner.sign(algorithm, signed, this._key);
    // An algorithm that produces no signature cannot verify a token.
    if (candidate.length == 0)
      throw new JWTException("Signature verification failed");
    // MessageDigest.isEqual does not stop at the first differing byte. Arrays of different length
    // are unequal.
    if (!MessageDigest.isEqual(candidate, signature))
      throw new JWTException("Signature verification failed");
  }

  /**
   * @return the payload as a JWT claim set.
   */
  private static JWTClaimSet getPayload(String base64payload) {
    JWTClaimSet payload = null;
    try {
      // Any decoding or JSON failure is wrapped, with its cause kept.
      String json = BinaryFormat.base64url.decode(base64payload, StandardCharsets.UTF_8);
      payload = JWTClaimSet.parseJSON(json);
    } catch (Exception ex) {
      throw new IllegalArgumentException("Illegal JWT payload:", ex);
    }
    return payload;
  }

  /**
   * @return the algorithm used to sign this token.
   *
   * @throws IllegalArgumentException If the algorithm could not be determined.
   */
  private static JWTAlgorithm getAlgorithm(String base64header) {
    JWTAlgorithm algorithm = null;
    try {
      String json = BinaryFormat.base64url.decode(base64header, StandardCharsets.UTF_8);
      JsonReader reader = Json.createReader(new StringReader(json));
      JsonObject json_object = reader.readObject();
      // getString throws if "alg" is missing or is not a JSON string. valueOf throws unless the
      // name matches a constant exactly, including case.
      String alg = json_object.getString("alg");
      algorithm = JWTAlgorithm.valueOf(alg);
    } catch (Exception ex) {
      throw new IllegalArgumentException("Illegal JWT header:", ex);
    }
    return algorithm;
  }
}
