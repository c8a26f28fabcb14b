/*
 * Maps a host name with its flag letters, external marker and the aliases that refer to it.
 * isExternal and setExternal translate between the nullable column and a plain boolean, and
 * getHostAliases hands out a copy of the alias collection.
 */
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
 * A host name, internal or external, with its aliases.
 */
@PersistenceCapable(table = "HOST")
public class Host extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "HostID")
  private Long id;

  @Column(name = "Name")
  private String name;

  @Column(name = "Flags")
  private String flags;

  /** <code>null</code> counts as internal. */
  @Column(name = "External")
  private Boolean external;

  /**
   * Mapped by the host field of HostAlias, so each alias row's HostID decides membership here.
   */
  @Persistent(mappedBy = "host")
  private Collection<HostAlias> hostAliases = new HashSet<HostAlias>();

  private Host() {
  }

  /**
   * Creates a host that still requires an insert to the database.
   */
  public static Host create(Database db) throws CreateFailedException {
    return new Host();
  }

  @Override
  public Host insert(Database db) throws InsertFailedException {
    return (Host) super.insert(db);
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

  public boolean isExternal() {
    // Null and false both give false.
    return this.external != null && this.external.booleanValue();
  }

  public void setExternal(boolean external) {
    // Always stores a non-null value, so once set the column no longer reads as null.
    this.external = Boolean.valueOf(external);
  }

  public Iterator<HostAlias> getHostAliases() {
    // Iterates a snapshot, so removing through the iterator leaves the persistent collection
    // untouched.
    return new ArrayList<HostAlias>(this.hostAliases).iterator();
  }

}
