/*
 * Reports whether a record type's record-level security configuration differs from the version
 * that the replicated record type lookup returns for the same uuid. hasSecurityChanged fetches
 * that stored version, hands both config sets to the comparator and negates its equivalence
 * result. When the stored version cannot be read, it reports a change instead of failing.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityHasChangedCalculator;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import org.apache.log4j.Logger;

public class RecordLevelSecurityCacheComparisonCalculator implements RecordLevelSecurityHasChangedCalculator {
  private static final Logger LOG = Logger.getLogger(RecordLevelSecurityCacheComparisonCalculator.class);
  private final ReplicatedRecordTypeLookup replicatedRecordTypeLookup;
  private final RecordLevelSecurityComparator recordLevelSecurityComparator;

  public RecordLevelSecurityCacheComparisonCalculator(ReplicatedRecordTypeLookup replicatedRecordTypeLookup, RecordLevelSecurityComparator recordLevelSecurityComparator) {
    this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
    this.recordLevelSecurityComparator = recordLevelSecurityComparator;
  }

  public boolean hasSecurityChanged(SupportsReadOnlyReplicatedRecordType readOnlyReplicatedRecordType) {
    try(CloseableSpan span = TracingHelper.createDebugCloseableSpan("RecordLevelSecurityCacheComparisonCalculator#hasSecurityChanged")) {
      // Throws one of the caught exceptions when the uuid is unknown or not readable by the
      // current context.
      SupportsReadOnlyReplicatedRecordType cachedReadOnlyRecordType = replicatedRecordTypeLookup.getByUuid_readOnly(readOnlyReplicatedRecordType.getUuid());

      return !recordLevelSecurityComparator.areRecordLevelSecurityConfigsEquivalent(
          cachedReadOnlyRecordType.getRecordLevelSecurityCfgsReadOnly(),
          readOnlyReplicatedRecordType.getRecordLevelSecurityCfgsReadOnly()
      );
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      LOG.debug(String.format("Failed to find the record type definition [uuid=%s]", readOnlyReplicatedRecordType.getUuid()));
      // A missing or unreadable stored definition is reported as changed. Only the uuid is logged,
      // at debug level, and the exception itself is dropped.
      return true;
    }
  }
}
