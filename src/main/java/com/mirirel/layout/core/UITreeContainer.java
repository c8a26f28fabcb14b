package com.mirirel.layout.core;

import java.util.List;

/**
 * Represents any component capable of containing any trees.
 */
@Deprecated
public interface UITreeContainer extends UIComponent {

  /**
   * Indicates whether this component has trees.
   *
   * @return true if this component has trees; false otherwise.
   */
  boolean hasTree();


  /**
   * Returns the trees used.
   *
   * @return The IDs of the trees.
   */
  List<String> trees();

}
