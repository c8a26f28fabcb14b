package com.mirirel.layout.core;

import java.util.Collection;
import java.util.List;

/**
 * A UI element.
 */
public interface UIComponent extends UIItem {

  /**
   * The unique ID for the block within a given scope.
   *
   * @return The unique ID for this block.
   */
  String getId();

  /**
   * Returns the component type for this component
   * @return The component type for this component
   */
  UIComponentType type();

   /**
   * @return The name of the stylesheet to use (usually equal to the ID if not specified).
   */
  String style();

  /**
   * The name of the template file to use (usually equal to the ID, unless it is another template).
   *
   * @return  The name of the template file to use.
   */
  String template();

  /**
   * The shared content defined by the component if any.
   *
   * @return The name of the shared content defined by this UI component (or <code>null</code>).
   */
  String shared();

  /**
   * A list of methods accepted by this component.
   *
   * <p>The methods accepted are lowercase, e.g. "get", or "post".
   * The default behaviour is to accept "get" and "post" if this is not set.
   *
   * @return The list of methods accepted by this component.
   */
  Collection<String> acceptedMethods();

  /**
   * Whether the specified method is accepted by this component.
   *
   * @param method The method to test for (not case-sensitive).
   *
   * @return <code>true</code> if the method is accepted; <code>false</code> otherwise.
   */
  boolean accepts(String method);

  /**
   * The definition of the contents for this component.
   *
   * @return The definition of the contents for this component.
   */
  List<? extends UIContentDefinable> contents();

  /**
   * @return <code>true</code> if this block is defined inline.
   */
  boolean isDefined();

  /**
   * The definition of the contents for this component.
   *
   * <p>If no definition are found but the <code>chainDefinition</code> property
   * is <code>true</code>, the definitions from the component referenced may
   * be used later by the framework.
   *
   * <p>This list should be an immutable object, and should NOT be <code>null</code>.
   *
   * @return The content definition for this component.
   */
  List<UIContentDefinition> definitions();

  /**
   * Whether scripts defined in the component chain should be used if the component is the target.
   *
   * <p>In other words if this component doesn't contain any scripts, its scripts may be defined
   * in the component chain.
   *
   * <p>If set to <code>true</code> this component may have scripts defined in the configuration file.
   *
   * <p>If set to <code>false</code> this component may not have scripts even if scripts are
   * defined in the component chain.
   *
   * @return <code>true</code> if the scripts defined in the component chain should be used
   *         if this component is the target.
   *         Default is <code>true</code>.
   */
  boolean chainScripts();

  /**
   * The ordered list of scripts used by this component to convert the XML into another format.
   *
   * <p>This list may be an empty list but should NOT be <code>null</code>.
   *
   * @return The list of scripts (default being an empty list).
   */
  List<String> scripts();

  /**
   * Indicates whether this UI component has any variables.
   *
   * @return <code>true</code> if this component has variables assigned to it;
   *         <code>false</code> otherwise.
   */
  boolean hasVariable();

  /**
   * Returns the indexed variable.
   *
   * @param name The name of the variable to retrieve
   *
   * @return The variable or null if not found.
   */
  UIVariable getVariable(String name);

  /**
   * Returns all the variables defined.
   *
   * @return The collection of variables available.
   */
  Collection<UIVariable> variables();

  /**
   * Returns the named set of resource parameters (such as CSS, JS, etc...).
   *
   * @param id the ID for the named set of parameter.
   *
   * @return the named set of parameters as a list.
   */
  List<UIParameter> getParameters(String id);

}
