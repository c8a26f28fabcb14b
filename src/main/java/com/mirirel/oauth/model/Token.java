package com.mirirel.oauth.model;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.obvavik.xmlwriter.XMLWritable;

/**
 * Stored keyed by token(). Purging relies on hasExpiredAt, and memberId and client id are used to
 * remove tokens in bulk.
 */
interface Token extends XMLWritable {

  /**
   * @return The token code.
   */
  String token();

  /**
   * @return the ID of the client associated with this token
   */
  String getClientId();

  /**
   * @return the member/user associated with this token
   */
  long getMemberId();

  /**
   * @return The time (UTC) at which the token was issued.
   */
  DateTime issuedAt();

  /**
   * In both implementations shown, hasExpiredAt(t) is true only when this instant is strictly
   * before t.
   */
  @SuppressWarnings("javadoc")
  DateTime expires();

  /**
   * @return The maximum time this token is valid for as a period of time.
   */
  long maxAge(TimeUnit unit);

  /**
   * @return <code>true</code> if this token has expired.
   */
  boolean hasExpired();

  /**
   * Checks whether this token has expired at specific time. This check is made in UTC.
   *
   * @param time The time to check whether the token has expired or not.
   *
   * @return <code>true</code> if this token had expired at the specified time.
   */
  boolean hasExpiredAt(DateTime time);

  /**
   * @return the scope of this access token.
   */
  String scope();

}
