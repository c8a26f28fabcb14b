package com.mirirel.layout.core;

/**
 * A pattern registry that is notified when a pattern is encountered by a scanner.
 *
 */
public interface UIPatternRegistry {

  /**
   * Registers a component.
   *
   * @param component The component to register.
   * @param id        The identifier matched in the content (e.g. a tag).
   * @param scope     The scope where the component is defined.
   */
  void register(UIComponent component, String id, UIScope scope);

}
