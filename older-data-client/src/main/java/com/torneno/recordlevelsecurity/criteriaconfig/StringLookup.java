package com.torneno.recordlevelsecurity.criteriaconfig;

import com.torneno.types.ads.Lookup;

/**
 * Class used to convert string lookups to make them IGNORE CASE
 */
public class StringLookup {
  /**
   * Wrapper type that tells the filter builder to match the lookup's strings ignoring case.
   */
  private Lookup lookup;

  public StringLookup(Lookup lookup) {
    this.lookup = lookup;
  }

  public Lookup getLookup() {
    return lookup;
  }
}
