package com.torneno.record.recordlevelsecurity;

import java.util.Collection;
import java.util.Map;

/**
 * The constants and group ids that a record type's row-level security rules refer to.
 */
public interface RlsExternalDependencies {
  /**
   * Keyed by constant uuid, since data condition values name constants by uuid.
   */
  Map<String, RlsConstant> getConstantUuidToConstantsMap();

  Collection<Long> getGroupIdsForGroups(Collection<String> groupUuids);

  RlsConstant getConstantForUuid(String constantUuid);
}
