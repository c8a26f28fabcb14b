package com.mirirel.layout.core;

import java.util.List;

/**
 * All {@link UIComponent} that are editable can define content or overridden content
 * for them via a collection of {@link UIContentDefinition} instances.
 */
public interface UIContentDefinable {

  /**
   * @return The unique identifier of this element
   */
  String getId();

  /**
   * @return The collection of definitions
   */
  List<UIContentDefinition> definitions();

  /**
   * Our algorithm to check if a UI component is defined relies on the
   * definitions as well as the UI to be <i>chained</i> or not.
   *
   * @return <code>true</code> if the component is defined;
   *         <code>false</code> otherwise.
   */
  boolean isDefined();

}
