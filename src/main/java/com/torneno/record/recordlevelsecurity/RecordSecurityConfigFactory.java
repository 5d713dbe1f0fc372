package com.torneno.record.recordlevelsecurity;

import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.type.cdt.GeneratedCdt;

import java.util.List;

/**
 * Builds the config of a data filter or membership field CDT, one of the allowed config classes.
 */
public interface RecordSecurityConfigFactory {
  /**
   * Yields criteria rather than a data-service filter. allowedConfigs limits which config classes
   * the CDT may resolve to.
   */
  RecordSecurityConfigType<Criteria> get(List<Class> allowedConfigs,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition, RlsExternalDependencies dependencies,
      GeneratedCdt filterCdt, SupportsReplicatedRecordTypeResolver recordTypeResolver);
}
