package com.mirirel.document;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains all the TransclusionHandlers for each media type, and
 * returns an instance of that Handler associated with a media type if it is supported.
 *
 */
public final class TransclusionManager {

  /**
   * Singleton instance
   */
  private static final TransclusionManager INSTANCE = new TransclusionManager();

  /**
   * Handlers by media type
   */
  private final Map<String, TransclusionResolver> handlers = new HashMap<String, TransclusionResolver>();

  /**
   * Private constructor for singleton
   */
  private TransclusionManager() {
  }

  /**
   * Returns the manager.
   *
   * @return the transclusion resolver manager
   */
  public static TransclusionManager getInstance() {
    return INSTANCE;
  }

  /**
   * Registers a new transclusion resolver
   *
   * @param handler The transclusion resolver
   */
  public void registerHandler(TransclusionResolver handler) {
    // A null handler is ignored.
    if (handler != null) {
      for (String mt : handler.getSupportedMediaTypes()) {
        // A later handler for the same media type replaces the earlier one.
        this.handlers.put(mt, handler);
      }
    }
  }

  /**
   * Returns the handler for the specified media type.
   *
   * @param mediaType The media type
   *
   * @return The corresponding handler or <code>null</code> if none.
   */
  public TransclusionResolver getHandler(String mediaType) {
    // Null is answered directly so it never matches an entry stored under a null key.
    if (mediaType == null) return null;
    return this.handlers.get(mediaType);
  }

}
