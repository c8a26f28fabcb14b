package com.mirirel.oauth.core;

import com.mirirel.commons.util.Strings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an exception with an OAuth request or response.
 *
 *
 */
public final class OAuthException extends Exception {

  /*
   * Serial
   */
  private static final long serialVersionUID = 20160316L;

  /**
   * The error type code.
   */
  private OAuthErrorType _error;

  /**
   * A human-readable UTF-8 encoded text description of the error.
   */
  private String description;

  /**
   * A URI identifying a human-readable web page with information about the error.
   */
  private String uri;

  /**
   *  The value of the state parameter from the Authorization Request.
   */
  private String state;

  private String scope;

  private String redirectUri;

  private int responseStatus;

  private Map<String, String> parameters = new HashMap<String, String>();

  /**
   * Creates a new OAuth error for the specified type.
   *
   * @param errorType An instance of {@code OAuthErrorType} that describes the error.
   */
  protected OAuthException(OAuthErrorType errorType) {
    this(errorType, "");
  }

  /**
   * Creates a new OAuth error for the specified type with the additional string description.
   *
   * @param type    An instance of {@code OAuthErrorType} that describes the error.
   * @param description   The description to use in the error.
   */
  protected OAuthException(OAuthErrorType type, String description) {
    super(type + " " + description);
    this._error = type;
    this.description = description;
    this.responseStatus = type.defaultResponseCode();
  }

  /**
   * Create a new OAuth error for the specified type of error.
   * @param type The type of error.
   * @return An OAuth error for the specified type.
   */
  public static OAuthException error(OAuthErrorType type) {
    return new OAuthException(type);
  }

  /**
   * Create a new OAuth error for the specified type of error with additional description.
   * @param type        The type of error.
   * @param description The description for the error.
   * @return An OAuth error for the specified type.
   */
  public static OAuthException error(OAuthErrorType type, String description) {
    return new OAuthException(type, description);
  }

  public OAuthException description(String description) {
    this.description = description;
    return this;
  }

  public OAuthException uri(String uri) {
    this.uri = uri;
    return this;
  }

  public OAuthException state(String state) {
    this.state = state;
    return this;
  }

  public OAuthException scope(String scope) {
    this.scope = scope;
    return this;
  }

  public OAuthException responseStatus(int responseStatus) {
    this.responseStatus = responseStatus;
    return this;
  }

  public OAuthException setParameter(String name, String value) {
    this.parameters.put(name, value);
    return this;
  }

  public OAuthErrorType getError() {
    return this._error;
  }

  public String getDescription() {
    return this.description;
  }

  public String getURI() {
    return this.uri;
  }

  public String getState() {
    return this.state;
  }

  public String getScope() {
    return this.scope;
  }

  public int getResponseStatus() {
    return this.responseStatus == 0? 400 : this.responseStatus;
  }

  public String get(String key) {
    return this.parameters.get(key);
  }

  public Map<String, String> getParameters() {
    return this.parameters;
  }

  public String getRedirectURI() {
    return this.redirectUri;
  }

  public void setRedirectURI(String uri) {
    this.redirectUri = uri;
  }

  @Override
  public String getMessage() {
    StringBuilder out = new StringBuilder();
    out.append(this._error);
    if (!Strings.isEmpty(this.description)) {
      out.append(", ").append(this.description);
    }
    if (!Strings.isEmpty(this.uri)) {
      out.append(", ").append(this.uri);
    }
    if (!Strings.isEmpty(this.state)) {
      out.append(", ").append(this.state);
    }
    if (!Strings.isEmpty(this.scope)) {
      out.append(", ").append(this.scope);
    }
    return out.toString();
  }

  @Override
  public String toString() {
    return "OAuthProblemException{" +
        "error='" + this._error + '\'' +
        ", description='" + this.description + '\'' +
        ", uri='" + this.uri + '\'' +
        ", state='" + this.state + '\'' +
        ", scope='" + this.scope + '\'' +
        ", redirectUri='" + this.redirectUri + '\'' +
        ", responseStatus=" + this.responseStatus +
        ", parameters=" + this.parameters +
        '}';
  }

  /**
   * Shortcut to return an invalid request error with provided description.
   *
   * @param message The description of the error.
   * @return The corresponding OAuthException
   */
  public static OAuthException newInvalidRequest(String message) {
    return OAuthException.error(OAuthErrorType.invalid_request).description(message);
  }

  public static OAuthException handleMissingParameters(Collection<OAuthParameter> missing) {
    // Generates summary
    StringBuilder out = new StringBuilder("Missing parameters:");
    if (missing != null && missing.size() > 0) {
      for (OAuthParameter p : missing) {
        out.append(' ').append(p.name());
      }
    }
    // Generates error
    return newInvalidRequest(out.toString());
  }

}
