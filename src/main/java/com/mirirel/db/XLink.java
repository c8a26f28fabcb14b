/*
 * Persists one link record in XLINK: its text attributes, five dates, four references to members
 * and three flags, plus collections tying it to groups, locators, contents and other XLinks. Group
 * and locator entries hold the relation through their own field named XLink, so the add methods
 * set that back-reference before adding to the local set. Replies live in the XLINK_FOR_XLINK join
 * table owned by the replies set, and replyTos reads the same table from the other side. The
 * collection getters hand out copies, and getReplies with a predicate builds a PSQuery instead of
 * reading the loaded set.
 */
package com.mirirel.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.Element;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.Join;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A link between locators (comment, version, workflow, cross reference...): its role, author,
 * status and dates, its groups, its locators, its contents and its replies.
 */
@PersistenceCapable(table = "XLINK")
public class XLink extends DBObject {

  /**
   * Null until insert; with the IDENTITY strategy the database assigns the value then.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "XLinkID")
  private Long id;

  @Column(name = "ContentRole")
  private String contentRole;

  @Column(name = "ContentTitle")
  private String contentTitle;

  @Column(name = "Status")
  private String status;

  /** Properties as text, see RuleUtils.propertiesToMap. */
  @Column(name = "Properties", jdbcType = "CLOB")
  private String properties;

  @Column(name = "AuthorEmail")
  private String authorEmail;

  @Column(name = "AuthorName")
  private String authorName;

  @Column(name = "ExternalUserID")
  private String externalUserId;

  @Column(name = "Priority")
  private String priority;

  @Column(name = "Type")
  private String type;

  @Column(name = "ShowDefault")
  private String showDefault;

  @Column(name = "ActuateDefault")
  private String actuateDefault;

  /**
   * Held in the CreationDate column but read and written through getDate and setDate.
   */
  @Column(name = "CreationDate")
  private Date date;

  @Column(name = "DueDate")
  private Date dueDate;

  @Column(name = "AssignedDate")
  private Date assignedDate;

  @Column(name = "ModifiedDate")
  private Date modifiedDate;

  @Column(name = "StatusChangedDate")
  private Date statusChangedDate;

  /**
   * Each of the four member references has its own foreign key column, so the author, assignee,
   * last modifier and last status changer can be different members.
   */
  @Persistent
  @Column(name = "MemberID")
  private Member member;

  @Persistent
  @Column(name = "AssignedToID")
  private Member assignedTo;

  @Persistent
  @Column(name = "ModifiedByID")
  private Member modifiedBy;

  @Persistent
  @Column(name = "StatusChangedByID")
  private Member statusChangedBy;

  /**
   * Wrapper types allow null for an unset flag; getAccepted and getModeratorOnly return it as is,
   * while getAuthorOnly turns null into false.
   */
  @Column(name = "Accepted")
  private Boolean accepted;

  @Column(name = "AuthorOnly")
  private Boolean authorOnly;

  @Column(name = "ModeratorOnly")
  private Boolean moderatorOnly;

  /**
   * mappedBy puts the relation on the XLink field of GroupForXLink, so an entry belongs to this
   * link only when that field points here.
   */
  @Persistent(mappedBy = "XLink")
  private Collection<GroupForXLink> groupsForXLink = new HashSet<GroupForXLink>();

  @Persistent(mappedBy = "XLink")
  private Collection<LocatorForXLink> locatorsForXLink = new HashSet<LocatorForXLink>();

  /**
   * Unidirectional one-to-many: the XLinkID column in the Content table links each content to this
   * link.
   */
  @Persistent
  @Element(column = "XLinkID")
  private Collection<Content> contents = new HashSet<Content>();

  /** The replies to this XLink. */
  @Persistent(table = "XLINK_FOR_XLINK")
  @Join(column = "ReplyToID")
  @Element(column = "ReplyID")
  private Set<XLink> replies = new HashSet<XLink>();

  /** The XLinks this XLink replies to. */
  @Persistent(mappedBy = "replies")
  private Set<XLink> replyTos = new HashSet<XLink>();

  private XLink() {
  }

  /**
   * Creates an XLink that still requires an insert to the database.
   */
  public static XLink create(Database db) throws CreateFailedException {
    // Returns an object with every field unset except the empty collections; insert must be called
    // to store it.
    return new XLink();
  }

  @Override
  public XLink insert(Database db) throws InsertFailedException {
    // Narrows the return type; the cast succeeds only if the inherited insert returns an XLink.
    return (XLink) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getContentRole() {
    return this.contentRole;
  }

  public void setContentRole(String contentRole) {
    this.contentRole = contentRole;
  }

  public String getContentTitle() {
    return this.contentTitle;
  }

  public void setContentTitle(String contentTitle) {
    this.contentTitle = contentTitle;
  }

  public String getStatus() {
    return this.status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getProperties() {
    return this.properties;
  }

  public void setProperties(String properties) {
    this.properties = properties;
  }

  public String getAuthorEmail() {
    return this.authorEmail;
  }

  public void setAuthorEmail(String authorEmail) {
    this.authorEmail = authorEmail;
  }

  public String getAuthorName() {
    return this.authorName;
  }

  public void setAuthorName(String authorName) {
    this.authorName = authorName;
  }

  public String getExternalUserId() {
    return this.externalUserId;
  }

  public void setExternalUserId(String externalUserId) {
    this.externalUserId = externalUserId;
  }

  public String getPriority() {
    return this.priority;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public String getType() {
    return this.type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getShowDefault() {
    return this.showDefault;
  }

  public void setShowDefault(String showDefault) {
    this.showDefault = showDefault;
  }

  public String getActuateDefault() {
    return this.actuateDefault;
  }

  public void setActuateDefault(String actuateDefault) {
    this.actuateDefault = actuateDefault;
  }

  public Date getDate() {
    return this.date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Date getDueDate() {
    return this.dueDate;
  }

  public void setDueDate(Date dueDate) {
    this.dueDate = dueDate;
  }

  public Date getAssignedDate() {
    return this.assignedDate;
  }

  public void setAssignedDate(Date assignedDate) {
    this.assignedDate = assignedDate;
  }

  public Date getModifiedDate() {
    return this.modifiedDate;
  }

  public void setModifiedDate(Date modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  public Date getStatusChangedDate() {
    return this.statusChangedDate;
  }

  public void setStatusChangedDate(Date statusChangedDate) {
    this.statusChangedDate = statusChangedDate;
  }

  public Member getMember() {
    return this.member;
  }

  public void setMember(Member member) {
    this.member = member;
  }

  public Member getAssignedTo() {
    return this.assignedTo;
  }

  public void setAssignedTo(Member assignedTo) {
    this.assignedTo = assignedTo;
  }

  public Member getModifiedBy() {
    return this.modifiedBy;
  }

  public void setModifiedBy(Member modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  public Member getStatusChangedBy() {
    return this.statusChangedBy;
  }

  public void setStatusChangedBy(Member statusChangedBy) {
    this.statusChangedBy = statusChangedBy;
  }

  public Boolean getAccepted() {
    return this.accepted;
  }

  public void setAccepted(Boolean accepted) {
    this.accepted = accepted;
  }

  public Boolean getAuthorOnly() {
    // For example, a stored null or FALSE both give FALSE and only TRUE gives TRUE, so the result
    // is never null, unlike getModeratorOnly.
    return Boolean.TRUE.equals(this.authorOnly);
  }

  public void setAuthorOnly(Boolean authorOnly) {
    this.authorOnly = authorOnly;
  }

  public Boolean getModeratorOnly() {
    return this.moderatorOnly;
  }

  public void setModeratorOnly(Boolean moderatorOnly) {
    this.moderatorOnly = moderatorOnly;
  }

  /**
   * Adds a group to this XLink; the link then points to this XLink.
   */
  public void addGroupsForXLink(GroupForXLink gfx) {
    // The back-reference is set first because the GroupForXLink side holds the mapping; adding to
    // the local set alone would not tie the entry to this link.
    gfx.setXLink(this);
    this.groupsForXLink.add(gfx);
  }

  public void removeGroupsForXLink(GroupForXLink gfx) {
    this.groupsForXLink.remove(gfx);
  }

  public Iterator<GroupForXLink> getGroupsForXLink() {
    return getGroupsForXLinkCol().iterator();
  }

  /**
   * @param pred a {@link Predicate} on GroupForXLink
   * @return the groups of this XLink that match the predicate.
   */
  public Iterator<GroupForXLink> getGroupsForXLink(Object pred) {
    // The field name "XLink" passed to getLinked is the same name the mappedBy on groupsForXLink
    // refers to.
    return this.<GroupForXLink>getLinked(GroupForXLink.class, "XLink", pred).iterator();
  }

  public Collection<GroupForXLink> getGroupsForXLinkCol() {
    // Copying into a new ArrayList means a caller that adds to or removes from the result, or
    // removes while iterating, leaves the persistent set unchanged.
    return new ArrayList<GroupForXLink>(this.groupsForXLink);
  }

  /**
   * Adds a locator to this XLink; the link then points to this XLink.
   */
  public void addLocatorsForXLink(LocatorForXLink lfx) {
    // As with groups, LocatorForXLink holds the mapping, so its XLink field is pointed here before
    // the local add.
    lfx.setXLink(this);
    this.locatorsForXLink.add(lfx);
  }

  public void removeLocatorsForXLink(LocatorForXLink lfx) {
    this.locatorsForXLink.remove(lfx);
  }

  public Iterator<LocatorForXLink> getLocatorsForXLink() {
    return getLocatorsForXLinkCol().iterator();
  }

  /**
   * @param pred a {@link Predicate} on LocatorForXLink
   * @return the locators of this XLink that match the predicate.
   */
  public Iterator<LocatorForXLink> getLocatorsForXLink(Object pred) {
    return this.<LocatorForXLink>getLinked(LocatorForXLink.class, "XLink", pred).iterator();
  }

  public Collection<LocatorForXLink> getLocatorsForXLinkCol() {
    return new ArrayList<LocatorForXLink>(this.locatorsForXLink);
  }

  public void addContents(Content content) {
    this.contents.add(content);
  }

  public void removeContents(Content content) {
    this.contents.remove(content);
  }

  public Iterator<Content> getContents() {
    return getContentsCol().iterator();
  }

  public Collection<Content> getContentsCol() {
    return new ArrayList<Content>(this.contents);
  }

  /**
   * replies is the side that owns the join table, so adding here is what stores the link; the
   * reply's replyTos set is not updated by this method.
   */
  public void addReplies(XLink reply) {
    this.replies.add(reply);
  }

  public void removeReplies(XLink reply) {
    this.replies.remove(reply);
  }

  public Iterator<XLink> getReplies() {
    return getRepliesCol().iterator();
  }

  /**
   * @param pred a {@link Predicate} on XLink
   * @return the replies to this XLink that match the predicate.
   */
  public Iterator<XLink> getReplies(Object pred) {
    // The clause has no space, so PSQuery turns it into "(replyto.replies.contains(this) == true)"
    // and joins the predicate clause after it with " && "; a pred that is not a Predicate makes
    // the constructor throw IllegalArgumentException.
    PSQuery<DBObject> pq = new PSQuery<DBObject>(XLink.class, "replyto.replies.contains(this)", pred);
    // The declaration is stored under the name "replyto", which the clause uses, with this link as
    // its value, so the query selects the XLinks that this link's replies contain.
    pq.addParameter("com.mirirel.db.XLink replyto", this);
    return DBObject.<XLink>results(pq).iterator();
  }

  public Collection<XLink> getRepliesCol() {
    return new ArrayList<XLink>(this.replies);
  }

  public void addReplyTos(XLink replyTo) {
    // replyTos is mapped by replies, so this only changes the loaded set; the join table is
    // written from the replies side.
    this.replyTos.add(replyTo);
  }

  public Iterator<XLink> getReplyTos() {
    // Returns an iterator over a copy, so changes made through it do not reach the persistent set.
    return new ArrayList<XLink>(this.replyTos).iterator();
  }

}
