package com.mirirel.commons.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list which cannot be modified once created.
 *
 * <p>Every method that would modify the list throws an {@link UnsupportedOperationException}.
 *
 * @param <E> The type of elements in the list.
 */
public final class ImmutableList<E> extends AbstractList<E> implements RandomAccess {

  /** The empty list, shared as it cannot change. */
  private static final ImmutableList<Object> EMPTY = new ImmutableList<Object>(new Object[0]);

  /** The elements of the list. */
  private final Object[] _elements;

  /**
   * @param elements The elements (not copied).
   */
  private ImmutableList(Object[] elements) {
    this._elements = elements;
  }

  @Override
  @SuppressWarnings("unchecked")
  public E get(int index) {
    // The array bounds check gives the IndexOutOfBoundsException required by List
    return (E)this._elements[index];
  }

  @Override
  public int size() {
    return this._elements.length;
  }

  /**
   * Returns an empty immutable list.
   *
   * @param <E> The type of elements in the list.
   *
   * @return An empty list.
   */
  @SuppressWarnings("unchecked")
  public static <E> ImmutableList<E> empty() {
    return (ImmutableList<E>)EMPTY;
  }

  /**
   * Returns an immutable list holding the elements of the collection in its iteration order.
   *
   * @param <E> The type of elements in the list.
   * @param collection The elements to copy.
   *
   * @return An immutable copy of the collection.
   */
  public static <E> ImmutableList<E> of(Collection<? extends E> collection) {
    if (collection instanceof ImmutableList) {
      @SuppressWarnings("unchecked")
      ImmutableList<E> list = (ImmutableList<E>)collection;
      return list;
    }
    if (collection.isEmpty()) return empty();
    return new ImmutableList<E>(collection.toArray());
  }

  /**
   * A builder for immutable lists.
   *
   * <p>The builder can be reused: building does not change its content.
   *
   * @param <E> The type of elements in the list.
   */
  public static final class Builder<E> implements GenericBuilder<List<E>> {

    /** The elements added so far. */
    private final List<E> _elements = new ArrayList<E>();

    /**
     * Adds an element to the list.
     *
     * @param element The element to add.
     *
     * @return This builder.
     */
    public Builder<E> add(E element) {
      this._elements.add(element);
      return this;
    }

    /**
     * @param element The element to look for.
     *
     * @return <code>true</code> if the element was added to this builder.
     */
    public boolean contains(Object element) {
      return this._elements.contains(element);
    }

    /**
     * @return <code>true</code> if no element was added to this builder.
     */
    public boolean isEmpty() {
      return this._elements.isEmpty();
    }

    /**
     * Removes all elements from this builder.
     */
    public void reset() {
      this._elements.clear();
    }

    /**
     * @return An immutable list of the elements added so far.
     */
    @Override
    public ImmutableList<E> build() {
      return ImmutableList.of(this._elements);
    }

  }

}
