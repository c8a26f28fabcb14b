package com.mirirel.web;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * A simple comparator to sort by name.
 *
 */
@Deprecated
final class MethodComparator implements Comparator<Method> {

  /**
   * A singleton instance of this class.
   */
  private static final MethodComparator SINGLETON = new MethodComparator();

  /**
   * Private constructor.
   */
  private MethodComparator() {
    // no-op
  }

  @Override
  public int compare(Method m1, Method m2) {
    // Only the simple name is compared, so overloads compare as equal, and a sorted set would keep
    // just one of them.
    return m1.getName().compareTo(m2.getName());
  }

  /**
   * Returns the singleton instance of this instance.
   *
   * @return a singleton instance of this instance.
   */
  public static MethodComparator getSingleton() {
    return SINGLETON;
  }

}
