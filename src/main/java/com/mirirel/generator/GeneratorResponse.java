package com.mirirel.generator;

import java.io.PrintWriter;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Represents the response of a request for rendering by the service.
 *
 */
public interface GeneratorResponse {
  
  /**
   * Returns the ETag of the current response or <code>null</code> there is none.
   * 
   * @return The ETag of the current response or <code>null</code> there is none.
   */
  public String getETag();
  
  /**
   * Returns the status of this response.
   *
   * @return The status of this response.
   */
  public GeneratorStatus getStatus();

  /**
   * Returns a message associated with the status.
   *
   * @return a message associated with the status. For errors the message will explain the error.
   */
  public String getMessage();

  /**
   * Returns the error ID.
   *
   * <p>By definition, error IDs only exist when the status is not {@link GeneratorStatus#OK}.
   *
   * @return the error ID or <code>null</code> if none was set.
   */
  public ErrorID getErrorID();

  /**
   * Sets the ETag of this response.
   * 
   * @param etag The etag to set.
   */
  public void setETag(String etag);

  /**
   * Sets the status of this response that is not an error.
   *
   * @param status the status of this response.
   *
   * @throws NullPointerException if the <code>status</code> is <code>null</code>.
   */
  public void setStatus(GeneratorStatus status);

  /**
   * Sets the status as a general error.
   *
   * @param status The status to set.
   * @param message A message describing the status.
   * 
   * @throws NullPointerException if the <code>status</code> is <code>null</code>.
   */
  public void setError(GeneratorStatus status, String message);

  /**
   * Sets the error status with a set error ID.
   *
   * @param status  The status code to set
   * @param errorID The error ID.
   * 
   * @throws NullPointerException if the <code>status</code> or error <code>id</code> is <code>null</code>.
   */
  public void setError(GeneratorStatus status, ErrorID errorID);

  /**
   * Sets the error status with a set error ID.
   *
   * @param status  The status code to set
   * @param errorID The error ID.
   * @param message A message specific to this call.
   *  
   * @throws NullPointerException if the <code>status</code> or error <code>id</code> is <code>null</code>.
   */
  public void setError(GeneratorStatus status, ErrorID errorID, String message);

  /**
   * Returns the <code>PrintWriter</code> object that enables character text to be sent
   * to the client.
   *
   * @return The <code>PrintWriter</code> object that enables character text to be sent
   *         to the client.
   */
  public PrintWriter getPrinter();

  /**
   * Returns an XML writer that encodes into this response.
   * 
   * <p>The writer contains an internal reference to this response so that once
   * the XML document(s) has been written, it can be sent to the response by
   * explicitly closing it.
   *
   * @return an XML writer that encodes into this response.
   */
  public XMLWriter getXMLWriter();

}
