package com.mirirel.mail;

/**
 * The list of email templates and their default sender.
 */
public enum EmailTemplate {

  /**
   * Confirm that a comment has been accepted.
   */
  accept_comment(From.member),

  /**
   * An auto-responder email.
   */
  auto_responder(From.obvavik),

  /**
   * Confirm a request to change email address.
   */
  change_email_confirm(From.obvavik),

  /**
   * Confirm a password change.
   */
  change_password(From.obvavik),

  /**
   * Send a daily digest of activity.
   */
  daily_digest(From.group),

  /**
   * Send an external email.
   */
  external(From.obvavik),

  /**
   * Confirm a request to accept a new member.
   */
  membership_accept(From.member),

  /**
   * Confirm a request to accept a new member.
   */
  membership_complete(From.group),

  /**
   * Confirm a request to accept a new member.
   */
  membership_confirm(From.group),

  /**
   * Confirm a request to accept a new member.
   */
  membership_new_member(From.member),

  /**
   * A comment has been added to an URI.
   */
  new_comment(From.member),

  /**
   * A member has been added to this group.
   */
  new_member(From.group),

  /**
   * A new URI was added in the group.
   */
  new_uri(From.member),

  /**
   * A new version of a document has been made available.
   */
  new_version(From.member),

  /**
   * A confirmation that an account will be out of office.
   */
  out_of_office_change(From.obvavik),

  /**
   * A warning that an account will be out of office.
   */
  out_of_office_warning(From.obvavik),

  /**
   * Confirm that a comment has been rejected.
   */
  reject_comment(From.obvavik),

  /**
   * Confirmation that the password has been reset.
   */
  reset_password_complete(From.obvavik),

  /**
   * Request to reset the password.
   */
  reset_password_confirm(From.obvavik);

  /**
   * The file name of the template, derived from the constant name.
   */
  private final String _filename;

  /**
   * The default sender of the email.
   */
  private final From _defaultFrom;

  /**
   * The filename is fixed once per constant, so toString and forFilename always agree.
   */
  private EmailTemplate(From from) {
    // For example, change_email_confirm becomes "change-email-confirm".
    this._filename = name().replace('_', '-');
    this._defaultFrom = from;
  }

  /**
   * @return The name of the template.
   */
  @Override
  public String toString() {
    // Returns the hyphenated filename, not the constant name, so valueOf cannot parse this result;
    // use forFilename instead.
    return this._filename;
  }

  /**
   * @return The origin of the email.
   */
  From defaultFrom() {
    return this._defaultFrom;
  }

  /**
   * Returns the <code>EmailTemplate</code> for the specified name.
   *
   * @param filename a filename (without the extension)
   *
   * @return an <code>EmailTemplate</code> or <code>null</code> if not found.
   */
  public static EmailTemplate forFilename(String filename) {
    // Linear scan over all constants; the match is exact and case-sensitive, and must not include
    // a file extension.
    for (EmailTemplate template : EmailTemplate.values()) {
      if (template._filename.equals(filename)) return template;
    }
    // Null, unknown or underscored names all end here.
    return null;
  }

}
