/*
 * Converts a membership filter setting into a filter by passing it unchanged to the membership
 * builder, which combines it with data criteria. The class extends the relationship-aware base
 * config, so its constructor hands the relationship service, the record type resolver and the
 * string-to-type function up to that base. convert() itself uses only the stored membership filter
 * and the builder.
 */
package com.torneno.recordlevelsecurity.config;

import com.appian.data.client.api.query.Query.Filter;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.recordlevelsecurity.AbstractRelationshipsSecurityConfig;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;

import java.util.function.Function;

public class MembershipFilterFieldsConfig extends AbstractRelationshipsSecurityConfig<Filter> {
  private final RecordRowLevelSecurityMembershipFilter membershipFilter;
  private final RecordSecurityMembershipBuilder dataAndMembershipCombiner;

  public MembershipFilterFieldsConfig(RecordRowLevelSecurityMembershipFilter membershipFilter,
                                      RecordRelationshipService recordRelationshipService,
                                      SupportsReplicatedRecordTypeResolver recordTypeResolver,
                                      RecordSecurityMembershipBuilder dataAndMembershipCombiner,
                                      Function<String, Type<Object>> stringToTypeFunction) {
    // The base class keeps these services; convert() in this class never uses them directly.
    super(recordRelationshipService, recordTypeResolver, stringToTypeFunction);
    this.membershipFilter = membershipFilter;
    this.dataAndMembershipCombiner = dataAndMembershipCombiner;
  }

  @Override
  public Filter convert() {
    return dataAndMembershipCombiner.buildFromCdtWithDataCriteria(membershipFilter);
  }
}
