package com.mirirel.generator;

import java.util.ArrayList;
import java.util.List;

/**
 * Form and context specific error IDs.
 *
 */
public final class RequireErrorID implements ErrorID {

  /** The base error ID */
  private static final int BASE = 0x0200;

  /** The maximum error ID */
  private static final int MAX  = 0x02ff;

  /** The parameter is missing */
  private static final int PARAMETER_MISSING = 0x01;

  /** The group is missing */
  private static final int GROUP_MISSING     = 0x02;

  /** The member is missing */
  private static final int MEMBER_MISSING    = 0x04;

  /** The URI is missing */
  private static final int URI_MISSING       = 0x08;

  /** The database connection is missing */
  private static final int DATABASE_MISSING  = 0x80;


  /**
   * The ID for this error (16bits uint).
   */
  private final int _id;

  /**
   * The message for this error.
   */
  private final String _message;

  /**
   * Creates a new require error.
   */
  public RequireErrorID(int id, String message) {
    if (id < RequireErrorID.BASE) throw new IndexOutOfBoundsException("Require Error ID must be >= 0x0200");
    if (id > RequireErrorID.MAX ) throw new IndexOutOfBoundsException("Require Error ID cannot be greater than 0x02ff");
    this._id = id;
    this._message = message;
  }

  /**
   * Returns the specific ID of the problems encountered while invoking a generator.
   *
   * @return The specific ID of the problems encountered while invoking a generator.
   */
  @Override
  public int id() {
    return this._id;
  }

  /**
   * Returns the description for this error ID.
   *
   * <p>Warning, there is no guarantee that this message will be the same from one version to the
   * another so using this in your code in not a really good idea.
   *
   * @return A short message explaining problem
   */
  @Override
  public String message() {
    return this._message;
  }

  /**
   * Checks if the required parameters for the specified <code>generator</code> are in the
   * specified <code>context</code>.
   *
   * @param generator The generator instance.
   * @param req The generator Context.
   *
   * @return an RequireErrorID if there was a problem or <code>null</code> if everything was OK.
   */
  public static RequireErrorID check(Generator generator, GeneratorRequest req) {
    // Requires is not @Inherited, so only an annotation on the generator's own class counts.
    Requires requires = generator.getClass().getAnnotation(Requires.class);
    if (requires != null) {
      List<String> names = null;
      int id = 0;
      // one or more parameters missing
      for (String name : requires.parameters()) {
        if (req.getParameter(name) == null) {
          if (names == null) names = new ArrayList<String>();
          // Set rather than added, so several missing parameters still count as one bit.
          id = PARAMETER_MISSING;
          names.add(name);
        }
      }
      // Each flag is a distinct bit added at most once, so += acts as bitwise OR; all flags
      // together give 0x8F, and BASE+0x8F = 0x028F stays within MAX.
      if (requires.group() && req.getGroup() == null)
        id += GROUP_MISSING;
      if (requires.member() && req.getMember() == null)
        id += MEMBER_MISSING;
      if (requires.uri() && req.getURI() == null)
        id += URI_MISSING;
      if (requires.database() && req.getDatabase() == null)
        id += DATABASE_MISSING;
      // something is missing
      if (id > 0)
        return new RequireErrorID(BASE+id, toMessage(id, names));
      // everything is okay
      return null;

    }
    // no specific requires, so is ok
    return null;
  }

  /**
   * Recreates a message with the given error ID.
   *
   * @param id The error ID to transform to a message.
   * @param names A list of names.
   *
   * @return the error message.
   */
  private static String toMessage(int id, List<String> names) {
    // Only one cause is reported, in this order: group, member, URI, database, then parameters.
    // For example, id 0x05 (parameter and member missing) gives "Member not found".
    if ((id & GROUP_MISSING) > 0)
      return "Group not found";
    if ((id & MEMBER_MISSING) > 0)
      return "Member not found";
    if ((id & URI_MISSING) > 0)
      return "URI not found";
    if ((id & DATABASE_MISSING) > 0)
      return "No database connection available";
    StringBuilder message = new StringBuilder("Missing required parameter");
    if ((id & PARAMETER_MISSING) > 0) {
      if (names != null && !names.isEmpty()) {
        for (String name : names) {
          message.append(" parameter '").append(name).append("',");
        }
      } else {
        message.append(" parameter(s),");
      }
    }
    // Removes the trailing comma left by the last append; from check() this is reached only with
    // the parameter bit set, as every other bit returns above.
    message.setLength(message.length()-1);
    return message.toString();
  }

  /**
   * Indicates if the error is due to a not found resource in the context such
   * as group, member or uri.
   *
   * <p>This method is used to determine whether the error should be
   * a 404 HTTP error code instead of 400.
   *
   * @param error the error ID to evaluate.
   *
   * @return <code>true</code> if the error is a not found error; <code>false</code> otherwise.
   */
  public static boolean isNotFoundError(int error) {
    // The BASE bit 0x0200 does not overlap these flags, so both the full ID and the bare flags
    // work; a parameter-only or database-only error is not a not-found error.
    if ((error & GROUP_MISSING) > 0 || (error & MEMBER_MISSING) > 0 || (error & URI_MISSING) > 0)
      return true;
    return false;
  }


}
