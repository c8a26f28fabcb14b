package com.mirirel.generator;

import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.Transaction;
import com.mirirel.db.URI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a basic implementation for any request. 
 */
public abstract class GeneratorRequestBase implements GeneratorRequest {

  /**
   * Filled only through putParameters; a later put for the same name replaces the earlier value.
   */
  private final Map<String, String> _parameters = new HashMap<String, String>();
  private String _etag = null;
  /**
   * Only the database field is protected, so subclasses may set it directly; every other field
   * changes only through its final setter.
   */
  protected Database _db = null;
  private Transaction _tr = null;
  private Group _group = null;
  private Member _member = null;
  private URI _uri = null;
  private String _hostname = null;

  /**
   * Returns the ETag of the current request.
   * 
   * @return The ETag of the current request or <code>null</code>
   */
  @Override
  public final String getETag() {
    return this._etag;
  }
  
  /**
   * Returns the database connection from the parameter.
   * 
   * @return The database connection from the parameter.
   */
  @Override
  public final Database getDatabase() {
    return this._db;
  }
  
  /**
   * Returns the current transaction.
   * 
   * @return The current transaction from the parameter.
   */
  @Override
  public final Transaction getTransaction() {
    return this._tr;
  }
  
  /**
   * Returns the group from the parameter.
   * 
   * @return The group from the parameter.
   */
  @Override
  public final Group getGroup() {
    return this._group;
  }

  /**
   * The hostname of the request.
   *
   * <p>This is the 'Host' part of the URIs used to access the current server.
   * The hostname is used to determine the server for redirects.
   *
   * @return the hostname of the request.
   */
  @Override
  public final String getHostName() {
    return this._hostname;
  }
  
  /**
   * Returns the member from the parameter.
   * 
   * @return The member from the parameter.
   */
  @Override
  public final Member getMember() {
    return this._member;
  }

  /**
   * @return {@inheritDoc}
   */
  @Override
  public Member getAuthenticatedMember() {
    // Not final, unlike the other getters: this base never knows an authenticated member, so it
    // returns null unless a subclass overrides it.
    return null;
  }
  
  /**
   * Returns the URI from the parameter.
   * 
   * @return The URI from the parameter.
   */
  @Override
  public final URI getURI() {
    return this._uri;
  }
  
  /**
   * Returns the parameter value.
   * 
   * @param name The name of the parameter to return.
   * 
   * @return the parameter value or <code>null</code> if not found.
   */
  @Override
  public final String getParameter(String name) {
    return this._parameters.get(name);
  }
  
  /**
   * Returns the parameter as a long, or the default if any error occurs when converting it to
   * a long value.
   *
   * @param name a <code>String</code> specifying the name of the parameter
   * @param def  The default to return.
   *
   * @return the value of the parameter or the default
   */
  @Override
  public final long getParameter(String name, long def) {
    String v = this._parameters.get(name);
    // An empty value counts as absent. Non-numeric or out-of-range text such as "12a" or
    // "9223372036854775808" also yields def, while a leading sign as in "-5" parses.
    if (v == null || "".equals(v)) return def;
    try {
      return Long.parseLong(this._parameters.get(name));
    } catch (NumberFormatException ex) {
      return def;
    }
  }
  
  /**
   * Returns the parameter value, or the default value
   * if the parameter does not exist or has no value.
   *
   * @return the value of the parameter or the default if not found
   */
  @Override
  public final String getParameter(String name, String def) {
    String v = this._parameters.get(name);
    // Unlike getParameter(name), which returns "" for an empty value, this returns def for both
    // missing and empty values.
    return (v == null || "".equals(v)) ? def : v;
  }
  
  /**
   * Returns the parameter with string value as a boolean, or the default value
   * if the parameter does not exist or has no value.
   * <p>
   * If the default is <code>true</code>, values other than 'false' are converted as true values;
   * otherwise only 'true' is converted as a true value.
   *
   * @return the value of the parameter or the default if not found
   */
  @Override
  public final boolean getParameter(String name, boolean def) {
    String v = this._parameters.get(name);
    // The default decides which literal is checked, case-sensitively: with def true, "yes" or
    // "TRUE" give true and only "false" gives false; with def false, only "true" gives true.
    if (v == null || "".equals(v)) return def;
    else if (def) return !"false".equals(v);
    else return "true".equals(v);
  }
  
  /**
   * Returns the value of a request parameter as a String, or null if the parameter does not exist.
   *
   * <p>Calling this method is equivalent to calling `getParameters().get(parameter.getName())`.
   *
   * @param parameter the parameter to return
   *
   * @return the single value of the parameter, or <code>null</code> if not found
   */
  @Override
  public final String getParameter(Parameter parameter) {
    // A null parameter throws NullPointerException here and in the other Parameter overloads,
    // which delegate to the name-based forms.
    return this._parameters.get(parameter.getName());
  }
  
  /**
   * Returns the parameter value or the default if not found.
   * 
   * @param parameter the parameter to return or the default
   * 
   * @return the value of the parameter or the default if not found
   */
  @Override
  public final long getParameter(Parameter parameter, long def) {
    return getParameter(parameter.getName(), def);
  }
  
  /**
   * Returns the value of a request parameter as a String, or the default if the parameter
   * does not exist or has no value.
   *
   * @param parameter the parameter to return
   *
   * @return the single value of the parameter, or the default if not found
   */
  @Override
  public final String getParameter(Parameter parameter, String def) {
    return getParameter(parameter.getName(), def);
  }
  
  /**
   * Returns the parameter with string value as a boolean, or the default value
   * if the parameter does not exist or has no value.
   *
   * @return the value of the parameter or the default if not found
   */
  @Override
  public final boolean getParameter(Parameter parameter, boolean def) {
    return getParameter(parameter.getName(), def);
  }
  
  /**
   * Returns a <code>java.util.Map</code> of the parameters of this request.
   *
   * @return an immutable <code>java.util.Map&lt;String, String&gt;</code> containing parameter names 
   *         as keys and parameter values as map values.
   */
  @Override
  public final Map<String, String> getParameters() {
    // A read-only view, not a copy: later putParameters calls show through it, but callers cannot
    // change the map.
    return Collections.unmodifiableMap(this._parameters);
  }
  
  /**
   * Returns a properly configured logger for the given object.
   *
   * @param o the object for which to return the logger (use <code>null</code> if for class)
   * 
   * @return the logger to use with this object.
   */
  @Override
  public final Logger getLogger(Object o) {
    // A null object gives the logger named after Generator rather than one for a specific class.
    return LoggerFactory.getLogger(o == null ? Generator.class : o.getClass());
  }
  
  /**
   * Puts parameters in the map.
   * 
   * @param p The parameter to add. 
   */
  public final void putParameters(Map<String, String> p){
    // A null map throws NullPointerException; names already present are overwritten by the values
    // in p.
    this._parameters.putAll(p);
  }
  
  /**
   * Sets the database connection.
   * 
   * @param db The database connection.
   */
  public final void setDatabase(Database db) {
    this._db = db;
  }
  
  /**
   * Sets the database transaction.
   * 
   * @param tr The database transaction to use.
   */
  public final void setTransaction(Transaction tr) {
    this._tr = tr;
  }

  /**
   * Sets the ETag.
   * 
   * @param etag The ETag to use.
   */
  public final void setEtag(String etag) {
    this._etag = etag;
  }
  
  /**
   * The host name.
   *
   * @param hostname The host name
   */
  public final void setHostname(String hostname) {
    this._hostname = hostname;
  }

  /**
   * Sets the URI.
   * 
   * @param uri The URI to use.
   */
  public final void setURI(URI uri) {
    this._uri = uri;
  }
  
  /**
   * Sets the member.
   * 
   * @param member The member to use.
   */
  public final void setMember(Member member) {
    this._member = member;
  }
  
  /**
   * Sets the group.
   * 
   * @param group The group to use.
   */
  public final void setGroup(Group group) {
    this._group = group;
  }
}
