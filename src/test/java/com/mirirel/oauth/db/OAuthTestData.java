package com.mirirel.oauth.db;

import com.mirirel.TestSupport;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Member;

import javax.jdo.Query;

/**
 * Rows that the OAuth tests need and the program never creates itself (members and clients are
 * registered elsewhere): put in and taken out with SQL.
 */
public final class OAuthTestData {

  private OAuthTestData() {}

  /** A member named "Ann Lee" with the given username. */
  public static Member member(Database db, String username) throws Exception {
    TestSupport.sql(db, "INSERT INTO MEMBER (USERNAME, EMAIL, FIRSTNAME, SURNAME) VALUES (?, ?, ?, ?)",
        username, username + "@example.test", "Ann", "Lee");
    return DatabaseQuery.getMemberByUsername(db, username);
  }

  /** A client of the member, its tokens living the given numbers of seconds. */
  public static Client client(Database db, String identifier, Member owner, long accessSeconds, long refreshSeconds)
      throws Exception {
    TestSupport.sql(db, "INSERT INTO CLIENT (NAME, IDENTIFIER, MEMBERID, ACCESSTOKENMAXAGE, REFRESHTOKENMAXAGE) VALUES (?, ?, ?, ?, ?)",
        identifier, identifier, owner.getId(), accessSeconds, refreshSeconds);
    return OAuthQuery.getClientByIdentifier(db, identifier);
  }

  /** Removes the member, its clients and all their tokens. */
  public static void remove(Database db, Member member) {
    if (member == null) return;
    Long id = member.getId();
    TestSupport.sql(db, "DELETE FROM PERSISTENT_TOKEN WHERE MEMBERID = ? OR CLIENTID IN (SELECT CLIENTID FROM CLIENT WHERE MEMBERID = ?)", id, id);
    TestSupport.sql(db, "DELETE FROM CLIENT WHERE MEMBERID = ?", id);
    TestSupport.sql(db, "DELETE FROM MEMBER WHERE MEMBERID = ?", id);
  }
}
