package com.mirirel.oauth.core;

import com.mirirel.commons.util.Strings;
import com.mirirel.oauth.util.HTTP;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A utility class for validating OAuth requests.
 *
 * <p>This class provides a nice and simple DSL for validating an {@code OAuthRequest} using the fluent interface
 * pattern.
 *
 * <p>Usage:
 * <pre>{@code
 *   // Create an instance of this validator
 *   OAuthRequestValidator validator = OAuthRequestValidator.create();
 *
 *   // Then apply the various constraints to this validator
 *   validator = validator.requires(OAuthParameter.client_id)
 *                        .requires(OAuthParameter.client_secret)
 *                        .matches(OAuthParameter.redirect_uri, "http://.+");
 *
 *   // Which can then be applied to a request
 *   OAuthRequest req = ...;
 *   validator.validate(req);
 * }</pre>
 *
 * <p>Custom constraints can also be built on top and use within this class using {@code with}.
 *
 * <p>Usage:
 * <pre>{@code
 *   public class MyConstraint implements OAuthRequestValidator.Constraint {
 *     public void validate(OAuthRequest req) {
 *       // Does something
 *     }
 *   }
 *
 *   // Elsewhere
 *   OAuthRequestValidator.create().with(MyConstraint.class).validate(req);
 * }</pre>
 *
 *
 */
public final class OAuthRequestValidator {

  /**
   * A validation constraint to apply to an OAuth request.
   */
  public static interface Constraint {

    /**
     * Performs validation on a request.
     * @param req The request to validate.
     */
    public void validate(OAuthRequest req) throws OAuthException;

  }

  /**
   * A constraint that requires that a particular parameter be present in the request.
   */
  public static final class RequiredParameter implements OAuthRequestValidator.Constraint {

    /**
     * The parameter to validate
     */
    private final OAuthParameter _parameter;

    /**
     * Creates a new constraint requiring the given parameter.
     * @param parameter The parameter.
     */
    public RequiredParameter(OAuthParameter parameter) {
      if (parameter == null) {
        throw new NullPointerException();
      }
      this._parameter = parameter;
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      final String value = req.getParameter(this._parameter);
      if (Strings.isEmpty(value)) {
        throw OAuthException.error(OAuthErrorType.invalid_request)
                            .description("Missing " + this._parameter.name() + " parameter value");
      }
    }
  }

  /**
   * A constraint that requires a request to authenticate.
   *
   * <p>This constraint does not perform any check itself.
   */
  public final static class Authenticated implements Constraint {
    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      // nothing to do.
    }
  }

  /**
   * A constraint that a particular content-type.
   */
  public static final class RequiredContentType implements OAuthRequestValidator.Constraint {

    /**
     * The content type to validate.
     */
    private final String _required;

    /**
     * Creates a new constraint requiring the given content type.
     * @param required The required content type.
     */
    public RequiredContentType(String required) {
      if (required == null) {
        throw new NullPointerException("required");
      }
      this._required = required;
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      final String contentType = req.getContentType();
      if (!hasContentType(contentType)) {
        final String message = "Bad request content type. Expecting: " + this._required;
        throw OAuthException.error(OAuthErrorType.invalid_request).description(message);
      }
    }

    /**
     * Checks if the given content type matches the required value.
     * @param contentType The content type of the request.
     * @return <code>true</code> if one of its ';'-separated tokens is the required content type.
     */
    private boolean hasContentType(String contentType) {
      if (Strings.isEmpty(contentType)) {
        return false;
      }

      final StringTokenizer tokenizer = new StringTokenizer(contentType, ";");
      while (tokenizer.hasMoreTokens()) {
        final String token = tokenizer.nextToken();
        if (this._required.equals(token)) {
          return true;
        }
      }
      return false;
    }

  }

  /**
   * A constraint applied to a parameter that requires it to match a regular expression.
   */
  public static final class ParameterRegexMatch implements OAuthRequestValidator.Constraint {

    /**
     * The parameter to validate
     */
    private final OAuthParameter _parameter;

    /**
     * The pattern to check against
     */
    private final Pattern _pattern;

    /**
     * Creates a new constraint that requires the given parameter to match the given regular expression.
     * @param parameter The parameter.
     * @param regex     The regular expression to validate against.
     */
    public ParameterRegexMatch(OAuthParameter parameter, String regex) {
      if (parameter == null || regex == null) {
        throw new NullPointerException();
      }
      if (regex.length() == 0) {
        throw new IllegalArgumentException();
      }
      this._parameter = parameter;
      try {
        this._pattern = Pattern.compile(regex);
      } catch (PatternSyntaxException ex) {
        throw new IllegalArgumentException("Invalid pattern", ex);
      }
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      final String value = req.getParameter(this._parameter);
      if (value == null || value.isEmpty()) {
        return;
      }
      if (!this._pattern.matcher(value).matches()) {
        throw OAuthException.error(OAuthErrorType.invalid_request)
                            .description("Invalid " + this._parameter.name() + " parameter value");
      }
    }
  }

  /**
   * A constraint that requires that both a client ID and client secret are present in the request.
   */
  public final static class RequiresClientCredentials implements Constraint {

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      // Ensures that all required parameters necessary to authenticate the client are present
      EnumSet<OAuthParameter> missingParameters = EnumSet.noneOf(OAuthParameter.class);

      final String authorization = req.getAuthorizationHeader();
      final HTTP.BasicCredentials credentials = HTTP.getBasicCredentials(authorization);

      if (credentials == null
          || Strings.isEmpty(credentials.username())
          || Strings.isEmpty(credentials.password())) {
        // We don't have either a client_id or client_secret available so we need to check the request
        if (Strings.isEmpty(req.getParameter(OAuthParameter.client_id))) {
          missingParameters.add(OAuthParameter.client_id);
        }
        if (Strings.isEmpty(req.getParameter(OAuthParameter.client_secret))) {
          missingParameters.add(OAuthParameter.client_secret);
        }
      }

      if (!missingParameters.isEmpty()) {
        throw OAuthException.handleMissingParameters(missingParameters);
      }
    }
  }

  /**
   * A constraint that ensures a request is made using a particular method
   */
  public static final class AcceptedMethods implements Constraint {

    /**
     * The accepted methods
     */
    private final String[] _accepted;

    /**
     * Creates a new constraint that requires the request to use one of the given methods.
     * @param method  The accepted method.
     */
    public AcceptedMethods(String... method) {
      this._accepted = method;
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      final String method = req.getMethod();
      for (String m : this._accepted) {
        if (m.equals(method)) {
          return;
        }
      }
      throw OAuthException.error(OAuthErrorType.invalid_request).description("Method not correct.");
    }
  }

  // ------------------------------------
  // Implementation
  // ------------------------------------

  /**
   * The constraints this validator will check on an incoming request.
   * @see #validate(OAuthRequest)
   */
  private final List<Constraint> _constraints = new ArrayList<Constraint>(4);

  /**
   * Creates a new empty validator
   */
  public OAuthRequestValidator() {
    // nothing to do.
  }

  /**
   * Creates a new validator with a single constraint.
   * @param constraint The constraint to apply.
   */
  public OAuthRequestValidator(Constraint constraint) {
    this._constraints.add(constraint);
  }

  /**
   * Creates a new validator with a the given list of constraints.
   * @param constraints The constraints to apply.
   */
  public OAuthRequestValidator(List<Constraint> constraints) {
    this._constraints.addAll(constraints);
  }

  /**
   * Creates a new instance of a validator.
   * @return An instance of a validator.
   */
  public static OAuthRequestValidator create() {
    return new OAuthRequestValidator();
  }

  /**
   * Apply all the constraints of this validator to the given request.
   *
   * @param req The request to validate.
   */
  public void validate(OAuthRequest req) throws OAuthException {
    try {
      // Use existing constraints to validate request

      for (Constraint c : this._constraints) {
        c.validate(req);
      }

    } catch (OAuthException ex) {
      // Check whether a valid redirect_uri was provided and use that in the exception
      final String redirectUri = req.getParameter(OAuthParameter.redirect_uri);
      if (!Strings.isEmpty(redirectUri) && isValidRedirectURI(req)) {
        ex.setRedirectURI(redirectUri);
      }
      throw ex;
    }
  }

  /**
   * Checks the redirect_uri of the request against the regular expression constraints of this validator.
   * @param req The request to check.
   * @return <code>true</code> if no constraint on the redirect_uri parameter fails.
   */
  private boolean isValidRedirectURI(OAuthRequest req) {
    for (Constraint c : this._constraints) {
      if (c instanceof ParameterRegexMatch && ((ParameterRegexMatch) c)._parameter == OAuthParameter.redirect_uri) {
        try {
          c.validate(req);
        } catch (OAuthException ex) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Adds a constraint to this validator that ensures the given parameter is present (must not be empty).
   * @param required The parameter that must be in the request.
   * @return This validator.
   */
  public OAuthRequestValidator requires(OAuthParameter... required) {
    for (OAuthParameter name : required) {
      this._constraints.add(new RequiredParameter(name));
    }
    return this;
  }

  /**
   * Adds a constraint to this validator that ensures the given parameter EXACTLY matches the provided
   * regular expression.
   *
   * @param parameter The parameter to check.
   * @param regex     The regular expression to apply.
   *
   * @return This validator.
   */
  public OAuthRequestValidator matches(OAuthParameter parameter, String regex) {
    this._constraints.add(new ParameterRegexMatch(parameter, regex));
    return this;
  }

  /**
   * Adds a constraint requires that this request is authenticated.
   * @return This validator.
   */
  public OAuthRequestValidator isAuthenticated() {
    this._constraints.add(new Authenticated());
    return this;
  }

  /**
   * Adds a constraint requires that this request is made using one of the defined methods
   * @param methods The accepted methods.
   * @return This validator.
   */
  public OAuthRequestValidator acceptsMethod(String... methods) {
    this._constraints.add(new AcceptedMethods(methods));
    return this;
  }

  /**
   * Returns a new instance of a validator with the provided constraint.
   * @param kindOfConstraint The constraint to add. This must be a class that has a default (parameter-less) constructor.
   * @return A new instance of a validator.
   */
  public OAuthRequestValidator with(Class<? extends Constraint> kindOfConstraint) {
    final List<Constraint> constraints = new ArrayList<Constraint>(this._constraints);
    try {

      final Constraint constraint = kindOfConstraint.newInstance();
      constraints.add(constraint);

    } catch (InstantiationException | IllegalAccessException ex) {
      throw new IllegalArgumentException(ex);
    }
    return new OAuthRequestValidator(constraints);
  }
}
