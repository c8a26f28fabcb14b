package com.mirirel.generator;

/**
 * Common error ID for any request that fails.
 *
 * <p>An error can occur either during the mapping of the URI to a generator or during the
 * execution of the generator itself.
 *
 * <p>Error IDs are 16bits values accross the system.
 *
 * <p>For most errors, a generator can specify its own error IDs. This class list
 * the common errors that can occur such as authentication, generator requirements failures
 * and runtime and user generated errors.
 *
 */
public enum FrameworkErrorID implements ErrorID {

  // general
  // -------------------------------------------------------------------------------------------
  /** The given error was unspecified */
  UNSPECIFIED(0x00, "Unspecified error"),

  // access errors
  // -------------------------------------------------------------------------------------------
  /** The member did not have enough permissions to access the generator. */
  FAILED_PERMISSION_CHECK(0x0101, "Failed the permission check"),

  /** The goal of the URI was not recognised */
  SERVICE_NOT_FOUND(0x0102, "Unable to find requested service"),

  /** The method override in the request was not recognised */
  BAD_HTTP_METHOD_OVERRIDE(0x0103, "Unable to override HTTP method"),

  /** Unknown content type */
  BAD_CONTENT_TYPE(0x0104, "Unable to provide acceptable content type."),

  // instantiation errors
  // -------------------------------------------------------------------------------------------
  /** The class for this generator was not found */
  GENERATOR_NOT_FOUND(0x0600, "Unable to find generator class"),

  /** The class for this generator could not be instantiated */
  GENERATOR_INSTANTIATION_ERROR(0x0601, "Unable to instantiate the generator"),

  /** The generator failed to initialise */
  GENERATOR_INITIALIZATION_ERROR(0x0602, "Unable to initialise the generator, init() method failed"),

  // framework runtime errors for generators
  // -------------------------------------------------------------------------------------------
  /** No database connection could be found. */
  NO_DATABASE_CONNECTION(0x0603, "Unable to connect to the database"),

  /** An exception has been caught during the generation. */
  EXCEPTION_CAUGHT(0x0800, "Runtime exception thrown by generator"),

  /** An exception has been caught during the generation. */
  GENERATOR_EXCEPTION(0x0801, "Exception thrown by generator on purpose"),

  /** An exception has been caught during the generation. */
  DATABASE_ERROR(0x0802, "Database exception thrown by generator");

  /**
   * The ID for this error (16bits uint).
   */
  private final int _id;

  /**
   * The message for this error.
   */
  private final String _message;

  /**
   * Private constructor for the error
   */
  private FrameworkErrorID(int id, String message) {
    // An out-of-range ID in any constant below makes the enum fail class initialisation, so every
    // use of FrameworkErrorID breaks; keep IDs within 0 to 0xffff, the same bound as
    // GeneratorErrors.MAX_ERROR_ID.
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    if (id > 0xffff) throw new IndexOutOfBoundsException("Error ID cannot be greater than 0xffff");
    this._id = id;
    this._message = message;
  }

  /**
   * IDs are grouped by high byte: 0x01xx access, 0x06xx instantiation and database, 0x08xx
   * runtime. The range 0x0200 to 0x02ff is taken by RequireErrorID, so new constants must avoid
   * it.
   */
  @Override
  public int id() {
    return this._id;
  }

  /**
   * GeneratorResponseBase uses this text as the response message when setError is given no message
   * of its own.
   */
  @Override
  public String message() {
    return this._message;
  }

}
