/*
 * Declares one factory method whose config converts to a data-service Query.Filter, unlike
 * RecordSecurityConfigFactory, whose configs convert to Criteria.
 */
package com.torneno.record.recordlevelsecurity;

import com.appian.data.client.api.query.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.type.cdt.GeneratedCdt;

import java.util.List;

/**
 * Builds the config of a membership filter CDT, one of the allowed config classes.
 */
public interface MembershipTypeRecordSecurityConfigFactory {
  /**
   * Takes the record type definition, its resolved constants and group ids, the filter CDT and a
   * record type resolver; the membership builder combines the membership with the rule's data
   * criteria.
   */
  RecordSecurityConfigType<Query.Filter> get(List<Class> allowedConfigs,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition, RlsExternalDependencies dependencies,
      GeneratedCdt filterCdt, SupportsReplicatedRecordTypeResolver recordTypeResolver,
      RecordSecurityMembershipBuilder dataAndMembershipCombiner);
}
