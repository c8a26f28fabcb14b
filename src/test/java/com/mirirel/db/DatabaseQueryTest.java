/*
 * Runs DatabaseQuery and Predicates against the database, each row being created inside a
 * transaction that the @After method aborts. Names carry a nanoTime suffix so that queries by name
 * or prefix match only rows of the current test. Each test builds its own host, URIs, groups,
 * locators and xlinks through small helpers that insert them.
 */
package com.mirirel.db;

import static org.junit.Assert.assertEquals;

import com.mirirel.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Query rules of DatabaseQuery and Predicates on MariaDB: paging, LIKE escaping, JDOQL and SQL
 * lookups, predicates over the collections of an entity. Each test runs in a transaction that is
 * rolled back.
 */
public class DatabaseQueryTest {

  /**
   * JUnit 4 makes a new instance for each test, so each test gets its own suffix.
   */
  private final String n = Long.toString(System.nanoTime());
  private Database db;
  private Transaction tr;
  private Host host;

  @Before
  public void begin() throws Exception {
    this.db = TestSupport.openDatabase();
    this.tr = new Transaction(this.db);
    // The transaction is begun before the host insert, so the host is rolled back along with
    // everything the test adds.
    this.tr.begin();
    this.host = Host.create(this.db);
    this.host.setName("host-" + this.n);
    this.host = this.host.insert(this.db);
  }

  @After
  public void rollback() {
    // abort undoes every insert of the test before the connection is closed.
    this.tr.abort();
    this.db.close();
  }

  @Test
  public void groupsArePagedInNameOrder() throws Exception {
    // Groups are inserted in the order c, a, b, so the expected lists show the query sorting by
    // name.
    for (String s : new String[] {"c", "a", "b"}) group(s);
    // From the sorted names a, b, c, the call whose last argument is false returns only b, and the
    // same call with true returns b and c.
    assertEquals(Arrays.asList("tq" + n + "-b"), names(DatabaseQuery.getGroupsByNameprefix(db, 2, 1, "tq" + n + "-", false, true, false)));
    assertEquals(Arrays.asList("tq" + n + "-b", "tq" + n + "-c"), names(DatabaseQuery.getGroupsByNameprefix(db, 2, 1, "tq" + n + "-", false, true, true)));
  }

  @Test
  public void pathLookupsIgnoreCaseAndEscapeWildcards() throws Exception {
    // The underscore in /Tq_Docs is a LIKE wildcard that /TqXDocs would match if unescaped, so a
    // single hit shows it is escaped, and the lowercase path shows case is ignored.
    URI doc = uri("/Tq_Docs" + n + "/A.psml");
    uri("/TqXDocs" + n + "/b.psml");
    // SQL with LIKE, mapped back to URI objects
    Collection<URI> found = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, "http", host.getName(), 80, "/tq_docs" + n + "/");
    assertEquals(1, found.size());
    assertEquals(doc.getId(), found.iterator().next().getId());
    // JDOQL
    assertEquals(doc.getId(), DatabaseQuery.getURIBySchemeHostPortPath(db, "http", host.getName(), 80, "/TQ_DOCS" + n + "/a.PSML").getId());
    // A URI id that matches no row has no groups
    assertEquals(0, DatabaseQuery.getGroupsByURIIdCol(db, 0L).size());
  }

  @Test
  public void predicatesFilterTheCollectionsOfAnEntity() throws Exception {
    URI doc = uri("/tq" + n + "/doc.psml");
    Locator def = locator(doc, "default");
    locator(doc, "frag-2");
    Group a = group("a");
    Group b = group("b");
    // Of the three xlinks on the default locator only this one is a Comment in group a; the other
    // two are a Comment in group b and an archived comment in group a.
    LocatorForXLink seen = attach(def, xlink("Comment", a));
    attach(def, xlink("Comment", b));
    attach(def, xlink("archive-Comment", a));

    // Only the default fragment passes the predicate, so frag-2 is left out.
    Collection<Locator> locs = doc.getLocatorsCol(Predicates.predicateLocatorFragment(db, "default"));
    assertEquals(Arrays.asList(def), new ArrayList<>(locs));
    Iterator<LocatorForXLink> lfxi = def.getXLinksForLocator(
        Predicates.predicateXLinkForLocatorByGroups(db, Arrays.asList(a.getName()), false));
    // The group predicate with group a is expected to yield this one link alone.
    assertEquals(seen, lfxi.next());
    assertEquals(false, lfxi.hasNext());
  }

  private Group group(String suffix) throws DatabaseException {
    Group g = Group.create(db);
    g.setName("tq" + n + "-" + suffix);
    g.setFlags("");
    return g.insert(db);
  }

  private URI uri(String path) throws DatabaseException {
    URI u = URI.create(db);
    u.setScheme("http");
    u.setHost(host);
    u.setPort(80);
    u.setPath(path);
    return u.insert(db);
  }

  private Locator locator(URI u, String fragment) throws DatabaseException {
    Locator loc = Locator.create(db);
    loc.setFragment(fragment);
    loc = loc.insert(db);
    // Adding the inserted locator to the URI is what lets getLocatorsCol find it.
    u.addLocators(loc);
    return loc;
  }

  private XLink xlink(String role, Group g) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    xl.setAccepted(true);
    xl.setDate(new Date());
    xl = xl.insert(db);
    GroupForXLink gfx = GroupForXLink.create(db);
    gfx.setGroup(g);
    xl.addGroupsForXLink(gfx);
    // The join row is inserted after being added to the xlink, which ties it to both the xlink and
    // the group.
    gfx.insert(db);
    return xl;
  }

  private LocatorForXLink attach(Locator loc, XLink xl) throws DatabaseException {
    LocatorForXLink lfx = LocatorForXLink.create(db);
    lfx.setXLink(xl);
    // Both sides are set, so the link is seen from the locator and from the xlink.
    loc.addXLinksForLocator(lfx);
    xl.addLocatorsForXLink(lfx);
    return lfx;
  }

  /**
   * The list keeps the query's order, so the assertions check order as well as content.
   */
  private static List<String> names(List<Group> groups) {
    List<String> names = new ArrayList<>();
    for (Group g : groups) names.add(g.getName());
    return names;
  }

}
