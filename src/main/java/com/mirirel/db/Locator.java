package com.mirirel.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A fragment of a URI ("default" for the whole document) that XLinks are attached to.
 */
@PersistenceCapable(table = "LOCATOR")
public class Locator extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "LocatorID")
  private Long id;

  @Persistent
  @Column(name = "URIID")
  private URI uri;

  @Column(name = "Fragment")
  private String fragment;

  @Column(name = "Behavior")
  private String behavior;

  @Persistent(mappedBy = "locator")
  private Collection<LocatorForXLink> xLinksForLocator = new HashSet<LocatorForXLink>();

  private Locator() {
  }

  /**
   * Creates a locator that still requires an insert to the database.
   */
  public static Locator create(Database db) throws CreateFailedException {
    return new Locator();
  }

  @Override
  public Locator insert(Database db) throws InsertFailedException {
    return (Locator) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public URI getURI() {
    return this.uri;
  }

  /** Set by {@link URI#addLocators(Locator)}. */
  void setURI(URI uri) {
    this.uri = uri;
  }

  /**
   * @return an iterator over the URI of this locator.
   */
  public Iterator<URI> getURIs() {
    if (this.uri == null) return Collections.<URI>emptyList().iterator();
    return Collections.singletonList(this.uri).iterator();
  }

  public String getFragment() {
    return this.fragment;
  }

  public void setFragment(String fragment) {
    this.fragment = fragment;
  }

  public void setBehavior(String behavior) {
    this.behavior = behavior;
  }

  /**
   * Adds an XLink to this locator; the link then points to this locator.
   */
  public void addXLinksForLocator(LocatorForXLink lfx) {
    lfx.setLocator(this);
    this.xLinksForLocator.add(lfx);
  }

  public void removeXLinksForLocator(LocatorForXLink lfx) {
    this.xLinksForLocator.remove(lfx);
  }

  public Iterator<LocatorForXLink> getXLinksForLocator() {
    return new ArrayList<LocatorForXLink>(this.xLinksForLocator).iterator();
  }

  /**
   * @param pred a {@link Predicate} on LocatorForXLink
   * @return the XLinks of this locator that match the predicate.
   */
  public Iterator<LocatorForXLink> getXLinksForLocator(Object pred) {
    return this.<LocatorForXLink>getLinked(LocatorForXLink.class, "locator", pred).iterator();
  }

}
