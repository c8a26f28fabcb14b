/*
 * Maps a stored directory path to a real path as one row of VIRTUALDIRECTORY, with a generated id.
 * The class has no factory and no setters, and exposes only the id and the real path.
 */
package com.mirirel.db;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A virtual directory: a lowercase path ending in '/' and the real path it stands for.
 */
@PersistenceCapable(table = "VIRTUALDIRECTORY")
public class VirtualDirectory extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "VirtualDirectoryID")
  private Long id;

  @Column(name = "Path")
  private String path;

  @Column(name = "RealPath")
  private String realPath;

  /**
   * Private, so other classes cannot call new on it.
   */
  private VirtualDirectory() {
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getRealPath() {
    return this.realPath;
  }

}
