package com.mirirel.security;

import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.Transaction;
import com.mirirel.rule.MemberForGroupRule;
import com.mirirel.rule.Role;

import java.sql.Timestamp;

import javax.jdo.Query;

/**
 * Members, groups and memberships for the tests of the security, permission, state and web
 * packages, in the database the settings name; names are new on each run.
 *
 * <p>A member row is inserted by SQL as a registration would store it (the program has no
 * Member setters for it); groups and memberships go through the program's db/ and rule/ classes.
 */
public final class Fixtures {

  private Fixtures() {}

  /** @return The prefix followed by a suffix new on each call. */
  public static String unique(String prefix) {
    return prefix + Long.toString(System.nanoTime(), 36);
  }

  /**
   * A member whose username is also the start of its email address.
   *
   * @param submitPref The flags of the member ('u' for one not activated yet), may be null.
   */
  public static Member member(Database db, String username, String password, String submitPref) throws Exception {
    Transaction tr = new Transaction(db);
    tr.begin();
    TestSupport.sql(db,
        "INSERT INTO MEMBER (Username, Email, FirstName, Surname, Password, SubmitPref, Created) VALUES (?, ?, ?, ?, ?, ?, ?)",
        username, username + "@example.org", "Test", username,
        SecurityUtils.encodeAndSaltPassword(password), submitPref, new Timestamp(System.currentTimeMillis()));
    tr.commit();
    return DatabaseQuery.getMemberByUsername(db, username);
  }

  /** A group of the given name and flags. */
  public static Group group(Database db, String name, String flags) throws DatabaseException {
    Transaction tr = new Transaction(db);
    tr.begin();
    Group grp = Group.create(db);
    grp.setName(name);
    grp.setFlags(flags);
    grp.setOwner("PS");
    grp.setOwnerDirectory(name);
    grp = grp.insert(db);
    tr.commit();
    return grp;
  }

  /** The group named "admin", made if the database has none. */
  public static Group adminGroup(Database db) throws DatabaseException {
    Group grp = DatabaseQuery.getGroupByName(db, "admin");
    return grp != null ? grp : group(db, "admin", "");
  }

  /** Registers the member in the group, then gives the membership the role. */
  public static MemberForGroup join(Database db, Member member, Group grp, Role role) throws DatabaseException {
    Transaction tr = new Transaction(db);
    tr.begin();
    MemberForGroup mfg = MemberForGroupRule.register(db, tr, member, grp, "Immediate", true, null, true);
    tr.begin();
    mfg.setEditor(role.isEditor());
    mfg.setEditorFlags(role.updateFlags(null));
    tr.commit();
    return mfg;
  }
}
