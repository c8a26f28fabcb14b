package com.mirirel.generator;

import com.mirirel.permission.PermissionCheck;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation used to specify what permission check the service uses
 * to determine who has access to it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ContentPermission {

  /**
   * Returns the permission check for the service.
   *
   * @return the permission check for the service.
   */
  public Class<? extends PermissionCheck> value();

}
