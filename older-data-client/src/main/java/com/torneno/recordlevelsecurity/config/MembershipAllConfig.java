/*
 * Builds a membership security filter that grants access to every member, by handing the shared
 * allow-all filter to the membership builder, which merges it with the data criteria.
 */
package com.torneno.recordlevelsecurity.config;

import com.appian.data.client.Query;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.recordlevelsecurity.RecordSecurityRuntimeFilterCreatorImpl;

public class MembershipAllConfig extends BaseSecurityConfig<Query.Filter> {

    private RecordSecurityMembershipBuilder dataAndMembershipCombiner;

    public MembershipAllConfig(
            RecordSecurityMembershipBuilder dataAndMembershipCombiner) {
        this.dataAndMembershipCombiner = dataAndMembershipCombiner;
    }

    @Override
    public Query.Filter convert() {
        return dataAndMembershipCombiner.buildFromFilterWithDataCriteria(RecordSecurityRuntimeFilterCreatorImpl.ALLOW_ALL_FILTER);
    }
}
