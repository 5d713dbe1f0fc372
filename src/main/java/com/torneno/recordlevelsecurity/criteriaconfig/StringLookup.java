package com.torneno.recordlevelsecurity.criteriaconfig;

import com.appian.data.client.api.query.Lookup;

/**
 * Wraps a lookup used as the value of a case-insensitive list operator on a string field.
 */
public class StringLookup {
  private Lookup lookup;
  public StringLookup(Lookup lookup) {
    this.lookup = lookup;
  }

  public Lookup getLookup() {
    return this.lookup;
  }
}
