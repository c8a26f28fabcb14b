package com.mirirel.db;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The link between a group and a group URI, with whether the group may edit the URIs under it.
 */
@PersistenceCapable(table = "DGROUPURI_FOR_DGROUP")
public class GroupURIForGroup extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupURIForGroupID")
  private Long id;

  @Persistent
  @Column(name = "GroupID")
  private Group group;

  @Persistent
  @Column(name = "GroupURIID")
  private GroupURI groupURI;

  @Column(name = "EditURIs")
  private Boolean editURIs;

  private GroupURIForGroup() {
  }

  /**
   * Creates an instance that still requires an insert to the database.
   */
  public static GroupURIForGroup create(Database db) throws CreateFailedException {
    return new GroupURIForGroup();
  }

  @Override
  public GroupURIForGroup insert(Database db) throws InsertFailedException {
    return (GroupURIForGroup) super.insert(db);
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

  public GroupURI getGroupURI() {
    return this.groupURI;
  }

  public void setGroupURI(GroupURI groupURI) {
    this.groupURI = groupURI;
  }

  public Boolean getEditURIs() {
    return this.editURIs;
  }

  public void setEditURIs(boolean editURIs) {
    this.editURIs = Boolean.valueOf(editURIs);
  }

}
