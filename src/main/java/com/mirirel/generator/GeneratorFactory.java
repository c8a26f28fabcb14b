package com.mirirel.generator;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for generators. This class is a cache for any generators and helps simplify
 * lookup of generators by avoiding keeping a copy of the generators.
 */
public final class GeneratorFactory {

  /**
   * Simple Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorFactory.class);

  // Class attributes
  // ----------------------------------------------------------------------------------------------

  /**
   * The map used to store the list of generators.
   */
  private final Map<String, Generator> generators = new Hashtable<String, Generator>();

  // Public Methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the generator with the specified class name.
   *
   * <p>If the generator does not exist it is instantiated then <code>init()</code> is called
   * if it is {@link Initializable}.
   *
   * <p>If no generator could be created or initialised, a
   * {@link com.mirirel.generator.Unavailable} generator is returned with
   * the specific reason why the generator is not available.
   *
   * @param classname Name of the class
   *
   * @return always a generator - either the requested one or unavailable if there was a problem.
   *
   * @throws NullPointerException if the <code>classname</code> is <code>null</code>.
   */
  public Generator getInstance(String classname) {
    if (classname == null)
      throw new NullPointerException("No class name for generator.");
    // Failures are cached too: an Unavailable stored here is returned on every later call, so a
    // broken class is not retried until clear().
    Generator generator = this.generators.get(classname);
    // The Hashtable synchronises get and put separately but not together, so two first calls for
    // the same name may each create and init an instance; the later put is kept.
    if (generator == null) {
      generator = make(classname);
      this.generators.put(classname, generator);
    }
    return generator;
  }

  /**
   * Clears the list of generators.
   */
  public void clear() {
    // Drops cached instances, including Unavailable ones, without calling destroy(); the next
    // getInstance creates and initialises afresh.
    this.generators.clear();
  }

  // Private Methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Creates the specified generator.
   *
   * @param classname The class name of the generator to create.
   * @return The generator if it was created, or another generator that indicates that it is
   *         unavailable.
   */
  private static Generator make(String classname) {
    Generator generator = null;

    // try to load the class by its name and create an instance
    try {
      // A class that loads but does not implement Generator throws ClassCastException here, which
      // is flagged as unavailable like other instantiation failures.
      generator = (Generator) Class.forName(classname).newInstance();
    } catch (InstantiationException | IllegalAccessException | RuntimeException ex) {
      LOGGER.warn("(!) Failed to instantiate {}, flagged as unavailable", classname, ex);
      return new Unavailable(FrameworkErrorID.GENERATOR_INSTANTIATION_ERROR);
    } catch (ClassNotFoundException ex) {
      LOGGER.warn("(!) Failed to load {}, flagged as unavailable", classname, ex);
      return new Unavailable(FrameworkErrorID.GENERATOR_NOT_FOUND);
    }
    if (generator instanceof Initializable) {
      try {
        ((Initializable) generator).init();
      } catch (Exception ex) {
        // Like the failures above, an init() failure is logged.
        LOGGER.warn("(!) Failed to initialise {}, flagged as unavailable", classname, ex);
        return new Unavailable(FrameworkErrorID.GENERATOR_INITIALIZATION_ERROR);
      }
    }
    return generator;
  }
}
