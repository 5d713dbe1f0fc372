/*
 * Declares a single conversion from one rule CDT into a data-service filter, given what the rule
 * needs.
 */
package com.torneno.record.recordlevelsecurity;

import com.appian.data.client.api.query.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

/**
 * Converts one row-level security rule into a data-service filter.
 */
public interface RecordSecurityConfigConverter {
  /**
   * Dependencies supply the constants and group ids the rule refers to; the resolver supplies
   * other replicated record types.
   */
  Query.Filter convert(RecordRowLevelSecurityRule securityRule, SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      RlsExternalDependencies dependencies, SupportsReplicatedRecordTypeResolver recordTypeResolver);
}
