package com.mirirel.oauth.core;

/**
 * All the standard parameters used in the OAuth spec and its various extensions.
 *
 */
public enum OAuthParameter {

  /*
   * The parameters have to be defined in alphabetic order.
   * The values / name should be the same as defined in the OAuth spec.
   * Please follow the various conventions if added new values.
   */

  access_token,
  client_id,
  client_secret,
  code,
  error,
  error_description,
  error_uri,
  expires_in,
  grant_type,
  id_token,
  password,
  redirect_uri,
  refresh_token,
  response_type,
  scope,
  state,
  token_type,
  username

}
