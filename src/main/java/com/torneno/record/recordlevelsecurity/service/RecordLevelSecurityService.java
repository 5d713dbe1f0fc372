/*
 * Declares reads of a record type's security policy filter, as the caller or as administrator, and
 * writes, refreshes and invalidations of the stored policy.
 */
package com.torneno.record.recordlevelsecurity.service;

import com.appian.data.client.api.query.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.google.common.collect.ImmutableList;

/**
 * Computes a record type's row-level security policy and keeps it on the record type's live table.
 */
public interface RecordLevelSecurityService {
  Query.Filter getSecurityPolicyFilter(SupportsReadOnlyReplicatedRecordType recordTypeDefinition);

  /**
   * Same filter, computed as administrator.
   */
  Query.Filter getSecurityPolicyFilterAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition);

  void updateRecordViewerSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition);

  /**
   * Overload taking explicit configs instead of finding them itself.
   */
  void updateRecordViewerSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      ImmutableList<ReadOnlyRecordLevelSecurity> securityCfgs);

  void invalidateRecordViewSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordTypeDefinition);

  /**
   * Writes an already built filter for a branch and record type uuid, computing nothing.
   */
  void writeRecordViewerSecurityPolicy(Query.Filter securityPolicyExpr, String branchId, String recordTypeUuid);

  /**
   * Reads the stored policy back; the return type is untyped Object.
   */
  Object getSecurityPolicyFromAds(SupportsReadOnlyReplicatedRecordType recordTypeDefinition);
}
