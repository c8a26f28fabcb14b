package com.mirirel.commons.util;

import java.util.List;

/**
 * An exception which carries the errors collected before it was thrown.
 */
public interface CollectingException {

  /**
   * @return The errors collected, never <code>null</code>.
   */
  List<CollectedError<?>> collected();

}
