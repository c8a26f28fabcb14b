/*
 * Maps one row linking a member group to the group that contains it, with its listing,
 * notification and role flag values. The class exposes getters only, so Java code here reads these
 * rows but cannot build or change one.
 */
package com.mirirel.db;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The membership of a group (the member group) in another group, with its role flags.
 */
@PersistenceCapable(table = "DGROUP_FOR_DGROUP")
public class GroupForGroup extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupForGroupID")
  private Long id;

  /**
   * The containing group; memberGroup below is the group that belongs to it, each held through its
   * own column.
   */
  @Persistent
  @Column(name = "GroupID")
  private Group group;

  @Persistent
  @Column(name = "MemberGroupID")
  private Group memberGroup;

  @Column(name = "Listed")
  private Boolean listed;

  @Column(name = "Notification")
  private String notification;

  /** Role flag letters a, e, c, r or g. */
  @Column(name = "RoleFlags")
  private String roleFlags;

  /**
   * Needed by the persistence layer, which creates instances itself.
   */
  private GroupForGroup() {
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public Group getGroup() {
    return this.group;
  }

  public Group getMemberGroup() {
    return this.memberGroup;
  }

  public Boolean getListed() {
    return this.listed;
  }

  public String getNotification() {
    return this.notification;
  }

  public String getRoleFlags() {
    return this.roleFlags;
  }

}
