package com.mirirel.oauth.jwt;

import java.io.Serializable;
import java.net.URI;

import javax.json.stream.JsonGenerator;

/**
 * A JWT Claim is a simple serializable type that represents a name, value and type (of which
 * only a limited subset are support).
 *
 * The object is immutable.
 *
 * The class also implements only limited support for JSON, which is why that method is package private.
 */
public class JWTClaim implements Serializable {

  private static final long serialVersionUID = 8916286190266508070L;

  /**
   * All the registered claim names defined in the specification.
   *
   * These claims are individually typed:
   *
   * <ol>
   *   <li> {@link #iss} Issuer:    a {@link Datatype#StringOrURI} </li>
   *   <li> {@link #sub} Subject:   a {@link Datatype#StringOrURI} </li>
   *   <li> {@link #aud} Audience:  a {@link Datatype#StringOrURI} </li>
   *   <li> {@link #exp} Expires at: a {@link Datatype#NumericDate} </li>
   *   <li> {@link #nbf} Not before: a {@link Datatype#NumericDate} </li>
   *   <li> {@link #iat} Issued at:  a {@link Datatype#NumericDate} </li>
   *   <li> {@link #jti} JWT ID:     a {@link Datatype#AnyString} </li>
   * </ol>
   *
   */
  public static enum Registered {

    /**
     * The constant names are the exact JSON claim names. name() and valueOf depend on them, so
     * renaming one changes both the output and the lookup.
     */
    iss(Datatype.StringOrURI),
    sub(Datatype.StringOrURI),
    aud(Datatype.StringOrURI),
    exp(Datatype.NumericDate),
    nbf(Datatype.NumericDate),
    iat(Datatype.NumericDate),
    jti(Datatype.AnyString);

    private final Datatype _datatype;

    private Registered(Datatype datatype) {
      this._datatype = datatype;
    }

    public Datatype getDatatype() {
      return this._datatype;
    }

  }

  /**
   * Defines the supported datatypes for a JWT Claim value:
   *
   * <ol>
   *   <li> {@link #StringOrURI} - a String that is a {@literal StringOrURI} </li>
   *   <li> {@link #NumericDate} - a String that is parsable to Long that represents a number of seconds </li>
   *   <li> {@link #Boolean} - a String that is either {@literal "true"} or {@literal "false"} </li>
   *   <li> {@link #AnyString} - any non-empty String </li>
   * </ol>
   *
   */
  public static enum Datatype {

    /**
     * Requirement: a String form of either a {@literal StringOrURI} (restricted form of a URI) or a URL.
     *
     * <p>
     * If the string contains a {@literal :} it will checks that it is parsable as an URI.
     * </p>
     */
    StringOrURI {
      @Override
      public String checkValue(String value) {
        if (value == null) return "Invalid claim value: null";
        if (value.isEmpty()) return "Invalid claim value: empty";
        // Only values containing a colon are parsed as a URI. A plain name such as "alice" passes
        // with no URI check. URI.create reports bad syntax as IllegalArgumentException.
        if (value.contains(":")) {
          try {
            URI.create(value);
          } catch (IllegalArgumentException ex) {
            return "Invalid claim value: not a valid URI";
          }
        }
        return null;
      }
    },

    /**
     * Requirement: a String form of a positive Long number.
     */
    NumericDate {
      @Override
      public String checkValue(String value) {
        if (value == null) return "Invalid claim value: null";
        if (value.isEmpty()) return "Invalid claim value: empty";
        try {
          // parseLong also rejects decimals such as "1.5" and values beyond Long.MAX_VALUE such as
          // "9223372036854775808". Both give the "not a number" message.
          long n = Long.parseLong(value);
          // Only values greater than zero pass. "0" gets the same message as "-5".
          if (n > 0) return null;
          return "Invalid claim value: negative number";
        } catch (NumberFormatException ex) {
         return "Invalid claim value: not a number";
        }
      }
    },

    /**
     * Requirement: either {@code "true"} or {@code "false"}.
     */
    Boolean {
      @Override
      public String checkValue(String value) {
        if (value == null) return "Invalid claim value: null";
        if (value.isEmpty()) return "Invalid claim value: empty";
        // The match is case-sensitive, so "TRUE" and "True" are rejected.
        if ("true".equals(value) || "false".equals(value)) return null;
        return "Invalid claim value: not a boolean";
      }
    },

    /**
     * Requires a non-empty String
     */
    AnyString {
      @Override
      public String checkValue(String value) {
        if (value == null) return "Invalid claim value: null";
        if (value.isEmpty()) return "Invalid claim value: empty";
        return null;
      }
    };

    /**
     * Validate the value passed in against the datatype.
     *
     * @param value   The value to validate.
     * @return null   if the value is valid or the error message if the value is not valid.
     */
    public abstract String checkValue(String value);

  };

  /** The name of the claim. */
  private final String _name;

  /** The datatype of the data in the claim. */
  private final Datatype _datatype;

  /** The data as an object - if a {@link Registered} claim the specific datatype is used. */
  private final Object _value;

  /**
   * Create a claim based on one of the {@link Registered} predefined values.
   *
   * <p>This will force the use of the approved name for the claim in the JWT signature.</p>
   *
   * @param registered The registered claim - not null.
   * @param value      The value - not null and of the accepted datatype.
   *
   * @throws NullPointerException if the registered name is {@code null} or the value is
   *         {@code null}, empty or not of the accepted type.
   */
  public JWTClaim(Registered registered, String value) {
    if (registered == null) throw new NullPointerException("Registered claim is null");
    // Validation runs before any field is assigned. An invalid value throws before anything is
    // built, and coerceValue can rely on the text parsing.
    checkValue(value, registered.getDatatype());
    this._name = registered.name();
    this._datatype = registered.getDatatype();
    this._value = coerceValue(registered.getDatatype(), value);
  }

  /**
   * Create a registered claim for a NumericDate.
   *
   * <p>
   * This allows creating a claim based on one of the {@link Registered} predefined values and a long.</p>
   *
   * <p>This will force the use of the approved name for the claim in the JWT signature.</p>
   *
   * @param registered The registered claim - not null.
   * @param value      The value.
   *
   * @throws NullPointerException if the registered name is {@code null}.
   */
  public JWTClaim(Registered registered, long value) {
    // This path skips checkValue, so zero or negative seconds are kept. With a StringOrURI or
    // AnyString name such as iss, the Long is stored under that datatype, and writeJSON then
    // writes it as a JSON string.
    if (registered == null) throw new NullPointerException("Registered claim is null");
    this._name = registered.name();
    this._datatype = registered.getDatatype();
    this._value = value;
  }

  /**
   * Create a known claim with a specific name, datatype and data.
   *
   * @param name
   *          The name of the claim.
   * @param datatype
   *          The datatype for this claim.
   * @param value
   *          The data.
   *
   * @throws NullPointerException
   *     If either the name or value is {@code null}.
   * @throws IllegalArgumentException
   *     If either the name is an empty String.
   */
  public JWTClaim(String name, Datatype datatype, String value) {
    checkName(name);
    checkValue(value, datatype);
    this._name = name;
    this._datatype = datatype;
    this._value = coerceValue(datatype, value);
  }

  /**
   * A simple claim for a String.
   *
   * @param name
   *        The name of the claim.
   * @param value
   *        The data.
   *
   * @throws NullPointerException
   *          If either the name or value is {@code null}.
   * @throws IllegalArgumentException
   *          If either the name is an empty String.
   */
  public JWTClaim(String name, String value) {
    checkName(name);
    checkValue(value, Datatype.AnyString);
    this._name = name;
    this._datatype = Datatype.AnyString;
    this._value = value;
  }

  /**
   * A simple claim for a Long.
   *
   * @param name
   *        The name of the claim.
   * @param value
   *        The data.
   *
   * @throws NullPointerException
   *          If the name is {@code null}.
   * @throws IllegalArgumentException
   *          If the name is an empty String.
   */
  public JWTClaim(String name, long value) {
    // There is no range check here. Zero and negative values are kept even though the NumericDate
    // string check would reject them.
    checkName(name);
    this._name = name;
    this._datatype = Datatype.NumericDate;
    this._value = value;
  }

  /**
   * A simple claim for a Boolean.
   *
   * @param name
   *        The name of the claim.
   * @param value
   *        The data.
   *
   * @throws NullPointerException
   *          If the name is {@code null}.
   * @throws IllegalArgumentException
   *          If the name is an empty String.
   */
  public JWTClaim(String name, boolean value) {
    checkName(name);
    this._name = name;
    this._datatype = Datatype.Boolean;
    this._value = value;
  }

  /**
   * @return
   *     The name of the JWT claim.
   */
  public final String name() {
    return this._name;
  }

  /**
   * @return
   *     The datatype of the data in the JWT claim.
   */
  public final Datatype datatype() {
    return this._datatype;
  }

  /**
   * @return
   *     A string value representation of the data for the JWT claim.
   */
  public final String value() {
    // Long and Boolean values render as their plain text. For example, 1500 becomes "1500" and
    // true becomes "true".
    return this._value.toString();
  }

  /**
   * This works only when a Long was stored: from a long constructor, or from a NumericDate string
   * coerced by Long.valueOf.
   */
  public final long longValue() {
    if (!(this._value instanceof Long)) {
      throw new IllegalStateException(String.format("Cannot return long value: claim is '%s'", this.datatype().name()));
    }
    return (long)this._value;
  }

  /**
   * This works only when a Boolean was stored: from the boolean constructor, or from a Boolean
   * datatype string.
   */
  public final boolean booleanValue() {
    if (!(this._value instanceof Boolean)) {
      throw new IllegalStateException(String.format("Cannot return boolean value: claim is '%s'", this.datatype().name()));
    }
    return (boolean)this._value;
  }

  /**
   * The datatype is left out of the hash and of equals. new JWTClaim("x", Datatype.StringOrURI,
   * "a") therefore equals new JWTClaim("x", "a").
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this._name == null) ? 0 : this._name.hashCode());
    result = prime * result + ((this._value == null) ? 0 : this._value.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    JWTClaim other = (JWTClaim)obj;
    if (this._name == null) {
      if (other._name != null) return false;
    } else if (!this._name.equals(other._name)) return false;
    if (this._value == null) {
      if (other._value != null) return false;
    } else if (!this._value.equals(other._value)) return false;
    return true;
  }

  @Override
  public String toString() {
    return new StringBuilder().append("JWTClaim:").append(this._name).append("=").append(this._value).toString();
  }

  /**
   * Convenience method for creating a new JWT claim based on type of the name passed in.
   *
   * <p>This method will check whether the name ({@code name}) is also one of the
   * registered names and if so will create a {@link Registered} claim otherwise it will use the
   * {@link JWTClaim#JWTClaim(String, Datatype, String)} constructor with {@link Datatype#AnyString}.</p>
   *
   * @param name   The name of the claim.
   * @param value  The value of the claim.
   *
   * @return The corresponding claim.
   *
   * @throws NullPointerException
   *          If the name is {@code null}.
   * @throws IllegalArgumentException
   *          If the name is an empty String.
   */
  public static JWTClaim newJWTClaim(String name, String value) {
    checkName(name);
    if (isRegisteredName(name)) {
      // valueOf cannot throw here because the exact enum name was matched first. The match is
      // case-sensitive, so "ISS" takes the AnyString branch.
      Registered registered = Registered.valueOf(name);
      return new JWTClaim(registered, value);
    } else {
      Datatype datatype = Datatype.AnyString;
      // Every unregistered name is typed AnyString, even if its text looks numeric or boolean.
      return new JWTClaim(name, datatype, value);
    }
  }

  /**
   * Checks to see if the name is one of the registered names.
   *
   * @param name   The name to test.
   * @return {@code true} if the name is one of the registered names;
   *         {@code false} otherwise.
   */
  public static boolean isRegisteredName(String name) {
    for (Registered n : Registered.values()) {
      if (n.name().equals(name)) return true;
    }
    return false;
  }

  /**
   * Outputs the claim as JSON.
   *
   * @param json
   *        The JSON context
   */
  void writeJSON(JsonGenerator json) {
    // The JSON type follows the datatype. Boolean and NumericDate go through the typed getters,
    // which throw IllegalStateException if the stored object is of another type. Everything else
    // is written as its string form.
    if (this._datatype == Datatype.Boolean) {
      json.write(this._name, this.booleanValue());
    } else if (this._datatype == Datatype.NumericDate) {
      json.write(this._name, this.longValue());
    } else {
      json.write(this._name, this._value.toString());
    }
  }

  // Internal
  // ---------------------------------------------------------------------------

  /**
   * Check that the name is a non-empty and non-null.
   *
   * @param name
   * @throws NullPointerException
   *          If the name is {@code null}.
   * @throws IllegalArgumentException
   *          If the name is  an empty String.
   */
  private static void checkName(String name) {
    if (name == null) throw new NullPointerException("Claim is invalid: name is null");
    if (name.length() == 0) throw new IllegalArgumentException("Claim is invalid: value is empty");
  }

  /**
   * Checks that the value:
   * <ol>
   *   <li> is not {@code null}
   *   <li> is not an empty string
   *   <li> is consistent with the stated datatype
   * </ol>
   *
   * @param value
   *          The value.
   * @param datatype
   *          The datatype.
   *
   * @throws NullPointerException
   *          If the value is {@code null}, empty or not consistent with the datatype.
   */
  private static void checkValue(String value, Datatype datatype) {
    String message = datatype.checkValue(value);
    // A rejected value is reported as a NullPointerException carrying the datatype's message, even
    // when the value is not null.
    if (message != null) throw new NullPointerException(message);
  }


  /**
   * Returns the value as a coerced object based on the datatype.
   *
   * <p>This method will always work because not only should the value match the datatype,
   * but that value should also have been checked before the instance was created.</p>
   *
   * @param datatype
   *        The datatype.
   * @param value
   *        The value.
   * @return
   *        The associated object
   *
   * @throws NullPointerException
   *         If the value is {@code null}.
   * @throws IllegalArgumentException
   *         If the value is not consistent with the datatype.
   */
  private static Object coerceValue(Datatype datatype, String value) {
    // This is only called after checkValue passed for the same datatype, so Long.valueOf does not
    // throw and Boolean.valueOf only sees "true" or "false".
    switch (datatype) {
    case StringOrURI:
    case AnyString:
      return value;
    case NumericDate:
      return Long.valueOf(value);
    case Boolean:
      return Boolean.valueOf(value);
    default:
      // This is reached only if a Datatype constant exists without a case here.
      throw new IllegalArgumentException();
    }
  }

}
