package com.mirirel.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A group (or project): a name, a string of flag letters, its members and the group URIs it
 * covers.
 */
@PersistenceCapable(table = "DGROUP")
public class Group extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupID")
  private Long id;

  @Column(name = "GroupName")
  private String name;

  /** Flag letters, for example 'p' for public. */
  @Column(name = "Flags")
  private String flags;

  @Column(name = "Owner")
  private String owner;

  @Column(name = "OwnerDirectory")
  private String ownerDirectory;

  @Column(name = "ControlGroupName")
  private String controlGroupName;

  @Column(name = "DetailsForm")
  private String detailsForm;

  @Column(name = "IndexVersion")
  private Integer indexVersion;

  @Column(name = "Description", jdbcType = "LONGVARCHAR")
  private String description;

  @Column(name = "Title")
  private String title;

  @Column(name = "HomeURL")
  private String homeURL;

  @Column(name = "Message", jdbcType = "LONGVARCHAR")
  private String message;

  @Column(name = "SiteFormat")
  private String siteFormat;

  @Column(name = "Abbreviation")
  private String abbreviation;

  @Persistent
  @Column(name = "DefaultLocatorID")
  private Locator defaultLocator;

  /** The memberships of this group, deleted with it. */
  @Persistent(mappedBy = "group", dependentElement = "true")
  private Collection<MemberForGroup> membersForGroup = new HashSet<MemberForGroup>();

  /** The links to the group URIs of this group; a link is deleted when it is removed. */
  @Persistent(mappedBy = "group", dependentElement = "true")
  private Collection<GroupURIForGroup> groupURIs = new HashSet<GroupURIForGroup>();

  private Group() {
  }

  /**
   * Creates a group that still requires an insert to the database.
   */
  public static Group create(Database db) throws CreateFailedException {
    return new Group();
  }

  @Override
  public Group insert(Database db) throws InsertFailedException {
    return (Group) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFlags() {
    return this.flags;
  }

  public void setFlags(String flags) {
    this.flags = flags;
  }

  public String getOwner() {
    return this.owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getOwnerDirectory() {
    return this.ownerDirectory;
  }

  public void setOwnerDirectory(String ownerDirectory) {
    this.ownerDirectory = ownerDirectory;
  }

  public String getControlGroupName() {
    return this.controlGroupName;
  }

  public void setControlGroupName(String controlGroupName) {
    this.controlGroupName = controlGroupName;
  }

  public String getDetailsForm() {
    return this.detailsForm;
  }

  public void setDetailsForm(String detailsForm) {
    this.detailsForm = detailsForm;
  }

  public Integer getIndexVersion() {
    return this.indexVersion;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getHomeURL() {
    return this.homeURL;
  }

  public void setHomeURL(String homeURL) {
    this.homeURL = homeURL;
  }

  public String getMessage() {
    return this.message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getSiteFormat() {
    return this.siteFormat;
  }

  public void setSiteFormat(String siteFormat) {
    this.siteFormat = siteFormat;
  }

  public void setAbbreviation(String abbreviation) {
    this.abbreviation = abbreviation;
  }

  public Locator getDefaultLocator() {
    return this.defaultLocator;
  }

  public void setDefaultLocator(Locator defaultLocator) {
    this.defaultLocator = defaultLocator;
  }

  /**
   * Adds a membership to this group; the membership then belongs to this group.
   */
  public void addMembersForGroup(MemberForGroup mfg) {
    mfg.setGroup(this);
    this.membersForGroup.add(mfg);
  }

  /**
   * @param pred a {@link Predicate} on MemberForGroup
   * @return the memberships of this group that match the predicate.
   */
  public Collection<MemberForGroup> getMembersForGroupCol(Object pred) {
    return getLinked(MemberForGroup.class, "group", pred);
  }

  public void addGroupURIs(GroupURIForGroup gurifg) {
    this.groupURIs.add(gurifg);
  }

  public Iterator<GroupURI> getGroupURIs() {
    return getGroupURIsCol().iterator();
  }

  public Collection<GroupURI> getGroupURIsCol() {
    Collection<GroupURI> guris = new ArrayList<GroupURI>();
    for (GroupURIForGroup gurifg : this.groupURIs) {
      guris.add(gurifg.getGroupURI());
    }
    return guris;
  }

  /**
   * Removes the links between this group and the given group URI.
   */
  public void removeGroupURIs(GroupURI guri) {
    for (GroupURIForGroup gurifg : new ArrayList<GroupURIForGroup>(this.groupURIs)) {
      if (gurifg.getGroupURI() == guri) {
        this.groupURIs.remove(gurifg);
      }
    }
  }

}
