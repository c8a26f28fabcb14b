package com.mirirel.commons.util;

/**
 * An immutable pair of values which can be used as a key: two pairs are equal when both their
 * values are equal.
 *
 * @param <A> The type of the first value.
 * @param <B> The type of the second value.
 */
public class KeyPair<A, B> {

  /** The first value. */
  private final A _first;

  /** The second value. */
  private final B _second;

  /**
   * Creates a new pair.
   *
   * @param first  The first value.
   * @param second The second value.
   */
  public KeyPair(A first, B second) {
    this._first = first;
    this._second = second;
  }

  /**
   * @return The first value.
   */
  public final A first() {
    return this._first;
  }

  /**
   * @return The second value.
   */
  public final B second() {
    return this._second;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || o.getClass() != this.getClass()) return false;
    KeyPair<?, ?> p = (KeyPair<?, ?>)o;
    return java.util.Objects.equals(this._first, p._first) && java.util.Objects.equals(this._second, p._second);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(this._first, this._second);
  }

  @Override
  public String toString() {
    return "(" + this._first + ", " + this._second + ")";
  }

}
