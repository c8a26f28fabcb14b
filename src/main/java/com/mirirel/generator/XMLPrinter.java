package com.mirirel.generator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * XMLPrinter can print object to XML.
 * 
 * @param <T> the type of object to convert to XML.
 */
public interface XMLPrinter<T> {

  public void serialise(T item) throws IOException;
  
  /**
   * Overloads are picked by the argument's static type at compile time.
   */
  public void serialise(List<T> items) throws IOException;
  
  public void serialise(Iterator<T> items) throws IOException;
  
}
