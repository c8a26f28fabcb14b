package com.mirirel.db;

import com.mirirel.commons.net.URLCoder;
import com.mirirel.rule.URIRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.Element;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.Join;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A document or folder: scheme, host, port and path, with its metadata, the group URIs that
 * cover it and its locators.
 */
@PersistenceCapable(table = "URI")
public class URI extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "URIID")
  private Long id;

  @Column(name = "Scheme")
  private String scheme;

  @Persistent
  @Column(name = "HostID")
  private Host host;

  @Column(name = "Port")
  private Integer port;

  /** The path as stored in the database, spaces as '+'. */
  @Column(name = "Path")
  private String path;

  /** The path of the folder that contains this URI, without trailing slash. */
  @Column(name = "ParentPath")
  private String parentPath;

  @Column(name = "Behavior")
  private String behavior;

  /** A media type, or "folder". */
  @Column(name = "Type")
  private String type;

  @Column(name = "UserTitle")
  private String userTitle;

  @Column(name = "DocID")
  private String docID;

  @Column(name = "Description", jdbcType = "LONGVARCHAR")
  private String description;

  /** Comma separated labels. */
  @Column(name = "Labels", jdbcType = "LONGVARCHAR")
  private String labels;

  @Column(name = "DateCreated")
  private Date dateCreated = new Date();

  @Column(name = "LastModified")
  private Date lastModified;

  @Column(name = "Size")
  private Long size;

  @Column(name = "Archived")
  private Boolean archived;

  @Column(name = "DateArchived")
  private Date dateArchived;

  @Column(name = "Folder")
  private Boolean folder;

  @Column(name = "Status")
  private String status;

  @Persistent
  @Column(name = "XLinkID")
  private XLink XLink;

  @Persistent(table = "URI_FOR_DGROUPURI")
  @Join(column = "URIID")
  @Element(column = "GroupURIID")
  private Collection<GroupURI> groupURIs = new HashSet<GroupURI>();

  @Persistent(mappedBy = "uri")
  private Collection<Locator> locators = new HashSet<Locator>();

  private URI() {
  }

  /**
   * Creates a URI that still requires an insert to the database.
   */
  public static URI create(Database db) throws CreateFailedException {
    return new URI();
  }

  @Override
  public URI insert(Database db) throws InsertFailedException {
    return (URI) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getScheme() {
    return this.scheme;
  }

  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  public Host getHost() {
    return this.host;
  }

  public void setHost(Host host) {
    this.host = host;
  }

  public Integer getPort() {
    return this.port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public String getPath() {
    return this.path;
  }

  /**
   * Sets the path, and the parent path to the part before the last '/'.
   */
  public void setPath(String path) {
    this.path = path;
    int i = path == null ? -1 : path.lastIndexOf('/');
    this.parentPath = i == -1 ? null : path.substring(0, i);
  }

  /**
   * @return the path decoded.
   */
  public String getDecodedPath() {
    return this.path == null ? null : URLCoder.decode(this.path);
  }

  public String getBehavior() {
    return this.behavior;
  }

  public void setBehavior(String behavior) {
    this.behavior = behavior;
  }

  public String getType() {
    return this.type;
  }

  /**
   * Sets the type; the type "folder" marks this URI as a folder.
   */
  public void setType(String type) {
    this.type = type;
    this.folder = "folder".equals(type);
  }

  public String getUserTitle() {
    return this.userTitle;
  }

  public void setUserTitle(String userTitle) {
    this.userTitle = userTitle;
  }

  /**
   * @return the user title, or else the last segment of the decoded path.
   */
  public String getDisplayTitle() {
    if (this.userTitle != null && !this.userTitle.isEmpty()) return this.userTitle;
    String apath = getDecodedPath();
    if (apath == null) return null;
    return apath.substring(apath.lastIndexOf('/') + 1);
  }

  public String getDocID() {
    return this.docID;
  }

  public void setDocID(String docID) {
    this.docID = docID;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getLabels() {
    return this.labels;
  }

  public void setLabels(String labels) {
    this.labels = labels;
  }

  public Date getDateCreated() {
    return this.dateCreated;
  }

  public Date getLastModified() {
    return this.lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  public Long getSize() {
    return this.size;
  }

  public boolean isArchived() {
    return this.archived != null && this.archived.booleanValue();
  }

  public boolean isFolder() {
    return this.folder != null && this.folder.booleanValue();
  }

  /**
   * @return whether this URI is outside the document space, see {@link URIRule#isExternal(URI)}.
   */
  public Boolean getExternal() {
    return Boolean.valueOf(URIRule.isExternal(this));
  }

  public XLink getXLink() {
    return this.XLink;
  }

  public void setXLink(XLink xlink) {
    this.XLink = xlink;
  }

  public void addGroupURIs(GroupURI guri) {
    this.groupURIs.add(guri);
  }

  public void removeGroupURIs(GroupURI guri) {
    this.groupURIs.remove(guri);
  }

  public Iterator<GroupURI> getGroupURIs() {
    return getGroupURIsCol().iterator();
  }

  public Collection<GroupURI> getGroupURIsCol() {
    return new ArrayList<GroupURI>(this.groupURIs);
  }

  /**
   * Adds a locator to this URI; the locator then points to this URI.
   */
  public void addLocators(Locator loc) {
    loc.setURI(this);
    this.locators.add(loc);
  }

  public void removeLocators(Locator loc) {
    this.locators.remove(loc);
  }

  public Iterator<Locator> getLocators() {
    return getLocatorsCol().iterator();
  }

  /**
   * @param pred a {@link Predicate} on Locator
   * @return the locators of this URI that match the predicate.
   */
  public Iterator<Locator> getLocators(Object pred) {
    return getLocatorsCol(pred).iterator();
  }

  public Collection<Locator> getLocatorsCol() {
    return new ArrayList<Locator>(this.locators);
  }

  /**
   * @param pred a {@link Predicate} on Locator
   * @return the locators of this URI that match the predicate.
   */
  public Collection<Locator> getLocatorsCol(Object pred) {
    return getLinked(Locator.class, "uri", pred);
  }

}
