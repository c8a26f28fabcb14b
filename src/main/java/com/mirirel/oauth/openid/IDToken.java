package com.mirirel.oauth.openid;

import com.mirirel.oauth.jwt.JWTAlgorithm;
import com.mirirel.oauth.jwt.JWTClaim;
import com.mirirel.oauth.jwt.JWTClaim.Registered;
import com.mirirel.oauth.jwt.JWTClaimSet;
import com.mirirel.oauth.jwt.JWTException;
import com.mirirel.oauth.jwt.JWTSigner;
import com.mirirel.oauth.jwt.JWTVerifier;
import com.mirirel.oauth.jwt.JWToken;

/**
 * OpenID Connect ID Token.
 *
 * <p>The ID Token is a JSON Web Token (JWT) defined by the OpenID Connect specification.
 * It contains Claims about the Authentication event.
 *
 */
public final class IDToken extends JWToken {

  public IDToken(String token) {
    super(token);
  }

  /**
   * Returns the claim set carried by the ID token given the signing key.
   *
   * @param key The signing key as raw bytes.
   *
   * @return The claim set matching the ID token.
   *
   * @throws JWTException If unable to verify and extract the claims.
   */
  public JWTClaimSet toClaimSet(byte[] key) throws JWTException {
    final JWTVerifier verifier = new JWTVerifier(key);
    return verifier.verify(token());
  }

  /**
   * Builds an <code>IDToken</code>.
   */
  public static final class Builder {

    private final JWTClaimSet _claims;

    /** Claims that must be present in the token. */
    private static final Registered[] REQUIRED = new Registered[] {
        Registered.iss,
        Registered.sub,
        Registered.aud,
        Registered.exp,
        Registered.iat
    };

    /**
     * Creates an instance of <code>Builder</code>.
     */
    public Builder() {
      this._claims = new JWTClaimSet();
    }

    /**
     * Creates an instance of <code>Builder</code>.
     * @param claims The initial set of claims.
     */
    public Builder(JWTClaimSet claims) {
      // The given claim set is kept as is and not copied, so claims added through this builder
      // also appear in the caller's set.
      this._claims = claims;
    }

    /**
     * The issuer identifier for the issuer of the response. The iss value is a case
     * sensitive URL using the https scheme that contains scheme, host, and optionally,
     * port number and path components and no query or fragment components.
     *
     * @param issuer The ID of the issuer of the token.
     *
     * @return This builder for method call chaining.
     */
    public Builder iss(String issuer) {
      this._claims.add(new JWTClaim(Registered.iss, issuer));
      return this;
    }

    /**
     * The subject (of the token).
     *
     * @param subject The subject.
     *
     * @return This builder for method call chaining.
     */
    public Builder sub(String subject) {
      this._claims.add(new JWTClaim(Registered.sub, subject));
      return this;
    }

    /**
     * Adds the audience to the ID Token.
     *
     * @param audience The client identifier.
     *
     * @return This builder for method call chaining.
     */
    public Builder aud(String audience) {
      this._claims.add(new JWTClaim(Registered.aud, audience));
      return this;
    }
    
    /**
     * The value is stored as given; use the same unit as iat, which build defaults to whole
     * seconds since the epoch.
     */
    public Builder exp(long expiration) {
      this._claims.add(new JWTClaim(Registered.exp, expiration));
      return this;
    }
    
    public Builder iat(long issued) {
      this._claims.add(new JWTClaim(Registered.iat, issued));
      return this;
    }
    
    /**
     * Non-registered claims are added under their plain string names, and build requires none of
     * them.
     */
    public Builder authtime(long authtime) {
      this._claims.add(new JWTClaim("auth_time", authtime));
      return this;
    }

    public Builder nonce(String nonce) {
      this._claims.add(new JWTClaim("nonce", nonce));
      return this;
    }
    
    public Builder acr(String acr) {
      this._claims.add(new JWTClaim("acr", acr));
      return this;
    }
    
    public Builder amr(String amr) {
      this._claims.add(new JWTClaim("amr", amr));
      return this;
    }
    
    public Builder azp(String azp) {
      this._claims.add(new JWTClaim("azp", azp));
      return this;
    }

    /**
     * Builds an <code>IDToken</code> given a signing key.
     * @param algorithm The signature algorithm.
     * @param key       The key to sign this ID Token as bytes.
     * @return The signed ID Token.
     */
    public IDToken build(JWTAlgorithm algorithm, byte[] key) {
      // iat is filled in before the required-claim check, so callers must set only iss, sub, aud
      // and exp. Milliseconds are divided down to whole seconds, e.g. 5250 ms becomes 5.
      if (!this._claims.has(Registered.iat)) {
        this._claims.add(new JWTClaim(Registered.iat, (System.currentTimeMillis() / 1000)));
      }

      // Check the required claims are there.
      for (Registered claim : REQUIRED) {
        // Any missing claim throws IllegalStateException naming it, before any signing takes
        // place.
        if (!this._claims.has(claim)) {
          throw new IllegalStateException(String.format("Missing required claim '%s'", claim.name()));
        }
      }

      // Sign and return the resulting token.
      JWTSigner signer = new JWTSigner(key);
      return new IDToken(signer.sign(this._claims, algorithm));
    }
  }
}
