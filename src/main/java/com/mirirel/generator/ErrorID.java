package com.mirirel.generator;

/**
 * The error ID for a problem that arises from the invocation of a generator.
 */
public interface ErrorID {

  /**
   * Returns the specific ID of the problems encountered while invoking a generator or <code>0</code>
   * if unspecified. Errors specific to the framework are listed in the
   * {@link com.mirirel.generator.FrameworkErrorID} class but error IDs
   * can be provided by the users by implementing this interface.
   *
   * @return The specific ID of the problems encountered while invoking a generator.
   */
  public int id();

  /**
   * Returns the description for this error ID.
   *
   * <p>Warning, there is no guarantee that this message will be the same from one version to the
   * another so using this in your code in not a really good idea.
   *
   * @return A short message explaining problem
   */
  public String message();
}
