/*
 * Maps a registered member's account data: login name, contact details, encoded password,
 * preference flags, login timestamps and a bad-login counter. Memberships are MemberForGroup rows
 * whose member field points back here; the no-argument getGroupsForMember returns a copy of all of
 * them, while the predicate variants go through the inherited getLinked lookup on that same field.
 * Identity and password fields have getters only, while activation, last login, bad logins and
 * preferences can be changed.
 */
package com.mirirel.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A registered member, with the memberships that link it to groups.
 */
@PersistenceCapable(table = "MEMBER")
public class Member extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "MemberID")
  private Long id;

  @Column(name = "Username")
  private String username;

  @Column(name = "Email")
  private String email;

  @Column(name = "FirstName")
  private String firstName;

  @Column(name = "Surname")
  private String surname;

  /** The encoded password. */
  @Column(name = "Password")
  private String password;

  @Column(name = "ExternalUserID")
  private String externalUserId;

  /** Flag letters for the member's preferences. */
  @Column(name = "SubmitPref")
  private String submitPref;

  @Column(name = "Activated")
  private Date activated;

  /**
   * No default is given here, unlike the Created field of MemberForGroup, so it holds whatever the
   * row stores and may be null.
   */
  @Column(name = "Created")
  private Date created;

  @Column(name = "LastLogin")
  private Date lastLogin;

  @Column(name = "LastPasswordChange")
  private Date lastPasswordChange;

  /**
   * An Integer, so a row without a count reads as null; callers that increment it must handle
   * that.
   */
  @Column(name = "BadLogins")
  private Integer badLogins;

  /**
   * Mapped by MemberForGroup.member; there is no add method here, so a membership joins this
   * collection by having its member set.
   */
  @Persistent(mappedBy = "member")
  private Collection<MemberForGroup> groupsForMember = new HashSet<MemberForGroup>();

  private Member() {
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getUsername() {
    return this.username;
  }

  public String getEmail() {
    return this.email;
  }

  public String getFirstName() {
    return this.firstName;
  }

  public String getSurname() {
    return this.surname;
  }

  public String getPassword() {
    return this.password;
  }

  public String getExternalUserId() {
    return this.externalUserId;
  }

  public String getSubmitPref() {
    return this.submitPref;
  }

  public void setSubmitPref(String submitPref) {
    this.submitPref = submitPref;
  }

  public Date getActivated() {
    return this.activated;
  }

  public void setActivated(Date activated) {
    this.activated = activated;
  }

  public Date getCreated() {
    return this.created;
  }

  public Date getLastLogin() {
    return this.lastLogin;
  }

  public void setLastLogin(Date lastLogin) {
    this.lastLogin = lastLogin;
  }

  public Date getLastPasswordChange() {
    return this.lastPasswordChange;
  }

  public Integer getBadLogins() {
    return this.badLogins;
  }

  public void setBadLogins(Integer badLogins) {
    this.badLogins = badLogins;
  }

  public Iterator<MemberForGroup> getGroupsForMember() {
    // A snapshot copy: callers can keep iterating while memberships change without this collection
    // raising a concurrent modification error.
    return new ArrayList<MemberForGroup>(this.groupsForMember).iterator();
  }

  /**
   * @param pred a {@link Predicate} on MemberForGroup
   * @return the memberships of this member that match the predicate.
   */
  public Iterator<MemberForGroup> getGroupsForMember(Object pred) {
    // Delegates so the iterator and collection forms always apply the same filter.
    return getGroupsForMemberCol(pred).iterator();
  }

  /**
   * @param pred a {@link Predicate} on MemberForGroup
   * @return the memberships of this member that match the predicate.
   */
  public Collection<MemberForGroup> getGroupsForMemberCol(Object pred) {
    // "member" must match the MemberForGroup field that refers to the member; renaming that field
    // breaks this lookup.
    return getLinked(MemberForGroup.class, "member", pred);
  }

}
