/*
 * Declares three routes to one data-service filter: from a record type definition alone, from a
 * definition plus explicit configs, or from rule CDTs with dependencies already resolved.
 */
package com.torneno.record.recordlevelsecurity;

import com.appian.data.client.api.query.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Turns a record type's row-level security configs into one data-service filter.
 */
public interface RecordSecurityRuntimeFilterCreator {
  /**
   * Form without explicit configs.
   */
  Query.Filter getRuntimeSecurityFilters(SupportsReadOnlyReplicatedRecordType recordTypeDefinition);

  /**
   * Uses the given configs, an immutable list, for this record type.
   */
  Query.Filter getRuntimeSecurityFilters(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      ImmutableList<ReadOnlyRecordLevelSecurity> securityCfgs);

  /**
   * Converts rule CDTs directly, with constants and group ids the caller has already resolved.
   */
  Query.Filter convertFiltersAsAdministrator(List<RecordRowLevelSecurityRule> securityRules,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition, RlsExternalDependencies dependencies);
}
