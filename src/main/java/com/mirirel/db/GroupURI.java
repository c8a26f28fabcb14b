package com.mirirel.db;

import com.mirirel.rule.URIRule;

import java.util.ArrayList;
import java.util.Collection;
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
 * A URL space (scheme, host, port and a path pattern ending in "/*" or "/%") and the groups it
 * belongs to.
 */
@PersistenceCapable(table = "DGROUPURI")
public class GroupURI extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupURIID")
  private Long id;

  @Column(name = "Scheme")
  private String scheme;

  @Persistent
  @Column(name = "HostID")
  private Host host;

  @Column(name = "Port")
  private Integer port;

  @Column(name = "Path")
  private String path;

  /** The links to the groups of this group URI; a link is deleted when it is removed. */
  @Persistent(mappedBy = "groupURI", dependentElement = "true")
  private Collection<GroupURIForGroup> groupURIForGroups = new HashSet<GroupURIForGroup>();

  /**
   * The groups of this group URI, read through the same rows as {@link #groupURIForGroups} for
   * queries. It is not changed here: links are added and removed as GroupURIForGroup objects.
   */
  @Persistent(table = "DGROUPURI_FOR_DGROUP")
  @Join(column = "GroupURIID")
  @Element(column = "GroupID")
  private Set<Group> groups = new HashSet<Group>();

  private GroupURI() {
  }

  /**
   * Creates a group URI that still requires an insert to the database.
   */
  public static GroupURI create(Database db) throws CreateFailedException {
    return new GroupURI();
  }

  @Override
  public GroupURI insert(Database db) throws InsertFailedException {
    return (GroupURI) super.insert(db);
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

  public void setPath(String path) {
    this.path = path;
  }

  /**
   * @return whether this group URI is outside the document space, see
   *         {@link URIRule#isExternal(GroupURI)}.
   */
  public Boolean getExternal() {
    return Boolean.valueOf(URIRule.isExternal(this));
  }

  public void addGroups(GroupURIForGroup gurifg) {
    this.groupURIForGroups.add(gurifg);
  }

  public Collection<GroupURIForGroup> getGroupURIForGroupsCol() {
    return new ArrayList<GroupURIForGroup>(this.groupURIForGroups);
  }

  public Iterator<Group> getGroups() {
    return getGroupsCol().iterator();
  }

  public Collection<Group> getGroupsCol() {
    Collection<Group> grps = new ArrayList<Group>();
    for (GroupURIForGroup gurifg : this.groupURIForGroups) {
      grps.add(gurifg.getGroup());
    }
    return grps;
  }

  /**
   * Removes the links between this group URI and the given group.
   */
  public void removeGroups(Group group) {
    for (GroupURIForGroup gurifg : new ArrayList<GroupURIForGroup>(this.groupURIForGroups)) {
      if (gurifg.getGroup() == group) {
        this.groupURIForGroups.remove(gurifg);
      }
    }
  }

}
