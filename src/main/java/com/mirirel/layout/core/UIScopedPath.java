package com.mirirel.layout.core;

import com.mirirel.commons.util.KeyPair;

/**
 * A scoped path defined in the layout resources descriptor.
 */
final class UIScopedPath extends KeyPair<String, UIScope> {

  public UIScopedPath(String path, UIScope scope) {
    super(path, scope);
  }

  /**
   * @return The relative path as defined in the descriptor.
   */
  public String path() {
    return first();
  }

  /**
   * @return The scope of the resource defined in the descriptor.
   */
  public UIScope scope() {
    return second();
  }

  /**
   * @return The definition of the scoped path.
   */
  @Override
  public String toString() {
    // A path "a/b" with scope GROUP prints as "[a/b!group]", because scopes print in lower case.
    return new StringBuilder().append('[').append(this.first()).append('!').append(this.second()).append(']').toString();
  }

}
