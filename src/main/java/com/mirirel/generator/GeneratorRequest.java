package com.mirirel.generator;

import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * Represents a request to process.
 *
 */
public interface GeneratorRequest {

  /**
   * Returns the value of a request parameter as a String, or null if the parameter does not exist.
   *
   * <p>Request parameters are extra information sent with the request as part of the URI.
   * Parameters are contained in the query string or posted form data.
   *
   * <p>Calling this method is equivalent to calling `getParameters().get(name)`.
   *
   * @param name a <code>String</code> specifying the name of the parameter
   *
   * @return a <code>String</code> representing the single value of the parameter, or <code>null</code> if not defined.
   */
  public String getParameter(String name);
  
  /**
   * Returns the value of a request parameter as a String, or the default value
   * <code>def</code> if the parameter does not exist or has no value.
   *
   * <p>Request parameters are extra information sent with the request as part of the URI.
   * Parameters are contained in the query string or posted form data.
   *
   * @return the value of the parameter or the default if not found
   */
  public String getParameter(String name, String def);
  
  
  /**
   * Returns the parameter as a long, or the default if any error occurs when converting it to
   * a long value.
   *
   * @param name a <code>String</code> specifying the name of the parameter
   * @param def  The default to return.
   *
   * @return the value of the parameter or the default
   */
  public long getParameter(String name, long def);
  
  /**
   * Returns the parameter with string value as a boolean, or the default value
   * if the parameter does not exist or has no value.
   *
   * @return the value of the parameter or the default if not found
   */
  public boolean getParameter(String name, boolean def);
  
  
  /**
   * Returns the value of a request parameter as a String, or null if the parameter does not exist.
   *
   * <p>Calling this method is equivalent to calling `getParameters().get(parameter.getName())`.
   *
   * @param parameter the parameter to return
   *
   * @return the single value of the parameter, or <code>null</code> if not found
   */
  public String getParameter(Parameter parameter);

  /**
   * Returns the parameter, or the default if not defined
   *
   * @return the value of the parameter or the default if not found
   */
  public String getParameter(Parameter parameter, String def);
  
  /**
   * Returns the parameter as a long, or the default if any error occurs when converting it to
   * a long value.
   *
   * @param parameter the parameter to return
   * @param def       The default to return if the parameter is not found
   *
   * @return the parameter value as a long, or the default if null or not a long 
   */
  public long getParameter(Parameter parameter, long def);
  
  /**
   * Returns the parameter with string value as a boolean, or the default value
   * if the parameter does not exist or has no value.
   *
   * @return the value of the parameter or the default if not found
   */
  public boolean getParameter(Parameter parameter, boolean def);

  /**
   * Returns a <code>java.util.Map</code> of the parameters of this request.
   *
   * <p>Request parameters are extra information sent with the request.
   * For HTTP servlets, parameters are contained in the query string or posted form data.
   *
   * @return an immutable <code>java.util.Map&lt;String, String&gt;</code> containing parameter names 
   *         as keys and parameter values as map values.
   */
  public Map<String, String> getParameters();

  /**
   * Returns the connection to the database.
   *
   * <p>The database connection cannot be changed while the generator is running.
   *
   * @return the connection to the database
   */
  public Database getDatabase();

  /**
   * Returns the current transaction for the given request.
   *
   * @return the current transaction for the given request or null if none.
   */
  public Transaction getTransaction();

  /**
   * Returns the group in the request.
   *
   * @return the group in the request or null if none.
   */
  public Group getGroup();

  /**
   * @return the member for this request.
   */
  public Member getMember();

  /**
   * @return Returns the authenticated member or null if none were found.
   */
  public Member getAuthenticatedMember();

  /**
   * Returns the URI associated with this request.
   *
   * @return the URI of that request if set or null.
   */
  public URI getURI();

  /**
   * The hostname of the request.
   *
   * <p>This is the 'Host' part of the URIs used to access the current server.
   * The hostname is used to determine the server for redirects.
   *
   * @return the hostname of the request.
   */
  public String getHostName();
  
  /**
   * Returns the ETag given with the request or null if none provided.
   *
   * @return the ETag of that request if set or null.
   */
  public String getETag();
  
  /**
   * Returns the timezone.
   *
   * @return the timezone.
   */
  public int getTimezone();
  
  /**
   * Returns a properly configured logger for the given object.
   *
   * @param o the object for which to return the logger (use <code>null</code> if for class)
   * @return the logger to use with this object.
   */
  public Logger getLogger(Object o);

  /**
   * Returns the original HTTP servlet request.
   *
   * @return the original HTTP servlet request or null if not available
   */
  public HttpServletRequest getHttpServletRequest();

  /**
   * Return the content of request body.
   *
   * @return the content of request.
   *
   * @throws IOException If any I/O error occurs trying to obtain the content of request.
   */
  public String getContent() throws IOException;
  
}
