package com.mirirel.commons.util;

import java.util.List;

/**
 * An object that collects errors rather than stopping at the first one.
 *
 * @param <T> The type of error collected.
 */
public interface ErrorCollector<T extends Throwable> {

  /**
   * @return The errors collected so far, in the order they were collected.
   */
  List<CollectedError<T>> getErrors();

}
