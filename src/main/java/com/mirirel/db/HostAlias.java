/*
 * Maps one alternative name of a host; the class offers only getters, so aliases are read here but
 * not built or changed.
 */
package com.mirirel.db;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * Another name of a host.
 */
@PersistenceCapable(table = "HOSTALIAS")
public class HostAlias extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "HostAliasID")
  private Long id;

  @Column(name = "Name")
  private String name;

  /**
   * The owning side of Host.hostAliases: this column alone links the alias to its host.
   */
  @Persistent
  @Column(name = "HostID")
  private Host host;

  private HostAlias() {
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public Host getHost() {
    return this.host;
  }

}
