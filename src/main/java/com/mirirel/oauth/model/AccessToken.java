package com.mirirel.oauth.model;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * An access token.
 *
 */
public final class AccessToken implements Token, Serializable {

  /**
   * Serial version UID
   */
  private static final long serialVersionUID = 20160405L;

  /**
   * ISO 8601 date-time format without milliseconds.
   */
  private static final DateTimeFormatter ISO8601_DATETIME = ISODateTimeFormat.dateTimeNoMillis();

  /** The token  */
  private final String _token;

  /** When this token was issued */
  private final DateTime _issuedAt;

  /** When this token expires */
  private final DateTime _expires;

  /** The client identifier associated with this token */
  private final String _clientId;

  /** The member id the token is scoped to */
  private final long _memberId;

  /** The scope for this token */
  private final String _scope;

  /**
   * Returns a new access token.
   *
   * @param token
   * @param issued
   * @param expires
   * @param clientId
   * @param memberId
   * @param scope
   */
  protected AccessToken(String token, DateTime issued, DateTime expires, String clientId, long memberId, String scope) {
    // All fields are final and the Joda DateTime values are immutable, so the token cannot change
    // after construction.
    this._token = token;
    this._issuedAt = issued;
    this._expires = expires;
    this._clientId = clientId;
    this._memberId = memberId;
    this._scope = scope;
  }

  @Override
  public String getClientId() {
    return this._clientId;
  }

  @Override
  public long getMemberId() {
    return this._memberId;
  }

  /**
   * @return The token code.
   */
  @Override
  public String token() {
    return this._token;
  }

  @Override
  public DateTime issuedAt() {
    return this._issuedAt;
  }

  @Override
  public long maxAge(TimeUnit unit) {
    // This is the whole span from issue to expiry, not the time left. For example, issued 10:00
    // and expiring 10:30 gives 1800 seconds. convert truncates, so 90,500 ms becomes 90 seconds.
    long maxAgeMillis = this._expires.getMillis() - this._issuedAt.getMillis();
    return unit.convert(maxAgeMillis, TimeUnit.MILLISECONDS);
  }

  @Override
  public DateTime expires() {
    return this._expires;
  }

  @Override
  public boolean hasExpired() {
    // The comparison is strict, so a token is not expired at the exact instant of its expiry.
    return this._expires.isBeforeNow();
  }

  @Override
  public boolean hasExpiredAt(DateTime time) {
    return this._expires.isBefore(time);
  }

  /**
   * @return the scope of this access token.
   */
  @Override
  public String scope() {
    return this._scope;
  }

  /**
   * Serialise the token in XML as an <code>access-token</code> element. For example:
   *
   * <pre>{@code <access-token token="dnoinsw@nw8dnwknIWsi892" scope="all" issued="2016-a...3z" expires="2016...5z"/>}</pre>
   *
   * @throws IOException should an I/O exception occur while writing to the XML writer.
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("access-token", true);
      xml.attribute("token", this._token);
      xml.attribute("client-id", this._clientId);
      xml.attribute("member-id", Long.toString(this._memberId));
      xml.attribute("scope", this._scope);
      // The lifetime is the full maxAge in seconds, not the remaining time.
      xml.attribute("lifetime", Long.toString(maxAge(TimeUnit.SECONDS)));
      xml.attribute("issued", this._issuedAt.toString(ISO8601_DATETIME));
      xml.attribute("expires", this._expires.toString(ISO8601_DATETIME));
      // Evaluated when the XML is written, so the same token can serialise differently later.
      xml.attribute("expired", Boolean.toString(this.hasExpired()));
    xml.closeElement();
  }

}
