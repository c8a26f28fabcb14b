package com.mirirel.generator;

import com.mirirel.db.DatabaseException;

import java.io.IOException;

/**
 * Cacheable generator.
 *
 * <p>If a generator implement this interface, the cache checker will execute this method
 * to get the etag to check.
 */
public interface Cacheable {

  /**
   * @return The identifier for the current generator's resource.
   * @throws GeneratorException if I can not return an identifier for cache.
   */
  String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException;
}
