/*
 * Maps one membership of a member in a group, with its editor flag, editor flag letters, listing
 * and notification values, an owned moderation quota and optional details. create builds it in
 * memory; the group is filled only through Group.addMembersForGroup, which also adds it to the
 * group's collection, and insert persists it. Group and Member both reach it through collections
 * mapped by its group and member fields.
 */
package com.mirirel.db;

import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The membership of a member in a group, with its editor flags and notification settings.
 */
@PersistenceCapable(table = "MEMBER_FOR_DGROUP")
public class MemberForGroup extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "MemberForGroupID")
  private Long id;

  /**
   * Kept in step with Group.membersForGroup, which is mapped by this field, through the
   * package-private setter.
   */
  @Persistent
  @Column(name = "GroupID")
  private Group group;

  /**
   * Setting this is what ties the row to a member for Member.groupsForMember; that Member object's
   * in-memory collection is not updated here.
   */
  @Persistent
  @Column(name = "MemberID")
  private Member member;

  @Column(name = "Editor")
  private Boolean editor;

  /** Flag letters, for example 'd' for deleted. */
  @Column(name = "EditorFlags")
  private String editorFlags;

  @Column(name = "Listed")
  private Boolean listed;

  @Column(name = "Notification")
  private String notification;

  /** The moderation quota of this membership only, deleted with it. */
  @Persistent(dependent = "true")
  @Column(name = "ModeratorID")
  private Moderator moderator;

  /**
   * Unlike moderator, not marked dependent, so deleting the membership leaves these details in
   * place.
   */
  @Persistent
  @Column(name = "MemberGroupDetailsID")
  private MemberGroupDetails memberGroupDetails;

  /**
   * Filled when the Java object is built, so a new membership records its in-memory creation time.
   */
  @Column(name = "Created")
  private Date created = new Date();

  private MemberForGroup() {
  }

  /**
   * Creates a membership that still requires an insert to the database.
   */
  public static MemberForGroup create(Database db) throws CreateFailedException {
    // Nothing is written to the database here; insert does that.
    return new MemberForGroup();
  }

  @Override
  public MemberForGroup insert(Database db) throws InsertFailedException {
    // Narrows the inherited result to this type for callers.
    return (MemberForGroup) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public Group getGroup() {
    return this.group;
  }

  /** Set by {@link Group#addMembersForGroup(MemberForGroup)}. */
  void setGroup(Group group) {
    this.group = group;
  }

  public Member getMember() {
    return this.member;
  }

  public void setMember(Member member) {
    this.member = member;
  }

  public Boolean getEditor() {
    return this.editor;
  }

  public void setEditor(Boolean editor) {
    this.editor = editor;
  }

  public String getEditorFlags() {
    return this.editorFlags;
  }

  public void setEditorFlags(String editorFlags) {
    this.editorFlags = editorFlags;
  }

  public Boolean getListed() {
    return this.listed;
  }

  public void setListed(Boolean listed) {
    this.listed = listed;
  }

  public String getNotification() {
    return this.notification;
  }

  public void setNotification(String notification) {
    this.notification = notification;
  }

  public Moderator getModerator() {
    return this.moderator;
  }

  public void setModerator(Moderator moderator) {
    this.moderator = moderator;
  }

  public MemberGroupDetails getMemberGroupDetails() {
    return this.memberGroupDetails;
  }

  public void setMemberGroupDetails(MemberGroupDetails memberGroupDetails) {
    this.memberGroupDetails = memberGroupDetails;
  }

  public Date getCreated() {
    return this.created;
  }

}
