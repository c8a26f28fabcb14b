package com.mirirel.db;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The link between a group and an XLink of that group.
 */
@PersistenceCapable(table = "DGROUP_FOR_XLINK")
public class GroupForXLink extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupForXLinkID")
  private Long id;

  @Persistent
  @Column(name = "GroupID")
  private Group group;

  @Persistent
  @Column(name = "XLinkID")
  private XLink XLink;

  private GroupForXLink() {
  }

  /**
   * Creates an instance that still requires an insert to the database.
   */
  public static GroupForXLink create(Database db) throws CreateFailedException {
    return new GroupForXLink();
  }

  @Override
  public GroupForXLink insert(Database db) throws InsertFailedException {
    return (GroupForXLink) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public Group getGroup() {
    return this.group;
  }

  public void setGroup(Group group) {
    this.group = group;
  }

  /** Set by {@link XLink#addGroupsForXLink(GroupForXLink)}. */
  void setXLink(XLink xlink) {
    this.XLink = xlink;
  }

}
