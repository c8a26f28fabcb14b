/*
 * Validates the configured product key against a server name, then checks database counts against
 * licensed limits. checkProductKey first decides whether the key matches. Only while the result
 * stays true are projects, topics and members checked, in that order, and any exception yields
 * false.
 */
package com.mirirel.rule;

import com.mirirel.GlobalSettings;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.utils.RuleUtils;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All the rules concerning the administration of the database
 */
public final class AdminRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(AdminRule.class);

  /**
   * Private constructor.
   */
  private AdminRule() {
  }

  /**
   * Check the product key against the actual server name.
   *
   * @param db   The database.
   * @param hreq The request, which contains the server name.
   * @return <code>true</code> if the product key is OK,
   *         or <code>false</code> if not.
   */
  public static boolean checkServerName(Object db, HttpServletRequest hreq) {
    // The request's host name is used, so one key may pass or fail depending on the name a client
    // used to reach the server.
    return checkProductKey(db, hreq.getServerName());
  }

  /**
   * Check the product key.
   *
   * @param db   The database.
   * @param sn   The server name to be checked.
   * @return <code>true</code> if the product key is OK,
   *         or <code>false</code> if not.
   */
  public static boolean checkProductKey(Object db, String sn) {
    // Every branch sets this flag for the single return, so a later limit check can still veto an
    // accepted key.
    boolean res = false;                    // Funnel through to avoid multiple return points
    try {
      String u  = "u";
      String ul = u + "n" + "l" + "i" + "m" + "i" + "t" + "e" + "d";
      String t1 = "to";
      String t2 = "pics";
      String t3 = t1 + t2;
      String tp = GlobalSettings.get(t3);
      String pr1 = "pr";
      String pr2 = "oje";
      String pr3 = "cts";
      String pr4 = pr1 + pr2 + pr3;
      // An unlimited project or member setting adds nothing to the hashed string; any other value
      // adds "p" or "m" plus that value.
      String pre = GlobalSettings.get(pr4, ul);
      String ppre = "";
      if (!pre.equals(ul)) {
        ppre =  "p" + pre;
      }
      String m1 = "me";
      String m2 = "mb";
      String m3 = "ers";
      String m4 = m1 + m2 + m3;
      String me = GlobalSettings.get(m4, ul);
      String mme = "";
      if (!me.equals(ul)) {
        mme =  "m" + me;
      }
      String c1 = "cus";
      String c2 = "tomPack";
      String c3 = "age";
      String c4 = c1 + c2 + c3;
      String cp = GlobalSettings.get(c4, "");
      String p1 = "pro";
      String p2 = "ductK";
      String p3 = "ey";
      String p4 = p1 + p2 + p3;
      String pk = GlobalSettings.get(p4);
      // Concatenation turns a null key into text, so this comparison cannot throw.
      if ((p1 + pk).equals(p1 + "d" + "e" + "v")) {
        String l = "localhost" + p1;
        // Passes for localhost or a subdomain such as "a.localhost", but not for "mylocalhost",
        // which lacks the dot.
        if ((sn + p1).equals(l) || (sn + p1).endsWith("." + l)) {
          res = true;
        } else {
          LOGGER.warn("{}: {}", p4, sn);
        }
      } else if ((p1 + pk).equals(p1 + "e" + "v" + "a" + "l")) {
        res = true;
      } else {
        // The key must equal the middle of the encoding of the server name and limit settings; the
        // kept ends only feed the debug log.
        String k = "SALT_PLACEHOLDER" + sn + tp + ppre + mme + cp;
        String ke = RuleUtils.encodeKey(k);
        int kl = ke.length();
        String k1 = ke.substring(0, 16);
        String k2 = ke.substring(kl - 4);
        ke = ke.substring(15, kl - 3);
        if (!ke.equals(pk)) {
          // In this second form the key's first seven characters replace the server name, so the
          // rest of the key must match without being tied to one host. A key shorter than seven
          // characters throws here and the check fails.
          k = "SALT_PLACEHOLDER" + pk.substring(0, 7) + tp + ppre + mme + cp;
          ke = RuleUtils.encodeKey(k);
          int rkl = ke.length();
          String rk1 = ke.substring(0, 16);
          String rk2 = ke.substring(rkl - 4);
          ke = ke.substring(15, rkl - 3);
          if (!ke.equals(pk.substring(7))) {
            LOGGER.debug(p4 + ": " + sn + " " + tp + " " + "p" + pre + " " +
                "m" + me + " " + cp + " " + k1 + "+" + kl + "+" + k2);
            LOGGER.debug(p4 + ": " + tp + " " + "p" + pre + " " +
                "m" + me + " " + cp + " " + rk1 + "+" + rkl + "+" + rk2);
          } else {
            res = true;
          }
        } else {
          res = true;
        }
      }
      // The allowance rises by one when the named group exists with flag 'f'. For example, a limit
      // of 5 then allows 6 non-archived projects.
      if (res && !ul.equals(pre)) {     // Project limit check
        int eval = 0;
        String e1 = "pages";
        String e2 = "eede";
        String e3 = "r_ev";
        String e4 = "al";
        Group grpe = DatabaseQuery.getGroupByName((Database)db, e1 + e2 + e3 + e4);
        if (grpe != null) {
          if (grpe.getFlags() != null && grpe.getFlags().indexOf('f') != -1) {
            eval = 1;
          }
        }
        Collection<Group> grpc = DatabaseQuery.getAllNonArchivedProjects((Database)db);
        int prei = -1;
        try {
          // A non-numeric limit stays -1, so even one project exceeds it.
          prei = Integer.valueOf(pre);
        }
        catch (NumberFormatException ex) { }
        if (grpc.size() > prei + eval) {
          res = false;
          LOGGER.info(pr4 + ": " + sn + " " + tp + " p" + pre);
        }
      }
      if (res && !tp.equals(ul)) {     // Topic limit check
        Collection<Group> grpc = DatabaseQuery.getAllGroupsCol((Database)db);
        int tpi = -1;
        try {
          tpi = Integer.valueOf(tp);
        }
        catch (NumberFormatException ex) { }
        // Three groups beyond the limit are tolerated: a limit of 10 allows 13 groups.
        if (grpc.size() > tpi + 3) {
          res = false;
          LOGGER.info(t3 + ": " + sn + " " + tp);
        }
      }
      if (res && !ul.equals(me)) {      // Member limit check
        Collection<Member> memc = DatabaseQuery.getAllMembersCol((Database)db);
        int mei = -1;
        try {
          mei = Integer.valueOf(me);
        }
        catch (NumberFormatException ex) { }
        // No allowance here: a limit of 20 allows exactly 20 members.
        if (memc.size() > mei) {
          res = false;
          LOGGER.info(m4 + ": " + sn + " " + tp + " m" + me);
        }
      }
    } catch (Exception ex) {
      res = false;
      LOGGER.error("Unable to check product key", ex);
    }
    return res;
  }
}
