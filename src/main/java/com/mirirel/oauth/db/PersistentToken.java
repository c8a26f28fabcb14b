/*
 * Holds a stored token whose random plain value exists only in memory on the instance that issued
 * it, while the row keeps a Base64 SHA-256 hash of it. The two static factories, issueRefreshToken
 * for a client and member and issuePSToken for a member and a Purpose, each draw 24 random bytes,
 * set the transient plain value, the hash and the issue and expiry dates, and insert the row. The
 * public hash method turns any presented value into the same stored form. Expiry checks compare
 * expires with a given time, and toXML renders the entry with its client and member.
 */
package com.mirirel.oauth.db;

import com.mirirel.commons.util.BinaryFormat;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.db.CreateFailedException;
import com.mirirel.db.DBObject;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.InsertFailedException;
import com.mirirel.db.Member;
import com.mirirel.oauth.util.Passwords;
import com.mirirel.xml.MemberXMLPrinter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.xml.bind.DatatypeConverter;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A Database entry for a persistent token, such as an OAuth Refresh Token.
 *
 */
@PersistenceCapable(table = "PERSISTENT_TOKEN")
public final class PersistentToken extends DBObject implements XMLWritable {

  /** 192 bits == 24 bytes. */
  private static final int ENTROPY_BYTES = 24;

  /**
   * Stays null until insert assigns an identity value, which is why toXML writes the id attribute
   * only when it is set.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "PersistentTokenID")
  private Long id;

  /**
   * The factories store hash(code) here, so the plain value itself is not written to the database.
   */
  @Column(name = "TokenHash")
  private String tokenHash;

  @Column(name = "IssuedAt")
  private Date issuedAt;

  @Column(name = "Expires")
  private Date expires;

  @Column(name = "Scope")
  private String scope;

  @Persistent
  @Column(name = "ClientID")
  private Client client;

  @Persistent
  @Column(name = "MemberID")
  private Member member;

  @Column(name = "Data", jdbcType = "LONGVARCHAR")
  private String data;

  /** Only used when an actual value is issued to the Client. See {@link #getActualToken()}. */
  private transient String actualToken;

  /**
   * Each constant fixes a lifetime and the scope string stored on its tokens, e.g. change_email
   * lasts 12 hours, or 43,200,000 ms.
   */
  public enum Purpose {
    remember_me(90, TimeUnit.DAYS, "ps:remember-me"),
    activate_member(2, TimeUnit.DAYS, "ps:activate-member"),
    change_email(12, TimeUnit.HOURS, "ps:change-email"),
    reset_password(12, TimeUnit.HOURS, "ps:reset-password");

    private final long _lifetimeMillis;
    private final String _scope;

    private Purpose(long duration, TimeUnit unit, String scope) {
      // Stored once in milliseconds so lifetime can convert to any unit; that conversion
      // truncates, so reset_password in DAYS gives 0 while activate_member gives 2.
      _lifetimeMillis = unit.toMillis(duration);
      _scope = scope;
    }

    public long lifetime(TimeUnit unit) {
      return unit.convert(_lifetimeMillis, TimeUnit.MILLISECONDS);
    }

    public String scope() {
      return _scope;
    }
  }

  /** Internal Constructor */
  private PersistentToken() {};

  @Override
  public Long getId() {
    return this.id;
  }

  public Client getClient() {
    return this.client;
  }

  protected void setClient(Client client) {
    this.client = client;
  }

  public Member getMember() {
    return this.member;
  }

  protected void setMember(Member member) {
    this.member = member;
  }

  protected String getTokenHash() {
    return this.tokenHash;
  }

  protected void setTokenHash(String token) {
    this.tokenHash = token;
  }

  public Date getIssuedAt() {
    return this.issuedAt;
  }

  protected void setIssuedAt(Date issuedAt) {
    this.issuedAt = issuedAt;
  }

  public Date getExpires() {
    return this.expires;
  }

  protected void setExpires(Date expires) {
    this.expires = expires;
  }

  public String getScope() {
    return this.scope;
  }

  protected void setScope(String scope) {
    this.scope = scope;
  }

  public void setData(String data) {
    this.data = data;
  }

  public String getData() {
    return this.data;
  }

  /**
   * Takes expires minus issuedAt in the given unit, e.g. a remember_me token gives 7,776,000 in
   * SECONDS; a missing expiry yields Integer.MAX_VALUE whatever the unit, and a missing issue time
   * throws.
   */
  public long maxAge(TimeUnit unit) {
    if (this.issuedAt == null)
      throw new NullPointerException();
    if (this.expires == null)
      return Integer.MAX_VALUE;
    long lifetime = this.expires.getTime() - this.issuedAt.getTime();
    return unit.convert(lifetime, TimeUnit.MILLISECONDS);
  }

  public boolean hasExpired() {
    return hasExpiredAt(new Date());
  }

  /**
   * Uses a strict after, so a token is still valid at the exact expiry instant; a null expiry
   * never expires.
   */
  public boolean hasExpiredAt(Date time) {
    if (this.expires == null)
      return false;
    return time.after(this.expires);
  }

  public String getClientId() {
    Client c = getClient();
    return (c != null) ? c.getIdentifier() : null;
  }

  public Long getMemberId() {
    Member m = getMember();
    return (m != null) ? m.getId() : null;
  }

  private void setActualToken(String token) {
    this.actualToken = token;
  }

  public String getActualToken() {
    return this.actualToken;
  }

  /**
   * Calling equals on the purpose's scope makes a null stored scope return false instead of
   * throwing.
   */
  public boolean hasPurpose(Purpose purpose) {
    return purpose.scope().equals(this.scope);
  }

  /**
   * Expiry comes from the client's refresh token max age, so client must not be null; scope is
   * stored as given.
   */
  public static PersistentToken issueRefreshToken(Database db, Client client, Member member, String scope) throws DatabaseException {
    long now = System.currentTimeMillis();
    long expires = now + client.getRefreshTokenMaxAge(TimeUnit.MILLISECONDS);

    // 24 bytes encode to 32 base64url characters without padding.
    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.base64url);

    PersistentToken token = PersistentToken.create(db);
    token.setActualToken(code);
    token.setTokenHash(hash(code));
    token.setIssuedAt(new Date(now));
    token.setExpires(new Date(expires));
    token.setClient(client);
    token.setMember(member);
    token.setScope(scope);

    token.insert(db);
    return token;
  }

  /**
   * Has no client; scope comes from the purpose and data holds caller-supplied text kept with the
   * row.
   */
  public static PersistentToken issuePSToken(Database db, Member member, Purpose purpose, String data) throws DatabaseException {
    long now = System.currentTimeMillis();
    long expires = now + purpose.lifetime(TimeUnit.MILLISECONDS);

    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.base64url);

    PersistentToken token = PersistentToken.create(db);
    token.setActualToken(code);
    token.setTokenHash(hash(code));
    token.setIssuedAt(new Date(now));
    token.setExpires(new Date(expires));
    token.setClient(null);
    token.setMember(member);
    token.setScope(purpose.scope());
    token.setData(data);

    token.insert(db);
    return token;
  }

  @Override
  public String toString() {
    return "persistent-token:" + String.valueOf(this.id) + " (" + this.tokenHash + ")";
  }

  /**
   * Same as {@link #toXML(XMLWriter, boolean) toXML(xml, true)}.
   *
   * @param xml The XML Writer.
   *
   * @throws IOException
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    toXML(xml, true);
  }

  /**
   * Print as XML.
   *
   * <pre>
   * <persistent-token [id="…"] scope="…" lifetime="…"
   *   issued="…" expires="…" expired="…" [token="…"]
   *   [data="…"]>
   *   <client … />
   *   <member … />
   * </persistent-token>
   * </pre>
   *
   * @param xml The XML Writer
   * @param withToken Whether to include the token as an attribute.
   * @throws IOException
   */
  public void toXML(XMLWriter xml, boolean withToken) throws IOException {
    xml.openElement("persistent-token", true);
    if (getId() != null) {
      xml.attribute("id", Long.toString(getId().longValue()));
    }
    xml.attribute("scope", getScope());
    // Needs both issuedAt and expires to be set, since maxAge and the next two lines dereference
    // them.
    xml.attribute("lifetime", Long.toString(maxAge(TimeUnit.SECONDS)));
    xml.attribute("issued", ISO8601.format(getIssuedAt().getTime(), ISO8601.DATETIME));
    xml.attribute("expires", ISO8601.format(getExpires().getTime(), ISO8601.DATETIME));
    xml.attribute("expired", Boolean.toString(hasExpired()));
    // The plain value appears only on the instance created by a factory and only when withToken is
    // true; entries read back from storage have no actualToken.
    if (this.actualToken != null && withToken) {
      xml.attribute("token", this.actualToken);
    }
    if (getData() != null) {
      xml.attribute("data", getData());
    }
    if (getClient() != null) {
      getClient().toXML(xml);
    }
    if (getMember() != null) {
      MemberXMLPrinter.toXML(getMember(), xml);
    }
    xml.closeElement();
  }

  /**
   * Deterministic: the same input always yields the same 44-character padded Base64 digest, so a
   * presented value can be matched against tokenHash. SHA-256 is a required JDK algorithm; the
   * checked exception is rewrapped as unchecked.
   */
  public static String hash(String token) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(token.getBytes(StandardCharsets.UTF_8));
      return DatatypeConverter.printBase64Binary(hash);
    } catch (NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Creates a non-inserted blank PersistentToken.
   *
   * @param db
   *
   * @return A token that still requires an insert to the {@link Database}.
   *
   * @throws CreateFailedException
   */
  public static PersistentToken create(Database db) throws CreateFailedException {
    // Returns an instance with every field null; the caller fills it in and must call insert
    // before it gets an id.
    return new PersistentToken();
  }

  /**
   * Self-insert this instance into the database.
   *
   * @param db The database to persist this instance to.
   *
   * @throws InsertFailedException
   */
  @Override
  public PersistentToken insert(Database db) throws InsertFailedException {
    // Delegates to the DBObject insert and narrows the returned type.
    return (PersistentToken) super.insert(db);
  }

}
