package com.mirirel.oauth.jwt;

/**
 * Enumeration of the algorithms supported for signing a JWT.
 *
 */
public enum JWTAlgorithm {

  /**
   * Only the HMAC entries and none are flagged as supported. The signer does not consult this
   * flag; it decides by switching on the constant.
   */
  HS256("HmacSHA256", true),
  HS384("HmacSHA384", true),
  HS512("HmacSHA512", true),
  RS256("SHA256withRSA", false),
  RS384("SHA384withRSA", false),
  RS512("SHA512withRSA", false),
  ES256("SHA256withECDSA", false),
  ES384("SHA384withECDSA", false),
  ES512("SHA512withECDSA", false),
  PS256("SHA256withRSAandMGF1", false),
  PS384("SHA384withRSAandMGF1", false),
  PS512("SHA512withRSAandMGF1", false),
  /**
   * none has no JCA name, so getJCAAlgorithm returns null for it. Signing with it never calls JCA.
   */
  none(null, true);

  private final String _algorithm;
  private final boolean _supported;

  private JWTAlgorithm(String algorithm, boolean supported) {
    this._algorithm = algorithm;
    this._supported = supported;
  }

  /**
   * @return
   *    The underlying JCA algorithm to use.
   */
  public String getJCAAlgorithm() {
    return this._algorithm;
  }

  /**
   * @return
   *   Indicates whether the algorithms is actually supported.
   */
  public boolean isSupported() {
    return this._supported;
  }

}
