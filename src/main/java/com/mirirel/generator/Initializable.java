package com.mirirel.generator;

/**
 * Defines a method that will be called once when the generator is instantiated.
 *
 * <p>This method is called when generator instance is created and before it actually handles
 * the request.
 *
 */
public interface Initializable{

  /**
   * This method is called when generator instance is created and before
   * it actually handles the request.
   */
  public void init();

  /**
   * This method is called when generator instance is shutdown.
   */
  public void destroy();
}
