/*
 * Maps one row giving a group access to a URI, carrying that group's own title, labels,
 * description, folder and archive state, and dates. create builds the object in memory, the caller
 * sets its group, URI and XLink, and insert persists it.
 */
package com.mirirel.db;

import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The access of a group to a URI (an external URI), with the group's own title, flags and dates
 * for it.
 */
@PersistenceCapable(table = "DGROUP_FOR_URI")
public class GroupForURI extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupForURIID")
  private Long id;

  @Persistent
  @Column(name = "GroupID")
  private Group group;

  @Persistent
  @Column(name = "URIID")
  private URI uri;

  @Column(name = "Title")
  private String title;

  @Column(name = "Archived")
  private Boolean archived;

  @Column(name = "Folder")
  private Boolean folder;

  @Column(name = "Description", jdbcType = "LONGVARCHAR")
  private String description;

  @Column(name = "Labels", jdbcType = "LONGVARCHAR")
  private String labels;

  /**
   * Set when the Java object is built, so a new row records its in-memory creation time rather
   * than the moment insert runs.
   */
  @Column(name = "Created")
  private Date created = new Date();

  /**
   * Has no default and no setter here, so it stays null unless the stored row holds a value.
   */
  @Column(name = "Modified")
  private Date modified;

  @Persistent
  @Column(name = "XLinkID")
  private XLink XLink;

  private GroupForURI() {
  }

  /**
   * Creates an instance that still requires an insert to the database.
   */
  public static GroupForURI create(Database db) throws CreateFailedException {
    // The database argument is not consulted; nothing is written until insert.
    return new GroupForURI();
  }

  @Override
  public GroupForURI insert(Database db) throws InsertFailedException {
    // Narrows the inherited result so callers keep a GroupForURI without casting.
    return (GroupForURI) super.insert(db);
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

  public void setURI(URI uri) {
    this.uri = uri;
  }

  public String getTitle() {
    return this.title;
  }

  public boolean isArchived() {
    // A null column reads as not archived, so only a stored true returns true.
    return this.archived != null && this.archived.booleanValue();
  }

  public void setArchived(Boolean archived) {
    this.archived = archived;
  }

  public Boolean getFolder() {
    return this.folder;
  }

  public String getDescription() {
    return this.description;
  }

  public String getLabels() {
    return this.labels;
  }

  public Date getCreated() {
    return this.created;
  }

  public Date getModified() {
    return this.modified;
  }

  public XLink getXLink() {
    return this.XLink;
  }

  public void setXLink(XLink xlink) {
    this.XLink = xlink;
  }

}
