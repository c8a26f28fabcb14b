/*
 * Logs access events through one shared instance of this logger, choosing the level by HTTP
 * status: 500 and above as error, 400–499 as warn, anything lower as info.
 */
package com.mirirel.logback;

public final class AccessLogger extends XLoggerAdaptor {

  private static final AccessLogger SINGLETON = new AccessLogger();

  private AccessLogger() {
    super("Access");
  }

  public static AccessLogger getInstance() {
    return SINGLETON;
  }

  public static void track(AccessEvent access) {
    // A null event is ignored, so nothing is logged.
    if (access == null) return;
    AccessLogger logger = getInstance();
    int status = access.getStatus();
    if (status >= 500) {
      logger.error(access);
    } else if (status >= 400) {
      logger.warn(access);
    } else {
      logger.info(access);
    }
  }
  
}
