package com.mirirel.generator;

import com.mirirel.db.DatabaseException;
import com.mirirel.permission.PermissionCheck;

import java.util.List;

/**
 *
 * Implementation for generator when we should make multiple checks.
 */
public interface MultipleCheck {

  /**
   * Get permission checkers for generator.
   * @param req The generator request.
   * @return A list of all permissions checker with reference to this request.
   * @throws DatabaseException When an error occurs with the use of the database.
   */
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException;

}
