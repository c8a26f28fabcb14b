package com.mirirel.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares what a generator requires in the request, so that the standard error can be
 * returned when something is missing:
 * <ul>
 *   <li>If an uri is specified but not present in the request, we'd rather to want a
 *       {@link com.mirirel.generator.GeneratorStatus#NOT_FOUND} status.</li>
 * </ul>
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Requires {

  /**
   * Any parameters required by the generator.
   *
   * @return any parameters required in the context.
   */
  public String[] parameters() default {};

  /**
   * Indicates whether the database connection is required in the context.
   *
   * @return true if required.
   */
  public boolean database() default false;

  /**
   * Indicates whether a group is required in the context.
   *
   * @return true if required.
   */
  public boolean group() default false;

  /**
   * Indicates whether a member is required in the context.
   *
   * @return true if required.
   */
  public boolean member() default false;

  /**
   * Indicates whether an uri is required in the context.
   *
   * @return true if required.
   */
  public boolean uri() default false;

}
