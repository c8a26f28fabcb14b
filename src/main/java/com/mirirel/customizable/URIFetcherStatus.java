package com.mirirel.customizable;

/**
 * Enum for a processing status.
 */
public enum URIFetcherStatus {

  /** Undefined state. */
  UNDEFINED,

  /** Success state. */
  SUCCESS,

  /** Error state. */
  ERROR,

  /** Response returned state. */
  RESPONSE_RETURNED,

  /** Not found state. */
  NOT_FOUND;

}
