package com.mirirel.generator;

import com.mirirel.db.DatabaseException;

import java.io.IOException;

/**
 * Generates data from a request.
 *
 * <p>Each <code>Generator</code> is implemented by a specified class.
 *
 * <p>Warning: as the same generator could theoretically be used to serve multiple threads it
 * cannot implement or rely on any member variables.
 *
 * @see Initializable
 */
public interface Generator {

  /**
   * Processes the request.
   *
   * <p>This method should update the response with the content and status as appropriate.
   * Errors and exception caught during the processing of the request must be set in the
   * response. Exception should be limited to serious problems that should be logged.
   *
   * @param req  A reference to the current request
   * @param res  A reference to the current response
   *
   * @throws GeneratorException   Any fatal exception thrown by the generator.
   * @throws DatabaseException    Should an error occur on the database during the execution.
   * @throws IOException      If an I/O occurs while setting the response content.
   */
  void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException;
}
