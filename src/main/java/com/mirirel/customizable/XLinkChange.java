package com.mirirel.customizable;

import com.mirirel.db.XLink;

/**
 * Class to contain information for a changed XLink.
 */
public final class XLinkChange {

  /** XLink document object. */
  private final XLink xl;

  /** Type of the change. */
  private final String type;

  /**
   * Create an XLinkChange instance for a changed XLink and its type.
   *
   * @param xlink The changed xlink instance
   * @param change the type of change
   */
  public XLinkChange(XLink xlink, String change) {
    // Neither argument is checked. A null type fails later, when XLinkChanges searches it for
    // keywords.
    this.xl = xlink;
    this.type = change;
  }

  /**
   * @return the changed XLink
   */
  public XLink getXLink() {
    return this.xl;
  }

  /**
   * @return The type of change for this XLink
   */
  public String getType() {
    return this.type;
  }

}
