package com.mirirel.generator;

/**
 * Common class for all responses for serialised responses. 
 */
public abstract class GeneratorResponseBase implements GeneratorResponse {

  private String _etag = null;
  private ErrorID _error = null;
  /**
   * A new response reports OK with no error ID or message until setError is called.
   */
  private GeneratorStatus _status = GeneratorStatus.OK;
  private String _message;
  
  /**
   * Returns the ETag of the current response.
   * 
   * @return the ETag of the current response.
   */
  @Override
  public final String getETag() {
    return this._etag;
  }
  
  /**
   * Sets the ETag of this response.
   * 
   * @param etag The etag to set.
   */
  @Override
  public final void setETag(String etag) {
    this._etag = etag;
  }

  @Override
  public final GeneratorStatus getStatus() {
    return this._status;
  }

  @Override
  public final String getMessage() {
    return this._message;
  }

  @Override
  public final ErrorID getErrorID() {
    return this._error;
  }

  @Override
  public final void setStatus(GeneratorStatus status) {
    if (status == null) throw new NullPointerException("Status must be specified");
    // Only the status changes; an error ID and message set earlier are kept.
    this._status = status;
  }

  @Override
  public final void setError(GeneratorStatus status, String message) {
    // A message-only error carries the UNSPECIFIED ID, 0.
    setError(status, FrameworkErrorID.UNSPECIFIED, message);
  }

  @Override
  public final void setError(GeneratorStatus status, ErrorID error) {
    setError(status, error, null);
  }

  @Override
  public final void setError(GeneratorStatus status, ErrorID error, String message) {
    if (status == null) throw new NullPointerException("Status must be specified");
    if (error  == null) throw new NullPointerException("Error must be specified");
    this._status = status;
    this._error = error;
    // Without a message, the error's own text is used, e.g. GENERATOR_NOT_FOUND gives "Unable to
    // find generator class".
    if (message == null) {
      this._message = error.message();
    } else {
      this._message = message;
    }
  }
}
