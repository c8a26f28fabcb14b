package com.mirirel.generator;

import com.mirirel.db.DatabaseException;
import com.mirirel.permission.PermissionCheck;

/**
 *
 * Implementation for generator permissions system.
 */
public interface SingleCheck {

  /**
   * Get permission for generator.
   * @param req The generator request
   * @return A checker with reference to this request.
   * @throws DatabaseException When an error occurs with the use of the database.
   */
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException;

}
