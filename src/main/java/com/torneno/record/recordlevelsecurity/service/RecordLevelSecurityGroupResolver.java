package com.torneno.record.recordlevelsecurity.service;

import java.util.Collection;
import java.util.Map;

/**
 * The platform's groups that row-level security rules refer to.
 */
public interface RecordLevelSecurityGroupResolver {
  /** Group uuid to group id of the groups that exist; a null collection gives an empty map. */
  Map<String, Long> resolveGroupIds(Collection<String> groupUuids);
}
