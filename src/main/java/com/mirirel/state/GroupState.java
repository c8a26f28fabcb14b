/*
 * Holds a snapshot of three last-modified dates for a group. The dates are assembled through the
 * nested Builder, whose setters can be called in any order before build. Any date left unset stays
 * null.
 */
package com.mirirel.state;

import java.io.Serializable;
import java.util.Date;

/**
 * @see GroupStateManager
 */
public final class GroupState implements Serializable {

  private static final long serialVersionUID = 20160719;

  private final Date _commentsModified;

  private final Date _urisModified;

  private final Date _xrefsModified;

  /**
   * This constructor is private, so instances come only from Builder.build. The Date arguments are
   * stored as passed and are not copied.
   */
  private GroupState(Date commentsModified, Date uriModified, Date xrefsModified) {
    _commentsModified = commentsModified;
    _urisModified = uriModified;
    _xrefsModified = xrefsModified;
  }

  public Date getCommentsModified() {
    return _commentsModified;
  }

  public Date getURIsModified() {
    return _urisModified;
  }

  public Date getXRefsModified() {
    return _xrefsModified;
  }

  /**
   * Builder for unmodifiable {@link GroupState} objects.
   */
  public static final class Builder {

    private Date commentsModified;
    private Date urisModified;
    private Date xrefsModified;

    public void setCommentsModified(Date date) {
      this.commentsModified = date;
    }

    public void setURIsModified(Date date) {
      this.urisModified = date;
    }

    public void setXRefsModified(Date date) {
      this.xrefsModified = date;
    }

    public GroupState build() {
      // Each call creates a new GroupState from the builder's current fields, so one builder can
      // produce several states.
      return new GroupState(this.commentsModified, this.urisModified, this.xrefsModified);
    }
  }

}
