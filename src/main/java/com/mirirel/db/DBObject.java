package com.mirirel.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.Query;

/**
 * Base class of the persistent objects.
 *
 * <p>It holds no persistent state: each subclass declares and maps its own id. Instances are
 * made persistent with {@link #insert(Database)} and removed with {@link #delete(Database)}.
 */
public abstract class DBObject {

  /**
   * @return the id of this object in the database, or <code>null</code> until it is inserted.
   */
  public abstract Long getId();

  /**
   * Makes this object persistent in the given database.
   *
   * @param db The database to persist this object to.
   *
   * @return the persistent object.
   *
   * @throws InsertFailedException if the object cannot be made persistent.
   */
  public DBObject insert(Database db) throws InsertFailedException {
    try {
      return db.getPersistenceManager().makePersistent(this);
    } catch (JDOException ex) {
      throw new InsertFailedException(ex.getMessage());
    }
  }

  /**
   * Deletes this object from the given database.
   *
   * @param db The database to delete this object from.
   *
   * @throws DeleteFailedException if the object cannot be deleted.
   */
  public void delete(Database db) throws DeleteFailedException {
    try {
      db.getPersistenceManager().deletePersistent(this);
    } catch (JDOException ex) {
      throw new DeleteFailedException(ex.getMessage());
    }
  }

  /**
   * Returns the objects of the given class whose field refers to this object and that match the
   * predicate.
   *
   * @param cl    The class of the objects linked to this one.
   * @param field The field of that class which refers to this object.
   * @param pred  The predicate, an instance of {@link Predicate}.
   *
   * @return the matching objects.
   */
  <T> List<T> getLinked(Class<? extends DBObject> cl, String field, Object pred) {
    PSQuery<DBObject> pq = new PSQuery<DBObject>(cl, "this." + field + ".id == linkedownerid", pred);
    pq.addParameter("java.lang.Long linkedownerid", getId());
    return results(pq);
  }

  /**
   * Runs a query of the objects linked to this one.
   *
   * @param pq The query, with its parameters.
   *
   * @return the matching objects.
   */
  @SuppressWarnings("unchecked")
  static <T> List<T> results(PSQuery<DBObject> pq) {
    Query q = pq.toQuery();
    try {
      return new ArrayList<T>((Collection<T>) q.executeWithMap(pq.getParameters()));
    } finally {
      q.closeAll();
    }
  }

}
