package com.mirirel.generator;

/**
 * Instances of this generator represent a generator for which service mapped to it could not
 * be found.
 *
 * <p>Instances of these generator are used to store information about a generator flagged as
 * unavailable for some reason.
 *
 */
public final class Unavailable implements Generator {

  /**
   * The error for this generator.
   */
  private final ErrorID _error;

  /**
   * Creates a generator that is unavailable (using the generator not found error).
   */
  public Unavailable() {
    this._error = FrameworkErrorID.GENERATOR_NOT_FOUND;
  }

  /**
   * Creates a generator that is flagged as unavailable because of a specific reason.
   *
   * @param error the error ID for this generator.
   */
  protected Unavailable(FrameworkErrorID error) {
    // Protected in a final class, so only this package can choose the reason.
    this._error = error;
  }

  /**
   * Sets the unavalaibility of this generator as an error in the response.
   *
   * @param req An immutable set of request data.
   * @param res The frame to output to.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) {
    // The status is always UNAVAILABLE (503) whatever the cause; the error ID tells causes apart,
    // e.g. an instantiation failure reports 0x0601 with that constant's message.
    res.setError(GeneratorStatus.UNAVAILABLE, this._error);
  }

}
