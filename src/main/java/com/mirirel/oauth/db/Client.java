package com.mirirel.oauth.db;

import com.mirirel.db.DBObject;
import com.mirirel.db.Member;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * An OAuth client registered by a member, with the lifetimes of the tokens issued to it.
 */
@PersistenceCapable(table = "CLIENT")
public class Client extends DBObject implements XMLWritable {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "ClientID")
  private Long id;

  @Column(name = "Name")
  private String name;

  /** The client identifier used in OAuth requests. */
  @Column(name = "Identifier")
  private String identifier;

  /** The member who registered the client. */
  @Persistent
  @Column(name = "MemberID")
  private Member member;

  /** Lifetime of the access tokens, in seconds. */
  @Column(name = "AccessTokenMaxAge")
  private long accessTokenMaxAge;

  /** Lifetime of the refresh tokens, in seconds. */
  @Column(name = "RefreshTokenMaxAge")
  private long refreshTokenMaxAge;

  private Client() {
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getIdentifier() {
    return this.identifier;
  }

  /**
   * @param unit the unit of the result
   * @return the lifetime of the access tokens issued to this client.
   */
  public long getAccessTokenMaxAge(TimeUnit unit) {
    return unit.convert(this.accessTokenMaxAge, TimeUnit.SECONDS);
  }

  /**
   * @param unit the unit of the result
   * @return the lifetime of the refresh tokens issued to this client.
   */
  public long getRefreshTokenMaxAge(TimeUnit unit) {
    return unit.convert(this.refreshTokenMaxAge, TimeUnit.SECONDS);
  }

  /**
   * Print as XML.
   *
   * <pre>
   * <client id="…" identifier="…" name="…" access-token-lifetime="…" refresh-token-lifetime="…"/>
   * </pre>
   *
   * @param xml The XML Writer
   * @throws IOException
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("client", false);
    if (this.id != null) {
      xml.attribute("id", Long.toString(this.id.longValue()));
    }
    xml.attribute("identifier", this.identifier);
    xml.attribute("name", this.name);
    xml.attribute("access-token-lifetime", Long.toString(this.accessTokenMaxAge));
    xml.attribute("refresh-token-lifetime", Long.toString(this.refreshTokenMaxAge));
    xml.closeElement();
  }

}
