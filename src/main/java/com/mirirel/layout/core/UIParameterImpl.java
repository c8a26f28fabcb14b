package com.mirirel.layout.core;

import com.mirirel.commons.util.GenericBuilder;
import com.mirirel.layout.utils.TokenResolver;
import com.mirirel.layout.utils.TokenValues;

import java.util.List;

/**
 * Default implementation of {@link UIParameter}.
 *
 */
final class UIParameterImpl implements UIParameter {

  /**
   * Only the name is set at construction; value and fallback stay null unless given.
   */
  final static class Builder implements GenericBuilder<UIParameter> {

    private final String _name;

    private String _value;

    private String _fallback;

    public Builder(String name) {
      this._name = name;
    }

    public Builder value(String value) {
      this._value = value;
      return this;
    }

    public Builder fallback(String fallback) {
      this._fallback = fallback;
      return this;
    }

    @Override
    public UIParameter build() {
      return new UIParameterImpl(this);
    }

  }

  /**
   * Name of the parameter.
   */
  private final String _name;

  /**
   * Parameter value.
   */
  private final String _value;

  /**
   * Parameter fall-back value (if value is not available or contains tokens that cannot be resolved).
   */
  private final String _fallback;

  /**
   * Creates a new instance of a parameter.
   *
   * @param builder The builder for a parameter to use.
   */
  private UIParameterImpl(Builder builder) {
    this._name     = builder._name;
    this._value    = builder._value;
    this._fallback = builder._fallback;
  }

  /**
   * @return the name of this parameter.
   */
  @Override
  public String name() {
    return this._name ;
  }

  /**
   * @return the value of this parameter.
   */
  @Override
  public String value() {
    return this._value;
  }

  /**
   * @return the fall-back value of this parameter.
   */
  @Override
  public String fallback() {
    return this._fallback;
  }

  /**
   * Returns the actual parameter value with tokens resolved.
   *
   * @return the actual parameter value with tokens resolved.
   */
  @Override
  public String toValue(TokenValues pool) {
    String value = TokenResolver.resolve(pool, this._value);
    // The fallback is used only when resolving the value yields null, and it is token-resolved
    // too.
    return value != null? value : TokenResolver.resolve(pool, this._fallback);
  }

  /**
   * Returns the actual parameter values with tokens resolved.
   *
   * @return the actual parameter values with tokens resolved.
   */
  @Override
  public String[] toValues(TokenValues pool) {
    String[] value = TokenResolver.resolveValues(pool, this._value);
    // Same fallback rule as toValue, applied to the multi-value form.
    return value != null? value : TokenResolver.resolveValues(pool, this._fallback);
  }

  /**
   * Returns the dynamic parameters if the value for this parameter is a dynamic value from a
   * script.
   *
   * @return The list of parameters names defined in the dynamic directive if any or an empty
   *         list.
   */
  @Override
  public List<String> getDynamicParameters() {
    // Tokens are read from the value only, never from the fallback.
    return TokenResolver.tokenise(this._value, true);
  }

}
