package com.mirirel.generator;

import com.mirirel.permission.PermissionCheck;

import java.lang.annotation.Documented;

/**
 * An annotation used to specify what permission check the service uses
 * to determine who has access to it.
 */
@Documented
public @interface ContentPermission {

  /**
   * Returns the permission check for the service.
   *
   * @return the permission check for the service.
   */
  public Class<? extends PermissionCheck> value();

}
