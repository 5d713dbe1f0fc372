/*
 * Converts a field-based membership setting into a query filter by passing the membership CDT to
 * the membership builder, which merges it with the data criteria. The relationship service, record
 * type resolver and string-to-type function go to the relationship-aware parent class. Convert
 * itself uses only the stored membership filter and the builder.
 */
package com.torneno.recordlevelsecurity.config;

import com.appian.data.client.Query;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.recordlevelsecurity.AbstractRelationshipsSecurityConfig;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;

import java.util.function.Function;

public class MembershipFilterFieldsConfig extends AbstractRelationshipsSecurityConfig<Query.Filter> {

    private final RecordRowLevelSecurityMembershipFilter membershipFilter;
    private final RecordSecurityMembershipBuilder dataAndMembershipCombiner;

    public MembershipFilterFieldsConfig(
            RecordRowLevelSecurityMembershipFilter membershipFilter,
            RecordRelationshipService recordRelationshipService,
            SupportsReplicatedRecordTypeResolver recordTypeResolver,
            RecordSecurityMembershipBuilder dataAndMembershipCombiner,
            Function<String, Type<Object>> stringToTypeFunction
    ) {
        // The parent class keeps these three collaborators; this class stores only the membership
        // filter and the builder.
        super(recordRelationshipService, recordTypeResolver, stringToTypeFunction);
        this.membershipFilter = membershipFilter;
        this.dataAndMembershipCombiner = dataAndMembershipCombiner;
    }

    @Override
    public Query.Filter convert() {
        return dataAndMembershipCombiner.buildFromCdtWithDataCriteria(membershipFilter);
    }
}
