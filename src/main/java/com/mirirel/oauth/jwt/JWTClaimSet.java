package com.mirirel.oauth.jwt;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;

/**
 * A list of claims that can form part of a JWT.
 *
 * <p>The claims are stored in the order they are added to the claim set to make them easy to
 * convert to an ordered list.</p>
 *
 * <p>This class is <strong>NOT</strong> thread-safe.</p>
 *
 */
public final class JWTClaimSet {

  // List of claims
  private final List<JWTClaim> _claims = new ArrayList<>();

  /**
   * Create an empty claim set.
   */
  public JWTClaimSet() {
  }

  /**
   * Adds a JWTClaim to the set.
   *
   * <p>If the claim with the name <code>{@link JWTClaim#name()}</code> is already present
   * in the claim set, then the new item will replace it.</p>
   *
   * <p>This is the method called by all add methods.</p>
   *
   * <p>Although a set may normally prevent multiple instances of an equal claims,
   * it will always replace a claim with any existing claim with same name.</p>
   *
   * @param claim
   *          The claim to add to the set.
   *
   * @throws NullPointerException
   *          If the claim is {@code null}.
   */
  public void add(JWTClaim claim) {
    if (claim == null) throw new NullPointerException("Cannot add null claim to set");
    // A replaced claim keeps the position of the earlier one. Adding a, b, then a again gives [a',
    // b], so the order reflects first insertion.
    int i = find(claim.name());
    if (i < 0) {
      this._claims.add(claim);
    } else {
      this._claims.set(i, claim);
    }
  }

  /**
   * Adds the issuer to the JWT.
   *
   * @see JWTClaim.Registered#iss
   *
   * @param issuer    The issuer.
   */
  public void setIssuer(String issuer) {
    add(new JWTClaim(JWTClaim.Registered.iss, issuer));
  }

  /**
   * Adds an audience to the JWT.
   *
   * @see JWTClaim.Registered#aud
   *
   * @param audience    The audience.
   */
  public void setAudience(String audience) {
    add(new JWTClaim(JWTClaim.Registered.aud, audience));
  }

  /**
   * Adds the subject to the JWT.
   *
   * @see JWTClaim.Registered#sub
   *
   * @param subject    The subject.
   */
  public void setSubject(String subject) {
    add(new JWTClaim(JWTClaim.Registered.sub, subject));
  }

  /**
   * Adds a String claim to the JWT.
   *
   * @param name    The name of the claim.
   * @param value   The String value.
   */
  public void addClaim(String name, String value) {
    add(JWTClaim.newJWTClaim(name, value));
  }

  /**
   * Adds the now as the creation time of the JWT.
   *
   * @see JWTClaim.Registered#iat
   */
  public void setIssuedAtToNow() {
    // The value is whole seconds since the epoch; the division truncates. For example, 12345678 ms
    // gives 12345.
    long nowInSeconds = System.currentTimeMillis() / 1000L;
    add(new JWTClaim(JWTClaim.Registered.iat, nowInSeconds));
  }

  /**
   * Checks to see if the claim set has a claim with a specific name.
   *
   * @param claim
   *          The name of the claim to check.
   *
   * @return <code>true</code> if the claim is present in this set;
   *         <code>false</code> otherwise.
   */
  public boolean has(String claim) {
    // Stored names are never null, so has(null) finds nothing and returns false.
    if (find(claim) != -1) return true;
    return false;
  }

  /**
   * Checks to see if the claim set has a claim with a specific name.
   *
   * @param claim
   *          The name of the claim to check.
   *
   * @return <code>true</code> if the set contains the claim;
   *         <code>false</code> otherwise.
   */
  public boolean has(JWTClaim.Registered claim) {
    // A null argument throws NullPointerException from claim.name().
    if (find(claim.name()) != -1) return true;
    return false;
  }

  /**
   * Removes the claim (if present) from the set.
   *
   * @param claim
   *          The name of the claim.
   *
   * @throws NullPointerException
   *          If the claim is {@code null}.
   */
  public void remove(String claim) {
    if (claim == null) throw new NullPointerException("Cannot remove null claim from set");
    int i = find(claim);
    if (i >= 0) this._claims.remove(i);
  }

  /**
   * Returns the claims as a list.
   *
   * @see #asMap() to get a map of the claims.
   *
   * @return
   *        An unmodifiable list of the claims in the same order as in the claim set.
   */
  public List<JWTClaim> asList() {
    // The result is a read-only view, so later add or remove calls show through it.
    return Collections.unmodifiableList(this._claims);
  }

  /**
   * Returns the claim corresponding to the given name.
   *
   * @param name
   *          The name of the claim.
   *
   * @return
   *         The corresponding claim;
   *         <code>null</code> if the claim doesn't exist in the set.
   */
  public JWTClaim get(String name) {
    for (JWTClaim claim : this._claims) {
      if (claim.name().equals(name)) return claim;
    }
    return null;
  }

  /**
   * Returns the claim corresponding to one of the registered claims.
   *
   * <p>Equivalent to <code>this.get(claim.name())</code>.</p>
   *
   * @param claim
   *         The registered claim to look for.
   *
   * @return
   *         The corresponding claim;
   *         <code>null</code> if the claim doesn't exist in the set.
   */
  public JWTClaim get(JWTClaim.Registered claim) {
    return get(claim.name());
  }

  /**
   * @return The size of this set.
   */
  public int size() {
    return this._claims.size();
  }

  /**
   * @return
   *     A map of the claims using the name of that claim as the key and its value as the value.
   */
  public Map<String, String> asMap() {
    // A HashMap does not keep the insertion order that asList keeps.
    Map<String, String> map = new HashMap<>();
    for (JWTClaim claim : this._claims) {
      map.put(claim.name(), claim.value().toString());
    }
    return map;
  }

  /**
   * @return The payload for the JWT as JSON.
   */
  public String toJSON() {
    StringWriter out = new StringWriter();
    JsonGenerator json = Json.createGenerator(out);
    json.writeStartObject();
    // Claims are written in list order. Names are unique because add replaces by name, so no key
    // is written twice.
    for (JWTClaim claim : this._claims) {
      claim.writeJSON(json);
    }
    json.writeEnd();
    json.flush();
    return out.toString();
  }

  /**
   * Checks whether the "exp" claim is in the past.
   *
   * <p>If there is no "exp" claim this returns {@code false} because the token does not expire.</p>
   *
   * @return {@code true} if the "exp" claim is set and in the past;
   *         {@code false} otherwise.
   */
  public boolean hasExpired() {
    JWTClaim claim = get(JWTClaim.Registered.exp);
    if (claim == null) return false;
    // Expiry is inclusive: at the exact second equal to exp, the token counts as expired. An exp
    // parsed from a JSON string is stored as a String, and longValue then throws
    // IllegalStateException.
    if (System.currentTimeMillis() / 1000L >= claim.longValue()) return true;
    return false;
  }

  /**
   * Checks whether the value of a claim matches the value passed in.
   *
   * @param registered  The registered claim to check.
   * @param value       The expected value of the claim (can be {@code null}).
   *
   * @return {@code true} if there is no such claim, if the value is {@code null} or if
   *         the value that is provided matches that of the claim;
   *         {@code false} otherwise.
   */
  public boolean matchValue(JWTClaim.Registered registered, String value) {
    JWTClaim claim = this.get(registered);
    // A missing claim or a null expectation both count as a match. The comparison uses the text
    // form, so an exp of 100 matches "100".
    if (claim == null || value == null) return true;
    return value.equals(claim.value());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this._claims == null) ? 0 : this._claims.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    JWTClaimSet other = (JWTClaimSet)obj;
    if (this._claims == null) {
      if (other._claims != null) return false;
    } else if (!this._claims.equals(other._claims)) return false;
    return true;
  }

  /**
   * Builds a {@link JWTClaimSet} from a JSON string.
   *
   * <p>The JSON String is parsed and each claim is typed according to the kind of
   * JSON value it has (string, number or boolean).</p>
   *
   * @param json
   *          The JSON string to try to parse.
   *
   * @return A set of claims.
   *
   * @throws ParseException If there is an error reading the JSON.
   */
  public static JWTClaimSet parseJSON(String json) throws ParseException {

    // The set stays null until the first START_OBJECT. An input holding no object, such as "[]",
    // returns null.
    JWTClaimSet set = null;
    JsonParser parser = Json.createParser(new StringReader(json));
    try {
      JsonParser.Event event = null;
      String name = null;

      while (parser.hasNext()) {
        event = parser.next();

        switch (event) {
        case START_OBJECT:
          // Only one object is accepted. A nested object or a second top-level object fails here.
          if (set != null) throw new ParseException("Unexpected new object in claim set", (int)parser.getLocation().getStreamOffset());
          set = new JWTClaimSet();
          break;

        case KEY_NAME:
          name = parser.getString();
          break;

        case VALUE_STRING:
          // Parsed strings always become AnyString claims, whatever their name, so an empty string
          // value throws and ends in ParseException.
          set.add(new JWTClaim(name, parser.getString()));
          break;

        case VALUE_NUMBER:
          // getLong drops any fraction, so 1.9 becomes 1.
          set.add(new JWTClaim(name, parser.getLong()));
          break;

        case VALUE_TRUE:
          set.add(new JWTClaim(name, true));
          break;
        case VALUE_FALSE:
          set.add(new JWTClaim(name, false));
          break;
        // Array events are ignored, but each element still hits a value case under the last key.
        // "aud":["a","b"] therefore leaves aud = "b".
        default:
          break;
        }

      } // next

    } catch (Exception ex) {
      // Any failure is turned into a ParseException at the offset where parsing stopped. This
      // includes a NullPointerException from a value seen before any object.
      throw new ParseException("Unable to parse", (int)parser.getLocation().getStreamOffset());
    }

    return set;
  }

  // Internal
  // ---------------------------------------------------------------------------

  /**
   * Returns the index of the claim
   *
   * @param name   The name of the claim to search for.
   * @return The index or {@code -1} if the claim could not be found.
   */
  private int find(String name) {
    for (int i = 0; i < _claims.size(); i++) {
      // Lookup is a linear scan with an exact, case-sensitive name match.
      if (_claims.get(i).name().equals(name)) return i;
    }
    return -1;
  }

}
