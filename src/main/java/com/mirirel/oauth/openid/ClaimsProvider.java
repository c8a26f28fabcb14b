package com.mirirel.oauth.openid;

import com.mirirel.db.CommitTransactionException;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Member;
import com.mirirel.db.QueryFailedException;
import com.mirirel.db.Transaction;
import com.mirirel.oauth.jwt.JWTClaimSet;
import com.mirirel.rule.MemberRule;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OpenID 'Claims' to be added to the ID token.
 *
 */
public final class ClaimsProvider {

  private final static Logger LOGGER = LoggerFactory.getLogger(ClaimsProvider.class);

  /**
   * Returns the claims for the specified member and scope.
   *
   * @param db       The database.
   * @param memberId The ID of the member to get the claims for.
   * @param scopes   The authorized scopes.
   *
   * @return The set of claims to be added to the ID token.
   */
  public JWTClaimSet getClaims(Database db, Long memberId, Set<String> scopes) {
    JWTClaimSet claims = new JWTClaimSet();

    Transaction tr = new Transaction(db);
    try {
      Member member = DatabaseQuery.getMemberById(db, memberId);

      // Only the "profile" and "email" scopes add claims; other scopes add nothing, so an empty
      // scope set returns an empty claim set.
      if (scopes.contains("profile")) {
        // The full name joins first name and surname with one space, e.g. "Ann" and "Lee" give
        // "Ann Lee", and surname "Lee" alone gives "Lee".
        claims.addClaim("name", MemberRule.getFullName(member));
        claims.addClaim("given_name", member.getFirstName());
        claims.addClaim("family_name", member.getSurname());
        claims.addClaim("preferred_username", member.getUsername());
      }

      if (scopes.contains("email")) {
        claims.addClaim("email", member.getEmail());
      }

    } catch (QueryFailedException ex) {
      tr.abort();
    } finally {
      try {
        tr.commit();
      } catch (CommitTransactionException e) {
        LOGGER.error("Unable to provide open ID claims", e);
      }
    }

    // If the member query fails, the claims gathered up to that point are still returned.
    return claims;
  }
}
