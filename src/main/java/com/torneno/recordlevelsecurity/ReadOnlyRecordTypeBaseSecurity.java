package com.torneno.recordlevelsecurity;

/**
 * A security config of a record type: a data filter and a membership filter, each stored as JSON.
 */
public interface ReadOnlyRecordTypeBaseSecurity {
  Long getId();

  /**
   * Parsed separately from the membership filter; only the first resulting CDT is kept.
   */
  String getDataFilter();

  String getMembershipFilter();
}
