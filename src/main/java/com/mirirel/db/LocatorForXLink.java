package com.mirirel.db;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The link between a locator and an XLink, with its role, label and title.
 */
@PersistenceCapable(table = "LOCATOR_FOR_XLINK")
public class LocatorForXLink extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "LocatorForXLinkID")
  private Long id;

  @Persistent
  @Column(name = "LocatorID")
  private Locator locator;

  @Persistent
  @Column(name = "XLinkID")
  private XLink XLink;

  /** For example "xref-source", "xref-link" or "page-link". */
  @Column(name = "Role")
  private String role;

  @Column(name = "Label")
  private String label;

  @Column(name = "Title")
  private String title;

  private LocatorForXLink() {
  }

  /**
   * Creates an instance that still requires an insert to the database.
   */
  public static LocatorForXLink create(Database db) throws CreateFailedException {
    return new LocatorForXLink();
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public Locator getLocator() {
    return this.locator;
  }

  /** Set by {@link Locator#addXLinksForLocator(LocatorForXLink)}. */
  void setLocator(Locator locator) {
    this.locator = locator;
  }

  public XLink getXLink() {
    return this.XLink;
  }

  public void setXLink(XLink xlink) {
    this.XLink = xlink;
  }

  public String getRole() {
    return this.role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public String getLabel() {
    return this.label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

}
