package com.mirirel.layout.core;

import com.mirirel.layout.utils.TokenValues;

/**
 * A common interface for all UI components used to present content.
 *
 * <p>
 * All UI items can be set to be used on specific scopes (server, project or group)
 * as well as to be restricted by permission.
 *
 * @see UIGenerator
 * @see UIMessageInput
 * @see UIDialog
 */
public interface UIItem {


  /**
   * Indicates if this item should be used in a specific scope.
   *
   * <p>If no scope is defined for this component,
   * then the value returned should be <code>true</code>.
   *
   * <p>Otherwise, the value returned depends on the current scope.
   *
   * @param scope The current scope.
   *
   * @return <code>true</code> if this item should be used in the specified scope;
   *         <code>false</code> otherwise.
   */
  boolean useIn(UIScope scope);

  /**
   * @return <code>true</code> if the definition is specific to the group;
   *         <code>false</code> otherwise.
   */
  boolean isGroupSpecific();

  /**
   * @return the permission assigned to this item;
   *         or <code>null</code> to indicate this item needs no specific permission.
   */
  String permission();

  /**
   * Called to check if the current environment can use this item.
   *
   * @param env The key/value pool for tokens
   *
   * @return <code>true</code> if the user can use this item;
   *         <code>false</code> otherwise.
   */
  boolean hasPermission(TokenValues env);

}
