package com.mirirel.commons.util;

/**
 * A builder of objects of a given type.
 *
 * @param <T> The type of object built.
 */
public interface GenericBuilder<T> {

  /**
   * @return A new object from the current state of this builder.
   */
  T build();

}
