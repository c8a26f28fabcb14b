/*
 * Stores the moderation quota of a membership and the number received as one row of MODERATOR with
 * a generated id; create builds an unsaved object and insert stores it and gives it its id.
 */
package com.mirirel.db;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The moderation quota of a membership.
 */
@PersistenceCapable(table = "MODERATOR")
public class Moderator extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "ModeratorID")
  private Long id;

  /**
   * Both counters are primitive ints, so a new instance holds 0 in each until its setter is
   * called, and neither column is written as null.
   */
  @Column(name = "Quota")
  private int quota;

  @Column(name = "QuotaReceived")
  private int quotaReceived;

  private Moderator() {
  }

  /**
   * Creates an instance that still requires an insert to the database.
   */
  public static Moderator create(Database db) throws CreateFailedException {
    return new Moderator();
  }

  @Override
  public Moderator insert(Database db) throws InsertFailedException {
    return (Moderator) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public void setQuota(int quota) {
    this.quota = quota;
  }

  public void setQuotaReceived(int quotaReceived) {
    this.quotaReceived = quotaReceived;
  }

}
