package com.mirirel.rule;

import com.mirirel.TemplateConstants;
import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Host;
import com.mirirel.db.Member;
import com.mirirel.db.Transaction;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jdo.Query;

/**
 * Data the rule tests start from, made in the database the settings name: the site's host, the
 * "admin" and "public" groups that every group and comment is linked to, and members (rows that
 * the registration pages, absent here, would write).
 */
final class RuleTestData {

  private static final AtomicInteger COUNT = new AtomicInteger();

  private RuleTestData() {}

  /** A database with a started transaction and the common groups and host. */
  static Database open() throws DatabaseException {
    Database db = TestSupport.openDatabase();
    new Transaction(db).begin();
    host(db);
    group(db, GroupRule.ADMIN_GROUP, null);
    group(db, GroupRule.PUBLIC_GROUP, null);
    return db;
  }

  /** Commits and closes. */
  static void close(Database db) throws DatabaseException {
    new Transaction(db).commit();
    db.close();
  }

  /** A group name (lowercase letters and digits) no earlier run used. */
  static String name(String prefix) {
    return prefix + Long.toString(System.currentTimeMillis() % 1000000000L, 36) + COUNT.incrementAndGet();
  }

  /** The host of the site's documents. */
  static Host host(Database db) throws DatabaseException {
    Host host = HostRule.resolveHost(db, TemplateConstants.get("webSiteAddress"));
    return host != null ? host : HostRule.createHost(db, TemplateConstants.get("webSiteAddress"), false);
  }

  /** The group of that name, inserted with these flags when missing. */
  static Group group(Database db, String name, String flags) throws DatabaseException {
    Group group = DatabaseQuery.getGroupByName(db, name);
    if (group == null) {
      group = Group.create(db);
      group.setName(name);
      group.setFlags(flags);
      group = group.insert(db);
    }
    return group;
  }

  /** A new member with this username. */
  static Member member(Database db, String username) throws DatabaseException {
    TestSupport.sql(db, "INSERT INTO MEMBER (Username, Email, FirstName, Surname, Password, Created) VALUES (?, ?, ?, ?, ?, NOW())",
        username, username + "@example.org", "Ann", "Lee " + username, "x");
    return DatabaseQuery.getMemberByUsername(db, username);
  }

}
