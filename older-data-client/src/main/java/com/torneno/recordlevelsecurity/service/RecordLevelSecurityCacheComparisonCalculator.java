package com.torneno.recordlevelsecurity.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityHasChangedCalculator;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link RecordLevelSecurityHasChangedCalculator} that determines whether a record-level security
 * configuration has changed by comparing the read-only security configuration of the read-only
 * replicate record type and the cached record type from the {@link ReplicatedRecordTypeLookup}
 */
public class RecordLevelSecurityCacheComparisonCalculator implements RecordLevelSecurityHasChangedCalculator {

  private static final Logger LOG = Logger.getLogger(RecordLevelSecurityCacheComparisonCalculator.class);

  private final ReplicatedRecordTypeLookup replicatedRecordTypeLookup;
  private final RecordLevelSecurityComparator recordLevelSecurityComparator;

  public RecordLevelSecurityCacheComparisonCalculator(ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
      RecordLevelSecurityComparator recordLevelSecurityComparator) {
    this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
    this.recordLevelSecurityComparator = recordLevelSecurityComparator;
  }

  /**
   * Compares to the cached record-level security configuration to the given read-only record-level security configuration
   * and returns false if they are equivalent and true if they are not equivalent.
   *
   * @param readOnlyReplicatedRecordType read-only replicated record type with the current record-level security config
   * @return false if the cached record-level security configuration and the current record-level security configuration
   * are equivalent, true if they are not equivalent
   */
  @Override
  public boolean hasSecurityChanged(SupportsReadOnlyReplicatedRecordType readOnlyReplicatedRecordType) {
    // The span closes before the catch block runs, so the debug log below falls outside the span.
    try (CloseableSpan ignored =
        TracingHelper.createCloseableSpan("RecordLevelSecurityCacheComparisonCalculator#hasSecurityChanged")) {
      SupportsReadOnlyReplicatedRecordType cachedReadOnlyRecordType =
          replicatedRecordTypeLookup.getByUuid_readOnly(readOnlyReplicatedRecordType.getUuid());
      // The result is negated because the comparator reports equivalence while this method reports
      // change.
      return !recordLevelSecurityComparator.areRecordLevelSecurityConfigsEquivalent(
          cachedReadOnlyRecordType.getRecordLevelSecurityCfgsReadOnly(),
          readOnlyReplicatedRecordType.getRecordLevelSecurityCfgsReadOnly());
    } catch(InsufficientPrivilegesException | ObjectNotFoundException e){
      // If the cached record type is not found, the security is treated as changed.
      LOG.debug(String.format("Failed to find the record type definition [uuid=%s]", readOnlyReplicatedRecordType.getUuid()));
    }

    return true;
  }
}
