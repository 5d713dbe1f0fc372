/*
 * Declares one check: whether a replicated record type's security has changed.
 */
package com.torneno.record.recordlevelsecurity.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public interface RecordLevelSecurityHasChangedCalculator {
  boolean hasSecurityChanged(SupportsReadOnlyReplicatedRecordType readOnlyReplicatedRecordType);
}
