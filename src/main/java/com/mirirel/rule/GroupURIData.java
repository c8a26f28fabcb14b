package com.mirirel.rule;

import java.io.Serializable;

/**
 * Container class for groupuri or template data.
 *
 */
public class GroupURIData implements Serializable {


  // Class attributes
  // ----------------------------------------------------------------------------------------------

  /** As per requirement for Serializable. */
  private static final long serialVersionUID = 8525626912232253761L;

  /**
   * The scheme used for this template.
   */
  private String scheme;

  /**
   * The path pattern.
   */
  private String path;

  /**
   * The host name.
   */
  private String hostName;

  /**
   * The port.
   */
  private Integer port;


  // Read-only methods
  // ----------------------------------------------------------------------------------------------

  /**
   * @return the scheme
   */
  public String getScheme() {
    return scheme;
  }

  /**
   * @return the path
   */
  public String getPath() {
    return path;
  }

  /**
   * @return the host name.
   */
  public String getHostName() {
    return hostName;
  }

  /**
   * @return the port
   */
  public Integer getPort() {
    // The port is boxed so null can mean no port; callers that unbox it must handle null.
    return port;
  }

  // Writable methods
  // ----------------------------------------------------------------------------------------------

  /**
   * @param newPort the port to set
   */
  public void setPort(Integer newPort) {
    port = newPort;
  }

  /**
   * @param newScheme the scheme to set
   */
  public void setScheme(String newScheme) {
    // Values are stored as given, with no validation or normalisation.
    scheme = newScheme;
  }

  /**
   * @param newHostName the host name to set
   */
  public void setHostName(String newHostName) {
    hostName = newHostName;
  }

  /**
   * @param newPath the path to set
   */
  public void setPath(String newPath) {
    path = newPath;
  }

}
