/*
 * Fragment details loader that returns no content: each lookup by fragment gives null and the
 * fragment list is a new empty list, so a builder using it produces metadata only.
 */
package com.mirirel.document;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Fragment details loader that provides no fragment content.
 *
 */
public class MetadataFragmentLoader implements PSMLContentBuilder.FragmentDetailsLoader
{

  @Override
  public String getFragmentContent(String fragment) {
    return null;
  }

  @Override
  public String getLocatorContent(String fragment) {
    return null;
  }

  @Override
  public String getLabels(String fragment) {
    return null;
  }

  @Override
  public Collection<String> getFragments() {
    return new ArrayList<String>();
  }

}
