package com.torneno.record.recordlevelsecurity.service;

import com.torneno.record.recordlevelsecurity.RlsConstant;

import java.util.Collection;
import java.util.Map;

/**
 * The platform's constants that row-level security rules refer to.
 */
public interface RecordLevelSecurityConstantService {
  /** A null collection gives an empty map. */
  Map<String, RlsConstant> getUuidToRlsConstantMap(Collection<String> constantUuids);

  /**
   * Copies the constants into the data service's lookup table, which rules read when queries run.
   */
  void writeConstantsToAdsLookupTable(Map<String, RlsConstant> constants);
}
