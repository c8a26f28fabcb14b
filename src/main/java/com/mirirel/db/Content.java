package com.mirirel.db;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A content of an XLink: text data (or binary data) with its media type.
 */
@PersistenceCapable(table = "CONTENT")
public class Content extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "ContentID")
  private Long id;

  @Column(name = "Data", jdbcType = "CLOB")
  private String data;

  @Column(name = "BinaryData", jdbcType = "BLOB")
  private byte[] binaryData;

  /** A media type, for example "text/plain". */
  @Column(name = "Type")
  private String type;

  @Column(name = "Title")
  private String title;

  @Column(name = "Label")
  private String label;

  @Column(name = "Role")
  private String role;

  private Content() {
  }

  /**
   * Creates an instance that still requires an insert to the database.
   */
  public static Content create(Database db) throws CreateFailedException {
    return new Content();
  }

  @Override
  public Content insert(Database db) throws InsertFailedException {
    return (Content) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getData() {
    return this.data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public byte[] getBinaryData() {
    return this.binaryData;
  }

  public void setBinaryData(byte[] binaryData) {
    this.binaryData = binaryData;
  }

  public String getType() {
    return this.type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getLabel() {
    return this.label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getRole() {
    return this.role;
  }

  public void setRole(String role) {
    this.role = role;
  }

}
