// Stand-in for the platform's read-only record type definition.
package com.torneno.record.domain;

import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.google.common.collect.ImmutableList;

public interface SupportsReadOnlyReplicatedRecordType {
  String getUuid();

  ImmutableList<ReadOnlyRecordLevelSecurity> getRecordLevelSecurityCfgsReadOnly();
}
