/*
 * Stand-in for the WhiteSpaceProcessing setting of the outside XML-diff library
 * (org.obvavik.diffx), which no package registry serves. Holds only the value the project uses.
 */
package org.obvavik.diffx.config;

/**
 * How white space in text is treated when comparing XML.
 */
public enum WhiteSpaceProcessing {

  /** White space is kept and compared like any other text. */
  PRESERVE

}
