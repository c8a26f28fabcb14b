package com.mirirel.rule;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.Locator;
import com.mirirel.db.LocatorForXLink;
import com.mirirel.db.Predicates;
import com.mirirel.db.URI;
import com.mirirel.db.XLink;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that keep locators, their LocatorForXLink joins and xlinks attached on both
 * sides.
 */
public final class LocatorRule {

  /**
   * Logging helper
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LocatorRule.class);

  private LocatorRule() {
  }

  /**
   * Adds the specified xlink to the locator of the URI with the given fragment.
   *
   * @param db
   * @param xl
   * @param uri
   * @param frag
   *
   * @throws DatabaseException
   */
  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag) throws DatabaseException {
    Locator loc = LocatorRule.getLocatorByURIFragment(db,uri, frag);
    // Unlike the overload taking role, title and label, this only adds the join to the locator,
    // not to the xlink's own list.
    LocatorRule.addXLinkToLocator(db,xl,loc);
    return loc;
  }

  /**
   * Adds the specified xlink to the locator of the URI with the given fragment.
   *
   * @param db       The database
   * @param xl       The xlink to attach to the locator
   * @param uri      The uri where the locator will be attached
   * @param frag     The locator fragment
   * @param behavior The locator behavior
   * @param role     The role of the xlink for the locator
   * @param title    the title of the xlink for the locator
   *
   * @throws DatabaseException
   */
  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag, String behavior, String role, String title) throws DatabaseException {
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, frag, behavior);
    // This overload always passes a null label.
    LocatorRule.addXLinkToLocator(db,xl,loc,role,title,null);
    return loc;
  }

  /**
   * Adds the specified xlink to the locator of the URI with the given fragment.
   *
   * @param db
   * @param xl
   * @param uri  - URI where the locator will be attached
   * @param frag - locator fragment
   * @param behavior
   * @param role
   * @param title
   * @param label
   *
   * @throws DatabaseException
   */
  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag, String behavior, String role, String title, String label) throws DatabaseException {
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, frag, behavior);
    LocatorRule.addXLinkToLocator(db,xl,loc,role,title,label);
    return loc;
  }

  /**
   * Adds the specified xlink to the specified locator.
   *
   * @param db
   * @param xl
   * @param loc
   *
   * @throws DatabaseException
   */
  public static void addXLinkToLocator(Database db, XLink xl, Locator loc) throws DatabaseException {

    // create the new locator for XLink
    LocatorForXLink lxl = LocatorForXLink.create(db);

    // set XLink reference
    lxl.setXLink(xl);

    loc.addXLinksForLocator(lxl);
  }

  /**
   * Adds the specified xlink to the specified locator.
   *
   * @param db
   * @param xl
   * @param loc
   * @param role
   * @param title
   * @param label
   *
   * @throws DatabaseException
   */
  public static void addXLinkToLocator(Database db, XLink xl, Locator loc, String role, String title, String label) throws DatabaseException {
    // create the new locator for XLink
    LocatorForXLink lxl = LocatorForXLink.create(db);
    // set role
    lxl.setRole(role);

    // set XLink title
    lxl.setTitle(title);

    // set XLink reference
    lxl.setXLink(xl);

    // set XLink label
    lxl.setLabel(label);

    loc.addXLinksForLocator(lxl);
    // The join is registered on both the locator and the xlink, so removeAllXLinkLocators can
    // later find it from the xlink side.
    xl.addLocatorsForXLink(lxl);
  }

  /**
   * Remove a xlink from all his locators.
   *
   * This method delete all instances of LocatorForXLinks that links the given
   * XLink.
   *
   * @param db
   * @param xlink
   *
   * @throws DatabaseException
   */
  public static void removeAllXLinkLocators(Database db, XLink xlink) throws DatabaseException {
    LocatorForXLink locfxl;
    Locator loc;
    Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink();
    while (loci.hasNext()) {
      locfxl = loci.next();

      // detach from both sides before deleting
      loc = locfxl.getLocator();
      // Each join is detached from the xlink and from its locator before its database row is
      // deleted.
      xlink.removeLocatorsForXLink(locfxl);
      loc.removeXLinksForLocator(locfxl);
      locfxl.delete(db);

      locfxl =  null;
    }
  }

  /**
   * Remove a xlink from his locators on the specified URI.
   *
   * This method delete all instances of LocatorForXLinks that links the given
   * XLink on the specified URI.
   *
   * @param db
   * @param xlink
   * @param uri
   *
   * @throws DatabaseException
   */
  @Deprecated
  public static void removeXLinkFromLocators(Database db, XLink xlink, URI uri) throws DatabaseException {
    LocatorForXLink locfxl;
    Locator loc;
    Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink();
    while (loci.hasNext()) {
      locfxl = loci.next();
      loc = locfxl.getLocator();
      // check uri
      if (loc.getURI().equals(uri)) {
        xlink.removeLocatorsForXLink(locfxl);
        loc.removeXLinksForLocator(locfxl);
        locfxl.delete(db);
        locfxl = null;
      }
    }
  }

  /**
   * deletes the specified locator and cleans up any xlinks that use this locator.
   *
   * @param db
   * @param uri
   * @param loc
   *
   * @throws DatabaseException
   */
  public static void deleteLocator(Database db, URI uri, Locator loc) throws DatabaseException {
    XLink xl;
    LocatorForXLink lfx;
    Iterator<LocatorForXLink> lfxi;

    // get xlinks of this locator
    lfxi = loc.getXLinksForLocator();
    // The loop runs until getXLinksForLocator yields nothing, and the iterator is fetched again
    // after each deletion so it is never reused across a change.
    while (lfxi.hasNext()) {
      // get each xlink
      lfx = lfxi.next();
      // get the xlink that is connected to this link
      xl = lfx.getXLink();
      // A join with no xlink is logged and still deleted, so the locator can be removed.
      if (xl == null) {
        LOGGER.warn("Found a LocatorForXLink with a null XLink on URI {} and fragment {}", uri.getPath(), loc.getFragment());
      } else {
        // delete the xlink
        XLinkRule.deleteXLink(db, xl);
      }
      xl = null;
      // delete the locatorForXLink
      lfx.delete(db);
      lfx = null;
      // recreate the iterator
      lfxi = loc.getXLinksForLocator();
    }
    // delete the locator
    uri.removeLocators(loc);
    loc.delete(db);
  }

  /**
   * Get a locator based on the given xlink, if one exists.
   *
   * If multiple locators for this xlink exist, this
   * method will return one of them.  No guarantee is made as to which one will
   * be returned.
   *
   * This method returns null if no locator for this xlink exists.
   *
   * The database is not used.
   *
   * @param db
   * @param xl
   *
   * @return
   */
  public static Locator getLocatorByXLink(Database db, XLink xl) {
    LocatorForXLink lfx = LocatorRule.getLocatorForXLinkByXLink(xl);
    return lfx != null ? lfx.getLocator() : null;
  }

  /**
   * Get a locator based on the given xlink, if one exists.
   *
   * If multiple locators for this xlink exist, this
   * method will return one of them.  No guarantee is made as to which one will
   * be returned.
   *
   * This method returns null if no locator for this xlink exists.
   *
   * @param xl
   *
   * @return
   */
  public static Locator getLocatorByXLink(XLink xl) {
    LocatorForXLink lfx = LocatorRule.getLocatorForXLinkByXLink(xl);
    return lfx != null ? lfx.getLocator() : null;
  }

  /**
   * Get a locator based on the given xlink, if one exists.
   *
   * If multiple locators for this xlink exist, this
   * method will return one of them.  No guarantee is made as to which one will
   * be returned.
   *
   * This method returns null if no locator for this xlink exists.
   *
   * @param xl
   *
   * @return
   */
  public static LocatorForXLink getLocatorForXLinkByXLink(XLink xl) {
    // The search always starts from the thread root, not from the given xlink.
    xl = XLinkRule.getThreadRoot(xl);
    Iterator<LocatorForXLink> loci = xl.getLocatorsForXLink();
    LocatorForXLink lfx = null;
    while (loci.hasNext()) {
      lfx = loci.next();
      String role = lfx.getRole();
      // stop at the first locator whose role is neither a link nor an attachment
      if (role == null || (role.indexOf("link") == -1 && role.indexOf("attachment") == -1)) {
        break;
      }
    }
    return lfx;
  }

  /**
   * Returns a locator by URI and fragment.
   * @param db
   * @param uri
   * @param frag
   *
   * @return
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String frag) throws DatabaseException {
    return LocatorRule.getLocatorByURIFragment(db,uri,frag,null);
  }

  /**
   * Returns a locator based on its URI and fragment, with the specified behaviour.
   * @param db
   * @param uri
   * @param frag
   * @param behavior
   *
   * @return
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String frag, String behavior) throws DatabaseException {
    // check for 'default' fragment
    if ("default".equalsIgnoreCase(frag)) frag = "default";

    Locator loc = null;
    Iterator<Locator> i = uri.getLocators(Predicates.predicateLocatorFragment(db, frag));
    while (i.hasNext()) {
      Locator aloc = i.next();
      // check exact fragment
      if (aloc.getFragment().equals(frag)) {
        loc = aloc;
      } else {
        throw new DatabaseException("Cannot create locator fragment "+frag+" because "+aloc.getFragment()+" already exists");
      }
    }

    if (loc == null) {
      // A null fragment is rejected only when it must be created.
      if (frag == null) throw new DatabaseException("Locator fragment can not be null");
      // PDF fragments ending in "-s" get a running number. Example: "pspdf(a-s" with two existing
      // locators starting with it becomes "pspdf(a-s3)".
      if (frag.startsWith("pspdf(") && frag.endsWith("-s")) {
        Collection<Locator> lc = uri.getLocatorsCol(Predicates.predicateLocatorFragmentStartsWith(db, frag));
        frag += (lc.size()+1) + ")";
      }
      loc = Locator.create(db);
      // set the fragment
      loc.setFragment(frag);
      if (behavior != null) loc.setBehavior(behavior);
      // The inserted instance replaces the local one before it is added to the URI.
      loc = loc.insert(db);
      uri.addLocators(loc);
    }
    return loc;
  }

}
