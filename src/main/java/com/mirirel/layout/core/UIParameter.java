package com.mirirel.layout.core;

import com.mirirel.layout.utils.TokenValues;

import java.util.List;

/**
 * A parameter used for invoking component root templates.
 *
 */
public interface UIParameter {

  /**
   * @return the name of this parameter.
   */
  String name();

  /**
   * @return the value of this parameter.
   */
  String value();

  /**
   * @return the fallback name if value is not available (or contain a token).
   */
  String fallback();

  /**
   * Returns the actual parameter value with tokens resolved.
   *
   * @param pool The pool of tokens to use for resolution.
   *
   * @return the actual parameter value with tokens resolved.
   */
  String toValue(TokenValues pool);

  /**
   * Returns the actual parameter values with tokens resolved.
   *
   * @param pool The pool of tokens to use for resolution.
   *
   * @return the actual parameter values or <code>null</code> if none.
   */
  String[] toValues(TokenValues pool);

  /**
   * Returns the dynamic parameters if the value for this parameter is a dynamic value from a script.
   *
   * @return The list of parameters names defined in the dynamic directive if any or an empty list.
   */
  List<String> getDynamicParameters();

}
